/*
 * Stores download sources in a private SharedPreferences file under two keys: a JSON array of user
 * sources, and a JSON object of built-in overrides holding "disabled" and "deleted" id arrays.
 * list() rebuilds its result on every call from fresh built-in seeds, dropped or flagged by the
 * overrides, followed by the parsed user array. Each write reads the current stored value, changes
 * it in memory and stores the whole value back with apply(). Writes branch on isBuiltin by id, and
 * update, remove and setEnabled refuse or ignore the official id.
 */
package com.zallatix.app.model;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载源的 SharedPreferences 持久层({@link GadgetRepo})。
 *
 * <ul>
 *   <li><b>用户自定义源</b>({@link #KEY_USER} 下的 JSON 数组):删除即真删;</li>
 *   <li><b>内置源</b>:{@link #KEY_OVERRIDES} 记录停用(disabled)与已删(deleted)的 id,
 *       list() 据此过滤。</li>
 * </ul>
 * <p>官方源不可删、不可停用。</p>
 */
public class GadgetRepoStore {

    private static final String PREF = "zallatix.repos";
    private static final String KEY_USER = "user_repos";
    /** 内置行的覆盖({@code {"disabled":[...],"deleted":[...]}})。 */
    private static final String KEY_OVERRIDES = "builtin_overrides";

    private final SharedPreferences prefs;

    public GadgetRepoStore(@NonNull Context context) {
        // The application context is used, so the preferences handle holds no reference to the
        // caller's own context.
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    // ---------------- 读 ----------------

    /** 全部源 = 内置种子(扣停用/已删覆盖)+ 用户自定义。 */
    @NonNull
    public List<GadgetRepo> list() {
        // Each overrideSet call parses the stored JSON again. Malformed JSON yields empty sets, so
        // every built-in then appears and is enabled.
        Set<String> disabled = overrideSet("disabled");
        Set<String> deleted = overrideSet("deleted");
        List<GadgetRepo> out = new ArrayList<>();
        for (GadgetRepo b : GadgetRepo.defaultRepos()) {
            // Deleted wins over disabled. Changing b here does not leak into later calls because
            // defaultRepos builds new objects.
            if (deleted.contains(b.repoId)) continue;
            if (disabled.contains(b.repoId)) b.enabled = false;
            out.add(b);
        }
        // Built-in sources come first, followed by user sources in stored array order.
        out.addAll(readUser());
        return out;
    }

    /** 选择器用的源列表:只含启用的({@code enabled}=true)。 */
    @NonNull
    public List<GadgetRepo> pickerRepos() {
        List<GadgetRepo> out = new ArrayList<>();
        for (GadgetRepo r : list()) {
            if (r.enabled) out.add(r);
        }
        return out;
    }

    /** 官方源。 */
    @NonNull
    public GadgetRepo official() {
        return GadgetRepo.official();
    }

    /**
     * Checks only the seed ids, so a built-in that was deleted through the overrides still counts.
     * A null id returns false.
     */
    public boolean isBuiltin(@Nullable String repoId) {
        for (GadgetRepo b : GadgetRepo.defaultRepos()) {
            if (b.repoId.equals(repoId)) return true;
        }
        return false;
    }

    // ---------------- 写(增删改) ----------------

    /** 新增用户自定义源(持久);无 id 时生成一个。 */
    @NonNull
    public GadgetRepo add(@NonNull GadgetRepo repo) {
        // A generated id is "custom-" plus the current millisecond time. A caller-supplied id is
        // kept as given.
        if (repo.repoId == null || repo.repoId.isEmpty()) {
            repo.repoId = "custom-" + System.currentTimeMillis();
        }
        List<GadgetRepo> cur = readUser();
        cur.add(repo);
        writeUser(cur);
        return repo;
    }

    /** 更新用户自定义源(按 id,找不到则追加);官方源忽略。 */
    public void update(@NonNull GadgetRepo repo) {
        // Only the first stored entry with a matching id is replaced. If none matches, the repo is
        // appended, and then the whole array is rewritten.
        if (GadgetRepo.ID_OFFICIAL.equals(repo.repoId)) return;
        List<GadgetRepo> cur = readUser();
        boolean replaced = false;
        for (int i = 0; i < cur.size(); i++) {
            GadgetRepo r = cur.get(i);
            if (r.repoId.equals(repo.repoId)) { cur.set(i, repo); replaced = true; break; }
        }
        if (!replaced) cur.add(repo);
        writeUser(cur);
    }

    /**
     * 删除一条源:内置源记入 deleted 覆盖集,用户源真删;官方源拒绝。
     * 返回 true=删成功,false=拒绝或不存在。
     */
    public boolean remove(@NonNull String repoId) {
        if (GadgetRepo.ID_OFFICIAL.equals(repoId)) return false;
        if (isBuiltin(repoId)) {
            // Returns false when the id is already in the deleted set, because addOverride writes
            // nothing then.
            return addOverride("deleted", repoId); // 记入已删,list() 不再给它
        }
        List<GadgetRepo> cur = readUser();
        // removeIf drops every entry with that id, and the array is rewritten only when at least
        // one was removed.
        boolean removed = cur.removeIf(r -> r.repoId.equals(repoId));
        if (removed) writeUser(cur);
        return removed;
    }

    /** 切换源启用态;官方源忽略。 */
    public void setEnabled(@NonNull String repoId, boolean enabled) {
        if (GadgetRepo.ID_OFFICIAL.equals(repoId)) return;
        if (isBuiltin(repoId)) {
            // For built-ins, enabling removes the id from the disabled set and disabling adds it.
            // The user array is left untouched.
            if (enabled) removeOverride("disabled", repoId);
            else addOverride("disabled", repoId);
            return;
        }
        List<GadgetRepo> cur = readUser();
        boolean found = false;
        for (GadgetRepo r : cur) {
            // There is no break, so entries sharing the id all take the new value. Nothing is
            // written for an unknown id.
            if (r.repoId.equals(repoId)) { r.enabled = enabled; found = true; }
        }
        if (found) writeUser(cur);
    }

    // ---------------- 内置源覆盖 ----------------

    /** 读内置覆盖 key 的 id 集(disabled/deleted;坏 JSON 当空)。 */
    @NonNull
    private Set<String> overrideSet(@NonNull String key) {
        Set<String> out = new HashSet<>();
        try {
            JSONObject o = new JSONObject(prefs.getString(KEY_OVERRIDES, "{}"));
            JSONArray a = o.optJSONArray(key);
            // A missing key gives an empty set. The empty string is removed afterwards, so blank
            // elements never count as ids.
            if (a != null) for (int i = 0; i < a.length(); i++) out.add(a.optString(i, ""));
        } catch (JSONException ignored) { }
        out.remove("");
        return out;
    }

    /** 往 key 集合加一项;返回是否真加了(已有=false,免无效写)。 */
    private boolean addOverride(@NonNull String key, @NonNull String repoId) {
        Set<String> cur = overrideSet(key);
        // Set.add returns false for an id already present, which skips the write.
        if (!cur.add(repoId)) return false;
        writeOverrideSet(key, cur);
        return true;
    }

    /** 从 key 集合减一项;返回是否真减了。 */
    private boolean removeOverride(@NonNull String key, @NonNull String repoId) {
        Set<String> cur = overrideSet(key);
        if (!cur.remove(repoId)) return false;
        writeOverrideSet(key, cur);
        return true;
    }

    private void writeOverrideSet(@NonNull String key, @NonNull Set<String> ids) {
        try {
            // 已存值不是合法 JSON 时放弃写入
            JSONObject o = new JSONObject(prefs.getString(KEY_OVERRIDES, "{}"));
            JSONObject copy = new JSONObject();
            // 两个 key 都保留(避免改一个覆盖掉另一个)
            copy.put("disabled", new JSONArray(overrideSet("disabled")));
            copy.put("deleted", new JSONArray(overrideSet("deleted")));
            copy.put(key, new JSONArray(ids));
            // apply() updates the in-memory preferences at once and writes to disk later, so a
            // following overrideSet call already sees the new value.
            prefs.edit().putString(KEY_OVERRIDES, copy.toString()).apply();
        } catch (JSONException ignored) { }
    }

    // ---------------- 用户自定义源(JSON) ----------------

    @NonNull
    private List<GadgetRepo> readUser() {
        List<GadgetRepo> out = new ArrayList<>();
        String raw = prefs.getString(KEY_USER, null);
        // A missing or empty value means there are no user sources.
        if (raw == null || raw.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                // getJSONObject throws on a non-object element, which ends parsing. Entries read
                // before it are kept and the rest are dropped.
                JSONObject o = arr.getJSONObject(i);
                GadgetRepo r = new GadgetRepo();
                r.repoId = o.optString("id", "");
                r.name = o.optString("name", "");
                // A missing kind defaults to github here, unlike the official default of a new
                // GadgetRepo.
                r.kind = o.optString("kind", GadgetRepo.KIND_GITHUB);
                r.spec = o.optString("spec", "");
                // builtin is never stored, so every user entry is read back as non-builtin.
                r.builtin = false;
                r.enabled = o.optBoolean("enabled", true);
                out.add(r);
            }
        } catch (JSONException ignored) { }
        return out;
    }

    private void writeUser(@NonNull List<GadgetRepo> list) {
        JSONArray arr = new JSONArray();
        for (GadgetRepo r : list) {
            // A failing entry is skipped instead of aborting the rest of the list.
            try {
                JSONObject o = new JSONObject();
                o.put("id", r.repoId);
                o.put("name", r.name);
                o.put("kind", r.kind);
                o.put("spec", r.spec);
                o.put("enabled", r.enabled);
                arr.put(o);
            } catch (JSONException ignored) { }
        }
        // The full array replaces the stored value, so a list read before another write would
        // overwrite that write.
        prefs.edit().putString(KEY_USER, arr.toString()).apply();
    }
}
