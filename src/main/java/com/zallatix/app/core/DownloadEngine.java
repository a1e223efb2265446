package com.zallatix.app.core;

import com.zallatix.app.model.MirrorConfig;

import org.tukaani.xz.XZInputStream;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 多源下载引擎：按序尝试各 URL（官方源在前、镜像在后），每个源按 {@link RetryPolicy} 重试并退避；
 * 流式写入 part 文件，上报进度，读取中响应取消；整个文件下完后用 check 校验内容。
 */
public final class DownloadEngine {

    private DownloadEngine() {}

    /** 切源日志的前缀，其后为新源的主机名。 */
    public static final String MIRROR_SWITCH_LOG = T.tr("切换下载源：");

    /** xz 魔数 FD '7' 'z' 'X' 'Z' 00。 */
    private static final byte[] XZ_MAGIC = {(byte) 0xFD, '7', 'z', 'X', 'Z', 0};

    /** 两次进度上报的最小间隔（毫秒）。 */
    private static final long PROGRESS_INTERVAL_MS = 200;

    private static final OkHttpClient BASE = new OkHttpClient();

    /** 一个下载源：显示名、url（镜像为前缀）、是否官方源。 */
    public static final class Source {
        public final String label;
        public final String url;
        public final boolean official;

        public Source(String label, String url, boolean official) {
            this.label = label;
            this.url = url;
            this.official = official;
        }
    }

    /** 内置镜像，取自 {@link MirrorConfig.Table#defaults()}。 */
    public static final List<Source> BUILTIN_MIRRORS = builtinMirrors();

    private static List<Source> builtinMirrors() {
        List<Source> out = new ArrayList<>();
        for (MirrorConfig.MirrorEntry e : MirrorConfig.Table.defaults().items) {
            out.add(new Source(e.label, e.url, false));
        }
        return Collections.unmodifiableList(out);
    }

    /** 下载顺序：官方源，其后按序为各镜像。 */
    public static List<Source> sourcePlan(String officialUrl, List<Source> mirrors) {
        List<Source> out = new ArrayList<>();
        out.add(new Source(T.tr("官方"), officialUrl, true));
        out.addAll(mirrors);
        return out;
    }

    /** 镜像地址 = 镜像前缀 + 完整原 URL（如 https://ghfast.top/https://github.com/...）。 */
    public static String applyMirror(String url, Source mirror) {
        return mirror.url + url;
    }

    /** 每个源的尝试次数；第 n 次失败后等 n × backoffMs 再试。 */
    public static final class RetryPolicy {
        public final int maxAttempts;
        public final long backoffMs;

        public RetryPolicy(int maxAttempts, long backoffMs) {
            this.maxAttempts = maxAttempts;
            this.backoffMs = backoffMs;
        }

        public static RetryPolicy defaults() {
            return new RetryPolicy(3, 300);
        }
    }

    /** 连接与读取超时（毫秒）。 */
    public static final class Timeouts {
        public final long connectMs;
        public final long readMs;

        public Timeouts(long connectMs, long readMs) {
            this.connectMs = connectMs;
            this.readMs = readMs;
        }

        public static Timeouts defaults() {
            return new Timeouts(15_000, 30_000);
        }
    }

    /** 毫秒时钟，用于速度与剩余时间。 */
    public interface Clock {
        long nowMs();
    }

    /** 下载的出口：进度、日志、是否已取消、时钟（null 为系统时钟）。 */
    public interface Sink {
        void progress(Snapshot s);
        void log(boolean isError, String msg);
        boolean cancelled();
        Clock clock();
    }

    /** 一次失败：源的主机与原因。 */
    public static final class Failure {
        public final String host;
        public final String reason;

        Failure(String host, String reason) {
            this.host = host;
            this.reason = reason;
        }

        /** "主机：原因"。 */
        public String shortMessage() {
            return host + "：" + reason;
        }
    }

    /** 进度快照；total、etaSeconds 未知为 -1。重试前的快照 total 为 -1 且带 lastFailure。 */
    public static final class Snapshot {
        public final long downloaded;
        public final long total;
        public final long speedBps;
        public final long etaSeconds;
        public final int attempt;
        public final int maxAttempts;
        public final Failure lastFailure;

        Snapshot(long downloaded, long total, long speedBps, long etaSeconds,
                 int attempt, int maxAttempts, Failure lastFailure) {
            this.downloaded = downloaded;
            this.total = total;
            this.speedBps = speedBps;
            this.etaSeconds = etaSeconds;
            this.attempt = attempt;
            this.maxAttempts = maxAttempts;
            this.lastFailure = lastFailure;
        }
    }

    /** 下载被取消。 */
    public static class CancelledException extends IOException {
        public CancelledException(String msg) { super(msg); }
    }

