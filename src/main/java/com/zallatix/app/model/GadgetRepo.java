/*
 * Describes one download source for gadget and server binaries as a mutable record of id, display
 * name, kind, spec and two flags, and builds the built-in seed sources. The kind decides how spec
 * is read: an owner/repo pair for GitHub releases, an http(s) URL for a manifest, and nothing
 * checked for the official kind. A separate static half maps release asset file names to the four
 * standard Android ABI names. It uses a loose, case-sensitive rule for gadget libraries and a
 * stricter one for server binaries that also rejects other platforms.
 */
package com.zallatix.app.model;

import com.zallatix.app.core.T;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 一条 frida-gadget 下载源。
 *
 * <ul>
 *   <li>{@link #KIND_OFFICIAL}:官方 frida 发版;</li>
 *   <li>{@link #KIND_GITHUB}:任意 GitHub 仓库的 release;</li>
 *   <li>{@link #KIND_MANIFEST}:一份 JSON 清单(http(s) URL)。</li>
 * </ul>
 *
 * <p>内置源见 {@link #defaultRepos()};{@link #builtin}=true 的条目的停用/删除由
 * {@link GadgetRepoStore} 的覆盖集记录。用户自定义源({@link #builtin}=false)完整增删改。</p>
 */
public class GadgetRepo {

    public static final String KIND_OFFICIAL = "official";
    public static final String KIND_GITHUB = "github";
    public static final String KIND_MANIFEST = "manifest";

    /** 内置"官方 Frida"源的固定 id。 */
    public static final String ID_OFFICIAL = "official";

    /** 稳定 id。 */
    public String repoId = "";
    /** 显示名("官方 Frida"/"社区魔改(phantom-frida)"/自定义名)。 */
    public String name = "";
    /** 取数据的方式:{@link #KIND_OFFICIAL}/{@link #KIND_GITHUB}/{@link #KIND_MANIFEST}。 */
    public String kind = KIND_OFFICIAL;
    /** 仓库目标:github="owner/repo";manifest="https://..."。 */
    public String spec = "";
    /** 内置条目;用户添加的为 false。 */
    public boolean builtin = false;
    /** 是否启用(停用的不出现在选择器里)。 */
    public boolean enabled = true;

    /** spec 是否形态合法(github=owner/repo;manifest=http(s) URL;official 恒真)。 */
    public boolean isSpecValid() {
        // Unknown kinds are invalid. A switch on a null String throws, so kind must stay non-null.
        switch (kind) {
            case KIND_OFFICIAL: return true;
            // Only the prefix is checked and it is case-sensitive, so an upper-case scheme fails.
            case KIND_MANIFEST: return spec.startsWith("http://") || spec.startsWith("https://");
            // Requires exactly one slash with non-empty, whitespace-free text on both sides, so
            // "a/b" passes while "a/b/c", "/b" and "a b/c" fail.
            case KIND_GITHUB: return spec.matches("^[^/\\s]+/[^/\\s]+$");
            default: return false;
        }
    }

    /** 简短来源标识(github→owner/repo;manifest→名称+"(清单)";其余→官方)。 */
    public String sourceLabel() {
        // Any kind other than github or manifest, unknown kinds included, gets the official label.
        return KIND_GITHUB.equals(kind) ? spec
                : KIND_MANIFEST.equals(kind) ? name + T.translate(" (清单)") : T.translate("官方 Frida");
    }

    @Override
    public String toString() {
        return name;
    }

    // ---------------- 内置种子 ----------------

    /** 内置默认源(官方、phantom-frida、rusda)。 */
    public static List<GadgetRepo> defaultRepos() {
        // Each call builds new objects, so a caller may change fields such as enabled on the
        // returned entries without affecting later calls.
        List<GadgetRepo> out = new ArrayList<>();
        GadgetRepo official = new GadgetRepo();
        official.repoId = ID_OFFICIAL;
        official.name = T.translate("官方 Frida");
        official.kind = KIND_OFFICIAL;
        official.spec = "frida/frida";
        official.builtin = true;
        official.enabled = true;
        out.add(official);
        out.add(builtinGithub("builtin-phantom", T.translate("社区魔改(phantom-frida)"), "TheQmaks/phantom-frida"));
        out.add(builtinGithub("builtin-rusda", "rusda", "taisuii/rusda"));
        return out;
    }

    private static GadgetRepo builtinGithub(String id, String name, String spec) {
        GadgetRepo r = new GadgetRepo();
        r.repoId = id;
        r.name = name;
        r.kind = KIND_GITHUB;
        r.spec = spec;
        r.builtin = true;
        r.enabled = true;
        return r;
    }

    /** 官方源。 */
    public static GadgetRepo official() {
        // The seed list holds the official id, so this returns a fresh seeded copy with its spec
        // set.
        for (GadgetRepo r : defaultRepos()) {
            if (ID_OFFICIAL.equals(r.repoId)) return r;
        }
        GadgetRepo r = new GadgetRepo();
        r.repoId = ID_OFFICIAL;
        r.kind = KIND_OFFICIAL;
        r.name = T.translate("官方 Frida");
        return r;
    }

    // ---------------- ABI ----------------

    // 架构 token(arm64/aarch64/arm/x86...) → 标准 ABI 名。
    private static String releaseAbiName(String token) {
        // Tokens not listed pass through unchanged. For instance, the server pattern can capture
        // "armeabi", which comes back as-is and is not one of the names in allAbis.
        switch (token) {
            case "arm64": case "aarch64": return "arm64-v8a";
            case "arm": case "armv7": case "armeabi-v7a": return "armeabi-v7a";
            case "x86": case "i686": return "x86";
            case "x86_64": case "amd64": return "x86_64";
            default: return token;
        }
    }

    /** 匹配紧跟 .so(可带压缩后缀)之前的架构 token。 */
    private static final Pattern ASSET_ABI_PATTERN =
            Pattern.compile("(armeabi-v7a|arm64|aarch64|armv7|arm|x86_64|amd64|x86|i686)\\.so(?:\\.(?:xz|gz|zip|bz2))?$");

    /**
     * server 资产匹配:架构 token 之后直到结尾只允许"分隔符+字母数字"段,且 token 后不能紧跟数字或 .so。
     */
    public static final Pattern SERVER_ASSET_PATTERN =
            Pattern.compile("(?i)(armeabi-v7a|armeabi|aarch64|arm64|armv7|(?<!cross)arm|x86_64|amd64|x86|i686)(?!\\d)(?!\\.so)(?:[._-][A-Za-z0-9]+)*$");
    /** 非安卓平台 token:含它们 → 非安卓端文件,拒收。 */
    private static final String[] SERVER_PLATFORM_REJECT =
            {"linux", "windows", "darwin", "macos", "apple", "freebsd", "-ios", "_ios", ".ios", "ios_"};

    /** 点分版本号(如 17.9)。 */
    private static final Pattern SERVER_VERSION_HINT =
            Pattern.compile("\\d+\\.\\d+");

    /**
     * 识别"该 ABI 的 android-server 资产(或压缩包)"吗?是 → 返回标准 ABI 名,否 → 空串。
     *
     * <p>约束:名字要含 server 与点分版本号;去掉压缩后缀后以 .so 结尾的(gadget)不算;拒收含
     * linux/windows/darwin 等平台 token 的;架构 token 之后若最后一段是以 '.' 或 '_' 引出的后缀,
     * 只允许 xz/gz/zip/bz2。</p>
     */
    public static String parseServerAssetAbi(String assetName) {
        if (assetName == null || assetName.isEmpty()) return "";
        String lower = assetName.toLowerCase(Locale.US);
        if (!lower.contains("server")) return "";
        if (!SERVER_VERSION_HINT.matcher(lower).find()) return ""; // 要点分版本号(20.0 / 17.9.3)
        // The compression suffix is stripped only for this test, so "x-server-1.2-arm64.so.gz"
        // counts as a gadget library and is rejected.
        if (lower.replaceAll("\\.(xz|gz|zip|bz2)$", "").endsWith(".so")) return ""; // .so = Gadget
        // The iOS tokens carry a separator, so "ios" inside a longer word does not reject the
        // name.
        for (String reject : SERVER_PLATFORM_REJECT) if (lower.contains(reject)) return "";
        // Matching runs on the original name, relying on the case-insensitive flag, so m.end(1)
        // indexes assetName directly. For "tool-server-17.9.3-android-arm64.xz", group 1 is
        // "arm64" and the match runs through ".xz" to the end.
        Matcher m = SERVER_ASSET_PATTERN.matcher(assetName);
        if (!m.find()) return "";
        // token 之后的末段后缀只允许压缩包后缀
        String tail = assetName.substring(m.end(1));
        // A final '.' or '_' counts as a suffix only if it comes after the last '-'. In the
        // example the tail is ".xz", dot is 0 and no '-' exists, so "xz" is checked and accepted.
        // A tail of ".txt" returns empty, and "-musl" has no dot and skips the check.
        int dot = Math.max(tail.lastIndexOf('.'), tail.lastIndexOf('_'));
        if (dot > tail.lastIndexOf('-') && dot >= 0) {
            String ext = tail.substring(dot + 1).toLowerCase(Locale.US);
            if (!(ext.equals("xz") || ext.equals("gz") || ext.equals("zip") || ext.equals("bz2"))) return "";
        }
        // In the example, "arm64" becomes "arm64-v8a".
        return releaseAbiName(m.group(1).toLowerCase(Locale.US));
    }

    /** 从一个 release 资产文件名里推出它对应的 ABI,识别不了返回空串。 */
    public static String parseAssetAbi(String assetName) {
        if (assetName == null || assetName.isEmpty()) return "";
        // This pattern is case-sensitive and needs the token directly before ".so", optionally
        // followed by one compression suffix. "lib-android-arm64.so.xz" yields "arm64-v8a", while
        // "ARM64.so" or "arm64.so.txt" yield empty.
        Matcher m = ASSET_ABI_PATTERN.matcher(assetName);
        if (!m.find()) return "";
        return releaseAbiName(m.group(1));
    }

    /** 全部 ABI(固定 4 个)。 */
    public static List<String> allAbis() {
        // A new unmodifiable list each call, in the order arm64-v8a, armeabi-v7a, x86_64, x86.
        return Collections.unmodifiableList(
                Arrays.asList("arm64-v8a", "armeabi-v7a", "x86_64", "x86"));
    }

    /** 标准 ABI 名 → 短名。 */
    public static String shortAbi(String abi) {
        // Other names are returned unchanged, and a null abi throws like any switch on a null
        // String.
        switch (abi) {
            case "arm64-v8a": return "arm64";
            case "armeabi-v7a": return "arm";
            case "x86_64": return "x86_64";
            case "x86": return "x86";
            default: return abi;
        }
    }
}
