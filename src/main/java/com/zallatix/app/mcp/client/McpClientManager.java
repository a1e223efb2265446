package com.zallatix.app.mcp.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.zallatix.app.net.mcp.McpServerManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MCP 客户端管理器 - 管理远程 MCP 服务端点
 *
 * 存储结构 (SP "mcp_clients"):
 * - "endpoints": List<McpEndpoint> (JSON)
 * - "next_id": int
 */
public class McpClientManager {

    private static final String SP_NAME = "mcp_clients";
    private static final String KEY_ENDPOINTS = "endpoints";
    private static final String KEY_NEXT_ID = "next_id";
    private static final int LOCAL_ENDPOINT_ID = -1; // 本机 MCP 的固定 ID

    /**
     * volatile is required for the double-checked locking in get().
     */
    private static volatile McpClientManager instance;

    private final Context context;
    private final SharedPreferences sp;
    /**
     * One shared client with default timeouts. Calls run synchronously, so these methods must not
     * run on the main thread.
     */
    private final OkHttpClient client = new OkHttpClient();

    // Mcp-Session-Id 缓存 (key: endpoint url, value: session id)
    private final Map<String, String> sessions = new LinkedHashMap<>();

    private McpClientManager(Context context) {
        // Holding the application context keeps the singleton from pinning an Activity.
        this.context = context.getApplicationContext();
        this.sp = this.context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static McpClientManager get(Context context) {
        if (instance == null) {
            synchronized (McpClientManager.class) {
                if (instance == null) {
                    instance = new McpClientManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    // ========== 本机 MCP 同步 ==========

    /**
     * 同步本机 MCP 服务端点（根据端口和启用状态）
     */
    public void syncLocalEndpoint(boolean enabled, int port, String authToken) {
        List<McpEndpoint> list = getExternalEndpoints();
        McpEndpoint local = findLocalEndpoint(list);
        if (enabled) {
            if (local == null) {
                local = new McpEndpoint();
                local.id = LOCAL_ENDPOINT_ID;
                local.name = "本机 MCP 服务";
                local.url = "http://127.0.0.1";
                // A non-positive port falls back to McpServerManager.PORT.
                local.port = port > 0 ? port : McpServerManager.PORT;
                local.enabled = true;
                local.isLocal = true;
                // The local entry lives at the head of the same "endpoints" array as remote ones
                // and is told apart only by isLocal.
                list.add(0, local);
            } else {
                local.port = port > 0 ? port : McpServerManager.PORT;
                local.enabled = true;
            }
            local.customHeaders = authToken != null && !authToken.isEmpty();
            local.headersText = local.customHeaders ? "Authorization: Bearer " + authToken : "";
        } else {
            if (local != null) {
                // Disabling keeps the entry and its port instead of removing it.
                local.enabled = false;
            }
        }
        saveList(list);
    }

    // ========== 增删改查 ==========

    public List<McpEndpoint> getAllEndpoints() {
        List<McpEndpoint> result = new ArrayList<>();
        // The local entry is always listed first, and the loop below skips isLocal entries so it
        // is not listed twice. Only the first isLocal entry is used.
        McpEndpoint local = findLocalEndpoint(sp.getString(KEY_ENDPOINTS, "[]"));
        if (local != null) {
            result.add(local);
        }
        List<McpEndpoint> external = getExternalEndpoints();
        for (McpEndpoint e : external) {
            if (!e.isLocal) {
                result.add(e);
            }
        }
        return result;
    }

    public List<McpEndpoint> getExternalEndpoints() {
        return parseEndpoints(sp.getString(KEY_ENDPOINTS, "[]"));
    }

    public void saveEndpoint(McpEndpoint endpoint) {
        List<McpEndpoint> list = getExternalEndpoints();
        // Overwrites any id the caller set.
        endpoint.id = sp.getInt(KEY_NEXT_ID, 1);
        list.add(endpoint);
        // The counter only grows, so deleted ids are not handed out again. Ids start at 1 and so
        // stay clear of LOCAL_ENDPOINT_ID (-1).
        sp.edit().putInt(KEY_NEXT_ID, endpoint.id + 1).apply();
        saveList(list);
    }

    public boolean deleteEndpoint(int id) {
        // The local entry can be disabled but never deleted.
        if (id == LOCAL_ENDPOINT_ID) return false;
        List<McpEndpoint> list = getExternalEndpoints();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == id) {
                list.remove(i);
                saveList(list);
                return true;
            }
        }
        return false;
    }

    public void toggleEndpoint(int id, boolean enabled) {
        if (id == LOCAL_ENDPOINT_ID) {
            List<McpEndpoint> list = parseEndpoints(sp.getString(KEY_ENDPOINTS, "[]"));
            McpEndpoint local = findLocalEndpoint(list);
            if (local != null) {
                local.enabled = enabled;
                saveList(list);
            }
            return;
        }
        List<McpEndpoint> list = getExternalEndpoints();
        for (McpEndpoint e : list) {
            // For an unknown id the list is rewritten unchanged.
            if (e.id == id) { e.enabled = enabled; break; }
        }
        saveList(list);
    }

    /** 更新远端端点数据（用于编辑功能），保留 enabled 和 id */
    public boolean updateEndpoint(McpEndpoint endpoint) {
        if (endpoint == null || endpoint.id == LOCAL_ENDPOINT_ID) return false;
        List<McpEndpoint> list = getExternalEndpoints();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == endpoint.id) {
                // The stored enabled flag is kept; every other field, including name and url,
                // comes from the caller's object.
                endpoint.enabled = list.get(i).enabled;
                list.set(i, endpoint);
                saveList(list);
                return true;
            }
        }
        return false;
    }

    /** 测试端点连通性 */
    public boolean testConnection(McpEndpoint endpoint) {
        return testConnection(endpoint, 0);
    }

    /** 测试端点响应延迟，返回耗时毫秒（-1 表示连接失败） */
    public int testConnectionLatency(McpEndpoint endpoint) {
        long start = System.currentTimeMillis();
        // Measured with the wall clock; includes the local-server check and the whole initialize
        // round trip.
        if (!testConnection(endpoint, 0)) return -1;
        return (int) (System.currentTimeMillis() - start);
    }

    private boolean testConnection(McpEndpoint endpoint, int port) {
        // 先检查本地服务是否运行（仅本机端点）
        if (endpoint.isLocal) {
            McpServerManager serverMgr = McpServerManager.get(context);
            // For the local endpoint a stopped server counts as unreachable and no request is
            // sent.
            if (!serverMgr.isRunning()) return false;
        }
        try {
            String url = endpoint.getFullUrl();
            JSONObject body = new JSONObject();
            body.put("jsonrpc", "2.0");
            body.put("id", 1);
            body.put("method", "initialize");
            JSONObject params = new JSONObject();
            params.put("protocolVersion", "2025-06-18");
            params.put("capabilities", new JSONObject());
            JSONObject clientInfo = new JSONObject();
            clientInfo.put("name", "health-check");
            clientInfo.put("version", "1.0");
            params.put("clientInfo", clientInfo);
            body.put("params", params);

            Request request = new Request.Builder()
                    .url(url).headers(headersOf(endpoint))
                    .post(RequestBody.create(body.toString(), MediaType.parse("application/json")))
                    .build();
            try (Response response = client.newCall(request).execute()) {
                // Only the HTTP status is checked. This initialize neither reads nor caches a
                // session.
                return response.isSuccessful();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** 获取所有已启用的端点 */
    public List<McpEndpoint> getEnabledEndpoints() {
        List<McpEndpoint> all = getAllEndpoints();
        List<McpEndpoint> result = new ArrayList<>();
        for (McpEndpoint e : all) {
            if (e.enabled) result.add(e);
        }
        return result;
    }

    // ========== MCP Session ==========

    /** 初始化 MCP session（发送 initialize + notifications/initialized）并返回 session-id */
    private synchronized String initializeSession(McpEndpoint endpoint) {
        String url = endpoint.getFullUrl();
        // 复用已有 session
        String existing = sessions.get(url);
        // The method is synchronized, so concurrent callers for one URL wait here and share one
        // session instead of each sending initialize.
        if (existing != null) return existing;
        try {
            // 1. Initialize
            JSONObject initReq = new JSONObject();
            initReq.put("jsonrpc", "2.0");
            initReq.put("id", 1);
            initReq.put("method", "initialize");
            JSONObject initParams = new JSONObject();
            initParams.put("protocolVersion", "2025-06-18");
            initParams.put("capabilities", new JSONObject());
            JSONObject clientInfo = new JSONObject();
            clientInfo.put("name", "SysKit-AI");
            clientInfo.put("version", "1.0");
            initParams.put("clientInfo", clientInfo);
            initReq.put("params", initParams);

            Request req = new Request.Builder().url(url).headers(headersOf(endpoint))
                    .post(RequestBody.create(initReq.toString(), MediaType.parse("application/json")))
                    .build();
            String sessionId;
            try (Response resp = client.newCall(req).execute()) {
                if (!resp.isSuccessful()) return null;
                sessionId = resp.header("Mcp-Session-Id");
                // If the server answers without Mcp-Session-Id, the result is null. callTool then
                // sends without the header, while the list methods return an empty list.
                if (sessionId == null || sessionId.isEmpty()) return null;

                // 2. Notify initialized
                JSONObject notif = new JSONObject();
                notif.put("jsonrpc", "2.0");
                notif.put("method", "notifications/initialized");
                Request notifReq = new Request.Builder().url(url).headers(headersOf(endpoint))
                        .addHeader("Mcp-Session-Id", sessionId)
                        .post(RequestBody.create(notif.toString(), MediaType.parse("application/json")))
                        .build();
                try (Response notifResp = client.newCall(notifReq).execute()) {
                    // 通知无响应体，忽略
                }
                // The session is cached only after initialize returned an id and the notification
                // request did not throw; its status is not checked. On any failure nothing is
                // cached, so the next call retries initialize.
                sessions.put(url, sessionId);
            }
            return sessionId;
        } catch (Exception e) {
            return null;
        }
    }

    /** 获取远程端点的 session id（用于工具列表和调用） */
    private String getSession(McpEndpoint endpoint) {
        return initializeSession(endpoint);
    }

    /** 使 session 缓存失效（session 过期时调用） */
    public synchronized void invalidateSession(McpEndpoint endpoint) {
        // The next getSession for this URL sends initialize again.
        sessions.remove(endpoint.getFullUrl());
    }

    // ========== 工具调用 ==========

    /** 在指定端点上调用工具 */
    public String callTool(McpEndpoint endpoint, String toolName, String toolArgs) {
        return callTool(endpoint, toolName, toolArgs, true);
    }

    /** retry 为 true 时，会话失效可重建 session 后重试一次。 */
    private String callTool(McpEndpoint endpoint, String toolName, String toolArgs, boolean retry) {
        if (endpoint == null || toolName == null || toolName.isEmpty()) {
            return "ERROR: invalid endpoint or tool name";
        }
        try {
            JSONObject params = new JSONObject();
            params.put("name", toolName);
            // toolArgs must be JSON object text. Anything else throws and comes back as "ERROR: "
            // plus the parser message.
            params.put("arguments", toolArgs != null ? new JSONObject(toolArgs) : new JSONObject());

            JSONObject request = new JSONObject();
            request.put("jsonrpc", "2.0");
            // The current time in milliseconds serves as the JSON-RPC id and is never compared
            // with the response id.
            request.put("id", System.currentTimeMillis());
            request.put("method", "tools/call");
            request.put("params", params);

            String url = endpoint.getFullUrl();
            String sessionId = getSession(endpoint);
            Request.Builder rb = new Request.Builder()
                    .url(url).headers(headersOf(endpoint))
                    .post(RequestBody.create(request.toString(), MediaType.parse("application/json")));
            // Without a session the call is still sent, just with no Mcp-Session-Id header.
            if (sessionId != null) rb.addHeader("Mcp-Session-Id", sessionId);
            Request httpRequest = rb.build();

            try (Response response = client.newCall(httpRequest).execute()) {
                // The body is read before the status check so an HTTP error message can include
                // its first line.
                String respBody = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    return "ERROR: HTTP " + response.code() + " " + firstLine(respBody);
                }
                JSONObject json = new JSONObject(respBody);
                if (json.has("error")) {
                    String msg = json.optJSONObject("error").optString("message", "unknown");
                    if (retry && (msg.contains("initialize") || msg.contains("会话"))) {
                        // session 已失效，重新创建后重试（只重试一次）
                        invalidateSession(endpoint);
                        // Drops the cached session so the retried call's getSession runs
                        // initialize again. An error message containing "initialize" or "会话" is
                        // taken to mean the server no longer knows the session; if the retry gets
                        // the same answer, it is returned as the error.
                        return callTool(endpoint, toolName, toolArgs, false);
                    }
                    return "ERROR: " + msg;
                }
                JSONObject result = json.optJSONObject("result");
                if (result == null) return "ERROR: no result field";
                JSONArray content = result.optJSONArray("content");
                // Only items of type "text" are joined, one per line. Content holding only other
                // types gives an empty string, and a missing or empty array returns the raw result
                // JSON.
                if (content != null && content.length() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < content.length(); i++) {
                        JSONObject c = content.optJSONObject(i);
                        if (c != null && "text".equals(c.optString("type"))) {
                            if (sb.length() > 0) sb.append("\n");
                            sb.append(c.optString("text"));
                        }
                    }
                    return sb.toString();
                }
                return result.toString();
            }
        } catch (Exception e) {
            return "ERROR: " + e.getMessage();
        }
    }

    /** 从指定端点获取可用工具列表（携带 session） */
    public List<String> listTools(McpEndpoint endpoint) {
        List<String> tools = new ArrayList<>();
        if (endpoint == null) return tools;
        try {
            String url = endpoint.getFullUrl();
            String sessionId = getSession(endpoint);
            // Without a session no tools/list request is sent.
            if (sessionId == null) return tools;

            JSONObject request = new JSONObject();
            request.put("jsonrpc", "2.0");
            request.put("id", System.currentTimeMillis());
            request.put("method", "tools/list");
            request.put("params", new JSONObject());

            Request httpRequest = new Request.Builder()
                    .url(url).headers(headersOf(endpoint))
                    .addHeader("Mcp-Session-Id", sessionId)
                    .post(RequestBody.create(request.toString(), MediaType.parse("application/json")))
                    .build();

            try (Response response = client.newCall(httpRequest).execute()) {
                if (response.isSuccessful()) {
                    String body = response.body() != null ? response.body().string() : "";
                    JSONObject json = new JSONObject(body);
                    JSONObject result = json.optJSONObject("result");
                    if (result != null) {
                        JSONArray arr = result.optJSONArray("tools");
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject t = arr.optJSONObject(i);
                                if (t != null) {
                                    String name = t.optString("name", "");
                                    if (!name.isEmpty()) tools.add(name);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        return tools;
    }

    /** 获取工具名称和描述列表（携带 session） */
    public List<String[]> listToolDetails(McpEndpoint endpoint) {
        List<String[]> tools = new ArrayList<>();
        if (endpoint == null) return tools;
        try {
            String url = endpoint.getFullUrl();
            String sessionId = getSession(endpoint);
            if (sessionId == null) return tools;

            JSONObject request = new JSONObject();
            request.put("jsonrpc", "2.0");
            request.put("id", System.currentTimeMillis());
            request.put("method", "tools/list");
            request.put("params", new JSONObject());

            Request httpRequest = new Request.Builder()
                    .url(url).headers(headersOf(endpoint))
                    .addHeader("Mcp-Session-Id", sessionId)
                    .post(RequestBody.create(request.toString(), MediaType.parse("application/json")))
                    .build();

            try (Response response = client.newCall(httpRequest).execute()) {
                if (response.isSuccessful()) {
                    String body = response.body() != null ? response.body().string() : "";
                    JSONObject json = new JSONObject(body);
                    JSONObject result = json.optJSONObject("result");
                    if (result != null) {
                        JSONArray arr = result.optJSONArray("tools");
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject t = arr.optJSONObject(i);
                                if (t != null) {
                                    String name = t.optString("name", "");
                                    String desc = t.optString("description", "");
                                    if (!name.isEmpty()) tools.add(new String[]{name, desc});
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        return tools;
    }

    /** 按序尝试所有已启用端点（本机优先），第一个成功的返回结果 */
    public String callToolAny(String toolName, String toolArgs) {
        List<McpEndpoint> endpoints = getEnabledEndpoints();
        // Sorts true before false, so local endpoints come first. List.sort is stable, so the
        // remaining endpoints keep their stored order.
        endpoints.sort((a, b) -> Boolean.compare(b.isLocal, a.isLocal));
        String lastResult = "ERROR: no available endpoint";
        for (McpEndpoint ep : endpoints) {
            lastResult = callTool(ep, toolName, toolArgs);
            // Any result not starting with "ERROR:" counts as success. A tool whose own text
            // begins with "ERROR:" therefore moves on to the next endpoint. With no enabled
            // endpoints the default message is returned.
            if (!lastResult.startsWith("ERROR:")) return lastResult;
        }
        return lastResult;
    }

    /** 端点的自定义报头（headersText 每行一个 "Name: value"），未启用时为空 */
    private static Headers headersOf(McpEndpoint e) {
        Headers.Builder hb = new Headers.Builder();
        if (e.customHeaders && e.headersText != null) {
            for (String line : e.headersText.split("\n")) {
                int c = line.indexOf(':');
                if (c > 0) hb.add(line.substring(0, c).trim(), line.substring(c + 1).trim());
            }
        }
        return hb.build();
    }

    private static String firstLine(String s) {
        if (s == null) return "";
        int nl = s.indexOf('\n');
        // Cuts HTTP error bodies to their first line for the error string.
        return nl > 0 ? s.substring(0, nl) : s;
    }

    /** 本机 MCP 端点是否已启用 */
    public boolean isLocalEndpointActive() {
        List<McpEndpoint> all = getAllEndpoints();
        for (McpEndpoint e : all) {
            if (e.isLocal && e.enabled) return true;
        }
        return false;
    }

    // ========== 内部方法 ==========

    private List<McpEndpoint> parseEndpoints(String json) {
        List<McpEndpoint> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                McpEndpoint e = new McpEndpoint();
                // An entry without "id" takes its array index. If an element is not an object,
                // parsing stops there: earlier entries are kept and the rest are dropped, and
                // unparseable text yields an empty list.
                e.id = obj.optInt("id", i);
                e.name = obj.optString("name", "");
                e.url = obj.optString("url", "");
                e.port = obj.optInt("port", 0);
                // A missing "enabled" counts as enabled.
                e.enabled = obj.optBoolean("enabled", true);
                e.isLocal = obj.optBoolean("isLocal", false);
                e.connectMode = obj.optString("connectMode", "");
                e.connMode = obj.optString("connMode", "remote");
                e.transport = obj.optString("transport", "AUTO");
                e.customHeaders = obj.optBoolean("customHeaders", false);
                e.headersText = obj.optString("headersText", "");
                list.add(e);
            }
        } catch (Exception ignored) {}
        return list;
    }

    private McpEndpoint findLocalEndpoint(List<McpEndpoint> list) {
        for (McpEndpoint e : list) {
            if (e.isLocal) return e;
        }
        return null;
    }

    private McpEndpoint findLocalEndpoint(String json) {
        return findLocalEndpoint(parseEndpoints(json));
    }

    private void saveList(List<McpEndpoint> list) {
        JSONArray arr = new JSONArray();
        try {
            for (McpEndpoint e : list) {
                JSONObject obj = new JSONObject();
                obj.put("id", e.id);
                obj.put("name", e.name);
                obj.put("url", e.url);
                obj.put("port", e.port);
                obj.put("enabled", e.enabled);
                obj.put("isLocal", e.isLocal);
                obj.put("connMode", e.connMode);
                // Writes the resolved mode, so an empty connectMode is stored as connMode or
                // "remote".
                obj.put("connectMode", e.getConnectMode());
                obj.put("transport", e.transport);
                obj.put("customHeaders", e.customHeaders);
                obj.put("headersText", e.headersText);
                arr.put(obj);
            }
        } catch (Exception ignored) {}
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // the next read sees this list.
        sp.edit().putString(KEY_ENDPOINTS, arr.toString()).apply();
    }
}
