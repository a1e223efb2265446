package com.zenvara.syskit.ai;

import com.zenvara.syskit.ai.base.AiConfig;

import java.io.Serializable;

/**
 * 单个 AI 通道配置。
 *
 * <p>一个"通道"= 一套 (API 地址 + 密钥 + 默认模型)。用户可保存多个通道，其中可有一个被标记为"默认通道"，
 * 由 {@link AiChannelConfigManager} 管理与持久化，并可通过 {@link #toAiConfig()} 转成 {@link AiConfig}。
 *
 * <p>字段示例：
 * <pre>
 * name      = "DeepSeek 官方"
 * url       = "https://api.deepseek.com/v1"   // 末尾斜杠自动规范化
 * apiKey    = "sk-xxxxxxxx"
 * model     = "deepseek-chat"
 * enabled   = true
 * isDefault = false
 * </pre>
 */
public class AiChannelConfig implements Serializable {

    /** transport 默认值：HTTP。 */
    public static final String TRANSPORT_HTTP = "http";
    /** transport 模式：SSE。 */
    public static final String TRANSPORT_SSE = "sse";

    public AiChannelConfig() {
    }

    /**
     * Null arguments become empty strings, so isValid and normalizedUrl never see null. updatedAt
     * is stamped here, while the no-arg constructor leaves it at 0.
     */
    public AiChannelConfig(String name, String url, String apiKey) {
        this.name = name == null ? "" : name;
        this.url = url == null ? "" : url;
        this.apiKey = apiKey == null ? "" : apiKey;
        this.updatedAt = System.currentTimeMillis();
    }

    // ── 字段 ────────────────────────────────────────────────────────────────

    /** 通道唯一 ID（UUID 字符串）。 */
    private String id = "";

    /** 展示名称，如 "DeepSeek 官方"。 */
    private String name = "";

    /** API 基地址；尾斜杠与 /chat/completions 后缀由 {@link #normalizedUrl()} 去除。 */
    private String url = "";

    /** API Key。 */
    private String apiKey = "";

    /** 模型名称，如 "deepseek-chat" / "gpt-4o-mini" / "qwen-plus"。 */
    private String model = "gpt-4o-mini";

    /** 传输模式：{@link #TRANSPORT_HTTP} 或 {@link #TRANSPORT_SSE}。 */
    private String transport = TRANSPORT_HTTP;

    /** 自定义 Headers JSON（如 {"X-Custom":"value"}），空字符串=无。 */
    private String headers = "";

    /** 是否启用。 */
    private boolean enabled = true;

    /** 是否设为默认通道。 */
    private boolean isDefault = false;

    /** 最后更新时间（毫秒时间戳）。 */
    private long updatedAt = 0L;

    // ── URL 规范化 ─────────────────────────────────────────────────────────

    /**
     * 规范化基地址：去空白、去尾斜杠、去 /chat/completions 后缀。
     * @return 无尾斜杠的基地址（如 "https://api.deepseek.com/v1"）
     */
    public String normalizedUrl() {
        String raw = url == null ? "" : url.trim();
        while (raw.endsWith("/")) {
            raw = raw.substring(0, raw.length() - 1);
        }
        if (raw.endsWith("/chat/completions")) {
            raw = raw.substring(0, raw.length() - "/chat/completions".length());
        }
        return raw;
    }

    /** 是否完整可用（名称可空，但 url 与 apiKey 必须非空）。 */
    public boolean isValid() {
        // Whitespace-only values count as empty. The URL scheme is checked only by
        // AiChannelConfigManager.validate, not here.
        return !isEmpty(url) && !isEmpty(apiKey);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    // ── AiConfig 互转 ──────────────────────────────────────────────────────

    /** 转成原始 {@link AiConfig}（url 经规范化）。 */
    public AiConfig toAiConfig() {
        AiConfig config = new AiConfig();
        config.baseUrl = normalizedUrl();
        config.apiKey = apiKey == null ? "" : apiKey;
        // A blank model falls back to "gpt-4o-mini", the field's initial value, because setModel
        // turns null into "".
        config.model = isEmpty(model) ? "gpt-4o-mini" : model;
        return config;
    }

    /**
     * 不输出 API Key，避免密钥出现在日志中。
     */
    @Override
    public String toString() {
        return "AiChannelConfig{id='" + id + "', name='" + name + "', url='" + url
                + "', enabled=" + enabled + ", isDefault=" + isDefault + "}";
    }

    // --- getter / setter ---
    public String getApiKey() { return apiKey; }
    public String getHeaders() { return headers; }
    public String getId() { return id; }
    public String getModel() { return model; }
    public String getName() { return name; }
    public String getTransport() { return transport; }
    public long getUpdatedAt() { return updatedAt; }
    public String getUrl() { return url; }
    public boolean isDefault() { return isDefault; }
    public boolean isEnabled() { return enabled; }
    public void setApiKey(String apiKey) { this.apiKey = apiKey == null ? "" : apiKey; }
    public void setDefault(boolean isDefault) { this.isDefault = isDefault; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setHeaders(String headers) { this.headers = headers == null ? "" : headers; }
    public void setId(String id) { this.id = id == null ? "" : id; }
    public void setModel(String model) { this.model = model == null ? "" : model; }
    public void setName(String name) { this.name = name == null ? "" : name; }
    /**
     * Null falls back to TRANSPORT_HTTP rather than "". Other values are stored as given, without
     * checking them against the two constants.
     */
    public void setTransport(String transport) { this.transport = transport == null ? TRANSPORT_HTTP : transport; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public void setUrl(String url) { this.url = url == null ? "" : url; }
}
