package com.zenvara.syskit.ai;

import java.io.Serializable;

/**
 * AI 对话消息（角色 + 内容）
 */
public class AiMessage implements Serializable {

    /** 角色，如 "system" / "user" / "assistant" */
    private final String role;
    /** 消息内容 */
    private final String content;

    public AiMessage(String role, String content) {
        this.role = role;
        this.content = content;
    }

    public String getRole() {
        return role;
    }

    public String getContent() {
        return content;
    }
}
