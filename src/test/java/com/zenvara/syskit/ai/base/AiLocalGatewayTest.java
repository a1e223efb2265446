/*
 * Runs the singleton AiLocalGateway as a local HTTP server in front of a MockWebServer upstream.
 * The upstream answers /models probes with 404 and queues every other request in chats so the test
 * can inspect what was forwarded. The test points the built-in channels and a saved AiConfig at
 * the mock, then checks the locally served model list, token checks on chat, rewriting of
 * forwarded chat bodies and 404 for unknown paths. Because the instance is shared, finally stops
 * it, restores the built-in URLs and clears the config.
 */
package com.zenvara.syskit.ai.base;

import static org.junit.Assert.*;

import android.content.Context;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AiLocalGatewayTest {

    private static final String REPLY = "{\"choices\":[{\"message\":{\"content\":\"ok\"}}]}";

    private static String chatBody(String line) {
        // The line is repeated 20 times inside a single user message, so rewriting of repeated
        // content shows up in the forwarded body.
        return "{\"model\":\"m\",\"messages\":[{\"role\":\"user\",\"content\":\"" + line.repeat(20) + "\"}]}";
    }

    @Test
    public void gatewayServesModelsForwardsChatAndRejectsOtherPaths() throws Exception {
        // finally waits, for at most 5 s, until six probes have hit the mock. It then carries on
        // whether or not they all arrived.
        CountDownLatch probes = new CountDownLatch(6);
        BlockingQueue<RecordedRequest> chats = new LinkedBlockingQueue<>();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                if (r.getPath().endsWith("/models")) {
                    probes.countDown();
                    return new MockResponse().setResponseCode(404);
                }
                chats.add(r);
                return new MockResponse().setBody(REPLY);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String base = "http://127.0.0.1:" + server.getPort() + "/v1";
        AiLocalGateway gateway = AiLocalGateway.getInstance();
        // 内置通道的探测也指向本机 mock，结束时还原
        List<AiChannelManager.Channel> builtIn = gateway.getChannelManager().getChannels();
        String[] urls = {builtIn.get(0).baseUrl, builtIn.get(1).baseUrl};
        // Every built-in channel is redirected to the mock; finally writes back the saved URLs of
        // the first two.
        for (AiChannelManager.Channel ch : builtIn) ch.baseUrl = base;
        Context ctx = RuntimeEnvironment.getApplication();
        AiConfig cfg = new AiConfig();
        cfg.baseUrl = base + "/";
        cfg.apiKey = "sk-gw";
        cfg.save(ctx);
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(3, TimeUnit.SECONDS).build();
        try {
            gateway.applyConfig(ctx);
            gateway.startGateway();
            // The model list is served by the gateway itself with no Authorization header, and it
            // includes the listed model id.
            try (Response models = client.newCall(new Request.Builder().url(gateway.getBaseUrl() + "/models").build()).execute()) {
                assertEquals(200, models.code());
                assertTrue(models.body().string().contains("\"id\":\"deepseek-v4.1-flash-free\""));
            }
            gateway.stopGateway();
            // Stopping and starting again checks that the gateway can be restarted.
            gateway.startGateway();
            Request chat = new Request.Builder().url("http://127.0.0.1:18899/v1/chat/completions")
                    .post(RequestBody.create(chatBody("at com.zenvara.syskit.ai.A.run    "), MediaType.parse("application/json")))
                    .build();
            try (Response anonymous = client.newCall(chat).execute()) {
                // Chat without the gateway's bearer token is rejected with 401 before anything is
                // forwarded.
                assertEquals(401, anonymous.code());
            }
            chat = chat.newBuilder().header("Authorization", "Bearer " + gateway.getToken()).build();
            try (Response resp = client.newCall(chat).execute()) {
                assertEquals(200, resp.code());
                assertEquals(REPLY, resp.body().string());
            }
            RecordedRequest forwarded = chats.poll(5, TimeUnit.SECONDS);
            assertEquals("/v1/chat/completions", forwarded.getPath());
            // Upstream receives the saved config's API key, not the gateway token the client sent.
            assertEquals("Bearer sk-gw", forwarded.getHeader("Authorization"));
            // The forwarded body matches chatBody of the shorter fragment, so every repeat was
            // rewritten and the run of trailing spaces became one.
            assertEquals(chatBody("at c.m.s.ai.A.run "), forwarded.getBody().readUtf8());
            String pretty = new JSONObject().put("model", "m").put("messages", new JSONArray()
                    .put(new JSONObject().put("role", "system").put("content", "be brief"))
                    .put(new JSONObject().put("role", "user").put("content", "same line\n".repeat(60)))).toString(2);
            client.newCall(chat.newBuilder().post(RequestBody.create(pretty, MediaType.parse("application/json"))).build()).execute().close();
            JSONArray sent = new JSONObject(chats.poll(5, TimeUnit.SECONDS).getBody().readUtf8()).getJSONArray("messages");
            assertEquals("be brief", sent.getJSONObject(0).getString("content"));
            // Sixty identical lines in the pretty-printed body reach upstream as the single line
            // "same line". The system message passes through unchanged.
            assertEquals("same line", sent.getJSONObject(1).getString("content"));
            try (Response other = client.newCall(new Request.Builder().url(gateway.getBaseUrl() + "/other").build()).execute()) {
                // Paths the gateway does not serve get 404.
                assertEquals(404, other.code());
            }
        } finally {
            gateway.stopGateway();
            // Waiting here keeps probes that are still running from hitting the restored built-in
            // URLs.
            probes.await(5, TimeUnit.SECONDS);
            builtIn.get(0).baseUrl = urls[0];
            builtIn.get(1).baseUrl = urls[1];
            gateway.getChannelManager().setConfig(null);
            server.shutdown();
        }
    }
}
