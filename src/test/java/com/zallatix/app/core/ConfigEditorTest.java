package com.zallatix.app.core;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** org.json 由 android-all 提供，需在 Robolectric 下运行。 */
@RunWith(RobolectricTestRunner.class)
public class ConfigEditorTest {

    static String at(String text) {
        ConfigEditor.Result r = ConfigEditor.check(text);
        assertFalse(text, r.ok);
        return r.line + ":" + r.column + " " + r.message;
    }

    @Test
    public void checkPointsAtTheError() {
        assertTrue(ConfigEditor.check(" {\"a\": [1, {\"b\": null}]}\n").ok);
        assertEquals("1:8 Unterminated object", at("{\"a\":1 \"b\":2}"));
        assertEquals("2:9 Expected literal value", at("{\n  \"a\": 1,\n}"));
        assertEquals("2:8 Unterminated string", at("{\n\"a\": \"x}\n\n"));
        assertEquals("2:3 最外层必须是一个 JSON 对象 { ... }", at("\n  [1, 2]"));
        assertEquals("1:10 对象结束后还有多余内容", at("{\"a\": 1} x"));
        assertEquals("1:1 配置为空", at(" \n "));
    }

    @Test
    public void lineCountCountsNewlines() {
        assertEquals(0, ConfigEditor.lineCount(""));
        assertEquals(1, ConfigEditor.lineCount("a"));
        assertEquals(2, ConfigEditor.lineCount("a\n"));
    }
}
