/*
 * Checks MirrorConfig's Ops editing API: the refusal messages for bad URLs, normalisation of
 * accepted URLs, protection of built-in entries, reordering, enabling, and persistence across
 * instances on the same context. The expected strings are the exact user-facing messages that
 * add() puts in its IllegalArgumentException.
 */
package com.zallatix.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MirrorConfigTest {

    /**
     * Reduces entries to their ids, so order can be compared as a plain list.
     */
    private static List<String> ids(List<MirrorConfig.MirrorEntry> entries) {
        List<String> out = new ArrayList<>();
        for (MirrorConfig.MirrorEntry e : entries) out.add(e.entryId);
        return out;
    }

    @Test
    public void checkedAddRemoveEnableMoveAndPersist() {
        Context ctx = RuntimeEnvironment.getApplication();
        MirrorConfig cfg = new MirrorConfig(ctx);
        assertFalse(cfg.touched());
        MirrorConfig.Ops ops = cfg.ops();
        // The last case matches a built-in mirror even though the host is uppercase and has no
        // trailing slash. So the duplicate check normalises URLs before comparing them.
        String[][] refused = {
                {" ", "镜像地址不能为空"},
                {"ftp://h/", "只支持 http(s) 前缀，如 https://host/"},
                {"https://a b/", "镜像地址不能包含空格"},
                {"https:///x", "缺少域名"},
                {"https://GHFAST.top", "该镜像已在列表里"}};
        for (String[] c : refused) {
            try {
                ops.add(c[0], null);
                fail(c[0]);
            } catch (IllegalArgumentException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
        // Surrounding spaces are trimmed and a trailing slash is added. With a null label, the
        // label falls back to host:port.
        MirrorConfig.MirrorEntry local = ops.add(" http://127.0.0.1:8080 ", null);
        assertEquals("http://127.0.0.1:8080/", local.url);
        assertEquals("127.0.0.1:8080", local.label);
        MirrorConfig.MirrorEntry spare = ops.add("https://m.example/p/", "spare");
        // Built-in entries refuse removal with IllegalStateException, not with a false return.
        try {
            ops.remove("b-ghfast");
            fail();
        } catch (IllegalStateException expected) {
        }
        // Out-of-range offsets clamp: -100 moves the entry to the front and +100 to the end.
        ops.move(local.entryId, -100);
        ops.move("b-ghfast", 100);
        ops.setEnabled("b-gh-proxy", false);
        assertTrue(ops.remove(spare.entryId));
        assertFalse(ops.remove(spare.entryId));

        List<String> order = ids(cfg.table().items);
        assertEquals(local.entryId, order.get(0));
        // With spare removed, 8 entries remain: local at index 0 and b-ghfast at index 7.
        assertEquals("b-ghfast", order.get(7));
        assertEquals(8, order.size());
        assertFalse(ids(cfg.table().enabled()).contains("b-gh-proxy"));
        // 7 enabled, which is the 8 entries minus the disabled b-gh-proxy.
        assertEquals(7, cfg.table().enabled().size());

        MirrorConfig reread = new MirrorConfig(ctx);
        assertTrue(reread.touched());
        assertEquals(order, ids(reread.table().items));
        assertEquals(cfg.table().downloadPrefixes(), reread.table().downloadPrefixes());
    }
}
