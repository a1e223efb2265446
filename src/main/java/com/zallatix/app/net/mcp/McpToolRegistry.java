package com.zallatix.app.net.mcp;

import android.content.Context;

import com.zallatix.app.core.Terminal;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本机 MCP 服务的工具：只有应用自己的终端。
 * <ul>
 *   <li>terminal_commands：列出 Terminal 的预设命令（只读，无需确认）；</li>
 *   <li>terminal_run：执行预设命令 id 或一行 shell。属于操作：挂起操作时拒绝，
 *       否则经 {@link ConfirmGate} 由用户允许后才执行，限时返回输出与退出码。</li>
 * </ul>
 */
public final class McpToolRegistry {

    /** 操作确认：阻塞到用户允许（true）、拒绝或超时（false）。由悬浮窗实现。 */
    public interface ConfirmGate {
        boolean awaitConfirm(String toolName, String summary, String clientOrigin, long timeoutMs);
    }

    /** 一次工具调用的结果：返回给客户端的文本、是否出错、是否为被拒绝的操作。 */
    static final class Result {
        final String text;
        final boolean isError;
        final boolean refused;

        Result(String text, boolean isError, boolean refused) {
            this.text = text;
            this.isError = isError;
            this.refused = refused;
        }
    }

    static final String TOOL_COMMANDS = "terminal_commands";
    static final String TOOL_RUN = "terminal_run";
    /** 等用户确认的时长上限。 */
    static final long CONFIRM_TIMEOUT_MS = 60_000L;
    /** 一条命令的执行时长上限，超时即停止。 */
    static final long RUN_TIMEOUT_MS = 30_000L;

    private final Context context;
    private final Terminal terminal = new Terminal();
    private volatile ConfirmGate gate;

    McpToolRegistry(Context context) {
        this.context = context.getApplicationContext();
    }

    /** 设置操作确认门；为 null 时所有操作都被拒绝。 */
    public void setConfirmGate(ConfirmGate gate) {
        this.gate = gate;
    }

    /** tools/list 的 tools 数组。 */
    JSONArray list() throws JSONException {
        JSONObject command = new JSONObject().put("type", "string")
                .put("description", "预设命令 id（见 terminal_commands）或一行 shell");
        return new JSONArray()
                .put(new JSONObject().put("name", TOOL_COMMANDS)
                        .put("description", "列出应用诊断终端的预设命令：id、名称、shell 行")
                        .put("inputSchema", new JSONObject().put("type", "object")
                                .put("properties", new JSONObject())))
                .put(new JSONObject().put("name", TOOL_RUN)
                        .put("description", "在应用诊断终端执行一条命令（预设 id 或 shell 行），需用户在手机上允许")
                        .put("inputSchema", new JSONObject().put("type", "object")
                                .put("properties", new JSONObject().put("command", command))
                                .put("required", new JSONArray().put("command"))));
    }

    /** 调用工具；未知工具返回 null。clientOrigin 为客户端地址。 */
    Result call(String name, JSONObject args, String clientOrigin) throws JSONException {
        if (TOOL_COMMANDS.equals(name)) {
            JSONArray arr = new JSONArray();
            for (Terminal.Command c : Terminal.commands()) {
                arr.put(new JSONObject().put("id", c.id).put("label", c.label).put("shell", c.shell));
            }
            return new Result(arr.toString(), false, false);
        }
        if (!TOOL_RUN.equals(name)) return null;
        String command = args.optString("command", "").trim();
        if (command.isEmpty()) return new Result("缺少参数 command", true, false);
        String shell = command;
        for (Terminal.Command c : Terminal.commands()) {
            if (c.id.equals(command)) { shell = c.shell; break; }
        }
        if (McpPrefs.loadBlockOps(context)) return new Result("已拒绝：操作已挂起", true, true);
        ConfirmGate g = gate;
        if (g == null) return new Result("已拒绝：没有可确认操作的窗口", true, true);
        if (!g.awaitConfirm(TOOL_RUN, shell, clientOrigin, CONFIRM_TIMEOUT_MS)) {
            return new Result("已拒绝：用户拒绝或确认超时", true, true);
        }
        return run(shell);
    }

    /** 经 Terminal 执行一行命令，一次一条，超过 RUN_TIMEOUT_MS 即停止。 */
    private Result run(String shell) {
        synchronized (terminal) {
            final StringBuilder out = new StringBuilder();
            final int[] exitCode = {-1};
            final String[] error = {null};
            final CountDownLatch done = new CountDownLatch(1);
            terminal.exec(shell, new Terminal.Listener() {
                @Override public void onStart(String cmdLine) { }
                @Override public void onOutput(String line) {
                    synchronized (out) { out.append(line).append('\n'); }
                }
                @Override public void onDone(int code) { exitCode[0] = code; done.countDown(); }
                @Override public void onError(String msg) { error[0] = msg; done.countDown(); }
            });
            boolean finished = false;
            try {
                finished = done.await(RUN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                if (!finished) {
                    terminal.stop();
                    // 等被停止的命令收尾，下一条才能执行
                    done.await(2_000L, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                terminal.stop();
            }
            synchronized (out) {
                if (!finished) return new Result(out + "超时（" + RUN_TIMEOUT_MS / 1000 + " 秒），已停止", true, false);
                if (error[0] != null) return new Result(out + "执行失败：" + error[0], true, false);
                return new Result(out + "退出码 " + exitCode[0], false, false);
            }
        }
    }
}
