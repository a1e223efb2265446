package com.zallatix.app.core;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * libfrida-gadget.config.so 原文的语法校验、行数与格式化。gadget 配置是一个 JSON 对象；
 * 解析交给平台自带的 org.json，出错位置取自它停下的地方。
 */
public final class ConfigEditor {

    private ConfigEditor() {}

    /** 校验结果。ok 为 false 时，line、column（都从 1 起）与 message 指出错误。 */
    public static final class Result {
        public final boolean ok;
        public final int line;
        public final int column;
        public final String message;

        Result(boolean ok, int line, int column, String message) {
            this.ok = ok; this.line = line; this.column = column; this.message = message;
        }

        /** 一行中文说明，如「第 3 行第 14 列：Unterminated object」。仅用于 ok 为 false 的结果。 */
        public String describe() {
            return T.translate("第 ") + line + T.translate(" 行第 ") + column + T.translate(" 列：") + message;
        }

        /** describe() 再加一行常见原因，用于弹窗。 */
        public String describeWithHint() {
            return describe() + "\n" + T.translate("常见原因：少了或多了逗号（最后一项后面不能有逗号）、引号或括号没有成对。");
        }
    }

    private static final Result OK = new Result(true, 0, 0, null);

    /** org.json 异常消息里的位置："<原因> at character N of <原文>"。 */
    private static final Pattern POSITION = Pattern.compile("^(.*?) at character (\\d+) of ", Pattern.DOTALL);

    /** 校验 text 是否为一个 JSON 对象；空或只有空白也算错误。 */
    public static Result check(String text) {
        if (text.trim().isEmpty()) return error(text, 0, T.translate("配置为空"));
        JSONTokener t = new JSONTokener(text);
        try {
            Object root = t.nextValue();
            if (!(root instanceof JSONObject)) {
                int i = 0;
                while (text.charAt(i) <= ' ') i++;
                return error(text, i, T.translate("最外层必须是一个 JSON 对象 { ... }"));
            }
            if (t.nextClean() != '\0') throw t.syntaxError(T.translate("对象结束后还有多余内容"));
            return OK;
        } catch (JSONException e) {
            // 消息形如 "Unterminated object at character N of <原文>"：N 是已读的字符数。
            // 报第 N 个字符；它是空白时（如多余逗号后换行再遇到 }）退回到之前最后一个非空白字符。
            String msg = String.valueOf(e.getMessage());
            Matcher m = POSITION.matcher(msg);
            int i = text.length() - 1;
            if (m.find()) {
                msg = m.group(1);
                i = Integer.parseInt(m.group(2)) - 1;
            }
            while (i > 0 && text.charAt(i) <= ' ') i--;
            return error(text, i, msg);
        }
    }

    /** 出错字符下标（从 0 起）换算为从 1 起的行列。 */
    private static Result error(String text, int index, String message) {
        index = Math.max(0, Math.min(index, text.length()));
        int lineStart = text.lastIndexOf('\n', index - 1) + 1;
        int line = lineStart == 0 ? 1 : lineCount(text.substring(0, lineStart));
        return new Result(false, line, index - lineStart + 1, message);
    }

    /** 行数："" 为 0，否则为换行符个数加 1。 */
    public static int lineCount(String text) {
        if (text.isEmpty()) return 0;
        int n = 1;
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) == '\n') n++;
        return n;
    }

    /** 同一个对象按 2 空格缩进重排，键保持原顺序，'/' 不转义；解析不了时原样返回。 */
    public static String format(String text) {
        try {
            return new JSONObject(text).toString(2).replace("\\/", "/");
        } catch (JSONException e) {
            return text;
        }
    }
}
