package com.zallatix.app.mcp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;

import com.zallatix.app.core.Terminal;
import com.zallatix.app.net.mcp.McpForegroundService;
import com.zallatix.app.net.mcp.McpPrefs;
import com.zallatix.app.net.mcp.McpServerManager;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** McpClientManager 对本机 MCP 服务（经 McpForegroundService 启动，只连 127.0.0.1）。 */
@RunWith(RobolectricTestRunner.class)
public class McpClientManagerTest {

    private Application app;
    private McpClientManager client;

    @Before
    public void setUp() throws Exception {
        // 两个单例跨测试保留，各测试从新的实例开始
        for (Class<?> c : new Class<?>[]{McpClientManager.class, McpServerManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        client = McpClientManager.get(app);
    }

    @After
    public void tearDown() {
        McpServerManager.get(app).stop();
    }

    private ServiceController<McpForegroundService> startService() {
        McpForegroundService.start(app);
        return Robolectric.buildService(McpForegroundService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private McpEndpoint local() {
        return client.getAllEndpoints().get(0);
    }

    @Test
    public void toolsRunThroughTerminalBehindTheGate() throws Exception {
        startService();
        McpServerManager server = McpServerManager.get(app);
        McpEndpoint local = local();
        assertTrue(local.isLocal && local.enabled);
        assertEquals("", server.callStatsLine());
        assertEquals(Arrays.asList("terminal_commands", "terminal_run"), client.listTools(local));
        assertEquals(2, client.listToolDetails(local).size());

        JSONArray cmds = new JSONArray(client.callTool(local, "terminal_commands", null));
        List<Terminal.Command> all = Terminal.commands();
        assertEquals(all.size(), cmds.length());
        assertEquals(all.get(0).shell, cmds.getJSONObject(0).getString("shell"));

        List<String> asked = new ArrayList<>();
        server.tools().setConfirmGate((tool, summary, origin, timeout) -> {
            asked.add(tool + "|" + summary + "|" + origin);
            return !summary.contains("deny");
        });
        assertEquals("mcp-ok\n退出码 3",
                client.callTool(local, "terminal_run", "{\"command\":\"echo mcp-ok; exit 3\"}"));
        assertEquals("terminal_run|echo mcp-ok; exit 3|127.0.0.1", asked.get(0));
        client.callTool(local, "terminal_run", "{\"command\":\"selftest\"}");
        String selftest = all.stream().filter(c -> c.id.equals("selftest")).findFirst().get().shell;
        assertEquals("terminal_run|" + selftest + "|127.0.0.1", asked.get(1));

        assertTrue(client.callTool(local, "terminal_run", "{\"command\":\"echo deny\"}").startsWith("已拒绝"));
        server.tools().setConfirmGate(null);
        assertTrue(client.callTool(local, "terminal_run", "{\"command\":\"echo x\"}").startsWith("已拒绝"));
        server.tools().setConfirmGate((tool, summary, origin, timeout) -> asked.add("blocked"));
        McpPrefs.saveBlockOps(app, true);
        assertTrue(client.callTool(local, "terminal_run", "{\"command\":\"echo x\"}").contains("挂起"));
        assertEquals(3, asked.size());
        assertEquals("调用 6 · 拒绝 3 · 最近 terminal_run", server.callStatsLine());
    }

    @Test
    public void tokenRequiredUnlessSwitchedOff() throws Exception {
        startService();
        McpServerManager server = McpServerManager.get(app);
        assertTrue(server.isTokenRequired());
        McpEndpoint bare = new McpEndpoint("bare", "http://127.0.0.1", 8899);
        assertFalse(client.testConnection(bare));
        assertTrue(client.callTool(bare, "terminal_commands", null).startsWith("ERROR: HTTP 401"));
        assertEquals("Authorization: Bearer " + server.token(), local().headersText);
        assertTrue(client.testConnectionLatency(local()) >= 0);

        server.setTokenRequired(false);
        assertTrue(client.testConnection(bare));
        assertEquals("200 -32601", raw("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"nope\"}", "\"code\":-32601"));
        assertEquals("202 ", raw("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}", ""));
    }

    /** 直接 POST 一条 JSON-RPC：返回状态码，后接 body 中的 want（有则原样、无则整个 body）。 */
    private static String raw(String body, String want) throws Exception {
        Request req = new Request.Builder().url("http://127.0.0.1:8899/mcp")
                .post(RequestBody.create(body, MediaType.parse("application/json"))).build();
        try (Response r = new OkHttpClient().newCall(req).execute()) {
            String text = r.body().string();
            return r.code() + " " + (text.contains(want) ? want.replace("\"code\":", "") : text);
        }
    }

    @Test
    public void stopClearsSessionsAndCallToolInitializesAgain() throws Exception {
        ServiceController<McpForegroundService> service = startService();
        McpServerManager server = McpServerManager.get(app);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("8899"));
        assertFalse(client.callTool(local(), "terminal_commands", null).startsWith("ERROR"));
        assertEquals(1, server.sessions.size());

        McpForegroundService.stop(app);
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        assertFalse(server.isRunning());
        assertEquals(0, server.port());
        assertTrue(server.sessions.isEmpty());
        assertFalse(local().enabled);
        assertFalse(client.testConnection(local()));

        startService();
        String again = client.callTool(local(), "terminal_commands", null);
        assertFalse(again, again.startsWith("ERROR"));
        assertEquals(1, server.sessions.size());
    }

    @Test
    public void endpointRulesAndCallToolAnyOrder() throws Exception {
        McpEndpoint tmp = new McpEndpoint("tmp", "http://127.0.0.1", 1);
        tmp.id = 42;
        client.saveEndpoint(tmp);
        assertEquals(1, tmp.id);
        assertTrue(client.deleteEndpoint(1));
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        McpEndpoint bad = new McpEndpoint("bad", "http://127.0.0.1", closedPort);
        client.saveEndpoint(bad);
        MockWebServer mock = new MockWebServer();
        mock.enqueue(new MockResponse().setHeader("Mcp-Session-Id", "m1").setBody("{}"));
        mock.enqueue(new MockResponse().setResponseCode(202));
        mock.enqueue(new MockResponse().setBody("{\"result\":{\"content\":[{\"type\":\"text\",\"text\":\"remote\"}]}}"));
        mock.start(InetAddress.getByName("127.0.0.1"), 0);
        McpEndpoint remote = new McpEndpoint("remote", "http://127.0.0.1", mock.getPort());
        remote.customHeaders = true;
        remote.headersText = "X-Key: abc\nX-Two: 2";
        client.saveEndpoint(remote);
        startService();

        List<McpEndpoint> all = client.getAllEndpoints();
        assertEquals(-1, all.get(0).id);
        assertEquals(Arrays.asList(2, 3), Arrays.asList(all.get(1).id, all.get(2).id));
        assertFalse(client.deleteEndpoint(-1));
        client.toggleEndpoint(2, false);
        bad.name = "bad2";
        bad.enabled = true;
        assertTrue(client.updateEndpoint(bad));
        assertEquals("bad2", client.getAllEndpoints().get(1).name);
        assertFalse(client.getAllEndpoints().get(1).enabled);
        client.toggleEndpoint(2, true);

        assertTrue(client.callToolAny("terminal_commands", null).startsWith("[{"));
        assertEquals(0, mock.getRequestCount());
        client.toggleEndpoint(-1, false);
        assertEquals("remote", client.callToolAny("terminal_commands", null));
        for (int i = 0; i < 3; i++) {
            RecordedRequest r = mock.takeRequest();
            assertEquals("abc", r.getHeader("X-Key"));
            assertEquals("2", r.getHeader("X-Two"));
        }
        // 会话失效的错误只重建 session 重试一次
        String stale = "{\"error\":{\"message\":\"call initialize first\"}}";
        for (String body : new String[]{stale, "{}", stale, "{}", "{\"result\":{}}"}) mock.enqueue(new MockResponse().setBody(body));
        assertEquals("ERROR: call initialize first", client.callTool(remote, "t", null));
        mock.shutdown();

        assertEquals("http://h/mcp", new McpEndpoint("", "http://h/", 0).getFullUrl());
        assertEquals("http://h:8899/mcp", new McpEndpoint("", " http://h ", 8899).getFullUrl());
        assertEquals("http://h:9000/mcp", new McpEndpoint("", "http://h:9000", 8899).getFullUrl());
        assertEquals("http://h:8899/sse", new McpEndpoint("", "http://h/sse", 8899).getFullUrl());
        assertEquals("", new McpEndpoint("", " ", 8899).getFullUrl());
    }
}
