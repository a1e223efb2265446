/*
 * Manages Frida gadget binaries in a local repository under the app's files directory. Release
 * listing goes to ReleaseFetcher and local lookup, import and removal go to GadgetLibrary, while
 * this class runs the network download itself. downloadSync builds the official asset URL and a
 * mirror URL list, lets DownloadEngine fetch the first source that passes an xz check, then
 * decompresses to a temporary file and renames it over libfrida-gadget.so. The async download
 * methods run that sync path on a new thread and repost every callback to the main looper.
 * setMirrors swaps the API mirror list and the download mirror list that later calls read.
 */
package com.zallatix.app.net;

import android.os.Handler;
import android.os.Looper;

import com.zallatix.app.core.DownloadEngine;
import com.zallatix.app.core.LogBus;
import com.zallatix.app.core.T;
import com.zallatix.app.model.GadgetFile;
import com.zallatix.app.model.GadgetRepo;
import com.zallatix.app.model.MirrorConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Frida-gadget 下载与仓库管理器。
 *
 * 下载逻辑委托给 {@link DownloadEngine}（多源、自动切源）；
 * Release 拉取委托给 {@link ReleaseFetcher}；
 * 本地仓库管理委托给 {@link GadgetLibrary}。
 *
 * 镜像可配置，镜像 URL 由 DownloadEngine.applyMirror 组装。
 */
public class GadgetDownloader {

    /**
     * The three %s slots take the release tag, the version again inside the asset file name, and
     * the release ABI name from releaseAbi.
     */
    static final String DOWNLOAD_URL = "https://github.com/frida/frida/releases/download/%s/frida-gadget-%s-android-%s.so.xz";
    /**
     * isGz compares this against the first two bytes of a file.
     */
    private static final byte[] GZ_MAGIC = {(byte) 0x1f, (byte) 0x8b};

    /**
     * Package-private so collaborators in the package, such as GadgetDownloadManager, can reach
     * the library and fetcher directly.
     */
    final GadgetLibrary library;
    final ReleaseFetcher fetcher;
    /**
     * Root of the repository, with each download stored at repoDir/version/abi/libfrida-gadget.so.
     */
    private final File repoDir;
    /**
     * Volatile because setMirrors may replace it from another thread, and downloadSync reads it
     * once per call. A change therefore affects only downloads that start afterwards.
     */
    private volatile List<DownloadEngine.Source> downloadMirrors =
            DownloadEngine.BUILTIN_MIRRORS;

    /** 上层 ABI 名 → 上游 release 文件名中的 ABI 名
     *  （armeabi / armeabi-v7a → "arm"，arm64-v8a → "arm64"；其余恒等）。 */
    public static String releaseAbi(String abi) {
        // Exact string match, so "armeabi-v7a" maps to "arm" and "arm64-v8a" maps to "arm64". Any
        // name not listed, including case variants, passes through unchanged into the URL.
        switch (abi) {
            case "x86_64":      return "x86_64";
            case "armeabi":
            case "armeabi-v7a": return "arm";
            case "x86":         return "x86";
            case "arm64-v8a":   return "arm64";
            default:            return abi;
        }
    }

    /**
     * Uses the public GitHub API base; the package-private overload lets another base be injected.
     */
    public GadgetDownloader(File filesDir) {
        this(filesDir, "https://api.github.com");
    }

    /** 可注入 API 基址；其余行为与公开构造一致。 */
    GadgetDownloader(File filesDir, String githubApiBase) {
        this.repoDir = new File(filesDir, "gadgets");
        // The mkdirs result is not checked here. downloadSync later creates version directories
        // and throws if that fails.
        if (!repoDir.exists()) repoDir.mkdirs();
        // The fetcher and the library share the same repoDir, so releases fetched and files listed
        // refer to one tree.
        this.fetcher = new ReleaseFetcher(this.repoDir, githubApiBase);
        this.library = new GadgetLibrary(this.repoDir);
    }

    // ==================== GitHub Release（委托 fetcher） ====================

    public List<RepoRelease> fetchReleases(GadgetRepo repo) throws IOException {
        return fetcher.fetchReleases(repo);
    }

    public List<RepoRelease> fetchReleases(GadgetRepo repo, boolean force) throws IOException {
        return fetcher.fetchReleases(repo, force);
    }

    public List<RepoRelease> fetchServerReleases(GadgetRepo repo, boolean bypassRateLimit) throws IOException {
        return fetcher.fetchServerReleases(repo, bypassRateLimit);
    }

