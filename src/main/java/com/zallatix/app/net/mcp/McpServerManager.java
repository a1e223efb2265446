/*
 * Runs the local MCP endpoint as one process-wide instance. start and stop are synchronized; they
 * build or tear down a NanoHTTPD server, log to LogBus, push the port and token to
 * McpClientManager and notify the listener. Each request passes a fixed gate of path, POST and an
 * optional bearer check, and is then parsed as a single JSON-RPC object. initialize creates a
 * session id, while tools/list and tools/call need a known session before reaching
 * McpToolRegistry. Sessions and call counters are shared by all request threads.
 */
package com.zallatix.app.net.mcp;

import android.content.Context;

import com.zallatix.app.core.LogBus;
import com.zallatix.app.core.T;
import com.zallatix.app.mcp.client.McpClientManager;

import fi.iki.elonen.NanoHTTPD;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本机 MCP 服务（NanoHTTPD，监听所有网卡的 8899 端口）：POST /mcp，JSON-RPC 2.0，
 * 支持 initialize、notifications/*、tools/list、tools/call。
 * 令牌鉴权开启时要求 {@code Authorization: Bearer <token>}；启停时同步 McpClientManager 的本机端点。
 */
public final class McpServerManager {

    /** 服务端口，与 McpClientManager 本机端点的默认端口一致。 */
    public static final int PORT = 8899;
    private static final String PROTOCOL_VERSION = "2025-06-18";
    /**
     * Bodies above 1 << 20 = 1,048,576 bytes are refused in readBody before any buffer is
     * allocated.
     */
    private static final int MAX_BODY = 1 << 20;
    private static final String TAG = "MCP";

    /** 服务启停通知（在调用 start/stop 的线程上回调），供悬浮窗刷新。 */
    public interface Listener {
        void onRunningChanged(boolean running);
    }

    /**
     * Volatile so the double-checked locking in get publishes a fully built instance.
     */
    private static volatile McpServerManager instance;

    /** 会话：Mcp-Session-Id -> 客户端（clientInfo 名称@地址）；停止时清空。 */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();

    private final Context context;
    private final McpToolRegistry tools;
    private volatile Server server;
    private volatile Listener listener;
    /**
     * Counted only for tools/call requests that reached a known tool; refusals counts the subset
     * whose result is marked refused.
     */
    private final AtomicInteger calls = new AtomicInteger();
    private final AtomicInteger refusals = new AtomicInteger();
    private volatile String lastTool = "";

    private McpServerManager(Context context) {
        // Keeps the application context, so the long-lived singleton does not hold the caller's
        // Activity or Service.
        this.context = context.getApplicationContext();
        this.tools = new McpToolRegistry(this.context);
    }

    public static McpServerManager get(Context context) {
        // The second check inside the lock stops two racing first callers from each creating an
        // instance.
        if (instance == null) {
            synchronized (McpServerManager.class) {
                if (instance == null) {
                    instance = new McpServerManager(context);
                }
            }
        }
        return instance;
    }

    /** 启动服务；已在运行时直接返回 true，端口被占用等失败时返回 false。 */
    public synchronized boolean start() {
        if (isRunning()) return true;
        Server s = new Server();
        try {
            // The second argument makes NanoHTTPD's listener thread a daemon. start throws
            // IOException when the port cannot be bound.
            s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            LogBus.get().err(TAG, T.tr("MCP 服务启动失败：") + e.getMessage());
            return false;
        }
        // Assigned only after a successful start, so isRunning and port never see a server that
        // failed to bind.
        server = s;
        LogBus.get().info(TAG, T.tr("MCP 服务已启动，端口 ") + port());
        // Generates and saves the token here if none exists yet.
        McpClientManager.get(context).syncLocalEndpoint(true, port(), token());
        Listener l = listener;
        if (l != null) l.onRunningChanged(true);
        return true;
    }

    /** 停止服务并清空会话。 */
    public synchronized void stop() {
        Server s = server;
        if (s == null) return;
        // Cleared before stopping, so a concurrent isRunning or port already reports the server as
        // down.
        server = null;
        s.stop();
        // Sessions die with the server, so clients must initialize again after a restart.
        sessions.clear();
        LogBus.get().info(TAG, T.tr("MCP 服务已停止"));
        // Passes the fixed PORT because port() would now return 0, with server already null.
        McpClientManager.get(context).syncLocalEndpoint(false, PORT, token());
        Listener l = listener;
        if (l != null) l.onRunningChanged(false);
    }

