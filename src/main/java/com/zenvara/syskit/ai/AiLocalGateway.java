/*
 * Sends OpenAI-style chat requests with OkHttp through the channel that AiChannelManager returns
 * from getBestChannel, and tracks whether that channel answers. A background probe of baseUrl +
 * "/models" sets the shared connected flag at construction and after applyConfig; chat responses
 * and non-cancel failures update it too. sendMessage enqueues the call and registers it under the
 * request id so cancelRequest and cancelAll can reach it. It then blocks on a latch until the
 * callback fills in the result or the request's timeout ends. sendMessageAsync runs sendMessage on
 * a fresh thread.
 */
package com.zenvara.syskit.ai;

import android.content.Context;

import com.zenvara.syskit.ai.base.AiChannelManager;
import com.zenvara.syskit.ai.base.AiConfig;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AI 本地网关（单例）：经 {@link AiChannelManager} 选出的最佳通道发送
 * OpenAI 风格的 /chat/completions 请求。
 *
 * <h3>用法</h3>
 * <pre>{@code
 * // 同步调用（任意非主线程）
 * AiResponse resp = AiLocalGateway.getInstance().sendMessage(request);
 * String text = resp.getContent();
 *
 * // 异步调用
 * AiLocalGateway.getInstance().sendMessageAsync(request, res -> ...);
 *
 * // 取消 / 查状态 / 释放
 * boolean cancelled = AiLocalGateway.getInstance().cancelRequest("req-001");
 * boolean connected = AiLocalGateway.getInstance().isConnected();
 * AiLocalGateway.getInstance().release();
 * }</pre>
 */
public class AiLocalGateway {

    // ════════════════════════════════════════════════════════
    //  常量
    // ════════════════════════════════════════════════════════

    /**
     * 默认请求超时 (ms)
     */
    private static final long DEFAULT_TIMEOUT_MS = 30_000L;

    // ════════════════════════════════════════════════════════
    //  单例
    // ════════════════════════════════════════════════════════

    private static volatile AiLocalGateway instance;

    /**
     * 获取单例实例（线程安全）
     */
    public static AiLocalGateway getInstance() {
        // Double-checked locking: the volatile field lets threads that skip the lock see a fully
        // built instance.
        if (instance == null) {
            synchronized (AiLocalGateway.class) {
                if (instance == null) instance = new AiLocalGateway();
            }
        }
        return instance;
    }

    // ════════════════════════════════════════════════════════
    //  字段
    // ════════════════════════════════════════════════════════

    private final OkHttpClient client;
    /**
     * Written by the probe thread and by OkHttp callback threads, and read by isConnected. It
     * stays false until the first probe finishes.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * requestId → okhttp Call（用于取消）
     */
    private final ConcurrentHashMap<String, Call> pendingRequests = new ConcurrentHashMap<>();
    /**
     * 通道管理器
     */
    private final AiChannelManager channelManager = new AiChannelManager();

