package com.zallatix.app.core;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

/**
 * 非 root 诊断终端：预设命令表 + 执行任意 shell 行（{@code sh -c}，以本 App 的 uid 运行）。
 * 另认一条内置命令 {@code frida-probe [host[:port]]}：用 frida-server 的 WebSocket 握手探测端口，
 * 手机上不需要 frida。同一时刻只执行一条；回调来自工作线程。
 */
public class Terminal {

    /** 内置探测命令名。 */
    public static final String PROBE = "frida-probe";
    /** frida-server 默认监听地址。 */
    public static final String PROBE_HOST = "127.0.0.1";
    public static final int PROBE_PORT = 27042;
    /** 探测的连接与读取超时（毫秒）。 */
    static final int PROBE_TIMEOUT_MS = 3000;

    /** 一条预设命令。 */
    public static final class Command {
        public final String id;
        public final String label;
        public final String hint;
        public final String shell;

        Command(String id, String label, String hint, String shell) {
            this.id = id; this.label = label; this.hint = hint; this.shell = shell;
        }
    }

    /** 执行回调：onStart → 若干 onOutput → onDone；启动失败或参数错误时只有 onError。 */
    public interface Listener {
        void onStart(String cmdLine);
        void onOutput(String line);
        void onDone(int exitCode);
        void onError(String msg);
    }

    private final Object lock = new Object();
    private boolean running;
    private boolean stopped;
    private Process proc;
    private Socket sock;

    /** 预设命令（sh -c 中 $PPID 即本 App 进程）。 */
    public static List<Command> commands() {
        return Arrays.asList(
                new Command("frida_probe", T.tr("探测 frida-server"),
                        T.tr("用 frida 协议问 127.0.0.1:27042 是否有 frida-server 应答"),
                        PROBE + " " + PROBE_HOST + ":" + PROBE_PORT),
                new Command("frida_maps", T.tr("本进程 frida 映射"),
                        T.tr("查看本 App 内存映射中的 frida / gadget 段，确认 gadget 是否已加载"),
                        "grep -iE 'frida|gadget' /proc/$PPID/maps || echo 'no frida/gadget mapping'"),
                new Command("frida_ps", T.tr("frida 进程"),
                        T.tr("在 ps -A 中查找 frida 相关进程（非 root 时只看得到部分进程）"),
                        "ps -A | grep -i frida || echo 'no frida process'"),
                new Command("logcat_frida", T.tr("frida 日志"),
                        T.tr("从 logcat 中筛出含 frida 的行"),
                        "logcat -d | grep -i frida || echo 'no frida log line'"),
                new Command("frida_detach", T.tr("调试器附着"),
                        T.tr("查看本进程 TracerPid：非 0 表示有调试器或注入器附着"),
                        "grep TracerPid /proc/$PPID/status"),
                new Command("selftest", T.tr("自检"),
                        T.tr("当前 uid / 内核信息，确认 shell 可用"),
                        "id; uname -a"),
                new Command("abi", T.tr("主 ABI"),
                        T.tr("设备首选 ABI，决定该下哪种 gadget"),
                        "getprop ro.product.cpu.abi"),
                new Command("abi64", T.tr("64 位 ABI 列表"),
                        T.tr("设备支持的 64 位 ABI，为空表示仅 32 位"),
                        "getprop ro.product.cpu.abilist64"),
                new Command("pkgs", T.tr("第三方应用"),
                        T.tr("列出已安装的第三方包名"),
                        "pm list packages -3"),
                new Command("pkg_dump", T.tr("本应用包信息"),
                        T.tr("dumpsys package 本 App：版本、权限、路径"),
                        "dumpsys package com.zallatix.app"),
                new Command("so_list", T.tr("已加载的 so"),
                        T.tr("本 App 进程映射的全部 .so 文件"),
                        "grep -o '/[^ ]*\\.so' /proc/$PPID/maps | sort -u"),
                new Command("logcat", T.tr("最近日志"),
                        T.tr("logcat 最近 200 行"),
                        "logcat -d -t 200"),
                new Command("self", T.tr("本进程状态"),
                        T.tr("本 App 进程的 status：uid、线程数、内存、TracerPid"),
                        "cat /proc/$PPID/status"));
    }

    public boolean isRunning() {
        synchronized (lock) { return running; }
    }

    /** 执行预设命令的 shell 行。 */
    public void exec(Command c, Listener l) { exec(c.shell, l); }