    public boolean isRunning() {
        Server s = server;
        // isAlive also reports false when the listener thread has ended while the field is still
        // set.
        return s != null && s.isAlive();
    }

    /** 运行中为监听端口，否则为 0。 */
    public int port() {
        Server s = server;
        return s != null && s.isAlive() ? s.getListeningPort() : 0;
    }

    public boolean isTokenRequired() {
        return McpPrefs.loadTokenRequired(context);
    }

    public void setTokenRequired(boolean required) {
        McpPrefs.saveTokenRequired(context, required);
    }

    /** 鉴权令牌：首次使用时随机生成并保存，之后不变。 */
    public synchronized String token() {
        // Synchronized so that two first-time callers cannot each generate and save a different
        // token.
        String t = McpPrefs.loadToken(context);
        if (t.isEmpty()) {
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            // The 16 random bytes become 32 lowercase hex characters. Each byte is masked to 0–255
            // before formatting, so for example byte -1 prints as "ff".
            for (byte x : b) sb.append(String.format("%02x", x & 0xff));
            t = sb.toString();
            McpPrefs.saveToken(context, t);
        }
        return t;
    }

    /** 调用统计：首次调用前为空串，之后为调用数、拒绝数与最近的工具。 */
    public String callStatsLine() {
        int n = calls.get();
        if (n == 0) return "";
        return T.tr("调用 ") + n + T.tr(" · 拒绝 ") + refusals.get() + T.tr(" · 最近 ") + lastTool;
    }

