package com.zallatix.app.mcp.client;

/**
 * MCP 端点数据模型
 */
public class McpEndpoint {
    public int id;
    public String name;
    public String url;       // 服务地址
    public int port;         // 0 = 跟随 URL
    public boolean enabled;
    public boolean isLocal;  // true = 本机 MCP 服务端点

    /** 连接模式，默认 "remote" */
    public String connectMode = "remote";

    /** 别名（兼容旧 JSON/序列化字段） */
    public String connMode = "remote";

    /** 传输方式，默认 "AUTO" */
    public String transport = "AUTO";

    /** 是否使用自定义请求报头 */
    public boolean customHeaders = false;

    /** 自定义报头文本内容 */
    public String headersText = "";

    /** 返回连接模式；为空时回退到 connMode，再回退到 "remote" */
    public String getConnectMode() {
        // An empty string counts as unset, like null.
        if (connectMode != null && !connectMode.isEmpty()) return connectMode;
        if (connMode != null && !connMode.isEmpty()) return connMode;
        return "remote";
    }

    public void setConnectMode(String mode) {
        if (mode == null || mode.isEmpty()) mode = "remote";
        this.connectMode = mode;
        // Both fields are set together so getConnectMode and the stored JSON agree.
        this.connMode = mode;
    }

    public McpEndpoint() {}

    public McpEndpoint(String name, String url, int port) {
        this.name = name;
        this.url = url;
        this.port = port;
        this.enabled = true;
    }

    /** 构建完整的 MCP 端点 URL */
    public String getFullUrl() {
        String base = (url == null) ? "" : url.trim();
        if (base.isEmpty()) return "";
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        String urlPart = base;
        if (port > 0 && !hasPort(urlPart)) {
            // The port goes after the host, before any path.
            int slash = urlPart.indexOf('/', urlPart.indexOf("://") + 3);
            urlPart = slash < 0 ? urlPart + ":" + port
                    : urlPart.substring(0, slash) + ":" + port + urlPart.substring(slash);
        }
        if (hasPath(urlPart)) return urlPart;
        return urlPart + "/mcp";
    }

    private static boolean hasPath(String url) {
        int idx = url.indexOf("://");
        if (idx < 0) return false;
        String rest = url.substring(idx + 3);
        return rest.indexOf('/') >= 0;
    }

    private static boolean hasPort(String url) {
        int schemeIdx = url.indexOf("://");
        if (schemeIdx >= 0) url = url.substring(schemeIdx + 3);
        int slash = url.indexOf("/");
        String hostPort = slash >= 0 ? url.substring(0, slash) : url;
        return hostPort.contains(":");
    }
}
