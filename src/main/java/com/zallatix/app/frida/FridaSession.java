/*
 * Holds process-wide frida-server session state in one instance, built when the class loads and
 * reached through get(). The state and processName fields are volatile, so any thread reads the
 * latest values. Listeners sit in a copy-on-write list, so they can be added or removed from any
 * thread.
 */
package com.zallatix.app.frida;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 与 frida-server 的会话状态（全局单例）。
 * 应用里还没有连接 frida-server 的代码，所以状态一直是 IDLE，监听者暂时不会被通知。
 */
public final class FridaSession {

    /** 会话状态：空闲、已连接待附加、已附加到进程。 */
    public enum State { IDLE, CONNECTED, ATTACHED }

    /** 会话事件监听（可能在任意线程回调）。 */
    public interface Listener {
        void onStateChanged(State state, int pid, String detail);
        void onScriptMessage(int sessionId, String messageType, String payload);
        void onError(String message);
    }

    private static final FridaSession INSTANCE = new FridaSession();

    /**
     * Copy-on-write list, so registration and removal can overlap with another thread iterating a
     * snapshot of the listeners.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile State state = State.IDLE;
    private volatile String processName = "";

    private FridaSession() {}

    public static FridaSession get() {
        return INSTANCE;
    }

    public State state() {
        return state;
    }

    /** 已附加进程的名字；未附加时为空串。 */
    public String processName() {
        return processName;
    }

    public void addListener(Listener l) { listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }
}