    public ReleaseFetcher.FetchTrace lastTrace() {
        return fetcher.lastTrace();
    }

    /** 应用镜像配置到 Fetcher 与下载引擎（null 则复位内置）。 */
    public void setMirrors(List<MirrorConfig.MirrorEntry> mirrors) {
        // Null restores both built-in mirror lists together, so the API and download mirrors never
        // diverge after a reset.
        if (mirrors == null) {
            fetcher.apiMirrors = ReleaseFetcher.GITHUB_API_MIRRORS;
            downloadMirrors = DownloadEngine.BUILTIN_MIRRORS;
            return;
        }
        // An empty list is not null, so it leaves both mirror lists empty. What sourcePlan does
        // with no mirrors is decided by DownloadEngine.
        List<String> api = new ArrayList<>();
        List<DownloadEngine.Source> dl = new ArrayList<>();
        for (MirrorConfig.MirrorEntry e : mirrors) {
            // Each entry's url is used as a prefix in front of the GitHub API base string. Entry
            // order is kept, and one API base and one download source are produced per entry.
            api.add(e.url + "https://api.github.com/");
            // The false flag marks the entry as non-official, so downloadSync routes its URL
            // through applyMirror.
            dl.add(new DownloadEngine.Source(e.label, e.url, false));
        }
        fetcher.apiMirrors = api;
        downloadMirrors = dl;
    }

    // ==================== 下载（委托 GadgetDownloadManager） ====================

    /** 懒加载的下载管理器。 */
    private volatile GadgetDownloadManager downloadManager;

    /** 获取下载管理器（首次调用时创建）。 */
    public GadgetDownloadManager downloads() {
        // Double-checked lazy init: the volatile field is read once into m, and the lock is taken
        // only while it is still null. Two racing first callers therefore get the same manager.
        GadgetDownloadManager m = downloadManager;
        if (m == null) {
            synchronized (this) {
                if (downloadManager == null) {
                    downloadManager = new GadgetDownloadManager(this);
                }
                m = downloadManager;
            }
        }
        return m;
    }

    /** 下载管理器是否仍有活动任务。 */
    public boolean downloadManagerActive() {
        // Does not create the manager. If downloads() was never called, there can be no active
        // task.
        GadgetDownloadManager m = downloadManager;
        return m != null && m.hasAnyActive();
    }

    /** 取消全部下载。 */
    public void cancelAllDownloads() {
        // No-op when the manager was never created.
        GadgetDownloadManager m = downloadManager;
        if (m != null) m.cancelAll();
    }

    // ==================== 本地仓库（委托 library） ====================

    public List<GadgetFile> listLocal() { return library.listLocal(); }

    public GadgetFile find(String version, String abi) { return library.find(version, abi); }

    public GadgetFile findHighestForAbi(String abi) { return library.findHighestForAbi(abi); }

    /** 删除指定版本/ABI 的 gadget。返回是否删除成功。 */
    public boolean remove(String version, String abi) {
        return library.remove(version, abi);
    }

    // ==================== 手动导入 ====================

    /** 手动导入本地 gadget 文件到仓库。 */
    public GadgetFile importLocal(File sourceFile, String version, String abi) throws IOException {
        return library.importLocal(sourceFile, version, abi);
    }

    // ==================== 网络下载 ====================

    /** 下载并解压 gadget。version/abi 保持上层名（决定仓库目录）；
     *  上游 URL 用 releaseAbi 映射后的名（如 armeabi-v7a 对应 "arm"）。 */
    public void download(final String version, final String abi, DownloadListener listener) {
        // The fresh DownloadTask is not returned, so a download started this way cannot be
        // cancelled.
        download(version, abi, new DownloadTask(), listener);
    }

    public void download(final String version, final String abi,
                         final DownloadTask task, final DownloadListener listener) {
        // Built on the caller's thread but bound to the main looper, so every listener callback
        // runs on the main thread whatever thread called download.
        final Handler handler = new Handler(Looper.getMainLooper());

        // A plain thread per call, with no pool or limit. Concurrent calls for the same version
        // and ABI share abiDir and its temp file names.
        new Thread(() -> {
            try {
                final GadgetFile gf = downloadSync(version, abi, task,
                        new MainSyncCallback(handler, listener));
                handler.post(() -> listener.onDone(gf));
            } catch (CancelledException e) {
                LogBus.get().warn(T.tr("下载"), T.tr("已取消 ") + version + " · " + abi);
                handler.post(listener::onCancelled);
            } catch (Exception e) {
                // Falls back to toString when the message is null, so onError always receives some
                // text.
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                LogBus.get().err(T.tr("下载"), T.tr("下载失败 ") + version + " · " + abi + "：" + msg);
                handler.post(() -> listener.onError(msg));
            }
        }).start();
    }

