/*
 * Checks how AiChannelManager picks its best channel and builds chat bodies, against a
 * MockWebServer with two queued replies: a plain one for chat and an SSE terminator for
 * streamChat. Without a usable config, the built-in "opencode" channel wins. Once the config has a
 * key, a custom channel built from it is chosen. The manager sees later edits to the cfg object
 * without another setConfig call.
 */
package com.zenvara.syskit.ai.base;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;

public class AiChannelManagerTest {

    /**
     * Closes every response so the connection is released; failures are ignored because the test
     * reads requests from the server side.
     */
    private static final Callback IGNORE = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) {
            response.close();
        }
    };

    @Test
    public void customChannelIsChosenAndChatBodiesSent() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("data: [DONE]\n\n"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            AiChannelManager manager = new AiChannelManager();
            assertEquals("opencode", manager.getBestChannel().id);
            AiConfig cfg = new AiConfig();
            cfg.baseUrl = "http://127.0.0.1:" + server.getPort() + "/v1/chat/completions";
            manager.setConfig(cfg);
            // A config with a URL but no API key does not make the custom channel win.
            assertFalse(manager.getBestChannel().custom);
            cfg.apiKey = "sk-m";
            cfg.model = " m-cfg ";
            AiChannelManager.Channel best = manager.getBestChannel();
            assertTrue(best.custom);
            // The "/chat/completions" suffix is stripped from the configured URL, and spaces are
            // trimmed from the model.
            assertEquals("http://127.0.0.1:" + server.getPort() + "/v1", best.baseUrl);
            assertEquals("m-cfg", best.defaultModel);

            // A null model falls back to the channel's default. Quotes, a newline and a tab
            // survive JSON escaping, and a non-streaming body has no "stream" key.
            manager.chat(null, "say \"hi\"\n\tnow", IGNORE);
            RecordedRequest chat = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/v1/chat/completions", chat.getPath());
            assertEquals("Bearer sk-m", chat.getHeader("Authorization"));
            JSONObject body = new JSONObject(chat.getBody().readUtf8());
            assertEquals("m-cfg", body.getString("model"));
            assertEquals("say \"hi\"\n\tnow", body.getJSONArray("messages").getJSONObject(0).getString("content"));
            assertFalse(body.has("stream"));

            // streamChat sends the model it is given and sets "stream" to true.
            manager.streamChat("m-x", "go", IGNORE);
            body = new JSONObject(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
            assertEquals("m-x", body.getString("model"));
            assertTrue(body.getBoolean("stream"));
        } finally {
            server.shutdown();
        }
    }
}
