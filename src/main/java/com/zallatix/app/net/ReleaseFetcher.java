/*
 * Fetches a repository's release list as JSON, caches it per repository, and turns it into
 * RepoRelease entries keyed by ABI. fetchJson first serves a cache file younger than CACHE_MS
 * unless forced. Otherwise a manifest repo is read from its URL, while other kinds try the GitHub
 * API base and then each API mirror in order until one answers. Every URL tried and its outcome go
 * into a fresh FetchTrace published as lastTrace, and a successful body overwrites the cache.
 * parse then maps assets to ABIs, drops releases without assets and sorts newest first.
 */
package com.zallatix.app.net;

import com.zallatix.app.core.DownloadEngine;
import com.zallatix.app.core.T;
import com.zallatix.app.model.GadgetRepo;
import com.zallatix.app.net.GadgetDownloader.RepoRelease;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * 拉取 release 列表：official/github 源走 GitHub API（失败或限流时改走 API 镜像），
 * manifest 源直接取清单 URL（与 GitHub 答复同形的 JSON）。答复缓存为 repoDir 下的文件，几分钟内复用。
 */
public class ReleaseFetcher {

    /** 内置 API 镜像：各内置镜像前缀 + "https://api.github.com/"（与 setMirrors 拼法相同）。 */
    public static final List<String> GITHUB_API_MIRRORS = builtinApiMirrors();

    /** 缓存有效期。 */
    static final long CACHE_MS = 5 * 60 * 1000L;

    /** 当前 API 镜像（GadgetDownloader.setMirrors 改写）。 */
    volatile List<String> apiMirrors = GITHUB_API_MIRRORS;

    private final File repoDir;
    private final String githubApiBase;
    /**
     * One client is reused for every request. Its 10 s connect and 20 s read timeouts bound how
     * long each source is tried before moving on to the next.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();
    /**
     * Replaced at the start of every fetchJson, so it describes the most recent call even when
     * that call threw.
     */
    private volatile FetchTrace lastTrace;

    /** 一次拉取的经过：依次尝试的 URL 及结果，和给出答复的那个（全失败为 null）。 */
    public static final class FetchTrace {
        /**
         * Insertion-ordered, so the trace lists URLs in the order they were attempted. A repeated
         * URL keeps its first position but takes the latest result.
         */
        public final Map<String, String> tried = new LinkedHashMap<>();
        public String answeredBy;
    }

    /** 限流等 HTTP 非 200 答复。 */
    private static final class HttpStatusException extends IOException {
        /**
         * Carries the status so fetchJson can tell the rate-limit codes 403 and 429 from other
         * statuses.
         */
        final int code;