    /**
     * The constructor is public, so further instances can be built beside the singleton, each with
     * its own client, channel manager and pending map. The 120-second read timeout applies per
     * read; sendMessage bounds its total wait separately with the request timeout.
     */
    public AiLocalGateway() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build();
        probeConnection();
    }

    // ════════════════════════════════════════════════════════
    //  连接探测
    // ════════════════════════════════════════════════════════

    /**
     * 配置更新后重新探测连接
     */
    public void applyConfig(Context context) {
        try {
            // Any failure from AiConfig.load or setConfig is swallowed, and then no new probe
            // starts.
            channelManager.setConfig(AiConfig.load(context));
            probeConnection();
        } catch (Throwable ignored) {
        }
    }

    /**
     * 在后台线程请求最佳通道的 /models，探测其是否可达
     */
    public void probeConnection() {
        // Each call starts its own thread. When probes overlap, whichever finishes last decides
        // connected.
        new Thread(() -> {
            try {
                // Any exception here, including one from getBestChannel or a malformed url, ends
                // in the catch below and marks the gateway not connected.
                AiChannelManager.Channel ch = channelManager.getBestChannel();
                Request req = new Request.Builder()
                        .url(ch.baseUrl + "/models")
                        .header("Authorization", "Bearer " + ch.apiKey)
                        .build();
                // try-with-resources closes the response. Only the status code is used; the body
                // is never read.
                try (Response resp = client.newCall(req).execute()) {
                    connected.set(resp.isSuccessful());
                }
            } catch (Exception e) {
                connected.set(false);
            }
        }, "ai-gateway-probe").start();
    }

    /**
     * 当前通道是否可达
     */
    public boolean isConnected() {
        return connected.get();
    }

    // ════════════════════════════════════════════════════════
    //  同步发送
    // ════════════════════════════════════════════════════════

    /**
     * 同步发送请求（阻塞当前线程）。
     *
     * @param request 请求参数
     * @return 响应结果
     */
    public AiResponse sendMessage(AiRequest request) {
        // A null request never reaches the network and is reported as a parse error with no id.
        if (request == null) {
            return AiResponse.error(null, AiResponse.CODE_PARSE_ERROR, "request 为空");
        }
        // The id may be null. The call then runs normally but is never put in pendingRequests, so
        // neither cancelRequest nor cancelAll can reach it.
        String reqId = request.getRequestId();
        try {
            AiChannelManager.Channel ch = channelManager.getBestChannel();
            // defaultModel is only a fallback; buildRequestBody prefers a "model" entry in
            // extraParams.
            String body = buildRequestBody(request, ch.defaultModel);
            Request httpReq = new Request.Builder()
                    .url(ch.baseUrl + "/chat/completions")
                    .header("Authorization", "Bearer " + ch.apiKey)
                    .header("Content-Type", "application/json")
                    .post(RequestBody.create(body, MediaType.parse("application/json")))
                    .build();

            Call call = client.newCall(httpReq);
            // Registered before enqueue, so a cancel can reach the call while it is still queued.
            // A second in-flight request with the same id replaces this entry, and whichever
            // finishes first removes it in finally.
            if (reqId != null) pendingRequests.put(reqId, call);

            // The call runs on OkHttp dispatcher threads. The latch and the one-element array
            // carry the result back, and because countDown comes before await returns, holder[0]
            // is visible to this thread.
            final CountDownLatch latch = new CountDownLatch(1);
            final AiResponse[] holder = new AiResponse[1];
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call c, IOException e) {
                    // Calls cancelled by cancelRequest or cancelAll arrive here and become
                    // CODE_CANCELED, leaving connected as it was.
                    if (c.isCanceled()) {
                        holder[0] = AiResponse.error(reqId, AiResponse.CODE_CANCELED, "请求已取消");
                    } else {
                        connected.set(false);
                        holder[0] = AiResponse.error(reqId, AiResponse.CODE_NETWORK_ERROR,
                                e == null ? "网络异常" : e.getMessage());
                    }
                    latch.countDown();
                }

                @Override
                public void onResponse(Call c, Response resp) {
                    try {
                        // The HTTP status only sets connected. An error body without "choices"
                        // ends as CODE_PARSE_ERROR.
                        connected.set(resp.isSuccessful());
                        // string() reads the whole body into memory and closes it.
                        String bodyStr = resp.body() != null ? resp.body().string() : "";
                        String content = parseContent(bodyStr);
                        holder[0] = content == null
                                ? AiResponse.error(reqId, AiResponse.CODE_PARSE_ERROR, "响应解析失败")
                                : AiResponse.success(reqId, content);
                    } catch (Exception e) {
                        holder[0] = AiResponse.error(reqId, AiResponse.CODE_PARSE_ERROR, e.getMessage());
                    } finally {
                        latch.countDown();
                    }
                }
            });

            // Example: a timeout of 0 or less waits 30000 ms; a timeout of 5000 waits 5 s, even
            // though the client allows 120 s per read.
            long timeout = request.getTimeout() > 0 ? request.getTimeout() : DEFAULT_TIMEOUT_MS;
            boolean ok = false;
            try {
                ok = latch.await(timeout, TimeUnit.MILLISECONDS);
            } finally {
                // 超时或等待被中断都取消在途请求
                if (!ok) call.cancel();
            }
            // A timeout leaves connected unchanged. The cancelled call's later onFailure still
            // fills holder, but nothing reads it.
            if (!ok) {
                return AiResponse.error(reqId, AiResponse.CODE_TIMEOUT, "请求超时");
            }
            // Fallback so the method never returns null.
            return holder[0] == null
                    ? AiResponse.error(reqId, AiResponse.CODE_NETWORK_ERROR, "无响应")
                    : holder[0];
        } catch (InterruptedException e) {
            // Restores the interrupt status that await cleared, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return AiResponse.error(reqId, AiResponse.CODE_CANCELED, "请求被中断");
        } catch (Exception e) {
            // Failures before enqueue, such as from getBestChannel, a malformed url or
            // buildRequestBody, are reported as network errors.
            return AiResponse.error(reqId, AiResponse.CODE_NETWORK_ERROR, e.getMessage());
        } finally {
            // Runs on every path, including timeout. If cancelRequest has already removed the
            // entry, this does nothing.
            if (reqId != null) pendingRequests.remove(reqId);
        }
    }

    // ════════════════════════════════════════════════════════
    //  异步发送
    // ════════════════════════════════════════════════════════

    /**
     * 异步回调接口
     */
    public interface ResponseCallback {
        void onResponse(AiResponse response);
    }

    /**
     * 异步发送请求。
     *
     * @param request  请求参数
     * @param callback 响应回调
     */
    public void sendMessageAsync(AiRequest request, ResponseCallback callback) {
        // Each call starts one new thread, and the callback runs on that thread, not on the
        // caller's thread.
        new Thread(() -> {
            AiResponse result = sendMessage(request);
            if (callback != null) callback.onResponse(result);
        }, "ai-gateway-async").start();
    }

    // ════════════════════════════════════════════════════════
    //  取消
    // ════════════════════════════════════════════════════════

    /**
     * 取消指定请求。
     *
     * @param requestId 请求 ID
     * @return true=成功发起取消，false=请求不存在
     */
    public boolean cancelRequest(String requestId) {
        if (requestId == null) return false;
        // The entry is removed first, so a second cancelRequest with the same id returns false.
        // The waiting sendMessage then gets onFailure with a cancelled call and returns
        // CODE_CANCELED.
        Call call = pendingRequests.remove(requestId);
        if (call != null) {
            call.cancel();
            return true;
        }
        return false;
    }

    /**
     * 取消全部进行中的请求
     */
    public void cancelAll() {
        for (Call call : pendingRequests.values()) {
            // Each cancel is guarded on its own, so one exception does not skip the remaining
            // calls.
            try {
                call.cancel();
            } catch (Exception ignored) {
            }
        }
        pendingRequests.clear();
    }

    // ════════════════════════════════════════════════════════
    //  释放
    // ════════════════════════════════════════════════════════

    /**
     * 释放所有资源（取消全部请求 + 关闭连接池）
     */
    public void release() {
        cancelAll();
        connected.set(false);
        try {
            // Shuts down the dispatcher's executor and drops pooled connections. instance is not
            // cleared, so getInstance afterwards returns this same object with its shut-down
            // client.
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
        } catch (Exception ignored) {
        }
    }

    // ════════════════════════════════════════════════════════
    //  内部工具：构建请求体
    // ════════════════════════════════════════════════════════

    private String buildRequestBody(AiRequest request, String defaultModel) throws Exception {
        JSONObject root = new JSONObject();
        // model
        Object modelObj = request.getExtraParams().get("model");
        // A "model" in extraParams wins. Otherwise the chosen channel's default model is sent.
        root.put("model", modelObj != null ? modelObj.toString() : defaultModel);
        // messages
        JSONArray arr = new JSONArray();
        // Each message becomes {role, content}; a null role is sent as "user" and null content as
        // an empty string.
        for (AiMessage msg : request.getMessageList()) {
            JSONObject m = new JSONObject();
            m.put("role", msg.getRole() != null ? msg.getRole() : "user");
            m.put("content", msg.getContent() != null ? msg.getContent() : "");
            arr.put(m);
        }
        root.put("messages", arr);
        // extraParams
        for (Map.Entry<String, Object> e : request.getExtraParams().entrySet()) {
            // Extra params are copied after messages, so other keys such as "temperature" land at
            // the top level, and a key named "messages" would replace the array built above.
            // Example: {model: "qwen-plus", temperature: 0.7} gives
            // {"model":"qwen-plus","messages":[...],"temperature":0.7}.
            if ("model".equals(e.getKey())) continue;
            root.put(e.getKey(), e.getValue());
        }
        return root.toString();
    }

    /**
     * 从 OpenAI 风格响应中提取 content。
     */
    private String parseContent(String responseJson) {
        try {
            JSONObject j = new JSONObject(responseJson);
            // Missing or empty choices gives null, which sendMessage reports as CODE_PARSE_ERROR.
            JSONArray choices = j.optJSONArray("choices");
            if (choices == null || choices.length() == 0) return null;
            JSONObject c0 = choices.getJSONObject(0);
            JSONObject msg = c0.optJSONObject("message");
            // Chat shape: choices[0].message.content. If message exists but has no content,
            // optString returns an empty string, and the call counts as a success.
            if (msg != null) return msg.optString("content");
            // Completion shape without a message object: choices[0].text, or null if it is absent.
            return c0.optString("text", null);
        } catch (Exception ignored) {
            // Text that is not a JSON object yields null instead of throwing.
            return null;
        }
    }
}