    /** 同步版：在调用线程上完成下载。
     *  取消时抛 {@link CancelledException}，普通失败抛 IOException。 */
    public GadgetFile downloadSync(String version, String abi, SyncCallback cb) throws IOException {
        // Same as download's overload: the internal task cannot be cancelled by the caller.
        return downloadSync(version, abi, new DownloadTask(), cb);
    }

    public GadgetFile downloadSync(String version, String abi,
                                   DownloadTask task, SyncCallback cb) throws IOException {
        // URL 用 releaseAbi 映射后的名；仓库目录与 GadgetFile.abi 仍用原 abi。
        final String urlAbi = releaseAbi(abi);
        // 交给 GadgetLibrary.safeVersion 校验 version。
        GadgetLibrary.safeVersion(version);
        // For version "16.1.4" and abi "armeabi-v7a", this yields an asset named
        // frida-gadget-16.1.4-android-arm.so.xz, while the file is stored under
        // 16.1.4/armeabi-v7a.
        final String officialUrl = String.format(DOWNLOAD_URL, version, version, urlAbi);
        // The directory uses the caller's ABI name, not urlAbi, so GadgetFile.abi and the lookups
        // in library stay in the upper-layer naming.
        File abiDir = new File(repoDir, version + "/" + abi);
        if (!abiDir.exists() && !abiDir.mkdirs()) {
            throw new IOException(T.tr("无法创建目录: ") + abiDir);
        }
        final File outFile = new File(abiDir, "libfrida-gadget.so");
        LogBus.get().info(T.tr("下载"), T.tr("开始下载 ") + version + " · " + abi);

        // 按 DownloadEngine.sourcePlan 拼装真实 URL 列表：官方源用原 URL，镜像经 applyMirror 改写。
        List<String> urls = new ArrayList<>();
        // sourcePlan decides order and membership; this loop only turns each source into a
        // concrete URL string in that same order.
        for (DownloadEngine.Source s : DownloadEngine.sourcePlan(officialUrl, downloadMirrors)) {
            urls.add(s.official ? officialUrl : DownloadEngine.applyMirror(officialUrl, s));
        }

        File downloaded;
        try {
            // The engine writes into download.xz.part and rejects a source whose content fails
            // isXz, returning the verified file.
            downloaded = DownloadEngine.download(urls.toArray(new String[0]),
                    new File(abiDir, "download.xz.part"),
                    // 只校验内容是合法 xz。
                    f -> isXz(f) ? null : T.tr("下载的内容不是 xz 压缩包"),
                    DownloadEngine.RetryPolicy.defaults(),
                    DownloadEngine.Timeouts.defaults(),
                    engineSink(task, cb));
        } catch (DownloadEngine.CancelledException e) {
            // Rethrown as this class's CancelledException, which the async wrappers catch to call
            // onCancelled.
            throw new CancelledException(e.getMessage());
        }

        // 解压到临时文件再校验+替换，避免半写覆盖正在用的旧 gadget。
        File tmp = new File(abiDir, "libfrida-gadget.so.tmp");
        try {
            // The decompressed output goes to tmp first, so a failed or non-ELF result never
            // replaces an existing libfrida-gadget.so.
            decompressXz(downloaded, tmp);
            if (!isElf(tmp)) {
                throw new IOException(T.tr("下载的文件不是有效的 ELF（大小 ") + tmp.length() + T.tr(" 字节）"));
            }
            // Delete before rename, because File.renameTo may fail when the target exists. Between
            // these two steps no gadget file exists for this version and ABI.
            if (outFile.exists() && !outFile.delete()) {
                throw new IOException(T.tr("无法替换旧文件: ") + outFile);
            }
            if (!tmp.renameTo(outFile)) {
                throw new IOException(T.tr("无法保存 ") + outFile);
            }
        } finally {
            // Runs on success as well. After a successful rename tmp no longer exists, so deleting
            // it does nothing, and the xz part files are cleared in every case.
            tmp.delete();
            deletePartFiles(abiDir);
        }

        LogBus.get().info(T.tr("下载"), T.tr("完成 ") + version + " · " + abi + "（" + (outFile.length() / 1024) + " KB）");
        // Size is read after the rename. The logged KB value uses integer division, so 1500000
        // bytes logs as 1464 KB.
        return new GadgetFile(version, abi, outFile.getAbsolutePath(), outFile.length());
    }