    /** 本机非回环的 IPv4 地址。 */
    public String[] localIps() {
        List<String> out = new ArrayList<>();
        try {
            // Interfaces that are down or loopback are skipped. Any failure, including a null
            // interface list, ends the scan and keeps what was collected so far.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) out.add(a.getHostAddress());
                }
            }
        } catch (Exception ignored) {}
        return out.toArray(new String[0]);
    }

    public McpToolRegistry tools() {
        return tools;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** HTTP 层：鉴权、会话与 JSON-RPC 分派。 */
    private final class Server extends NanoHTTPD {

        Server() {
            super(PORT);
        }

        @Override
        public Response serve(IHTTPSession s) {
            if (!"/mcp".equals(s.getUri())) return plain(Response.Status.NOT_FOUND, "not found");
            if (s.getMethod() != Method.POST) return plain(Response.Status.METHOD_NOT_ALLOWED, "POST only");
            // Compares the whole header text, so the client must send exactly "Bearer " followed
            // by the token, and a missing header fails. The flag and token are read from
            // preferences on every request.
            if (isTokenRequired() && !("Bearer " + token()).equals(s.getHeaders().get("authorization"))) {
                Response r = plain(Response.Status.UNAUTHORIZED, "unauthorized");
                r.addHeader("WWW-Authenticate", "Bearer");
                return r;
            }
            try {
                JSONObject req;
                try {
                    // Any parse failure, including a bad Content-Length, is answered with JSON-RPC
                    // -32700 and a null id.
                    req = new JSONObject(readBody(s));
                } catch (IOException | JSONException | RuntimeException e) {
                    return json(error(null, -32700, "Parse error"));
                }
                // opt gives null for a missing id, which result and error turn into JSON null.
                Object id = req.opt("id");
                String method = req.optString("method");
                JSONObject params = req.optJSONObject("params");
                if (params == null) params = new JSONObject();
                // Notifications get HTTP 202 with an empty body, need no session and receive no
                // JSON-RPC reply.
                if (method.startsWith("notifications/")) {
                    return newFixedLengthResponse(Response.Status.ACCEPTED, MIME_PLAINTEXT, "");
                }
                if ("initialize".equals(method)) {
                    // Every initialize creates a fresh random session. The stored value is the
                    // client's name, or "?", followed by @ and the remote address.
                    String sid = UUID.randomUUID().toString();
                    JSONObject clientInfo = params.optJSONObject("clientInfo");
                    sessions.put(sid, (clientInfo == null ? "?" : clientInfo.optString("name", "?"))
                            + "@" + s.getRemoteIpAddress());
                    // Echoes the protocolVersion the client asked for and falls back to
                    // PROTOCOL_VERSION only when none is given.
                    JSONObject result = new JSONObject()
                            .put("protocolVersion", params.optString("protocolVersion", PROTOCOL_VERSION))
                            .put("capabilities", new JSONObject().put("tools", new JSONObject()))
                            .put("serverInfo", new JSONObject().put("name", "zallatix-mcp").put("version", "1.0"));
                    Response r = json(result(id, result));
                    r.addHeader("Mcp-Session-Id", sid);
                    return r;
                }
                if (!"tools/list".equals(method) && !"tools/call".equals(method)) {
                    return json(error(id, -32601, "Method not found: " + method));
                }
                // NanoHTTPD stores header names in lower case, which is why this and the other
                // header lookups use lower-case keys.
                String sid = s.getHeaders().get("mcp-session-id");
                if (sid == null || !sessions.containsKey(sid)) {
                    return json(error(id, -32000, "会话无效或已过期，请重新 initialize"));
                }
                if ("tools/list".equals(method)) {
                    return json(result(id, new JSONObject().put("tools", tools.list())));
                }
                String name = params.optString("name");
                JSONObject args = params.optJSONObject("arguments");
                // Arguments default to an empty object, and the caller's address is passed along;
                // a null result means the tool name is unknown.
                McpToolRegistry.Result r = tools.call(name, args == null ? new JSONObject() : args,
                        s.getRemoteIpAddress());
                if (r == null) return json(error(id, -32602, "Unknown tool: " + name));
                // lastTool and the counters change only after a known tool has run.
                lastTool = name;
                if (r.refused) refusals.incrementAndGet();
                calls.incrementAndGet();
                JSONObject content = new JSONObject().put("type", "text").put("text", r.text);
                // The tool's text is wrapped as a single text content item. isError tells the
                // client whether the tool itself failed, while the JSON-RPC call still counts as a
                // success.
                return json(result(id, new JSONObject()
                        .put("content", new JSONArray().put(content)).put("isError", r.isError)));
            } catch (JSONException e) {
                // Only building the JSON reply can throw here. The client then gets a plain-text
                // HTTP 500 rather than a JSON-RPC error.
                return plain(Response.Status.INTERNAL_ERROR, "Internal error: " + e.getMessage());
            }
        }
    }

    /** 按 Content-Length 读请求体（UTF-8）。 */
    private static String readBody(NanoHTTPD.IHTTPSession s) throws IOException {
        String len = s.getHeaders().get("content-length");
        // A missing Content-Length reads as zero and gives an empty body, which the caller fails
        // to parse as an object. A non-numeric length throws NumberFormatException.
        int n = len == null ? 0 : Integer.parseInt(len.trim());
        if (n < 0 || n > MAX_BODY) throw new IOException("body size " + n);
        byte[] buf = new byte[n];
        // readFully blocks until exactly n bytes arrive and throws EOFException if the stream ends
        // first.
        new DataInputStream(s.getInputStream()).readFully(buf);
        return new String(buf, StandardCharsets.UTF_8);
    }

    private static JSONObject result(Object id, JSONObject result) throws JSONException {
        // A null id is written as JSON null, so the response always carries an id field.
        return new JSONObject().put("jsonrpc", "2.0").put("id", id == null ? JSONObject.NULL : id)
                .put("result", result);
    }

    private static JSONObject error(Object id, int code, String message) throws JSONException {
        return new JSONObject().put("jsonrpc", "2.0").put("id", id == null ? JSONObject.NULL : id)
                .put("error", new JSONObject().put("code", code).put("message", message));
    }

    private static NanoHTTPD.Response json(JSONObject body) {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
                "application/json; charset=utf-8", body.toString());
    }

    /** 拒绝类的纯文本应答；请求体可能没读完，所以关闭连接。 */
    private static NanoHTTPD.Response plain(NanoHTTPD.Response.Status status, String text) {
        NanoHTTPD.Response r = NanoHTTPD.newFixedLengthResponse(status, NanoHTTPD.MIME_PLAINTEXT, text);
        r.closeConnection(true);
        return r;
    }
}