        HttpStatusException(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    public ReleaseFetcher(File repoDir, String githubApiBase) {
        this.repoDir = repoDir;
        this.githubApiBase = githubApiBase;
    }

    private static List<String> builtinApiMirrors() {
        List<String> out = new ArrayList<>();
        // Each mirror prefix is put in front of the full API root. fetchJson then appends
        // "repos/<spec>/releases" to the result.
        for (DownloadEngine.Source s : DownloadEngine.BUILTIN_MIRRORS) out.add(s.url + "https://api.github.com/");
        return Collections.unmodifiableList(out);
    }

    public FetchTrace lastTrace() {
        return lastTrace;
    }

    public List<RepoRelease> fetchReleases(GadgetRepo repo) throws IOException {
        return fetchReleases(repo, false);
    }

    /** gadget 资产的 release 列表；force 跳过缓存。 */
    public List<RepoRelease> fetchReleases(GadgetRepo repo, boolean force) throws IOException {
        return parse(fetchJson(repo, force, false), false);
    }

    /** frida-server 资产的 release 列表；bypassRateLimit 直接走 API 镜像。 */
    public List<RepoRelease> fetchServerReleases(GadgetRepo repo, boolean bypassRateLimit) throws IOException {
        return parse(fetchJson(repo, false, bypassRateLimit), true);
    }

    private String fetchJson(GadgetRepo repo, boolean force, boolean bypass) throws IOException {
        FetchTrace trace = new FetchTrace();
        lastTrace = trace;
        // The cache key hashes kind and spec together, so the same spec under two kinds gets
        // separate files. Raw JSON is cached, so the gadget and frida-server listings of one repo
        // share a file and are only parsed differently.
        File cache = new File(repoDir, "releases-" + Integer.toHexString((repo.kind + " " + repo.spec).hashCode()) + ".json");
        // A cache file is fresh if it was modified less than five minutes ago. force skips reading
        // it, but the fetched body still rewrites it.
        if (!force && cache.isFile() && System.currentTimeMillis() - cache.lastModified() < CACHE_MS) {
            trace.tried.put(cache.getPath(), T.tr("缓存"));
            trace.answeredBy = cache.getPath();
            try (BufferedSource in = Okio.buffer(Okio.source(cache))) {
                return in.readUtf8();
            }
        }
        // Stays null until some source answers; the mirror loop stops as soon as it is set.
        String body = null;
        if (GadgetRepo.KIND_MANIFEST.equals(repo.kind)) {
            body = get(repo.spec, trace);
        } else {
            String path = "repos/" + repo.spec + "/releases";
            IOException last = null;
            // With bypass the primary API is never contacted, and fetching starts at the first
            // mirror.
            if (!bypass) {
                try {
                    body = get(githubApiBase + "/" + path, trace);
                } catch (HttpStatusException e) {
                    // Only 403 and 429 fall through to the mirrors; any other HTTP status from the
                    // primary API ends the fetch with that exception.
                    if (e.code != 403 && e.code != 429) throw e;
                    last = e;
                } catch (IOException e) {
                    // Network failures and invalid bodies, which get wraps as IOException, also
                    // fall through to the mirrors.
                    last = e;
                }
            }
            // Mirrors are tried in order, stopping at the first valid body. Each failure replaces
            // last, so the final message names the most recent error.
            for (int i = 0; body == null && i < apiMirrors.size(); i++) {
                try {
                    body = get(apiMirrors.get(i) + path, trace);
                } catch (IOException e) {
                    last = e;
                }
            }
            if (body == null) {
                // last is null only when bypass is set and the mirror list is empty.
                throw new IOException(T.tr("所有 release 源均失败，最后一次：") + (last == null ? T.tr("无可用镜像") : last.getMessage()));
            }
        }
        // The cache is written only after a network answer, so a failed fetch leaves the previous
        // cache file as it was.
        try (BufferedSink out = Okio.buffer(Okio.sink(cache))) {
            out.writeUtf8(body);
        }
        return body;
    }

    /** GET url 并记入 trace；只收 HTTP 200 且正文为 JSON 数组的答复。 */
    private String get(String url, FetchTrace trace) throws IOException {
        try (Response r = client.newCall(new Request.Builder().url(url).build()).execute()) {
            // Any status other than 200 becomes an HttpStatusException, which fetchJson checks for
            // 403 and 429.
            if (r.code() != 200) throw new HttpStatusException(r.code());
            String body = r.body() == null ? "" : r.body().string();
            // Parsed only to validate. A body that is not a JSON array fails here and is recorded,
            // and fetchJson moves on to the next source instead of caching it.
            new JSONArray(body);
            trace.tried.put(url, "HTTP 200");
            trace.answeredBy = url;
            return body;
        } catch (IOException e) {
            // Records the failure under the URL before rethrowing; String.valueOf turns a null
            // message into the text "null".
            trace.tried.put(url, String.valueOf(e.getMessage()));
            throw e;
        } catch (JSONException | IllegalArgumentException e) {
            trace.tried.put(url, String.valueOf(e.getMessage()));
            throw new IOException(url + "：" + e.getMessage(), e);
        }
    }

    /** GitHub 形态的 JSON → release 列表（tag 去掉前导 "v"；无匹配资产的略去；新版本在前）。 */
    private static List<RepoRelease> parse(String json, boolean server) throws IOException {
        List<RepoRelease> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String tag = o.optString("tag_name", "");
                // Only a leading lowercase v is removed. For example "v16.2.1" becomes "16.2.1",
                // while "V1" stays "V1".
                RepoRelease rel = new RepoRelease(tag.startsWith("v") ? tag.substring(1) : tag);
                rel.publishedAt = parseTime(o.optString("published_at", ""));
                JSONArray assets = o.optJSONArray("assets");
                for (int j = 0; assets != null && j < assets.length(); j++) {
                    JSONObject a = assets.getJSONObject(j);
                    String name = a.optString("name", "");
                    String abi = server ? GadgetRepo.parseServerAssetAbi(name) : GadgetRepo.parseAssetAbi(name);
                    String url = a.optString("browser_download_url", "");
                    // The first asset for an ABI wins and later ones are ignored. Assets whose
                    // name maps to an empty ABI, or that lack a download URL, are dropped.
                    if (!abi.isEmpty() && !url.isEmpty() && !rel.abiToUrl.containsKey(abi)) rel.abiToUrl.put(abi, url);
                }
                // A release with no usable asset is left out entirely.
                if (!rel.abiToUrl.isEmpty()) out.add(rel);
            }
        } catch (JSONException e) {
            throw new IOException(T.tr("release 列表格式不对: ") + e.getMessage(), e);
        }
        // The arguments are swapped to sort descending, so the newest version comes first.
        Collections.sort(out, (a, b) -> GadgetDownloader.compareVersion(b.version, a.version));
        return out;
    }

    /** ISO-8601 时间（2024-01-31T12:00:00Z）→ 毫秒；解析不了为 0。 */
    private static long parseTime(String s) {
        // A new SimpleDateFormat is made per call because the class is not thread-safe. The
        // pattern needs a literal Z right after the seconds, so offsets such as +08:00 or
        // fractional seconds fail and give 0.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(s).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
