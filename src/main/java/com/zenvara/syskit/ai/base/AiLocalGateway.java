/*
 * Runs a loopback-only HTTP server that accepts OpenAI-style chat requests from local callers and
 * relays them to whichever upstream channel its own AiChannelManager picks. Callers must present
 * the per-instance token from getToken, and message text passes through TokenSaver before it is
 * forwarded. The single shared instance is created lazily. applyConfig loads saved user settings
 * into it, and startGateway must run before any request is served; both also start a background
 * channel probe.
 */
package com.zenvara.syskit.ai.base;

import android.content.Context;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内置本地 OpenAI 兼容网关（NanoHTTPD，端口 18899）。
 */
public class AiLocalGateway extends NanoHTTPD {

    private static final int DEFAULT_PORT = 18899;

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built gateway
     * to other threads.
     */
    private static volatile AiLocalGateway instance;

    private final OkHttpClient client;
    private final AiChannelManager channelManager;
    private final TokenSaver tokenSaver;
    /** 本机调用方访问 chat 接口须带的令牌（Authorization: Bearer），每个网关实例随机生成。 */
    private final String token = UUID.randomUUID().toString();

    private AiLocalGateway() {
        super("127.0.0.1", DEFAULT_PORT);
        // A separate client from the channel manager's, using OkHttp's default timeouts.
        this.client = new OkHttpClient.Builder().build();
        this.channelManager = new AiChannelManager();
        this.tokenSaver = new TokenSaver();
    }

    public static AiLocalGateway getInstance() {
        if (instance == null) {
            synchronized (AiLocalGateway.class) {
                if (instance == null) {
                    instance = new AiLocalGateway();
                }
            }
        }
        return instance;
    }

    /** 将用户自定义 API 注入网关。 */
    public void applyConfig(Context context) {
        // Any failure, including one while loading preferences, is swallowed; if loading fails,
        // the previous config stays in place.
        try {
            channelManager.setConfig(AiConfig.load(context));
            channelManager.probeAll();
        } catch (Throwable ignored) {
        }
    }

    /** 启动网关；端口被占用等启动失败时返回 false。 */
    public boolean startGateway() {
        try {
            if (!isAlive()) {
                // An already running server is left alone but still triggers a fresh probe; the
                // false argument keeps NanoHTTPD's listener thread non-daemon.
                start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
            }
            channelManager.probeAll();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void stopGateway() {
        if (wasStarted()) {
            stop();
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        // Only these two exact paths are served, so a trailing slash or any other path gets a 404.
        // Any exception a handler throws, such as one from a malformed content-length header,
        // becomes a 500 with its message escaped into JSON.
        try {
            if ("/v1/chat/completions".equals(uri)) {
                return handleChatCompletions(session);
            }
            if ("/v1/models".equals(uri)) {
                return handleModels();
            }
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json",
                    "{\"error\":\"" + AiChannelManager.escapeJson(e.getMessage()) + "\"}");
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json", "{\"error\":\"not found\"}");
    }

    private Response handleChatCompletions(IHTTPSession session) throws IOException {
        String body = getBody(session);
        // 转发要用用户的 API 密钥，只替带本网关令牌的调用方转发（先读完请求体，连接才能复用）
        if (!("Bearer " + token).equals(session.getHeaders().get("authorization"))) {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "application/json", "{\"error\":\"unauthorized\"}");
        }
        String processed = compressContents(body);
        AiChannelManager.Channel channel = channelManager.getBestChannel();

        Request req = new Request.Builder()
                .url(channel.baseUrl + "/chat/completions")
                .header("Authorization", "Bearer " + channel.apiKey)
                .header("Content-Type", "application/json")
                .post(RequestBody.create(processed, MediaType.parse("application/json")))
                .build();

        // The upstream call runs synchronously on the server's request thread, and its body is
        // read completely before replying. A streamed upstream answer therefore reaches the caller
        // only after it has ended.
        try (okhttp3.Response resp = client.newCall(req).execute()) {
            String resBody = resp.body() != null ? resp.body().string() : "{}";
            // 上游的状态码照转；NanoHTTPD 没有的码按成败转成 200 或 500
            Response.Status status = Response.Status.lookup(resp.code());
            if (status == null) status = resp.isSuccessful() ? Response.Status.OK : Response.Status.INTERNAL_ERROR;
            return newFixedLengthResponse(status, "application/json", resBody);
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json",
                    "{\"error\":\"" + AiChannelManager.escapeJson(e.getMessage()) + "\"}");
        }
    }

    /** 只对各条消息的字符串 content 省 Token，其余字段照转；非 JSON 请求体原样转发。 */
    private String compressContents(String body) {
        try {
            JSONObject root = new JSONObject(body);
            JSONArray messages = root.optJSONArray("messages");
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject m = messages.optJSONObject(i);
                if (m != null && m.opt("content") instanceof String) {
                    m.put("content", tokenSaver.compressIfNeed(m.getString("content")));
                }
            }
            return root.toString();
        } catch (JSONException e) {
            return body;
        }
    }

    /**
     * Returns a fixed list regardless of which channel is active or what probing found, and needs
     * no token.
     */
    private Response handleModels() {
        String json = "{\"data\":[{\"id\":\"deepseek-v4.1-flash-free\",\"name\":\"DeepSeek V4.1 Flash\"},"
                + "{\"id\":\"kimi-k3-free\",\"name\":\"Kimi K3\"}]}";
        return newFixedLengthResponse(Response.Status.OK, "application/json", json);
    }

    /**
     * Reads exactly content-length bytes in chunks of at most 4096, stopping early if the stream
     * ends. A missing header gives an empty body, which compressContents then passes through
     * unchanged as invalid JSON.
     */
    private String getBody(IHTTPSession session) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        String len = session.getHeaders().get("content-length");
        long left = len == null ? 0 : Long.parseLong(len.trim());
        int n;
        while (left > 0 && (n = session.getInputStream().read(chunk, 0, (int) Math.min(chunk.length, left))) > 0) {
            buf.write(chunk, 0, n);
            left -= n;
        }
        return buf.toString("UTF-8");
    }

    /**
     * Always names the fixed port, whether or not the server is running.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + DEFAULT_PORT + "/v1";
    }

    /** 调用 {@link #getBaseUrl()} 下 chat 接口时要带的令牌。 */
    public String getToken() { return token; }

    public AiChannelManager getChannelManager() { return channelManager; }
}
