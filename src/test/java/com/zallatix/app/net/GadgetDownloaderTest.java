/*
 * Runs GadgetDownloader against a MockWebServer on loopback. The server acts both as the direct
 * API root and as the only mirror, so every request can be scripted and inspected. The tests cover
 * fetching release lists (fallback, caching, forced refresh, error traces and manifest sources),
 * then downloads with retry and source switching. They also cover URL downloads, local import and
 * the local library, version ordering, and cancelling through the download manager. Callbacks
 * reach the Recorder only after the main looper is idled.
 */
package com.zallatix.app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zallatix.app.model.GadgetFile;
import com.zallatix.app.model.GadgetRepo;
import com.zallatix.app.model.MirrorConfig;
import com.zallatix.app.net.GadgetDownloader.DownloadListener;
import com.zallatix.app.net.GadgetDownloader.DownloadProgress;
import com.zallatix.app.net.GadgetDownloader.RepoRelease;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class GadgetDownloaderTest {

    private static final byte[] ELF = {0x7f, 'E', 'L', 'F', 2, 1, 1, 0, 'g', 'a', 'd', 'g', 'e', 't'};
    /**
     * Mirror requests use the mirror base followed by the full GitHub release URL, so the server
     * sees that URL as its path.
     */
    private static final String MIRRORED_PATH = "/https://github.com/frida/frida/releases/download/";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    private String base;
    private GadgetDownloader dl;

    @Before
    public void setUp() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        base = "http://127.0.0.1:" + server.getPort() + "/";
        dl = new GadgetDownloader(tmp.getRoot(), base.substring(0, base.length() - 1));
        // The single mirror points at the same mock server, so mirrored requests consume the same
        // response queue.
        dl.setMirrors(Collections.singletonList(new MirrorConfig.MirrorEntry("t", base, "local", true, false)));
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private static byte[] pack(boolean xz, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Try-with-resources closes the compressor before toByteArray(), so the stream trailer is
        // included.
        try (OutputStream out = xz ? new XZOutputStream(bytes, new LZMA2Options()) : new GZIPOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    private static MockResponse body(byte[] data) {
        return new MockResponse().setBody(new Buffer().write(data));
    }

    private static String asset(String name) {
        return "{\"name\":\"" + name + "\",\"browser_download_url\":\"https://h/" + name + "\"}";
    }

    /**
     * Three releases. v16.0.0 has an arm64 gadget and an x86 server. The rc has two gadgets.
     * 15.0.0 has only notes.txt, so fetchReleases drops it, leaving 2 entries with the rc first.
     */
    private static final String RELEASES = "[{\"tag_name\":\"v16.0.0\",\"published_at\":\"2024-01-02T00:00:00Z\",\"assets\":["
            + asset("frida-gadget-16.0.0-android-arm64.so.xz") + "," + asset("frida-server-16.0.0-android-x86.xz") + "]},"
            + "{\"tag_name\":\"16.1.0-rc.1\",\"assets\":[" + asset("frida-gadget-16.1.0-rc.1-android-x86_64.so.xz") + ","
            + asset("frida-gadget-16.1.0-rc.1-android-arm.so.xz") + "]},"
            + "{\"tag_name\":\"15.0.0\",\"assets\":[" + asset("notes.txt") + "]}]";

    /** 记下主线程上收到的回调。 */
    private static class Recorder implements DownloadListener {
        final List<String> events = new ArrayList<>();
        GadgetFile file;

        @Override public void onProgress(DownloadProgress p) { }
        @Override public void onDone(GadgetFile f) { file = f; events.add("done"); }
        @Override public void onError(String msg) { events.add("error " + msg); }
        @Override public void onCancelled() { events.add("cancelled"); }
        /**
         * Only the text before the full-width colon is kept, which is the host name, plus
         * attempt/max.
         */
        @Override public void onRetrying(String msg, int attempt, int max) {
            events.add("retry " + msg.split("：")[0] + " " + attempt + "/" + max);
        }
        @Override public void onSourceChanged(String host) { events.add("switch " + host); }

        /**
         * Idles the main looper so posted callbacks run. It polls up to 1000 times at 10 ms, about
         * 10 s, until the last event is terminal. If none arrives, it fails and lists the events.
         */
        String await() throws InterruptedException {
            for (int i = 0; i < 1000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                String last = events.isEmpty() ? "" : events.get(events.size() - 1);
                if (last.matches("done|cancelled|error .*")) return last;
                Thread.sleep(10);
            }
            throw new AssertionError("no end: " + events);
        }
    }

    @Test
    public void releaseListsMirrorsCacheManifestAndServerAssets() throws Exception {
        // The first response, a 403, goes to the direct root. The second, from the mirror, carries
        // RELEASES.
        server.enqueue(new MockResponse().setResponseCode(403));
        server.enqueue(new MockResponse().setBody(RELEASES));
        GadgetRepo official = GadgetRepo.official();
        List<RepoRelease> list = dl.fetchReleases(official);
        assertEquals(2, list.size());
        assertEquals("16.1.0-rc.1", list.get(0).version);
        assertEquals(Arrays.asList("armeabi-v7a", "x86_64"), list.get(0).abis());
        assertEquals("16.0.0", list.get(1).version);
        // The value is the epoch milliseconds of that release's published_at.
        assertEquals(1704153600000L, list.get(1).publishedAt);
        assertEquals(Arrays.asList("arm64-v8a"), list.get(1).abis());
        String mirrorUrl = base + "https://api.github.com/repos/frida/frida/releases";
        // tried keeps the URLs in the order they were attempted, each mapped to its failure
        // reason. answeredBy names the URL that succeeded.
        assertEquals(Arrays.asList(base + "repos/frida/frida/releases", mirrorUrl),
                new ArrayList<>(dl.lastTrace().tried.keySet()));
        assertEquals("HTTP 403", dl.lastTrace().tried.get(base + "repos/frida/frida/releases"));
        assertEquals(mirrorUrl, dl.lastTrace().answeredBy);

        // A second call is served from the cache: the request count stays at 2.
        assertEquals(2, dl.fetchReleases(official).size());
        assertEquals(2, server.getRequestCount());
        server.enqueue(new MockResponse().setBody("[]"));
        // Passing true forces a refetch, and an empty array gives 0 releases.
        assertEquals(0, dl.fetchReleases(official, true).size());
        assertEquals(3, server.getRequestCount());
        server.enqueue(new MockResponse().setResponseCode(404));
        try {
            dl.fetchReleases(official, true);
            fail();
        } catch (IOException e) {
            assertEquals("HTTP 404", e.getMessage());
        }
        // A 404 ends the attempt after one URL, whereas the 403 above fell through to the mirror.
        assertEquals(1, dl.lastTrace().tried.size());

        GadgetRepo fork = new GadgetRepo();
        fork.kind = GadgetRepo.KIND_GITHUB;
        fork.spec = "someone/fork";
        server.enqueue(new MockResponse().setBody(RELEASES));
        // Only the mirror URL is tried for a non-official GitHub repo. Only v16.0.0 has a server
        // asset, so it is the only release, with x86.
        List<RepoRelease> servers = dl.fetchServerReleases(fork, true);
        assertEquals(1, servers.size());
        assertEquals(Arrays.asList("x86"), servers.get(0).abis());
        assertEquals(Collections.singletonList(base + "https://api.github.com/repos/someone/fork/releases"),
                new ArrayList<>(dl.lastTrace().tried.keySet()));

        GadgetRepo manifest = new GadgetRepo();
        manifest.kind = GadgetRepo.KIND_MANIFEST;
        manifest.spec = base + "list.json";
        server.enqueue(new MockResponse().setBody(RELEASES));
        assertEquals("16.1.0-rc.1", dl.fetchReleases(manifest).get(0).version);
        // Five requests were made before this one: 403, RELEASES, [], 404 and the fork. The sixth
        // is the manifest, fetched from its spec URL unchanged.
        for (int i = 0; i < 5; i++) server.takeRequest();
        assertEquals("/list.json", server.takeRequest().getPath());
    }

    @Test
    public void downloadThroughMirrorWithRetryAndNonXzRefused() throws Exception {
        // This 500 is the mirror's first reply. The xz body answers the retry.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(body(pack(true, ELF)));
        Recorder rec = new Recorder();
        dl.download("16.0.0", "armeabi-v7a", rec);
        assertEquals("done", rec.await());
        // Three github.com attempts fail before the switch to the mirror. There, the 500 costs one
        // retry and attempt 2 succeeds.
        assertEquals(Arrays.asList("retry github.com 2/3", "retry github.com 3/3", "switch 127.0.0.1",
                "retry 127.0.0.1 2/3", "done"), rec.events);
        // armeabi-v7a is requested as the "arm" gadget asset, via the mirrored GitHub path.
        assertEquals(MIRRORED_PATH + "16.0.0/frida-gadget-16.0.0-android-arm.so.xz", server.takeRequest().getPath());
        // The stored file holds the decompressed bytes, not the xz stream.
        assertArrayEquals(ELF, Files.readAllBytes(new File(rec.file.path).toPath()));
        assertEquals(rec.file.path, dl.listLocal().get(0).path);

        // A non-xz body fails with a message ending in host + "：" + reason, and nothing is stored
        // for that version.
        server.enqueue(new MockResponse().setBody("<html>"));
        try {
            dl.downloadSync("16.0.1", "x86", null);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("127.0.0.1：下载的内容不是 xz 压缩包"));
        }
        assertNull(dl.find("16.0.1", "x86"));
    }

    @Test
    public void urlDownloadImportAndLocalLibrary() throws Exception {
        // downloadFromUrl accepts a gzip body as well as xz.
        server.enqueue(body(pack(false, ELF)));
        Recorder rec = new Recorder();
        dl.downloadFromUrl(base + "g.so.gz", "15.2.0", "x86", new GadgetDownloader.DownloadTask(), rec);
        assertEquals("done", rec.await());
        assertArrayEquals(ELF, Files.readAllBytes(new File(rec.file.path).toPath()));

        File raw = tmp.newFile("raw.so");
        Files.write(raw.toPath(), ELF);
        dl.importLocal(raw, "16.0.0-rc.1", "x86");
        dl.importLocal(raw, "16.0.0", "arm64-v8a");
        // importLocal copies the file; the source is left in place.
        assertTrue(raw.exists());
        File text = tmp.newFile("notes.txt");
        Files.write(text.toPath(), "not elf".getBytes());
        try {
            dl.importLocal(text, "9.0.0", "x86");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ELF"));
        }
        // Versions with path traversal, a slash, no text or a space are all refused before any
        // file is written.
        for (String version : new String[]{"../up", "a/b", "", "1 0"}) {
            try {
                dl.importLocal(raw, version, "x86");
                fail(version);
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("非法的版本号"));
            }
        }
        assertNull(dl.find("9.0.0", "x86"));

        List<String> listed = new ArrayList<>();
        for (GadgetFile f : dl.listLocal()) listed.add(f.version + " " + f.abi + " " + f.size);
        // The listing is ordered newest first, and a release sorts above its rc: 16.0.0 >
        // 16.0.0-rc.1 > 15.2.0.
        assertEquals(Arrays.asList("16.0.0 arm64-v8a 14", "16.0.0-rc.1 x86 14", "15.2.0 x86 14"), listed);
        assertEquals("16.0.0-rc.1", dl.findHighestForAbi("x86").version);
        assertNull(dl.findHighestForAbi("x86_64"));
        assertTrue(dl.remove("16.0.0-rc.1", "x86"));
        // Removing the only ABI of a version also deletes that version's directory. A second
        // remove returns false.
        assertFalse(new File(dl.getRepoDir(), "16.0.0-rc.1").exists());
        assertFalse(dl.remove("16.0.0-rc.1", "x86"));
        assertEquals("15.2.0", dl.findHighestForAbi("x86").version);

        // Pre-release labels compare by text (beta < rc) and their numbers compare numerically
        // (rc.2 < rc.10). A bare label sorts below the same label with a number, and missing
        // components count as zero.
        assertTrue(GadgetDownloader.compareVersion("16.0.0-beta.2", "16.0.0-rc.1") < 0);
        assertTrue(GadgetDownloader.compareVersion("16.0.0-rc.2", "16.0.0-rc.10") < 0);
        assertTrue(GadgetDownloader.compareVersion("16.0.0-rc", "16.0.0-rc.1") < 0);
        assertTrue(GadgetDownloader.compareVersion("10.0", "9.9.9") > 0);
        assertEquals(0, GadgetDownloader.compareVersion("16.0", "16.0.0"));
    }

    @Test
    public void managerTracksAndCancelsSlowDownload() throws Exception {
        // 64 KiB sent at 1 KiB per 200 ms takes about 12.8 s, so the download is still running
        // when it is cancelled.
        server.enqueue(body(new byte[64 * 1024]).throttleBody(1024, 200, TimeUnit.MILLISECONDS));
        GadgetDownloadManager manager = dl.downloads();
        Recorder rec = new Recorder();
        manager.download("16.0.0", "x86", rec);
        assertTrue(dl.downloadManagerActive());
        // Waiting for the mirrored request makes sure the transfer has started before cancelling.
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS).getPath().startsWith(MIRRORED_PATH));
        dl.cancelAllDownloads();
        assertEquals("cancelled", rec.await());
        assertFalse(manager.hasAnyActive());
        // After cancelling, nothing is kept for that version and ABI.
        assertNull(dl.find("16.0.0", "x86"));
    }
}
