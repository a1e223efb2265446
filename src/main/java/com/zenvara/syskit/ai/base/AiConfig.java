/*
 * Holds the user's OpenAI-compatible endpoint, key and model, stored in private SharedPreferences;
 * AiChannelManager turns it into its custom channel once isConfigured is true.
 */
package com.zenvara.syskit.ai.base;

import android.content.Context;
import android.content.SharedPreferences;

/** OpenAI 兼容 API 的用户配置。 */
public final class AiConfig {
    private static final String PREF = "syskit_ai_config";

    public String baseUrl = "";
    public String apiKey = "";
    public String model = "gpt-4o-mini";

    public static AiConfig load(Context context) {
        AiConfig c = new AiConfig();
        // A null context yields the defaults, with an empty URL and key, so isConfigured is false.
        if (context == null) return c;
        SharedPreferences p = context.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);
        c.baseUrl = p.getString("base_url", "");
        c.apiKey = p.getString("api_key", "");
        c.model = p.getString("model", "gpt-4o-mini");
        return c;
    }

    public void save(Context context) {
        if (context == null) return;
        context.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putString("base_url", baseUrl == null ? "" : baseUrl.trim())
                .putString("api_key", apiKey == null ? "" : apiKey.trim())
                .putString("model", model == null ? "" : model.trim())
                .apply();
    }

    public boolean isConfigured() {
        return !isEmpty(baseUrl) && !isEmpty(apiKey);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** 返回不含 /chat/completions 的基础 URL。 */
    public String normalizedBaseUrl() {
        String url = baseUrl == null ? "" : baseUrl.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        if (url.endsWith("/chat/completions")) {
            url = url.substring(0, url.length() - "/chat/completions".length());
        }
        return url;
    }
}
