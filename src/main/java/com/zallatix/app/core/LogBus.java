package com.zallatix.app.core;

import com.zallatix.app.ui.ConsoleOutput;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 应用日志总线：保存最近的日志条目（按 ConsoleOutput 的规则截断与裁剪），并通知监听者，
 * 供日志窗口显示。
 */
public final class LogBus {

    /** 保留的日志总字符数上限。 */
    public static final int MAX_CHARS = 200_000;

    /** 一条日志；作为 CharSequence 时为显示的整行。 */
    public static final class Entry implements CharSequence {
        public final String level;
        public final long time;
        public final String tag;
        public final String msg;
        private final String line;

        Entry(String level, long time, String tag, String msg) {
            this.level = level; this.time = time; this.tag = tag; this.msg = msg;
            this.line = String.format(java.util.Locale.US, "%tT %s [%s] %s", time, level, tag, msg);
        }
        @Override public int length() { return line.length(); }
        @Override public char charAt(int i) { return line.charAt(i); }
        @Override public CharSequence subSequence(int s, int e) { return line.subSequence(s, e); }
        @Override public String toString() { return line; }
    }

    public interface Listener {
        void onLog(Entry e);
    }

    private static final LogBus INSTANCE = new LogBus();

    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static LogBus get() {
        return INSTANCE;
    }

    public void info(String tag, String msg) { add("I", tag, msg); }
    public void warn(String tag, String msg) { add("W", tag, msg); }
    public void err(String tag, String msg)  { add("E", tag, msg); }

    private void add(String level, String tag, String msg) {
        Entry e = new Entry(level, System.currentTimeMillis(), tag, ConsoleOutput.capLine(msg));
        synchronized (entries) {
            entries.addLast(e);
            ConsoleOutput.trimFrontToFit(entries, MAX_CHARS);
        }
        for (Listener l : listeners) l.onLog(e);
    }

    /** 当前保留条目的副本，旧的在前。 */
    public List<Entry> snapshot() {
        synchronized (entries) {
            return new ArrayList<>(entries);
        }
    }

    public void addListener(Listener l) { listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }
}
