/*
 * Checks that TokenSaver.compressIfNeed returns short input unchanged, and that longer input drops
 * a repeated stack line, shortens package prefixes, collapses runs of spaces and blank lines, and
 * strips line-number prefixes.
 */
package com.zenvara.syskit.ai.base;

import static org.junit.Assert.*;

import org.junit.Test;

public class TokenSaverTest {

    @Test
    public void shortTextIsUnchanged() {
        String text = "at com.zenvara.syskit.X\nat com.zenvara.syskit.X\n12:  a    b\n\n\n\n" + "x".repeat(400);
        // Proves the text stays under the length threshold, so any change would mean compression
        // ran when it should not.
        assertTrue(text.length() < 500);
        assertEquals(text, new TokenSaver().compressIfNeed(text));
    }

    @Test
    public void longTextIsCompressedByEachRule() {
        // The 500-character pad pushes the text past the threshold and survives unchanged.
        String pad = "x".repeat(500);
        String text = pad + "\nat com.zenvara.syskit.ai.A.run\nat com.zenvara.syskit.ai.A.run\n"
                + "java.lang.IllegalStateException: com.zallatix.app.Main\n"
                + "a    b\n\n\n\nc\n"
                + "  12:  int x = 1;\n13: return x;\nend";
        assertEquals(pad + "\nat c.m.s.ai.A.run\n"
                + "j.l.IllegalStateException: c.f.a.Main\n"
                + "a b\n\nc\n"
                + "int x = 1;\nreturn x;\nend", new TokenSaver().compressIfNeed(text));
    }
}
