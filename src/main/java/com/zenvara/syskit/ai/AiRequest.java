/*
 * Mutable holder for one chat request passed to AiLocalGateway: an optional id used for
 * cancelling, the messages, a wait limit and extra top-level body fields. Null lists and maps
 * passed to the constructor or setters become empty ones, so the getters the gateway uses never
 * return null. A non-null list or map passed in is kept itself, not copied.
 */
package com.zenvara.syskit.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AI 请求对象
 */
public class AiRequest implements Serializable {

    private String requestId;                // 请求唯一ID（用于取消/追踪）
    private List<AiMessage> messageList = new ArrayList<>(); // 对话消息列表
    /**
     * Milliseconds the gateway waits for the whole call; zero or a negative value means the
     * gateway's 30000 ms default.
     */
    private long timeout = 30000L;           // 请求超时时间(ms)
    private Map<String, Object> extraParams = new HashMap<>();          // 扩展参数（模型/温度等）

    public AiRequest() {
    }

    public AiRequest(String requestId, List<AiMessage> messages) {
        this.requestId = requestId;
        this.messageList = messages == null ? new ArrayList<>() : messages;
    }

    public void setMessageList(List<AiMessage> messages) {
        this.messageList = messages == null ? new ArrayList<>() : messages;
    }

    public void setExtraParams(Map<String, Object> params) {
        this.extraParams = params == null ? new HashMap<>() : params;
    }

    // getter
    public Map<String, Object> getExtraParams() {
        return extraParams;
    }

    public List<AiMessage> getMessageList() {
        return messageList;
    }

    public String getRequestId() {
        return requestId;
    }

    public long getTimeout() {
        return timeout;
    }

    // setter
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
