/*
 * Colours JavaScript and Frida source by scanning it once from left to right and marking comments,
 * string literals, listed words and numbers with colour spans, and listed keywords with bold spans
 * too. apply scans an Editable and sets its spans in the same pass. tokenize runs the same scan on
 * a plain String and returns Token ranges, which applyTokens later turns into the same spans. Both
 * apply and applyTokens first call clear, so each pass replaces the spans of the one before.
 * Colours are looked up through UiKit.color with the given Context on every call to apply or
 * tokenize.
 */
package com.zallatix.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.zallatix.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Light-weight JavaScript/Frida highlighting using spans. */
public final class CodeHighlighter {

    /**
     * Matched case-sensitively against whole identifiers only; a match is drawn in the keyword
     * colour and in bold.
     */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
        "function", "var", "let", "const", "return", "if", "else", "for", "while",
        "new", "this", "typeof", "instanceof", "try", "catch", "finally", "throw",
        "switch", "case", "break", "continue", "default", "in", "of", "null",
        "undefined", "true", "false", "void", "delete", "do"
    ));
    /**
     * Checked only when a word is not in KEYWORDS; a match gets the keyword colour without bold,
     * so "Interceptor" is marked but "interceptor" is not.
     */
    private static final Set<String> FRIDA_API = new HashSet<>(Arrays.asList(
        "Java", "ObjC", "Interceptor", "Memory", "Process", "Thread", "Module",
        "Console", "Stalker", "NativePointer", "rpc", "send", "recv", "setTimeout",
        "setInterval", "ptr", "int64", "uint64"
    ));

    private CodeHighlighter() {}

    /**
     * Recolours the whole text on every call. Only the Tok and Bold spans of an earlier pass are
     * removed first, so other spans on the editable stay in place.
     */
    public static void apply(Editable editable, Context context) {
        int cMuted = UiKit.color(context, R.color.text_muted);
        int cKeyword = UiKit.color(context, R.color.code_key);
        int cString = UiKit.color(context, R.color.warn_text);
        int cNumber = UiKit.color(context, R.color.brand);

        // The scan reads a String copy of the text. Spans do not change the characters, so offsets
        // found in the copy stay valid for the Editable after clear.
        String text = editable.toString();
        int n = text.length();
        clear(editable);

        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            // A line comment stops before the newline, or at the end of the text if there is none.
            // For "a // x\nb", indexOf finds the newline at 6, so offsets 2 to 6 are marked.
            if (c == '/' && i + 1 < n && text.charAt(i + 1) == '/') {
                int end = text.indexOf('\n', i);
                if (end < 0) end = n;
                mark(editable, i, end, cMuted, false);
                i = end;
            } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
                int end = text.indexOf("*/", i + 2);
                if (end < 0) end = n; else end += 2;
                mark(editable, i, end, cMuted, false);
                i = end;
            } else if (c == '\'' || c == '"' || c == '`') {
                char q = c;
                int j = i + 1;
                while (j < n) {
                    char d = text.charAt(j);
                    // A backslash skips the next character, so an escaped quote does not end the
                    // string. This can push j past n, which is why Math.min is used below.
                    if (d == '\\') { j += 2; continue; }
                    if (d == q) { j++; break; }
                    // Single- and double-quoted strings stop before a newline, but backtick
                    // strings may span lines. A string with no closing quote runs to the end of
                    // the text.
                    if (q != '`' && d == '\n') break;
                    j++;
                }
                mark(editable, i, Math.min(j, n), cString, false);
                i = Math.min(j, n);
            } else if (Character.isJavaIdentifierStart(c)) {
                int j = i + 1;
                while (j < n && Character.isJavaIdentifierPart(text.charAt(j))) j++;
                String w = text.substring(i, j);
                if (KEYWORDS.contains(w)) {
                    mark(editable, i, j, cKeyword, true);
                } else if (FRIDA_API.contains(w)) {
                    mark(editable, i, j, cKeyword, false);
                }
                i = j;
            } else if (Character.isDigit(c) && (i == 0 || !Character.isJavaIdentifierPart(text.charAt(i - 1)))) {
                int j = i + 1;
                // Digits, 'x', '.' and the hex letters a-f and A-F all extend the number, so
                // "0x1F" and "3.14" each form one token.
                while (j < n && (Character.isDigit(text.charAt(j)) || text.charAt(j) == 'x' ||
                        text.charAt(j) == '.' || (text.charAt(j) >= 'a' && text.charAt(j) <= 'f') ||
                        (text.charAt(j) >= 'A' && text.charAt(j) <= 'F'))) j++;
                mark(editable, i, j, cNumber, false);
                i = j;
            } else {
                i++;
            }
        }
    }

    /**
     * Empty ranges are skipped. A Tok span only sets colour, so bold words get a separate Bold
     * span over the same range.
     */
    private static void mark(Editable e, int start, int end, int color, boolean bold) {
        if (end <= start) return;
        Tok span = new Tok(color, bold);
        // With SPAN_EXCLUSIVE_EXCLUSIVE, text typed at either edge of the range is not covered by
        // the span.
        e.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (bold) {
            e.setSpan(new Bold(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** 去掉上一遍留下的自有 span（颜色与粗体）。 */
    private static void clear(Editable e) {
        // Only these two span classes are removed, so spans of any other type stay on the text.
        for (Object o : e.getSpans(0, e.length(), Tok.class)) e.removeSpan(o);
        for (Object o : e.getSpans(0, e.length(), Bold.class)) e.removeSpan(o);
    }

    /** Marker span so we only strip our own. */
    public static final class Tok extends ForegroundColorSpan {
        /**
         * Stored with the colour, but the bold look itself comes from the separate Bold span.
         */
        final boolean bold;
        Tok(int color, boolean bold) { super(color); this.bold = bold; }
    }

    /** 关键字的粗体，同样只去掉自己的。 */
    public static final class Bold extends StyleSpan {
        Bold() { super(Typeface.BOLD); }
    }

    /** One highlighted range of code: [start,end) with an optional bold flag. */
    public static final class Token {
        /**
         * The range is half-open: start is included and end is not.
         */
        public final int start, end;
        public final int color;
        public final boolean bold;
        Token(int start, int end, int color, boolean bold) {
            this.start = start; this.end = end; this.color = color; this.bold = bold;
        }
    }

    /** Tokenizes source into a compact token list. */
    public static List<Token> tokenize(String text, Context context) {
        // Uses the same scanning rules and colours as apply. Tokens come out in text order and
        // their ranges do not overlap.
        List<Token> out = new ArrayList<>();
        int cMuted = UiKit.color(context, R.color.text_muted);
        int cKeyword = UiKit.color(context, R.color.code_key);
        int cString = UiKit.color(context, R.color.warn_text);
        int cNumber = UiKit.color(context, R.color.brand);

        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            if (c == '/' && i + 1 < n && text.charAt(i + 1) == '/') {
                int end = text.indexOf('\n', i); if (end < 0) end = n;
                out.add(new Token(i, end, cMuted, false)); i = end;
            } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
                int end = text.indexOf("*/", i + 2); if (end < 0) end = n; else end += 2;
                out.add(new Token(i, end, cMuted, false)); i = end;
            } else if (c == '\'' || c == '"' || c == '`') {
                char q = c; int j = i + 1;
                while (j < n) {
                    char d = text.charAt(j);
                    if (d == '\\') { j += 2; continue; }
                    if (d == q) { j++; break; }
                    if (q != '`' && d == '\n') break;
                    j++;
                }
                int end = Math.min(j, n);
                out.add(new Token(i, end, cString, false)); i = end;
            } else if (Character.isJavaIdentifierStart(c)) {
                int j = i + 1;
                while (j < n && Character.isJavaIdentifierPart(text.charAt(j))) j++;
                String w = text.substring(i, j);
                if (KEYWORDS.contains(w)) out.add(new Token(i, j, cKeyword, true));
                else if (FRIDA_API.contains(w)) out.add(new Token(i, j, cKeyword, false));
                i = j;
            } else if (Character.isDigit(c) && (i == 0 || !Character.isJavaIdentifierPart(text.charAt(i - 1)))) {
                int j = i + 1;
                while (j < n && (Character.isDigit(text.charAt(j)) || text.charAt(j) == 'x' ||
                        text.charAt(j) == '.' || (text.charAt(j) >= 'a' && text.charAt(j) <= 'f') ||
                        (text.charAt(j) >= 'A' && text.charAt(j) <= 'F'))) j++;
                out.add(new Token(i, j, cNumber, false)); i = j;
            } else {
                i++;
            }
        }
        // The offsets index into text, so the list only fits an Editable whose content is the same
        // string.
        return out;
    }

    /** Applies a pre-computed token list as spans. */
    public static void applyTokens(Editable editable, List<Token> tokens) {
        clear(editable);
        for (Token t : tokens) {
            // Empty ranges are skipped, as in mark.
            if (t.end <= t.start) continue;
            editable.setSpan(new Tok(t.color, t.bold), t.start, t.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (t.bold) editable.setSpan(new Bold(), t.start, t.end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