    /** 从自定义 URL 异步下载 gadget，回调在主线程。 */
    public void downloadFromUrl(final String url, final String version, final String abi,
                                final DownloadTask task, final DownloadListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Same threading and callback routing as download, but through downloadFromUrlSync.
        new Thread(() -> {
            try {
                final GadgetFile gf = downloadFromUrlSync(url, version, abi, task,
                        new MainUrlSyncCallback(handler, listener));
                handler.post(() -> listener.onDone(gf));
            } catch (CancelledException e) {
                LogBus.get().warn(T.tr("下载"), T.tr("已取消 ") + version + " · " + abi);
                handler.post(listener::onCancelled);
            } catch (Exception e) {
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                LogBus.get().err(T.tr("下载"), T.tr("下载失败 ") + version + " · " + abi + "：" + msg);
                handler.post(() -> listener.onError(msg));
            }
        }).start();
    }

    /** 同步版 downloadFromUrl。 */
    public GadgetFile downloadFromUrlSync(String url, String version, String abi,
                                          DownloadTask task, SyncCallback cb) throws IOException {
        // Directory creation and version checks are delegated to library here, unlike
        // downloadSync, which builds abiDir itself.
        File abiDir = library.ensureAbiDir(version, abi);
        File outFile = new File(abiDir, "download.part");
        LogBus.get().info(T.tr("下载"), T.tr("开始下载 ") + version + " · " + abi + T.tr("（自定义源）"));

        try {
            // The validator always returns null, so any response body is accepted. Format handling
            // is left to installDecompressed.
            DownloadEngine.download(new String[]{url}, outFile, f -> null,
                    DownloadEngine.RetryPolicy.defaults(),
                    DownloadEngine.Timeouts.defaults(),
                    engineSink(task, cb));
            return library.installDecompressed(outFile, version, abi);
        } catch (DownloadEngine.CancelledException e) {
            throw new CancelledException(e.getMessage());
        } finally {
            // download.part is deleted on success, failure and cancel. installDecompressed must
            // therefore have finished reading it before this point.
            outFile.delete();
        }
    }

    /** 从自定义 URL 下载并安装（委托 downloadFromUrl）。 */
    public void importFromUrl(final String url, final String version, final String abi,
                              final DownloadTask task, final DownloadListener listener) {
        downloadFromUrl(url, version, abi, task, listener);
    }

    /**
     * The loop is needed because read may return fewer bytes than asked. A file shorter than two
     * bytes, or any I/O error, yields false.
     */
    public static boolean isGz(File f) {
        try {
            FileInputStream fis = new FileInputStream(f);
            byte[] header = new byte[2];
            int off = 0;
            while (off < 2) {
                int n = fis.read(header, off, 2 - off);
                if (n < 0) { fis.close(); return false; }
                off += n;
            }
            fis.close();
            return Arrays.equals(header, GZ_MAGIC);
        } catch (IOException e) {
            return false;
        }
    }

