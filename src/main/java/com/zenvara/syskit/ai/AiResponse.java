/*
 * Result object that AiLocalGateway returns on every path instead of throwing. The two factories
 * fill the fields consistently. success sets code 0 and isSuccess true and leaves errorMsg null.
 * error sets the given code and message, sets isSuccess false and leaves content null.
 */
package com.zenvara.syskit.ai;

import java.io.Serializable;

/**
 * AI 响应对象（返回给调用方）
 */
public class AiResponse implements Serializable {

    /** 请求唯一ID（对应请求的requestId） */
    private String requestId;
    /** 响应状态码（0=成功，-1=网络错误，-2=解析错误，-3=超时，-4=取消，-5=未连接） */
    private int code;
    /** 响应内容（成功时非空） */
    private String content;
    /** 错误信息（失败时） */
    private String errorMsg;
    /** 是否成功 */
    private boolean isSuccess;

    // 响应状态码常量
    public static final int CODE_SUCCESS = 0;
    /**
     * The gateway uses -1 for transport errors, failures before sending and an empty result. It
     * uses -2 for a null request or a body without usable choices, -3 when its wait runs out, and
     * -4 for cancelled or interrupted calls.
     */
    public static final int CODE_NETWORK_ERROR = -1;
    public static final int CODE_PARSE_ERROR = -2;
    public static final int CODE_TIMEOUT = -3;
    public static final int CODE_CANCELED = -4;
    public static final int CODE_NOT_CONNECTED = -5;

    /**
     * 成功响应
     */
    public static AiResponse success(String requestId, String content) {
        AiResponse resp = new AiResponse();
        resp.requestId = requestId;
        resp.content = content;
        resp.code = CODE_SUCCESS;
        resp.isSuccess = true;
        return resp;
    }

    /**
     * 失败响应
     */
    public static AiResponse error(String requestId, int code, String errorMsg) {
        AiResponse resp = new AiResponse();
        resp.requestId = requestId;
        resp.code = code;
        resp.errorMsg = errorMsg;
        resp.isSuccess = false;
        return resp;
    }

    // getter
    public int getCode() {
        return code;
    }
    public String getContent() {
        return content;
    }
    public String getErrorMsg() {
        return errorMsg;
    }
    public String getRequestId() {
        return requestId;
    }
    public boolean isSuccess() {
        return isSuccess;
    }

    // setter
    public void setCode(int code) {
        // Each setter changes one field; nothing keeps code and isSuccess in agreement after
        // construction.
        this.code = code;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
    public void setSuccess(boolean success) {
        isSuccess = success;
    }
}
