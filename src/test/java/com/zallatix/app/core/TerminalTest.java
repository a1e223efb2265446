package com.zallatix.app.core;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TerminalTest {

    static class Rec implements Terminal.Listener {
        final List<String> out = new CopyOnWriteArrayList<>();
        final CountDownLatch end = new CountDownLatch(1);
        volatile Integer code;
        volatile String error;
        public void onStart(String cmdLine) {}
        public void onOutput(String line) { out.add(line); }
        public void onDone(int exitCode) { code = exitCode; end.countDown(); }
        public void onError(String msg) { error = msg; end.countDown(); }

        Rec run(Terminal t, String line) throws InterruptedException {
            t.exec(line, this);
            assertTrue(end.await(10, TimeUnit.SECONDS));
            return this;
        }
        boolean said(String part) { return out.stream().anyMatch(s -> s.contains(part)); }
    }

    /** 假 frida-server：只对 /ws 的 WebSocket 升级请求回 status，其余回 400。 */
    private static int serve(String status) throws IOException {
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try (ServerSocket server = ss; Socket s = server.accept()) {
                s.setSoTimeout(5000);
                BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
                String request = r.readLine(), h;
                boolean upgrade = false, key = false;
                while ((h = r.readLine()) != null && !h.isEmpty()) {
                    upgrade |= h.equalsIgnoreCase("Upgrade: websocket");
                    key |= h.toLowerCase().startsWith("sec-websocket-key: ");
                }
                String reply = "GET /ws HTTP/1.1".equals(request) && upgrade && key ? status : "HTTP/1.1 400 Bad Request";
                s.getOutputStream().write((reply + "\r\n\r\n").getBytes(ISO_8859_1));
            } catch (IOException ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    @Test public void probeTellsFridaServerOtherServiceAndNothing() throws Exception {
        Rec frida = new Rec().run(new Terminal(), "frida-probe 127.0.0.1:" + serve("HTTP/1.1 101 Switching Protocols"));
        assertEquals(Integer.valueOf(0), frida.code);
        assertTrue(frida.said("frida-server 已应答：HTTP/1.1 101 Switching Protocols"));

        Rec other = new Rec().run(new Terminal(), "frida-probe 127.0.0.1:" + serve("HTTP/1.1 404 Not Found"));
        assertEquals(Integer.valueOf(1), other.code);
        assertTrue(other.said("不是 frida-server：HTTP/1.1 404 Not Found"));

        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        Rec none = new Rec().run(new Terminal(), "frida-probe 127.0.0.1:" + closed.getLocalPort());
        assertEquals(Integer.valueOf(2), none.code);
        assertTrue(none.said("无服务监听 127.0.0.1:" + closed.getLocalPort() + "（连接被拒绝）"));

        Rec bad = new Rec().run(new Terminal(), "frida-probe 127.0.0.1:http");
        assertNull(bad.code);
        assertEquals("端口不是有效数字：http", bad.error);
    }

    @Test public void oneAtATimeAndStopDoesNotWaitForOrphanedPipe() throws Exception {
        Terminal t = new Terminal();
        Rec sleep = new Rec();
        t.exec("sleep 10 | (echo up; cat)", sleep);
        assertTrue(t.isRunning());
        for (int i = 0; i < 500 && sleep.out.isEmpty(); i++) Thread.sleep(10);
        assertEquals(List.of("up"), sleep.out);
        Rec second = new Rec().run(t, "echo second");
        assertNotNull(second.error);
        t.stop();
        assertTrue(sleep.end.await(5, TimeUnit.SECONDS));
        assertNotEquals(Integer.valueOf(0), sleep.code);
        assertFalse(t.isRunning());
        Rec merged = new Rec().run(t, "echo out; echo err >&2; exit 3");
        assertEquals(List.of("out", "err"), merged.out);
        assertEquals(Integer.valueOf(3), merged.code);
    }
}