    /** 流式解压 gzip；失败时删除输出文件。 */
    public static void decompressGz(File src, File dst) throws IOException {
        // Streams the data through a 64 KiB buffer, so the whole archive is never held in memory.
        try (GZIPInputStream gis = new GZIPInputStream(new BufferedInputStream(new FileInputStream(src)));
             FileOutputStream fos = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = gis.read(buf)) > 0) fos.write(buf, 0, n);
            fos.flush();
        } catch (IOException e) {
            // Removes the partial output so a truncated file is not mistaken for a complete one,
            // then rethrows with the original as the cause.
            dst.delete();
            throw new IOException(T.tr("解压 gz 失败（文件可能不完整或已损坏）: ") + e.getMessage(), e);
        }
    }

    /** 校验文件是 ELF（魔数 7F 'E' 'L' 'F'）。 */
    public static boolean isElf(File f) {
        try (FileInputStream fis = new FileInputStream(f)) {
            byte[] m = new byte[4];
            // A single read; anything returning fewer than 4 bytes, including an empty file,
            // counts as not ELF.
            if (fis.read(m) != 4) return false;
            return m[0] == 0x7f && m[1] == 'E' && m[2] == 'L' && m[3] == 'F';
        } catch (IOException e) { return false; }
    }

    /** 校验文件是 xz 压缩包（委托 DownloadEngine）。 */
    public static boolean isXz(File f) {
        return DownloadEngine.isXz(f);
    }

    public static void decompressXz(File src, File dst) throws IOException {
        // Overwrites or removes dst according to DownloadEngine's rules; downloadSync relies only
        // on dst existing afterwards.
        DownloadEngine.decompressXz(src, dst);
    }

    /** 把 DownloadTask（取消）+ SyncCallback（进度/重试/换源）桥接成 Sink。 */
    private DownloadEngine.Sink engineSink(final DownloadTask task, final SyncCallback cb) {
        // Adapts the engine's callbacks. cb may be null, in which case progress and source changes
        // are dropped but log output and cancellation still work.
        return new DownloadEngine.Sink() {
            @Override public void progress(DownloadEngine.Snapshot s) {
                // 重试瞬态：total=-1 且带 lastFailure → 上报重试，不发进度百分比。
                if (s.lastFailure != null && s.total == -1) {
                    // A retry snapshot never reaches onPercent, so the UI does not see a 0% jump
                    // while the engine backs off.
                    if (cb != null) {
                        cb.onRetrying(s.lastFailure.shortMessage(), s.attempt, s.maxAttempts);
                    }
                    return;
                }
                if (cb == null) return;
                // Integer percent, for example 524288 of 2097152 bytes gives 25. An unknown or
                // zero total reports 0.
                int pct = s.total > 0 ? (int) (s.downloaded * 100 / s.total) : 0;
                cb.onPercent(new DownloadProgress(pct, s.downloaded, s.total,
                        s.speedBps, s.etaSeconds));
            }
            @Override public void log(boolean isError, String msg) {
                if (isError) LogBus.get().err(T.tr("下载"), msg);
                else LogBus.get().info(T.tr("下载"), msg);
                // 日志以 MIRROR_SWITCH_LOG 开头表示切源，其后为新源。
                if (msg != null && msg.startsWith(DownloadEngine.MIRROR_SWITCH_LOG)) {
                    // The text after the switch prefix is trimmed and used as the new host name. A
                    // bare prefix with nothing after it is ignored.
                    String host = msg.substring(DownloadEngine.MIRROR_SWITCH_LOG.length()).trim();
                    if (!host.isEmpty() && cb != null) cb.onSourceChanged(host);
                }
            }
            // Polled by the engine; the volatile flag set by DownloadTask.cancel on another thread
            // is what stops the transfer.
            @Override public boolean cancelled() { return task.isCancelled(); }
            @Override public DownloadEngine.Clock clock() { return null; }
        };
    }

    // ==================== 清理 ====================
    /** 删除目录下残留的临时文件（download.part.*、download.xz.part、download.zip）。 */
    private static void deletePartFiles(File dir) {
        // listFiles returns null when dir is missing or unreadable, and that case is a silent
        // no-op.
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (!f.isFile()) continue;
            String n = f.getName();
            // download.part, with no suffix, does not match the prefix check; downloadFromUrlSync
            // deletes that file itself.
            if (n.startsWith("download.part.") || n.equals("download.xz.part") || n.equals("download.zip")) {
                f.delete();
            }
        }
    }

    // ==================== 版本号比较 ====================

    /** Semantic-ish version comparator（如 10.0.0 > 9.x.y）。 */
    public static int compareVersion(String a, String b) {
        // Null is treated like an empty string, so compareVersion(null, "") returns 0.
        a = a == null ? "" : a;
        b = b == null ? "" : b;
        // Everything after the first '-' is the prerelease part. For "16.1.4-rc.1" the core is
        // "16.1.4" and the prerelease is "rc.1".
        int ia = a.indexOf('-');
        int ib = b.indexOf('-');
        String ca = ia < 0 ? a : a.substring(0, ia);
        String cb = ib < 0 ? b : b.substring(0, ib);
        String pa = ia < 0 ? "" : a.substring(ia + 1);
        String pb = ib < 0 ? "" : b.substring(ib + 1);
        // Guards the empty case so an empty core gives zero segments rather than one empty
        // segment.
        String[] pva = ca.equals("") ? new String[0] : ca.split("\\.");
        String[] pvb = cb.equals("") ? new String[0] : cb.split("\\.");
        int n = Math.max(pva.length, pvb.length);
        for (int i = 0; i < n; i++) {
            // A missing segment compares as "0", so "1.2" equals "1.2.0", while "10.0.0" beats
            // "9.1.2" at the first segment because 10 > 9.
            String x = i < pva.length ? pva[i] : "";
            String y = i < pvb.length ? pvb[i] : "";
            int c = compareToken(x, y);
            if (c != 0) return c;
        }
        // 核心段相等 → 按 prerelease 比较：无预发布（稳定版）> 有预发布；都有则按 dot-token 逐段比。
        if (pa.isEmpty() && !pb.isEmpty()) return 1;
        // Equal cores, where only one side has a prerelease, put the stable side first:
        // "16.1.4-rc.1" vs "16.1.4" gives -1.
        if (!pa.isEmpty() && pb.isEmpty()) return -1;
        if (pa.isEmpty() && pb.isEmpty()) return 0;
        // Reached only when both prereleases are non-empty.
        return comparePrerelease(pa, pb);
    }

    private static int compareToken(String x, String y) {
        // An empty token means "0". Numeric tokens compare by value, so "10" > "9".
        if (x.isEmpty()) x = "0";
        if (y.isEmpty()) y = "0";
        Integer ix = parseIntSafe(x, null);
        Integer iy = parseIntSafe(y, null);
        // A numeric token always sorts below a non-numeric one. A number too large for int fails
        // parseInt and is compared as a string.
        if (ix != null && iy != null) return ix.equals(iy) ? 0 : (ix < iy ? -1 : 1);
        else if (ix != null) return -1; else if (iy != null) return 1;
        else return x.compareTo(y);
    }

    /** 比较两段 prerelease 标识（"rc.1" vs "beta.2"）：按 dot 切 token 逐个比较（数字小于字符串、字符串按字典序）。 */
    private static int comparePrerelease(String a, String b) {
        // Tokens that are identical as strings are skipped before any numeric parsing, so "01" vs
        // "1" reaches compareToken and compares as equal.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            String x = i < pa.length ? pa[i] : "";
            String y = i < pb.length ? pb[i] : "";
            if (x.equals(y)) continue;
            // A shorter list that is a prefix of the longer one is lower: "rc.1" vs "rc.1.1" gives
            // -1.
            if (x.isEmpty()) return -1; // a 短、b 长 → a 弱
            if (y.isEmpty()) return 1;
            int c = compareToken(x, y);
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * Returns def for null, empty or unparsable input; compareToken passes null to detect
     * non-numeric tokens.
     */
    private static Integer parseIntSafe(String s, Integer def) {
        if (s == null || s.isEmpty()) return def;
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return def; }
    }

    // ==================== Internal callback wrappers ====================

    public class MainSyncCallback implements SyncCallback {
        /**
         * Reposts each engine callback onto the main handler so the listener never runs on the
         * download thread.
         */
        final Handler main; final DownloadListener listener;
        MainSyncCallback(Handler main, DownloadListener listener) { this.main = main; this.listener = listener; }
        @Override public void onPercent(final DownloadProgress p) {
            main.post(() -> listener.onProgress(p));
        }
        @Override public void onRetrying(final String msg, final int attempt, final int max) {
            main.post(() -> listener.onRetrying(msg, attempt, max));
        }
        @Override public void onSourceChanged(final String host) {
            main.post(() -> listener.onSourceChanged(host));
        }
    }

    /**
     * Same main-thread reposting as MainSyncCallback, used by the custom-URL path.
     */
    public class MainUrlSyncCallback implements SyncCallback {
        final Handler main; final DownloadListener listener;
        MainUrlSyncCallback(Handler main, DownloadListener listener) { this.main = main; this.listener = listener; }
        @Override public void onPercent(final DownloadProgress p) {
            main.post(() -> listener.onProgress(p));
        }
        @Override public void onRetrying(final String msg, final int attempt, final int max) {
            main.post(() -> listener.onRetrying(msg, attempt, max));
        }
        @Override public void onSourceChanged(final String host) {
            main.post(() -> listener.onSourceChanged(host));
        }
    }

    // ==================== Getters ====================
    public File getRepoDir() { return repoDir; }

    // ==================== Models ====================

    public static class RepoRelease {
        public final String version;
        /**
         * Left mutable so the fetcher can fill the publish time in after construction.
         */
        public long publishedAt;
        /**
         * Insertion-ordered, so abis() lists unrecognised ABIs in the order they were added.
         */
        public final Map<String, String> abiToUrl = new LinkedHashMap<>();
        public RepoRelease(String version) { this.version = version; }
        public boolean hasAbi(String abi) { return abiToUrl.containsKey(abi); }
        /**
         * Known ABIs come first in GadgetRepo.allAbis order, then any extra keys. With keys
         * {"foo", "x86"}, x86 (if known) comes before foo.
         */
        public List<String> abis() {
            List<String> out = new ArrayList<>();
            for (String k : GadgetRepo.allAbis()) {
                if (abiToUrl.containsKey(k)) out.add(k);
            }
            for (String k : abiToUrl.keySet()) if (!out.contains(k)) out.add(k);
            return out;
        }
    }

    /**
     * An immutable snapshot built by engineSink from DownloadEngine.Snapshot.
     */
    public static class DownloadProgress {
        public final int percent;
        public final long downloaded;
        public final long total;
        /** Bytes/sec. */
        public final long speedBps;
        /** Estimated seconds remaining (negative = unknown). */
        public final long etaSeconds;
        public DownloadProgress(int percent, long downloaded, long total,
                                long speedBps, long etaSeconds) {
            this.percent = percent;
            this.downloaded = downloaded;
            this.total = total;
            this.speedBps = speedBps;
            this.etaSeconds = etaSeconds;
        }
        /** Human-readable: "1.2 MB / 4.0 MB · 2.3 MB/s · 剩余 2s". */
        public String describe() {
            StringBuilder sb = new StringBuilder();
            // A total of 0 or -1 means the size is unknown, so only the downloaded amount is
            // shown.
            if (total > 0) sb.append(human(downloaded)).append(" / ").append(human(total));
            else sb.append(T.tr("已下载 ")).append(human(downloaded));
            if (speedBps > 0) sb.append(" · ").append(human(speedBps)).append("/s");
            // Zero is shown as "0s"; only a negative value hides the remaining-time part.
            if (etaSeconds >= 0) sb.append(T.tr(" · 剩余 ")).append(etaSeconds).append("s");
            return sb.toString();
        }
        /**
         * Uses 1024-based units with Locale.US decimals, for example 1023 gives "1023 B", 3000
         * gives "3 KB" and 5242880 gives "5.0 MB".
         */
        public static String human(long b) {
            if (b < 1024) return b + " B";
            if (b < 1024 * 1024) return String.format(Locale.US, "%.0f KB", b / 1024.0);
            return String.format(Locale.US, "%.1f MB", b / 1024.0 / 1024.0);
        }
    }

    /**
     * Implementers must provide progress, done and error; cancel, retry and source-change
     * callbacks are optional no-ops.
     */
    public interface DownloadListener {
        void onProgress(DownloadProgress p);
        void onDone(GadgetFile file);
        void onError(String msg);
        /** 下载被取消。 */
        default void onCancelled() {}
        /** 单次失败正在重试（attempt/max）。 */
        default void onRetrying(String msg, int attempt, int max) {}
        /** 自动切源，host 为新源。 */
        default void onSourceChanged(String host) {}
    }

    /** 下载任务控制器，用于取消正在进行的下载。 */
    public static class DownloadTask {
        /**
         * Volatile so a cancel() from the UI thread is seen by the worker thread polling
         * isCancelled.
         */
        private volatile boolean cancelled;
        /**
         * Package-private helper for collaborators in this package.
         */
        void throwIfCancelled() throws CancelledException {
            if (cancelled) throw new CancelledException(T.tr("用户取消了下载"));
        }
        public void cancel() { cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    /**
     * Subclasses IOException so the sync methods can declare only IOException, while callers can
     * still tell a cancel apart by catching this first.
     */
    public static class CancelledException extends IOException {
        public CancelledException(String msg) { super(msg); }
    }

    /** 同步下载的进度回调。 */
    public interface SyncCallback {
        /**
         * Called from the download thread; MainSyncCallback is the adapter that moves calls to the
         * main thread.
         */
        void onPercent(DownloadProgress p);
        /** 单次失败正在重试（attempt/max）。 */
        default void onRetrying(String msg, int attempt, int max) {}
        /** 自动切源，host 为新源。 */
        default void onSourceChanged(String host) {}
    }

}
