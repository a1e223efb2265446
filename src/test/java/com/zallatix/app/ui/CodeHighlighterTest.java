/*
 * Checks that CodeHighlighter.apply colours JavaScript source in an Editable with Tok spans and
 * bolds some keywords with StyleSpans. Repeated passes must replace the earlier spans rather than
 * add to them, and bold must be removed from a word that stops being a keyword. The tokens from
 * tokenize must match the spans from apply exactly.
 */
package com.zallatix.app.ui;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import org.robolectric.RuntimeEnvironment;

import com.zallatix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CodeHighlighterTest {

    /**
     * The sample has a line comment, the keywords function and var, the identifier Java, a hex
     * literal, and a single-quoted string with an escaped quote.
     */
    private static final String SRC =
            "// hook\nJava.perform(function () {\n  var n = 0x1F;\n  send('hi \\' there');\n});";

    @Test
    public void applyMarksScriptAndReplacesItsSpans() {
        Application c = RuntimeEnvironment.getApplication();
        Editable e = new SpannableStringBuilder(SRC);
        CodeHighlighter.apply(e, c);

        assertEquals(UiKit.color(c, R.color.text_muted), colorAt(e, "// hook"));
        assertEquals(UiKit.color(c, R.color.code_key), colorAt(e, "function"));
        assertEquals(UiKit.color(c, R.color.code_key), colorAt(e, "Java"));
        assertEquals(UiKit.color(c, R.color.brand), colorAt(e, "0x1F"));
        // The escaped quote does not end the string: one span covers the whole literal.
        assertEquals(UiKit.color(c, R.color.warn_text), colorAt(e, "'hi \\' there'"));
        assertTrue(isBold(e, "function"));
        assertTrue(isBold(e, "var"));
        // Java gets the keyword colour but not bold. Bold goes only to function and var.
        assertFalse(isBold(e, "Java"));

        int count = e.getSpans(0, e.length(), CodeHighlighter.Tok.class).length;
        assertEquals(7, count);
        // A second pass leaves the count at 7, so earlier Tok spans are replaced, not added to.
        CodeHighlighter.apply(e, c);
        assertEquals(count, e.getSpans(0, e.length(), CodeHighlighter.Tok.class).length);

        // For each token, a span must exist with the same start, end and colour.
        List<CodeHighlighter.Token> tokens = CodeHighlighter.tokenize(SRC, c);
        CodeHighlighter.Tok[] toks = e.getSpans(0, e.length(), CodeHighlighter.Tok.class);
        assertEquals(toks.length, tokens.size());
        for (CodeHighlighter.Token t : tokens) {
            CodeHighlighter.Tok[] at = e.getSpans(t.start, t.end, CodeHighlighter.Tok.class);
            boolean found = false;
            for (CodeHighlighter.Tok k : at) {
                found |= e.getSpanStart(k) == t.start && e.getSpanEnd(k) == t.end && k.getForegroundColor() == t.color;
            }
            assertTrue(SRC.substring(t.start, t.end), found);
        }
    }

    @Test
    public void secondPassKeepsOneBoldPerKeywordAndDropsStaleBold() {
        Application c = RuntimeEnvironment.getApplication();
        Editable e = new SpannableStringBuilder(SRC);
        CodeHighlighter.apply(e, c);
        CodeHighlighter.apply(e, c);
        // After two passes there are still exactly 2 bold spans, one each for function and var.
        assertEquals(2, e.getSpans(0, e.length(), StyleSpan.class).length);
        int v = SRC.indexOf("var");
        // The insertion turns var into "vxar", which is no longer a keyword. Its bold must go,
        // leaving only function's.
        e.insert(v + 1, "x");
        CodeHighlighter.apply(e, c);
        assertEquals(0, e.getSpans(v, v + 4, StyleSpan.class).length);
        assertEquals(1, e.getSpans(0, e.length(), StyleSpan.class).length);
    }

    /**
     * Offsets come from SRC, so this holds only while e matches SRC. Only a span covering exactly
     * that range counts.
     */
    private static int colorAt(Editable e, String part) {
        int s = SRC.indexOf(part);
        for (CodeHighlighter.Tok t : e.getSpans(s, s + part.length(), CodeHighlighter.Tok.class)) {
            if (e.getSpanStart(t) == s && e.getSpanEnd(t) == s + part.length()) return t.getForegroundColor();
        }
        fail("no span on " + part);
        return 0;
    }

    /**
     * Only the start must match, so a bold span that starts there with any end counts.
     */
    private static boolean isBold(Editable e, String part) {
        int s = SRC.indexOf(part);
        for (StyleSpan t : e.getSpans(s, s + part.length(), StyleSpan.class)) {
            if (e.getSpanStart(t) == s && t.getStyle() == Typeface.BOLD) return true;
        }
        return false;
    }
}