    /** 在工作线程执行一行：frida-probe 走内置探测，其余走 sh -c（stdout/stderr 合并，逐行回调）。 */
    public void exec(String line, Listener l) {
        synchronized (lock) {
            if (running) { l.onError(T.tr("已有命令在执行")); return; }
            running = true; stopped = false;
        }
        final String cmd = line.trim();
        Thread t = new Thread(() -> {
            if (cmd.equals(PROBE) || cmd.startsWith(PROBE + " ")) probe(cmd, l); else shell(cmd, l);
        }, "terminal");
        t.setDaemon(true);
        t.start();
    }

    /** 结束正在执行的进程或探测；之后仍会收到 onDone / onError。 */
    public void stop() {
        synchronized (lock) {
            if (!running) return;
            stopped = true;
            if (proc != null) proc.destroy();
            if (sock != null) try { sock.close(); } catch (IOException ignored) {}
        }
    }

    private void shell(String cmd, Listener l) {
        Process p;
        try {
            p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            error(l, T.tr("无法启动：") + e.getMessage());
            return;
        }
        synchronized (lock) {
            proc = p;
            if (stopped) p.destroy();
        }
        l.onStart(cmd);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String s; (s = r.readLine()) != null; ) l.onOutput(s);
        } catch (IOException ignored) {
            // 进程被停止时管道可能随之关闭，退出码照常取
        }
        int code;
        try { code = p.waitFor(); } catch (InterruptedException e) { p.destroy(); code = -1; }
        done(l, code);
    }

    /**
     * 向 host:port 发 frida-server 应答的 /ws WebSocket 升级请求。
     * 退出码：0 = frida-server 应答（HTTP 101）；1 = 有别的服务应答；2 = 无人监听。
     */
    private void probe(String cmd, Listener l) {
        String arg = cmd.substring(PROBE.length()).trim();
        String host = PROBE_HOST;
        int port = PROBE_PORT;
        if (!arg.isEmpty()) {
            int colon = arg.lastIndexOf(':');
            host = colon < 0 ? arg : arg.substring(0, colon);
            if (colon >= 0) {
                String ps = arg.substring(colon + 1);
                try { port = Integer.parseInt(ps); } catch (NumberFormatException e) { port = -1; }
                if (port < 1 || port > 65535) { error(l, T.tr("端口不是有效数字：") + ps); return; }
            }
        }
        String where = host + ":" + port;
        Socket s = new Socket();
        synchronized (lock) { sock = s; }
        l.onStart(cmd);
        l.onOutput(T.tr("探测 ") + where + T.tr("（frida WebSocket 握手 /ws）…"));
        try {
            try {
                s.connect(new InetSocketAddress(host, port), PROBE_TIMEOUT_MS);
            } catch (IOException e) {
                String why = e instanceof ConnectException ? T.tr("连接被拒绝")
                        : e instanceof SocketTimeoutException ? T.tr("连接超时") : String.valueOf(e.getMessage());
                l.onOutput(T.tr("无服务监听 ") + where + "（" + why + "）");
                done(l, 2);
                return;
            }
            s.setSoTimeout(PROBE_TIMEOUT_MS);
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            String req = "GET /ws HTTP/1.1\r\nHost: " + where + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: " + Base64.encodeToString(nonce, Base64.NO_WRAP) + "\r\n"
                    + "Sec-WebSocket-Version: 13\r\n\r\n";
            OutputStream out = s.getOutputStream();
            out.write(req.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String status = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
            if (status == null || status.trim().isEmpty()) {
                l.onOutput(T.tr("端口已连上但没有 HTTP 应答，不是 frida-server"));
                done(l, 1);
            } else if (status.startsWith("HTTP/") && status.split(" ").length > 1 && status.split(" ")[1].equals("101")) {
                l.onOutput(T.tr("frida-server 已应答：") + status);
                done(l, 0);
            } else {
                l.onOutput(T.tr("有服务应答，但不是 frida-server：") + status);
                done(l, 1);
            }
        } catch (IOException e) {
            l.onOutput(T.tr("端口已连上但没有 HTTP 应答，不是 frida-server") + "（" + e.getMessage() + "）");
            done(l, 1);
        } finally {
            try { s.close(); } catch (IOException ignored) {}
        }
    }

    private void done(Listener l, int code) {
        release();
        l.onDone(code);
    }

    private void error(Listener l, String msg) {
        release();
        l.onError(msg);
    }

    private void release() {
        synchronized (lock) { running = false; proc = null; sock = null; }
    }
}
