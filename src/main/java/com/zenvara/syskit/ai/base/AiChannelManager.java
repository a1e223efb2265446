/*
 * Chooses an upstream OpenAI-compatible endpoint and sends chat requests to it through one shared
 * OkHttp client. A config set through setConfig wins when it has both a base URL and a key.
 * Otherwise the available built-in channel with the lowest priority number is used. probeAll
 * updates the built-in availability flags in the background, so selection reflects a probe only
 * after that probe finishes.
 */
package com.zenvara.syskit.ai.base;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 多通道管理器：内置通道 + 自定义通道。
 * 自定义 API 已配置时优先使用。
 */
public class AiChannelManager {
    /**
     * Holds the built-in channels only; the custom channel is built on demand and never added
     * here, so probeAll never checks it.
     */
    private final List<Channel> channels = new ArrayList<>();
    private final OkHttpClient client;
    /**
     * Each method reads this once into a local, so one call works with one consistent config even
     * if setConfig runs at the same time.
     */
    private volatile AiConfig config;

    public AiChannelManager() {
        // Connecting gives up after 10 seconds, while each read may wait up to 120 seconds before
        // the call fails.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build();

        Channel oc = new Channel();
        oc.id = "opencode";
        oc.name = "OpenCode Zen";
        oc.baseUrl = "https://opencode.ai/zen/v1";
        oc.priority = 1;
        oc.available = true;
        channels.add(oc);

        Channel kilo = new Channel();
        kilo.id = "kilo";
        kilo.name = "Kilo AI";
        kilo.baseUrl = "https://api.kilo.ai/api/gateway";
        kilo.priority = 2;
        kilo.available = false;
        channels.add(kilo);
    }

    public static class Channel {
        public String id;
        public String name;
        public String baseUrl;
        public String apiKey = "public";
        public String defaultModel = "deepseek-v4.1-flash-free";
        public boolean custom;
        public int priority;
        /**
         * Volatile because probeAll writes it from its own thread while request threads read it.
         */
        public volatile boolean available;
    }

    /**
     * A fresh custom Channel is built from the current config on every call, so changes made to a
     * returned custom channel are not kept. Example: with no config, priority 1 unavailable and
     * priority 2 available, the priority 2 channel is returned. If no channel is available, the
     * first listed channel is returned anyway, so the result is never null while the list is
     * non-empty.
     */
    public Channel getBestChannel() {
        AiConfig c = config;
        if (c != null && c.isConfigured()) {
            Channel custom = new Channel();
            custom.id = "custom";
            custom.name = "自定义通道";
            custom.baseUrl = c.normalizedBaseUrl();
            custom.apiKey = c.apiKey;
            custom.defaultModel = c.model != null && !c.model.trim().isEmpty()
                    ? c.model.trim() : "gpt-4o-mini";
            custom.custom = true;
            custom.priority = 0;
            custom.available = true;
            return custom;
        }

        Channel best = null;
        for (Channel ch : channels) {
            if (ch.available && (best == null || ch.priority < best.priority)) {
                best = ch;
            }
        }
        return best != null ? best : channels.get(0);
    }

    public boolean hasCustomChannel() {
        AiConfig c = config;
        return c != null && c.isConfigured();
    }

    /**
     * Each call starts a new thread that probes the channels one after another by requesting
     * baseUrl plus /models with the channel's key. A 2xx status marks the channel available; any
     * other status or any exception marks it unavailable. The method itself returns at once.
     */
    public void probeAll() {
        new Thread(() -> {
            for (Channel ch : channels) {
                try {
                    Request req = new Request.Builder()
                            .url(ch.baseUrl + "/models")
                            .header("Authorization", "Bearer " + ch.apiKey)
                            .build();
                    try (Response resp = client.newCall(req).execute()) {
                        ch.available = resp.isSuccessful();
                    }
                } catch (Exception e) {
                    ch.available = false;
                }
            }
        }, "ai-channel-probe").start();
    }

    public Call streamChat(String model, String userMessage, final Callback callback) {
        return streamChat(getBestChannel(), model, userMessage, callback);
    }

    /**
     * A null or empty model means the channel's default. The request is queued on OkHttp's
     * dispatcher, so the callback runs there and not on the caller's thread. The returned Call
     * lets the caller cancel the request.
     */
    public Call streamChat(Channel channel, String model, String userMessage, final Callback callback) {
        String m = model == null || model.isEmpty() ? channel.defaultModel : model;
        String body = "{\"model\":\"" + escapeJson(m)
                + "\",\"messages\":[{\"role\":\"user\",\"content\":\""
                + escapeJson(userMessage) + "\"}],\"stream\":true}";
        Request req = new Request.Builder()
                .url(channel.baseUrl + "/chat/completions")
                .header("Authorization", "Bearer " + channel.apiKey)
                .header("Content-Type", "application/json")
                .post(RequestBody.create(body, MediaType.parse("application/json")))
                .build();
        Call call = client.newCall(req);
        call.enqueue(callback);
        return call;
    }

    /**
     * Sends the same request as streamChat on the best channel, but without the stream flag, so
     * the whole reply comes back as one response.
     */
    public Call chat(String model, String userMessage, final Callback callback) {
        Channel ch = getBestChannel();
        String m = model == null || model.isEmpty() ? ch.defaultModel : model;
        String body = "{\"model\":\"" + escapeJson(m)
                + "\",\"messages\":[{\"role\":\"user\",\"content\":\""
                + escapeJson(userMessage) + "\"}]}";
        Request req = new Request.Builder()
                .url(ch.baseUrl + "/chat/completions")
                .header("Authorization", "Bearer " + ch.apiKey)
                .header("Content-Type", "application/json")
                .post(RequestBody.create(body, MediaType.parse("application/json")))
                .build();
        Call call = client.newCall(req);
        call.enqueue(callback);
        return call;
    }

    public static String escapeJson(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    public List<Channel> getChannels() { return channels; }

    public AiConfig getConfig() { return config; }

    public void setConfig(AiConfig config) { this.config = config; }
}
