/*
 * Wraps GadgetDownloader so that each started download's DownloadTask stays in a concurrent set
 * until the download ends. Callers can then ask whether anything is in flight and cancel every
 * live download at once. The wrapper listener forwards every callback unchanged. It drops the task
 * from the set only on the three terminal callbacks.
 */
package com.zallatix.app.net;

import com.zallatix.app.model.GadgetFile;
import com.zallatix.app.net.GadgetDownloader.DownloadListener;
import com.zallatix.app.net.GadgetDownloader.DownloadProgress;
import com.zallatix.app.net.GadgetDownloader.DownloadTask;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** 进行中的下载：经 GadgetDownloader 启动，持有各自的 DownloadTask 直到完成、出错或取消。 */
public class GadgetDownloadManager {

    private final GadgetDownloader downloader;
    /**
     * The set is backed by ConcurrentHashMap, so removals from listener callbacks and the
     * iteration in cancelAll can overlap without ConcurrentModificationException.
     */
    private final Set<DownloadTask> active = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public GadgetDownloadManager(GadgetDownloader downloader) {
        this.downloader = downloader;
    }

    /** 启动一个下载并持有其任务，直到 listener 收到完成、出错或取消；返回该任务。 */
    public DownloadTask download(String version, String abi, final DownloadListener listener) {
        final DownloadTask task = new DownloadTask();
        // The task is registered before the download starts, so a download that finishes at once
        // is removed after it was added and is never left behind.
        active.add(task);
        downloader.download(version, abi, task, new DownloadListener() {
            @Override public void onProgress(DownloadProgress p) { listener.onProgress(p); }
            @Override public void onDone(GadgetFile file) { active.remove(task); listener.onDone(file); }
            @Override public void onError(String msg) { active.remove(task); listener.onError(msg); }
            @Override public void onCancelled() { active.remove(task); listener.onCancelled(); }
            @Override public void onRetrying(String msg, int attempt, int max) { listener.onRetrying(msg, attempt, max); }
            @Override public void onSourceChanged(String host) { listener.onSourceChanged(host); }
        });
        return task;
    }

    /** 是否还有进行中的下载。 */
    public boolean hasAnyActive() {
        return !active.isEmpty();
    }

    /** 取消全部进行中的下载。 */
    public void cancelAll() {
        // This only signals each task; a task leaves the set later, when the wrapped listener
        // receives done, error or cancelled.
        for (DownloadTask t : active) t.cancel();
    }
}
