package com.zallatix.app.ui;

import com.zallatix.app.core.T;

import java.util.Collection;
import java.util.Deque;
import java.util.List;

/**
 * 控制台输出缓冲区的纯逻辑：单行截断上限 + 总量裁剪算法。
 */
public final class ConsoleOutput {

    private ConsoleOutput() {}

    /** 单条消息最大显示字符数，超出截断。 */
    public static final int LINE_CAP = 2000;

    /**
     * This is translated once, when the class loads.
     */
    private static final String CAP_MARK = T.tr(" …[已截断，共 ");
    private static final String CAP_TAIL = T.tr(" 字符]");

    /** 超 LINE_CAP 的单行截成 LINE_CAP 字符 + 明示 "…[已截断，共 N 字符]"。 */
    public static String capLine(String s) {
        if (s == null) return "";
        if (s.length() <= LINE_CAP) return s;
        // For example, a 5000-char message keeps its first 2000 chars, followed by the mark,
        // "5000" and the tail. The result is therefore longer than LINE_CAP.
        return s.substring(0, LINE_CAP) + CAP_MARK + s.length() + CAP_TAIL;
    }

    /** 累计字符数。 */
    public static int totalChars(Collection<? extends CharSequence> lines) {
        int n = 0;
        for (CharSequence cs : lines) n += cs.length();
        return n;
    }

    /**
     * 总量 > maxChars 时，每轮从头部删掉前一半条目，直到总字符数 ≤ maxChars 或列表为空。
     *
     * @return 是否实际删过内容
     */
    public static boolean trimHalvesToFit(List<? extends CharSequence> lines, int maxChars) {
        boolean trimmed = false;
        // The total is recomputed each round. Sizes shrink 10→5→3→2→1, then the list is cleared. A
        // maxChars below 0 always empties the list.
        while (!lines.isEmpty() && totalChars(lines) > maxChars) {
            if (lines.size() > 1) {
                lines.subList(0, lines.size() / 2).clear();
            } else {
                lines.clear(); // 只剩一条仍超额：整条清空
            }
            trimmed = true;
        }
        return trimmed;
    }

    /** 队列形状：逐条从队首删，直到总字符数 ≤ maxChars。 */
    public static boolean trimFrontToFit(Deque<? extends CharSequence> deque, int maxChars) {
        boolean trimmed = false;
        while (!deque.isEmpty() && totalChars(deque) > maxChars) {
            // Entries are dropped oldest first, one at a time, and the total is summed again after
            // each removal.
            deque.pollFirst();
            trimmed = true;
        }
        return trimmed;
    }
}
