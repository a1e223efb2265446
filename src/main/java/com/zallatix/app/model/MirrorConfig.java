/*
 * Holds an ordered table of download mirror prefixes, loaded from a private SharedPreferences file
 * when MirrorConfig is constructed and then kept in memory. Table parses, serializes and edits the
 * in-memory list, and MirrorEntry is one row. Ops performs each edit and then persists the whole
 * table as versioned JSON. Loading falls back to the built-in defaults on missing, malformed or
 * wrong-version data, and re-adds any built-in row missing by id. Editing the table returned by
 * table() directly changes memory only until persist() runs.
 */
package com.zallatix.app.model;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zallatix.app.core.T;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 下载加速镜像表:形如 {@code https://ghfast.top/} 的 GitHub 代理前缀。内置项只可停用不可删;
 * 用户可增自定义项(只校验 url 格式,不验证可达),可调整顺序。
 */
public class MirrorConfig {

    static final String PREF = "gadget_mirrors";
    static final String KEY = "mirror_table";

    private final SharedPreferences prefs;

    /** 构造时 SP 里是否已有表(false=从未保存过)。 */
    private final boolean touched;

    private final Table table;

    public MirrorConfig(@NonNull Context ctx) {
        prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Read once here, and it keeps its constructed value even after persist() writes the key.
        touched = prefs.contains(KEY);
        // A missing key passes null, which fromJson turns into the default table.
        table = Table.fromJson(prefs.getString(KEY, null));
    }

    /** 持久化当前表。 */
    public void persist() {
        // Writes the whole table, replacing any previous value.
        prefs.edit().putString(KEY, table.toJson()).apply();
    }

    public Ops ops() {
        // Each call creates a new inner instance that works on this config's table and prefs.
        return new Ops();
    }

    public Table table() {
        // Returns the live table rather than a copy, so edits through it are unsaved until
        // persist().
        return table;
    }

    public boolean touched() {
        return touched;
    }

    public static final class Table {

        /**
         * The order of items survives the JSON round trip, and enabled() and downloadPrefixes()
         * follow it.
         */
        public final List<MirrorEntry> items = new ArrayList<>();

        /** 默认表:内置镜像。 */
        public static Table defaults() {
            // Builds a new table on each call. Every seed is enabled and builtin, with a fixed id
            // that mergeMissingBuiltins matches on.
            Table t = new Table();
            t.items.add(new MirrorEntry("b-ghfast", "https://ghfast.top/", "ghfast.top", true, true));
            t.items.add(new MirrorEntry("b-gh-proxy", "https://gh-proxy.com/", "gh-proxy.com", true, true));
            t.items.add(new MirrorEntry("b-ghproxy-net", "https://ghproxy.net/", "ghproxy.net", true, true));
            t.items.add(new MirrorEntry("b-ddlc", "https://gh.ddlc.top/", "gh.ddlc.top", true, true));
            t.items.add(new MirrorEntry("b-gitproxy", "https://gitproxy.click/", "gitproxy.click", true, true));
            t.items.add(new MirrorEntry("b-ghproxy-link", "https://ghproxy.link/", "ghproxy.link", true, true));
            t.items.add(new MirrorEntry("b-gh-proxy-org", "https://gh-proxy.org/", "gh-proxy.org", true, true));
            return t;
        }

        public static Table fromJson(String json) {
            if (json == null || json.trim().isEmpty()) return defaults();
            try {
                JSONObject o = new JSONObject(json);
                // A missing "v" reads as 0, so only data written by toJson with v=1 is accepted.
                // Any other version discards the stored table.
                if (o.optInt("v", 0) != 1) return defaults();
                JSONArray a = o.optJSONArray("items");
                // An empty items array also falls back to the defaults.
                if (a == null || a.length() == 0) return defaults();
                Table t = new Table();
                for (int i = 0; i < a.length(); i++) {
                    JSONObject it = a.optJSONObject(i);
                    if (it == null) continue;
                    String url = it.optString("url", "");
                    String id = it.optString("id", "");
                    // Rows without a url or id are dropped. A missing label defaults to the host
                    // part of the url, and a missing builtin flag defaults to false.
                    if (url.isEmpty() || id.isEmpty()) continue;
                    t.items.add(new MirrorEntry(id, url,
                            it.optString("label", MirrorEntry.hostOf(url)),
                            it.optBoolean("enabled", true),
                            it.optBoolean("builtin", false)));
                }
                // 补上已存表里缺少的内置项(不改动已有项)
                t.mergeMissingBuiltins();
                // Even if every stored row was dropped, the merge adds all built-ins, so the
                // result is never empty.
                return t;
            } catch (Exception e) {
                // Any exception while parsing, including a top-level value that is not an object,
                // gives the default table.
                return defaults();
            }
        }

        /** 补齐缺失的内置项(按 id;补进的项为启用)。 */
        private void mergeMissingBuiltins() {
            // Built-ins found by id keep their stored url, label, enabled flag and position.
            // Missing ones are appended in seed order and enabled.
            for (MirrorEntry d : defaults().items) {
                boolean has = false;
                for (MirrorEntry e : items) if (e.entryId.equals(d.entryId)) { has = true; break; }
                if (!has) items.add(new MirrorEntry(d.entryId, d.url, d.label, true, true));
            }
        }

        @NonNull
        public String toJson() {
            try {
                JSONObject o = new JSONObject();
                o.put("v", 1);
                JSONArray a = new JSONArray();
                for (MirrorEntry e : items) {
                    JSONObject it = new JSONObject();
                    it.put("id", e.entryId);
                    it.put("url", e.url);
                    it.put("label", e.label);
                    it.put("enabled", e.enabled);
                    it.put("builtin", e.builtin);
                    a.put(it);
                }
                o.put("items", a);
                return o.toString();
            } catch (Exception e) {
                // On failure the default table's JSON is returned instead, which loses the current
                // rows.
                return defaults().toJson();
            }
        }

        public MirrorEntry find(@Nullable String entryId) {
            // A null id matches nothing, since equals(null) is false.
            for (MirrorEntry e : items) if (e.entryId.equals(entryId)) return e;
            return null;
        }

        /** 增一条自定义镜像:校验 http(s) 前缀、无空白、有域名、URL 合法;补成单一末尾 '/';
         *  重复拒绝;加到末尾,enabled=true。 */
        @NonNull
        public MirrorEntry add(@Nullable String rawUrl, @Nullable String label) {
            String u = rawUrl == null ? "" : rawUrl.trim();
            if (u.isEmpty()) throw new IllegalArgumentException(T.translate("镜像地址不能为空"));
            if (!u.startsWith("https://") && !u.startsWith("http://"))
                throw new IllegalArgumentException(T.translate("只支持 http(s) 前缀，如 https://host/"));
            // Surrounding whitespace was already trimmed, so only inner spaces or tabs reach this
            // check.
            if (u.matches(".*\\s.*")) throw new IllegalArgumentException(T.translate("镜像地址不能包含空格"));
            String host = MirrorEntry.hostOf(u);
            if (host.isEmpty()) throw new IllegalArgumentException(T.translate("缺少域名"));
            try { new URL(u); } catch (Exception e) {
                throw new IllegalArgumentException(T.translate("不是合法的 URL"));
            }
            // A slash is added only when missing, so a value ending in host/path becomes
            // host/path/ before the duplicate check.
            if (!u.endsWith("/")) u += "/";
            for (MirrorEntry e : items) {
                // Compares normalized urls ignoring case against every row, built-ins included. An
                // input differing only by the missing slash or by letter case is refused.
                if (e.url.equalsIgnoreCase(u)) throw new IllegalArgumentException(T.translate("该镜像已在列表里"));
            }
            MirrorEntry entry = new MirrorEntry(nextId(u), u,
                    (label == null || label.trim().isEmpty()) ? host : label.trim(), true, false);
            items.add(entry);
            return entry;
        }

        private String nextId(String url) {
            // The id is "m" followed by the millisecond time and the hex of the absolute url hash.
            // Its prefix keeps it apart from the "b-" built-in ids.
            return "m" + System.currentTimeMillis() + Integer.toHexString(Math.abs(url.hashCode()));
        }

        /** 删一条:只允许用户自定义项;未找到返回 false;命中内置项时抛 IllegalStateException。 */
        public boolean remove(@Nullable String entryId) {
            MirrorEntry target = find(entryId);
            if (target == null) return false;
            // Throws instead of returning false, so the caller can tell a built-in from an unknown
            // id. Ops.remove then skips persisting.
            if (target.builtin) throw new IllegalStateException(T.translate("内置镜像不可删除，可停用"));
            items.remove(target);
            return true;
        }

        /** 切换启停。 */
        public void setEnabled(@Nullable String entryId, boolean enabled) {
            MirrorEntry e = find(entryId);
            // Unknown ids are ignored.
            if (e != null) e.enabled = enabled;
        }

        /** 把 entryId 移动 delta 位(目标位置夹在两端);位置不变时无操作。 */
        public void move(@Nullable String entryId, int delta) {
            // For an unknown id, find returns null and indexOf matches no row, giving -1.
            int idx = items.indexOf(find(entryId));
            if (idx < 0) return;
            int to = idx + delta;
            if (to < 0) to = 0;
            if (to >= items.size()) to = items.size() - 1;
            if (to == idx) return;
            // With five rows, moving index 3 by +4 clamps to 4. Removing first shrinks the list to
            // four, and inserting at 4 puts the row last. Moving index 1 by -1 puts it first.
            items.add(to, items.remove(idx));
        }

        /** 已启用项(按表序)。 */
        @NonNull
        public List<MirrorEntry> enabled() {
            List<MirrorEntry> out = new ArrayList<>();
            for (MirrorEntry e : items) if (e.enabled) out.add(e);
            return out;
        }

        /** 已启用镜像的 url 前缀(按表序)。 */
        @NonNull
        public List<String> downloadPrefixes() {
            List<String> out = new ArrayList<>();
            // Same order as enabled(). User rows carry the trailing slash added by add().
            for (MirrorEntry e : enabled()) out.add(e.url);
            return out;
        }
    }

    /**
     * 一条镜像:{@code url} 为下载前缀;{@code builtin}=内置项(仅可停用)。
     */
    public static final class MirrorEntry {
        public final String entryId;
        public String url;
        public String label;
        public boolean enabled;
        /**
         * entryId and builtin are fixed, while url, label and enabled can change in place.
         */
        public final boolean builtin;

        public MirrorEntry(String entryId, String url, String label, boolean enabled, boolean builtin) {
            this.entryId = entryId;
            this.url = url;
            this.label = label;
            this.enabled = enabled;
            this.builtin = builtin;
        }

        static String hostOf(String url) {
            int s = url.indexOf("://");
            String rest = s >= 0 ? url.substring(s + 3) : url;
            int slash = rest.indexOf('/');
            return slash >= 0 ? rest.substring(0, slash) : rest;
        }
    }

    /** 表操作:add/remove/setEnabled/move,改后持久化(remove 仅在删成功时)。 */
    public final class Ops {
        @NonNull
        public MirrorEntry add(@Nullable String url, @Nullable String label) {
            // A validation IllegalArgumentException propagates before persist, so nothing is
            // written.
            MirrorEntry e = table.add(url, label);
            persist();
            return e;
        }

        public boolean remove(@Nullable String entryId) {
            boolean removed = table.remove(entryId);
            if (removed) persist();
            return removed;
        }

        public void setEnabled(@Nullable String entryId, boolean enabled) {
            table.setEnabled(entryId, enabled);
            // Persists even when the id matched nothing.
            persist();
        }

        public void move(@Nullable String entryId, int delta) {
            table.move(entryId, delta);
            // Also persists when the id is unknown or the clamped position equals the current one.
            persist();
        }
    }
}
