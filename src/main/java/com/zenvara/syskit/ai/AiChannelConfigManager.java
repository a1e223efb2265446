/*
 * Keeps the user's AI channels as an in-memory list of AiChannelConfig and mirrors the whole list
 * as one JSON array string in SharedPreferences. The constructor fills the list with load, and
 * each change made through add, update, remove or setDefault rewrites the stored array with save.
 * getDefault returns the first channel in list order that is both flagged default and valid, and
 * getDefaultConfig turns it into an AiConfig. toJson and loadFromJson use the same keys as save
 * and load, so exported text can be imported again.
 */
package com.zenvara.syskit.ai;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvara.syskit.ai.base.AiConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AI 通道配置管理器（增删改查 + 默认通道 + SharedPreferences 持久化）。
 *
 * <p>使用方式：
 * <ol>
 *   <li>{@code AiChannelConfigManager mgr = new AiChannelConfigManager(context)};</li>
 *   <li>用 {@link #add}/{@link #update}/{@link #remove}/{@link #setDefault} 配好通道；</li>
 *   <li>用 {@link #getDefaultConfig()} 取默认通道对应的 {@link AiConfig}。</li>
 * </ol>
 *
 * <p>存储策略：
 * <ul>
 *   <li>多通道 JSON 统一落到 SharedPreferences（"syskit_ai_channels" / "channels_json"）；</li>
 *   <li>{@link #toJson()} / {@link #loadFromJson(String)} 可用于自行导出 / 导入。</li>
 * </ul>
 */
public class AiChannelConfigManager {

    private static final String PREF = "syskit_ai_channels";
    private static final String KEY_LIST = "channels_json";

    /**
     * Holds the application context rather than the passed one. It is null when the constructor
     * gets null; then load leaves the list empty and save does nothing, so channels live only in
     * memory.
     */
    private final Context appContext;
    private final List<AiChannelConfig> channels = new ArrayList<>();

    public AiChannelConfigManager(Context context) {
        this.appContext = context == null ? null : context.getApplicationContext();
        load();
    }

    // ── 增删改查 ────────────────────────────────────────────────────────────

    /**
     * 新增通道（id 为空时自动生成 UUID）。
     * @return 新增的 AiChannelConfig（含 id）
     */
    public AiChannelConfig add(AiChannelConfig cfg) {
        if (cfg == null) return null;
        // Blank or whitespace-only ids count as empty and get a fresh random UUID, so callers may
        // pass a new config without an id.
        if (isEmpty(cfg.getId())) cfg.setId(UUID.randomUUID().toString());
        cfg.setUpdatedAt(System.currentTimeMillis());
        channels.add(cfg);
        // A valid channel that comes flagged default takes the flag from the others; otherwise a
        // valid channel added while no valid default exists is promoted.
        if (cfg.isDefault() && cfg.isValid()) {
            // Compares by identity, so cfg ends as the only flagged channel. Example: with valid A
            // as default, adding valid B flagged default clears A. If cfg is flagged but invalid,
            // this branch is skipped and its flag stays, but getDefault ignores it.
            for (AiChannelConfig c : channels) c.setDefault(c == cfg);
        } else if (getDefault() == null && cfg.isValid()) cfg.setDefault(true);
        save();
        return cfg;
    }

    /**
     * 更新通道（按 id 匹配）。
     * @return true=更新成功，false=未找到
     */
    public boolean update(AiChannelConfig cfg) {
        // Matching is by id only. The passed object replaces the stored one outright, including
        // its isDefault flag, and flags on other channels are not adjusted.
        if (cfg == null || isEmpty(cfg.getId())) return false;
        for (int i = 0; i < channels.size(); i++) {
            if (cfg.getId().equals(channels.get(i).getId())) {
                cfg.setUpdatedAt(System.currentTimeMillis());
                // The channel is replaced in place, so list order is kept; that order decides
                // getDefault and firstValid.
                channels.set(i, cfg);
                save();
                return true;
            }
        }
        return false;
    }

    /**
     * 删除通道。
     * @return true=删除成功
     */
    public boolean remove(String id) {
        if (isEmpty(id)) return false;
        AiChannelConfig found = null;
        for (int i = 0; i < channels.size(); i++) {
            if (id.equals(channels.get(i).getId())) {
                found = channels.remove(i);
                break;
            }
        }
        if (found == null) return false;
        // Only removing the default hands the flag on, to the first valid channel in list order.
        // Example: removing default A from [A, B (blank apiKey), C] flags C. If no valid channel
        // is left, none is default.
        if (found.isDefault()) {
            AiChannelConfig next = firstValid();
            if (next != null) next.setDefault(true);
        }
        save();
        return true;
    }

    /**
     * 获取所有通道（快照副本）。
     */
    public List<AiChannelConfig> getAll() {
        // Returns a new list over the same objects. Adding to or removing from it does not touch
        // the manager, but setters on its elements change the stored channels in memory without
        // saving them.
        return new ArrayList<>(channels);
    }

    /**
     * 获取通道数量。
     */
    public int size() {
        return channels.size();
    }

    /**
     * 按 id 查找通道。
     * @return 找到则返回，未找到返回 null
     */
    public AiChannelConfig getById(String id) {
        if (isEmpty(id)) return null;
        for (AiChannelConfig cfg : channels) {
            if (id.equals(cfg.getId())) return cfg;
        }
        return null;
    }

    // ── 默认通道 ────────────────────────────────────────────────────────────

    /**
     * 获取默认通道。
     * @return 默认通道；无有效默认时返回 null
     */
    public AiChannelConfig getDefault() {
        for (AiChannelConfig cfg : channels) {
            // Both conditions are needed. A flagged channel whose url or apiKey is blank is passed
            // over, and the search goes on to later channels.
            if (cfg.isDefault() && cfg.isValid()) return cfg;
        }
        return null;
    }

    /**
     * 设置默认通道（按 id）。
     * @return true=设置成功
     */
    public boolean setDefault(String id) {
        AiChannelConfig cfg = getById(id);
        // An unknown or blank id, or a channel failing isValid, leaves every flag unchanged and
        // saves nothing. Past this check the id is non-blank, so id.equals below never sees null.
        if (cfg == null || !cfg.isValid()) return false;
        for (AiChannelConfig c : channels) c.setDefault(id.equals(c.getId()));
        save();
        return true;
    }

    /**
     * 获取默认通道的 {@link AiConfig}。
     * 不存在则返回 null。
     */
    public AiConfig getDefaultConfig() {
        AiChannelConfig def = getDefault();
        // Builds a fresh AiConfig on each call from the channel's normalized url, key and model.
        return def == null ? null : def.toAiConfig();
    }

    /**
     * Called only by remove to pick a new default. It checks url and apiKey through isValid, not
     * the enabled flag.
     */
    private AiChannelConfig firstValid() {
        for (AiChannelConfig cfg : channels) {
            if (cfg.isValid()) return cfg;
        }
        return null;
    }

    // ── 校验 ────────────────────────────────────────────────────────────────

    /**
     * 校验通道配置。
     * @return 错误信息；合法返回 null
     */
    public static String validate(AiChannelConfig cfg) {
        if (cfg == null) return "通道为空";
        if (isEmpty(cfg.getUrl())) return "通道地址不能为空";
        String url = cfg.getUrl().trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return "通道地址必须以 http:// 或 https:// 开头";
        }
        if (isEmpty(cfg.getApiKey())) return "API 密钥不能为空";
        return null;
    }

    /**
     * 校验后新增通道。
     * @return null=成功，否则错误信息
     */
    public String validateAndAdd(AiChannelConfig cfg) {
        String err = validate(cfg);
        if (err != null) return err;
        // cfg is non-null here because validate rejected null, so add stores it; its return value
        // is not needed.
        add(cfg);
        return null;
    }

    // ── 持久化（SharedPreferences） ───────────────────────────────────────

    /**
     * 从 SharedPreferences 加载全量。
     */
    public synchronized void load() {
        // The list is cleared before reading, so with no context or an unparsable stored string
        // the manager starts empty rather than keeping earlier entries.
        channels.clear();
        if (appContext == null) return;
        try {
            SharedPreferences sp = appContext.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // A missing key reads as an empty array, so the first run yields no channels.
            String json = sp.getString(KEY_LIST, "[]");
            JSONArray arr = new JSONArray(json == null ? "[]" : json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                // Entries that are not objects are skipped. Missing fields fall back to the same
                // defaults a new AiChannelConfig has.
                if (item == null) continue;
                AiChannelConfig c = new AiChannelConfig();
                c.setId(item.optString("id", ""));
                c.setName(item.optString("name", ""));
                c.setUrl(item.optString("url", ""));
                c.setApiKey(item.optString("apiKey", ""));
                c.setModel(item.optString("model", "gpt-4o-mini"));
                c.setTransport(item.optString("transport", AiChannelConfig.TRANSPORT_HTTP));
                c.setHeaders(item.optString("headers", ""));
                c.setEnabled(item.optBoolean("enabled", true));
                c.setDefault(item.optBoolean("isDefault", false));
                c.setUpdatedAt(item.optLong("updatedAt", 0L));
                channels.add(c);
            }
        } catch (Throwable t) {
            // 读取/解析失败时忽略
        }
    }

    /**
     * 保存全量到 SharedPreferences。
     */
    public synchronized void save() {
        if (appContext == null) return;
        try {
            JSONArray arr = new JSONArray();
            for (AiChannelConfig c : channels) {
                JSONObject item = new JSONObject();
                item.put("id", c.getId());
                item.put("name", c.getName());
                item.put("url", c.getUrl());
                item.put("apiKey", c.getApiKey());
                item.put("model", c.getModel());
                item.put("transport", c.getTransport());
                item.put("headers", c.getHeaders());
                item.put("enabled", c.isEnabled());
                item.put("isDefault", c.isDefault());
                item.put("updatedAt", c.getUpdatedAt());
                arr.put(item);
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a failed disk write is not reported here.
            appContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_LIST, arr.toString())
                    .apply();
        } catch (Throwable t) {
            // 落盘失败不影响内存态
        }
    }

    /**
     * 序列化全量到 JSON 字符串。
     */
    public String toJson() {
        JSONArray arr = new JSONArray();
        for (AiChannelConfig c : channels) {
            JSONObject item = new JSONObject();
            // All puts for one entry share one try. If one throws, the object is still added with
            // the keys written so far. Unlike toString, this output includes apiKey.
            try {
                item.put("id", c.getId());
                item.put("name", c.getName());
                item.put("url", c.getUrl());
                item.put("apiKey", c.getApiKey());
                item.put("model", c.getModel());
                item.put("transport", c.getTransport());
                item.put("headers", c.getHeaders());
                item.put("enabled", c.isEnabled());
                item.put("isDefault", c.isDefault());
                item.put("updatedAt", c.getUpdatedAt());
            } catch (Throwable ignored) {
            }
            arr.put(item);
        }
        return arr.toString();
    }

    /**
     * 从 JSON 字符串全量恢复通道列表（覆盖内存）。
     * @return true=导入成功，false=解析失败（内存不变）
     */
    public boolean loadFromJson(String json) {
        // Memory is replaced only when the text parses, but save is not called. The imported list
        // reaches SharedPreferences only on a later save or a mutating call.
        String text = json == null ? "[]" : json;
        try {
            // Parsing happens before channels.clear, so invalid text returns false with the list
            // untouched. Null is read as "[]", which empties the list and returns true.
            JSONArray arr = new JSONArray(text);
            channels.clear();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                AiChannelConfig c = new AiChannelConfig();
                c.setId(item.optString("id", ""));
                c.setName(item.optString("name", ""));
                c.setUrl(item.optString("url", ""));
                c.setApiKey(item.optString("apiKey", ""));
                c.setModel(item.optString("model", "gpt-4o-mini"));
                c.setTransport(item.optString("transport", AiChannelConfig.TRANSPORT_HTTP));
                c.setHeaders(item.optString("headers", ""));
                c.setEnabled(item.optBoolean("enabled", true));
                c.setDefault(item.optBoolean("isDefault", false));
                c.setUpdatedAt(item.optLong("updatedAt", 0L));
                channels.add(c);
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 获取排序后的通道列表（默认优先 + 更新时间降序）。
     */
    public List<AiChannelConfig> getAllSorted() {
        List<AiChannelConfig> list = getAll();
        Collections.sort(list, new Comparator<AiChannelConfig>() {
            @Override
            public int compare(AiChannelConfig a, AiChannelConfig b) {
                // Flagged channels come first whatever their validity, then newer updatedAt first.
                // Example: A (default, 100), B (300), C (200) sorts to A, B, C.
                if (a.isDefault() != b.isDefault()) return a.isDefault() ? -1 : 1;
                return Long.compare(b.getUpdatedAt(), a.getUpdatedAt());
            }
        });
        return list;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
