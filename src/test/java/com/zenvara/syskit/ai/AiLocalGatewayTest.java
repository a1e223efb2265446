/*
 * Runs AiLocalGateway against a MockWebServer on loopback that reacts to each request body: "slow"
 * counts down slowArrived and blocks on release for up to 10 s, "bad" gets a 401 error body, and
 * anything else gets a "pong" chat reply. setUp saves an AiConfig pointing at the mock and applies
 * it, checks the resulting /models probe, then joins the probe threads so that a late probe cannot
 * change isConnected mid-test. tearDown opens release first, so blocked dispatcher threads return
 * before the gateway and server shut down.
 */
package com.zenvara.syskit.ai;

import static org.junit.Assert.*;

import android.content.Context;

import com.zenvara.syskit.ai.base.AiConfig;

import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AiLocalGatewayTest {

    private final MockWebServer server = new MockWebServer();
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The count is 2 because the timeout test and the cancel test each send one slow request. The
     * await therefore passes when the second, asynchronous one arrives.
     */
    private final CountDownLatch slowArrived = new CountDownLatch(2);
    private AiLocalGateway gateway;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                // Reading a clone leaves the recorded body intact for the test to read again
                // later.
                String body = r.getBody().clone().readUtf8();
                if (body.contains("slow")) {
                    slowArrived.countDown();
                    release.await(10, TimeUnit.SECONDS);
                }
                if (body.contains("bad")) {
                    return new MockResponse().setResponseCode(401).setBody("{\"error\":{\"message\":\"invalid key\"}}");
                }
                return new MockResponse().setBody("{\"choices\":[{\"message\":{\"content\":\"pong\"}}]}");
            }
        });
        // Port 0 lets the system choose a free port; cfg.baseUrl is built from the port actually
        // bound.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        gateway = new AiLocalGateway();
        Context ctx = RuntimeEnvironment.getApplication();
        AiConfig cfg = new AiConfig();
        // The trailing slash still yields "/v1/models" for the probe, with no doubled slash.
        cfg.baseUrl = "http://127.0.0.1:" + server.getPort() + "/v1/";
        cfg.apiKey = "sk-custom";
        cfg.model = "alpha-model";
        cfg.save(ctx);
        gateway.applyConfig(ctx);
        RecordedRequest probe = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/v1/models", probe.getPath());
        assertEquals("Bearer sk-custom", probe.getHeader("Authorization"));
        // 等两次探测（构造时与 applyConfig）都结束，免得迟到的探测改写 isConnected
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("ai-gateway-probe".equals(t.getName())) t.join(5000);
    }

    @After
    public void tearDown() throws Exception {
        release.countDown();
        gateway.release();
        server.shutdown();
    }

    @Test
    public void sendMessageUsesCustomChannel() throws Exception {
        // A message with a null role is sent as "user".
        AiRequest request = new AiRequest("r1", Arrays.asList(new AiMessage("system", "be brief"), new AiMessage(null, "ping")));
        Map<String, Object> extra = new HashMap<>();
        extra.put("model", "m-extra");
        extra.put("temperature", 0.5);
        // Extra params are merged into the request body, and "model" here replaces the configured
        // model.
        request.setExtraParams(extra);
        AiResponse resp = gateway.sendMessage(request);
        assertTrue(resp.isSuccess());
        assertEquals("pong", resp.getContent());

        RecordedRequest chat;
        // Probe requests can still be queued ahead of the chat, so /models entries are skipped.
        do {
            chat = server.takeRequest(5, TimeUnit.SECONDS);
        } while (chat.getPath().endsWith("/models"));
        assertEquals("/v1/chat/completions", chat.getPath());
        assertEquals("Bearer sk-custom", chat.getHeader("Authorization"));
        JSONObject body = new JSONObject(chat.getBody().readUtf8());
        assertEquals("m-extra", body.getString("model"));
        assertEquals(0.5, body.getDouble("temperature"), 0);
        JSONArray messages = body.getJSONArray("messages");
        assertEquals("system", messages.getJSONObject(0).getString("role"));
        assertEquals("be brief", messages.getJSONObject(0).getString("content"));
        assertEquals("user", messages.getJSONObject(1).getString("role"));
        assertEquals("ping", messages.getJSONObject(1).getString("content"));
    }

    @Test
    public void errorTimeoutAndCancelCodes() throws Exception {
        AiResponse bad = gateway.sendMessage(new AiRequest("r2", Collections.singletonList(new AiMessage("user", "bad"))));
        // A 401 reply with an error body comes back as CODE_PARSE_ERROR and marks the gateway
        // disconnected.
        assertEquals(AiResponse.CODE_PARSE_ERROR, bad.getCode());
        assertFalse(gateway.isConnected());

        AiRequest slow = new AiRequest("r3", Collections.singletonList(new AiMessage("user", "slow")));
        slow.setTimeout(300);
        // The server holds "slow" until release opens, so the 300 timeout expires first.
        assertEquals(AiResponse.CODE_TIMEOUT, gateway.sendMessage(slow).getCode());

        BlockingQueue<AiResponse> results = new ArrayBlockingQueue<>(1);
        gateway.sendMessageAsync(new AiRequest("r4", Collections.singletonList(new AiMessage("user", "slow"))), results::add);
        assertTrue(slowArrived.await(5, TimeUnit.SECONDS));
        // Cancelling an in-flight async request returns true and delivers CODE_CANCELED with the
        // same request id. A second cancel returns false because the id is no longer pending.
        assertTrue(gateway.cancelRequest("r4"));
        AiResponse canceled = results.poll(5, TimeUnit.SECONDS);
        assertEquals(AiResponse.CODE_CANCELED, canceled.getCode());
        assertEquals("r4", canceled.getRequestId());
        assertFalse(gateway.cancelRequest("r4"));
        assertFalse(gateway.isConnected());
    }

    @Test
    public void channelModelIsSentAndRefusalDisconnects() throws Exception {
        assertTrue(gateway.sendMessage(new AiRequest("r5", Collections.singletonList(new AiMessage("user", "ping")))).isSuccess());
        assertTrue(gateway.isConnected());
        RecordedRequest chat;
        do {
            chat = server.takeRequest(5, TimeUnit.SECONDS);
        } while (chat.getPath().endsWith("/models"));
        // With no extra params, the model comes from the saved AiConfig.
        assertEquals("alpha-model", new JSONObject(chat.getBody().readUtf8()).getString("model"));
        server.shutdown();
        // With the server shut down, the connection is refused. The gateway reports
        // CODE_NETWORK_ERROR and marks itself disconnected.
        AiResponse refused = gateway.sendMessage(new AiRequest("r6", Collections.singletonList(new AiMessage("user", "ping"))));
        assertEquals(AiResponse.CODE_NETWORK_ERROR, refused.getCode());
        assertFalse(gateway.isConnected());
    }
}
