/*
 * Manages the on-disk gadget store laid out as repoDir/version/abi/libfrida-gadget.so. An install
 * goes through a temporary file in the target directory: the input is decompressed or copied,
 * checked to be ELF, and only then renamed over the old gadget. A failed check therefore leaves
 * the previous file in place. Listing walks the version directories newest first and probes each
 * known ABI through find, and findHighestForAbi reuses that order.
 */
package com.zallatix.app.net;

import com.zallatix.app.core.T;
import com.zallatix.app.model.GadgetFile;
import com.zallatix.app.model.GadgetRepo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 本地 gadget 仓库：{@code <repoDir>/<version>/<abi>/libfrida-gadget.so}（与 downloadSync 写入的位置一致）。
 */
public class GadgetLibrary {

    static final String FILE_NAME = "libfrida-gadget.so";

    private final File repoDir;

    public GadgetLibrary(File repoDir) {
        this.repoDir = repoDir;
    }

    /** 校验版本号可作目录名：非空，只含字母、数字与 ._+-，且不含 ".."。 */
    public static void safeVersion(String version) throws IOException {
        // The character class allows dots, so ".." is rejected separately; this keeps a version
        // from stepping out of repoDir when used as a path segment. For example "16.1.4" passes,
        // while "1..2" and "" fail.
        if (version == null || !version.matches("[A-Za-z0-9._+-]+") || version.contains("..")) {
            throw new IOException(T.tr("非法的版本号: ") + version);
        }
    }

    /** 建好并返回 {@code <version>/<abi>} 目录。 */
    public File ensureAbiDir(String version, String abi) throws IOException {
        safeVersion(version);
        File dir = new File(new File(repoDir, version), abi);
        // mkdirs returns false when the directory already exists, so the isDirectory check must
        // come first.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException(T.tr("无法创建目录: ") + dir);
        return dir;
    }

    /** 把 file（xz/gz 先解压，否则原样）校验为 ELF 后存为该版本/ABI 的 gadget，替换旧文件；file 本身不动。 */
    public GadgetFile installDecompressed(File file, String version, String abi) throws IOException {
        File dir = ensureAbiDir(version, abi);
        File out = new File(dir, FILE_NAME);
        // The temporary file lives in the same directory so that the later rename stays within one
        // filesystem.
        File tmp = new File(dir, FILE_NAME + ".tmp");
        try {
            // The format is chosen by content checks, tried in order: xz, then gz, then a plain
            // copy.
            if (GadgetDownloader.isXz(file)) GadgetDownloader.decompressXz(file, tmp);
            else if (GadgetDownloader.isGz(file)) GadgetDownloader.decompressGz(file, tmp);
            else copy(file, tmp);
            if (!GadgetDownloader.isElf(tmp)) {
                throw new IOException(T.tr("不是有效的 ELF 文件（大小 ") + tmp.length() + T.tr(" 字节）"));
            }
            // File.renameTo does not reliably replace an existing target on every platform, so the
            // old gadget is deleted first.
            if (out.exists() && !out.delete()) throw new IOException(T.tr("无法替换旧文件: ") + out);
            if (!tmp.renameTo(out)) throw new IOException(T.tr("无法保存 ") + out);
        } finally {
            // This runs on every path. After a successful rename tmp no longer exists and the
            // delete does nothing; after a failure it removes the partial output.
            tmp.delete();
        }
        return new GadgetFile(version, abi, out.getAbsolutePath(), out.length());
    }

    /** 导入本地文件（同 installDecompressed，源文件留在原处）。 */
    public GadgetFile importLocal(File file, String version, String abi) throws IOException {
        return installDecompressed(file, version, abi);
    }

    /** 全部本地 gadget：版本新的在前，同版本内按 {@link GadgetRepo#allAbis()} 的顺序。 */
    public List<GadgetFile> listLocal() {
        List<GadgetFile> out = new ArrayList<>();
        File[] versions = repoDir.listFiles(File::isDirectory);
        if (versions == null) return out;
        // The arguments are swapped (b before a) to sort descending, so the newest version comes
        // first.
        Arrays.sort(versions, (a, b) -> GadgetDownloader.compareVersion(b.getName(), a.getName()));
        for (File v : versions) {
            for (String abi : GadgetRepo.allAbis()) {
                GadgetFile f = find(v.getName(), abi);
                if (f != null) out.add(f);
            }
        }
        return out;
    }

    /** 指定版本/ABI 的 gadget，没有则 null。 */
    public GadgetFile find(String version, String abi) {
        File f = new File(repoDir, version + "/" + abi + "/" + FILE_NAME);
        // A path that is missing or is a directory yields null.
        return f.isFile() ? new GadgetFile(version, abi, f.getAbsolutePath(), f.length()) : null;
    }

    /** 该 ABI 版本最高的 gadget，没有则 null。 */
    public GadgetFile findHighestForAbi(String abi) {
        // Relies on listLocal's newest-first order, so the first match for the ABI is the highest
        // version.
        for (GadgetFile f : listLocal()) if (f.abi.equals(abi)) return f;
        return null;
    }

    /** 删除 gadget 文件及变空的 ABI、版本目录；删了东西返回 true。 */
    public boolean remove(String version, String abi) {
        GadgetFile g = find(version, abi);
        // Returns false both when nothing is stored and when the file delete fails.
        if (g == null || !new File(g.path).delete()) return false;
        File abiDir = new File(g.path).getParentFile();
        // File.delete on a directory succeeds only when it is empty. The ABI directory, and then
        // the version directory, are removed only if nothing else remains in them.
        if (abiDir.delete()) abiDir.getParentFile().delete();
        return true;
    }

    /**
     * Plain byte copy through a 64 KiB buffer, used when the input is neither xz nor gz.
     */
    private static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }
}
