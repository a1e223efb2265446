/*
 * Static accessors over one private SharedPreferences file holding the MCP server settings. Every
 * getter supplies the default used before anything is saved, and every setter commits
 * asynchronously with apply. Going through the application context lets callers pass any Context
 * without it being held.
 */
package com.zallatix.app.net.mcp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本机 MCP 服务的设置（SP "mcp_server"）：挂起操作、令牌鉴权开关与令牌本身。
 */
public final class McpPrefs {

    private static final String SP_NAME = "mcp_server";
    private static final String KEY_BLOCK_OPS = "block_ops";
    private static final String KEY_TOKEN_REQUIRED = "token_required";
    private static final String KEY_TOKEN = "token";

    private McpPrefs() {}

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /** 是否挂起操作：开启时 terminal_run 等操作类工具一律拒绝。 */
    public static boolean loadBlockOps(Context c) {
        return sp(c).getBoolean(KEY_BLOCK_OPS, false);
    }

    public static void saveBlockOps(Context c, boolean block) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // following load in this process already sees the new value.
        sp(c).edit().putBoolean(KEY_BLOCK_OPS, block).apply();
    }

    /** 是否要求 Bearer 令牌，默认开启。 */
    public static boolean loadTokenRequired(Context c) {
        return sp(c).getBoolean(KEY_TOKEN_REQUIRED, true);
    }

    public static void saveTokenRequired(Context c, boolean required) {
        sp(c).edit().putBoolean(KEY_TOKEN_REQUIRED, required).apply();
    }

    /** 保存的令牌；尚未生成时为空串。 */
    public static String loadToken(Context c) {
        return sp(c).getString(KEY_TOKEN, "");
    }

    public static void saveToken(Context c, String token) {
        sp(c).edit().putString(KEY_TOKEN, token).apply();
    }
}
