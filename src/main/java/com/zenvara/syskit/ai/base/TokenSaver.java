/*
 * Shrinks long message text before it is forwarded. It drops repeated lines, shortens some package
 * prefixes, collapses runs of spaces and blank lines, and strips leading line-number labels.
 */
package com.zenvara.syskit.ai.base;

import java.util.LinkedHashSet;
import java.util.regex.Pattern;

/** 省 Token 引擎：压缩/去重上行文本。 */
public class TokenSaver {

    private static final int THRESHOLD = 500;
    private static final Pattern MULTI_SPACE = Pattern.compile(" {2,}");
    private static final Pattern MULTI_NL = Pattern.compile("\n{3,}");
    private static final Pattern LINE_NO = Pattern.compile("^\\s*\\d+:\\s*", Pattern.MULTILINE);

    public String compressIfNeed(String raw) {
        // Null and text under 500 characters are returned untouched.
        if (raw == null || raw.length() < THRESHOLD) return raw;
        String cleaned = removeDuplicateLines(raw);
        cleaned = shortenStackPaths(cleaned);
        cleaned = compressWhitespace(cleaned);
        cleaned = compressLineNumbers(cleaned);
        return cleaned;
    }

    /**
     * Keeps only the first copy of each line anywhere in the text, not just adjacent repeats; for
     * example, "a\nb\na" becomes "a\nb".
     */
    private String removeDuplicateLines(String text) {
        String[] lines = text.split("\n");
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (String l : lines) set.add(l);
        return String.join("\n", set);
    }

    private String shortenStackPaths(String text) {
        return text
                .replace("com.zallatix.app.", "c.f.a.")
                .replace("com.zenvara.syskit.", "c.m.s.")
                .replace("android.support.", "a.s.")
                .replace("java.lang.", "j.l.");
    }

    private String compressWhitespace(String text) {
        return MULTI_SPACE.matcher(text).replaceAll(" ")
                .replaceAll(MULTI_NL.pattern(), "\n\n");
    }

    /**
     * Example: a line "  12: foo" becomes "foo".
     */
    private String compressLineNumbers(String text) {
        return LINE_NO.matcher(text).replaceAll("");
    }
}