    /**
     * 按序尝试 urls，写入 part 并返回它。check 对下完的文件给出 null（合格）或原因（该源作废，换下一个）。
     * 全部失败抛 IOException（带最后一次失败），取消抛 {@link CancelledException}。
     */
    public static File download(String[] urls, File part, Function<File, String> check,
                                RetryPolicy policy, Timeouts timeouts, Sink sink) throws IOException {
        Clock clock = sink.clock() != null ? sink.clock() : System::currentTimeMillis;
        OkHttpClient client = BASE.newBuilder()
                .connectTimeout(timeouts.connectMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeouts.readMs, TimeUnit.MILLISECONDS)
                .build();
        Failure last = null;
        try {
            for (int i = 0; i < urls.length; i++) {
                String host = hostOf(urls[i]);
                if (i > 0) sink.log(false, MIRROR_SWITCH_LOG + host);
                for (int attempt = 1; attempt <= policy.maxAttempts; attempt++) {
                    try {
                        fetch(client, urls[i], part, attempt, policy.maxAttempts, sink, clock);
                    } catch (CancelledException e) {
                        throw e;
                    } catch (IOException e) {
                        last = new Failure(host, e.getMessage() == null ? e.toString() : e.getMessage());
                        sink.log(true, last.shortMessage());
                        if (attempt < policy.maxAttempts) {
                            sink.progress(new Snapshot(0, -1, 0, -1, attempt + 1, policy.maxAttempts, last));
                            backoff(attempt * policy.backoffMs, sink);
                        }
                        continue;
                    }
                    String bad = check.apply(part);
                    if (bad == null) return part;
                    last = new Failure(host, bad);
                    sink.log(true, last.shortMessage());
                    break;
                }
            }
        } catch (CancelledException e) {
            part.delete();
            throw e;
        }
        part.delete();
        throw new IOException(T.tr("所有下载源均失败，最后一次：") + (last == null ? "" : last.shortMessage()));
    }

    /** 一次尝试：GET url 流式写入 part，按间隔上报进度。 */
    private static void fetch(OkHttpClient client, String url, File part, int attempt, int max,
                              Sink sink, Clock clock) throws IOException {
        if (sink.cancelled()) throw new CancelledException(T.tr("用户取消了下载"));
        HttpUrl u = HttpUrl.parse(url);
        if (u == null) throw new IOException(T.tr("无效的下载地址"));
        try (Response r = client.newCall(new Request.Builder().url(u).build()).execute()) {
            ResponseBody body = r.body();
            if (!r.isSuccessful() || body == null) throw new IOException("HTTP " + r.code());
            long total = body.contentLength();
            long start = clock.nowMs();
            long reported = start;
            long done = 0;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (sink.cancelled()) throw new CancelledException(T.tr("用户取消了下载"));
                    out.write(buf, 0, n);
                    done += n;
                    long now = clock.nowMs();
                    if (now - reported >= PROGRESS_INTERVAL_MS) {
                        reported = now;
                        sink.progress(snapshot(done, total, now - start, attempt, max));
                    }
                }
            }
            sink.progress(snapshot(done, total, clock.nowMs() - start, attempt, max));
        }
    }

    private static Snapshot snapshot(long done, long total, long elapsedMs, int attempt, int max) {
        long speed = elapsedMs > 0 ? done * 1000 / elapsedMs : 0;
        long eta = total > 0 && speed > 0 ? (total - done) / speed : -1;
        return new Snapshot(done, total, speed, eta, attempt, max, null);
    }

    /** 退避等待，期间照看取消。 */
    private static void backoff(long ms, Sink sink) throws IOException {
        try {
            for (long left = ms; left > 0; left -= 50) {
                if (sink.cancelled()) throw new CancelledException(T.tr("用户取消了下载"));
                Thread.sleep(Math.min(50, left));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CancelledException(T.tr("下载线程被中断"));
        }
    }

    private static String hostOf(String url) {
        HttpUrl u = HttpUrl.parse(url);
        return u == null ? url : u.host();
    }

    /** 按魔数判断文件是否 xz 压缩包。 */
    public static boolean isXz(File f) {
        byte[] head = new byte[XZ_MAGIC.length];
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            in.readFully(head);
            return Arrays.equals(head, XZ_MAGIC);
        } catch (IOException e) {
            return false;
        }
    }

    /** 流式解压 xz；失败时删除输出文件。 */
    public static void decompressXz(File src, File dst) throws IOException {
        try (InputStream in = new XZInputStream(new BufferedInputStream(new FileInputStream(src)));
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
        } catch (IOException e) {
            dst.delete();
            throw new IOException(T.tr("解压 xz 失败（文件可能不完整或已损坏）: ") + e.getMessage(), e);
        }
    }
}
