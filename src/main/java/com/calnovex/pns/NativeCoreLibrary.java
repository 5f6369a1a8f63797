/*
 * Loads the native core library through JNA and checks the tables that bind interface method names
 * to the library's exported symbols. On Windows, load takes Core.dll by name. Elsewhere it tries
 * four sources in order and returns the first that loads: the environment-variable path, the
 * library file beside the class location, the fixed install path, and a linker search by short
 * name. Each failed step appends one reason to a shared problems list, which becomes the
 * UnsatisfiedLinkError message if every step fails. Every non-Windows load passes LOAD_OPTIONS, so
 * D_NNNN methods resolve through LINUX_SYMBOLS, which verifyGoldenTable cross-checks against
 * ORDINAL_GOLDEN and, optionally, a .def text.
 */
package com.calnovex.pns;

import com.sun.jna.FunctionMapper;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import java.io.File;
import java.lang.reflect.Method;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 加载 PnS 原生核心库:Windows 下加载 Core.dll;Linux 下依次尝试环境变量、应用目录、
 * 默认安装路径与动态链接器按名搜索,并通过 {@link FunctionMapper} 把 D_NNNN 方法名
 * 映射为 {@link #LINUX_SYMBOLS} 中登记的导出符号名。
 */
public final class NativeCoreLibrary {

    /**
     * The Windows branch passes this name to Native.load without LOAD_OPTIONS, so interface
     * methods there bind by their own names and LINUX_SYMBOLS is not consulted.
     */
    public static final String WINDOWS_LIBRARY_NAME = "Core.dll";

    /** 核心库路径覆盖环境变量(需为库文件的完整路径)。 */
    public static final String ENV_CORE_LIBRARY = "CALNOVEX_PNS_CORE";

    /**
     * The full file name is used for the application-directory candidate and the default install
     * path, while LINUX_LIBRARY_NAME is the short form that JNA turns into a lib-prefixed .so name
     * for the final linker search.
     */
    public static final String LINUX_LIBRARY_FILE_NAME = "libdarrapnetcore.so";
    public static final String LINUX_LIBRARY_NAME = "darrapnetcore";
    public static final String LINUX_INSTALL_PREFIX = "/opt/calnovex/pns";
    public static final String LINUX_DEFAULT_LIBRARY_PATH =
        LINUX_INSTALL_PREFIX + "/lib/" + LINUX_LIBRARY_FILE_NAME;
    /**
     * This value appears only as a hint in the failure message; no loading step opens it.
     */
    public static final String LINUX_DEVICE_NODE = "/dev/darrart_pns";

    /**
     * D_NNNN 方法名 -> Linux 库导出符号名。
     */
    private static final Map<String, String> LINUX_SYMBOLS;

    static {
        // Keys must be D_ followed by a decimal ordinal, because verifyGoldenTable parses the text
        // after the first two characters as an int. Each entry must also match one ORDINAL_GOLDEN
        // line, and each golden line must have an entry here.
        Map<String, String> m = new HashMap<String, String>();
        m.put("D_3009", "pns_pdi_resolve_cpm_payload_offset");
        m.put("D_8001", "pns_codec_read_u16");
        m.put("D_8002", "pns_codec_read_u32");
        m.put("D_8003", "pns_codec_read_u64");
        m.put("D_8004", "pns_codec_read_f32");
        m.put("D_8005", "pns_codec_read_f64");
        m.put("D_8006", "pns_codec_write_u16");
        m.put("D_8007", "pns_codec_write_u32");
        m.put("D_8008", "pns_codec_write_u64");
        m.put("D_8009", "pns_codec_write_f32");
        m.put("D_8010", "pns_codec_write_f64");
        m.put("D_8011", "pns_codec_to_bool_bit0");
        LINUX_SYMBOLS = Collections.unmodifiableMap(m);
    }

    /**
     * golden 表摘要;校验时只检查其长度为 64。
     */
    static final String ORDINAL_GOLDEN_DIGEST =
        "8b944078da66517c9cfa2e341e0f5a882aa93438068a791d14e8772e41bc7946";

    /**
     * golden 表,每行一条 "D_NNNN=符号名 @NNNN",供 {@link #verifyGoldenTable(String)} 校验。
     */
    static final String[] ORDINAL_GOLDEN = {
        "D_3009=pns_pdi_resolve_cpm_payload_offset @3009",
        "D_8001=pns_codec_read_u16 @8001",
        "D_8002=pns_codec_read_u32 @8002",
        "D_8003=pns_codec_read_u64 @8003",
        "D_8004=pns_codec_read_f32 @8004",
        "D_8005=pns_codec_read_f64 @8005",
        "D_8006=pns_codec_write_u16 @8006",
        "D_8007=pns_codec_write_u32 @8007",
        "D_8008=pns_codec_write_u64 @8008",
        "D_8009=pns_codec_write_f32 @8009",
        "D_8010=pns_codec_write_f64 @8010",
        "D_8011=pns_codec_to_bool_bit0 @8011",
    };

    /**
     * 按 {@link #LINUX_SYMBOLS} 把方法名映射为导出符号名;未登记的方法名原样使用。
     */
    private static final FunctionMapper ORDINAL_MAPPER = new FunctionMapper() {
        @Override
        public String getFunctionName(NativeLibrary library, Method method) {
            // The lookup uses the bare Java method name, so overloads share one symbol. For
            // example, a method D_8002 binds to pns_codec_read_u32, while an unlisted method foo
            // binds to foo.
            String symbol = LINUX_SYMBOLS.get(method.getName());
            return symbol != null ? symbol : method.getName();
        }
    };

    /**
     * This map is passed to every non-Windows Native.load call and carries only the function
     * mapper.
     */
    private static final Map<String, Object> LOAD_OPTIONS;

    static {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put(Library.OPTION_FUNCTION_MAPPER, ORDINAL_MAPPER);
        LOAD_OPTIONS = Collections.unmodifiableMap(options);
    }

    /**
     * 校验 golden 表自身、golden 与 {@link #LINUX_SYMBOLS} 的一致性;传入非空 .def 文本时
     * 另校验 golden 中每条都在 .def 中且别名相同。
     * 传 {@code null} 仅做内部自洽。不一致即抛 {@link IllegalStateException}。
     */
    static void verifyGoldenTable(String defText) {
        // Checks run in a fixed order: table shape, each golden line, the two-way match with
        // LINUX_SYMBOLS, and only then the optional .def text, so the first mismatch found is the
        // one thrown.
        if (ORDINAL_GOLDEN == null || ORDINAL_GOLDEN.length == 0) {
            throw new IllegalStateException("ORDINAL_GOLDEN 为空");
        }
        // Only the length is tested here; the digest is never compared with the table's content.
        if (ORDINAL_GOLDEN_DIGEST == null || ORDINAL_GOLDEN_DIGEST.length() != 64) {
            throw new IllegalStateException("ORDINAL_GOLDEN_DIGEST 形态非法");
        }

        // golden 解析为 序数 -> 别名;校验 D_NNNN == @NNNN、序数互异
        Map<Integer, String> goldenAlias = new HashMap<Integer, String>();
        for (String g : ORDINAL_GOLDEN) {
            int eq = g.indexOf('=');
            int at = g.lastIndexOf('@');
            // eq <= 2 rejects a key shorter than D plus underscore plus one digit, and at <= eq +
            // 1 rejects a missing @ or an alias slot with nothing in it; lastIndexOf takes the
            // ordinal after the final @.
            if (eq <= 2 || at <= eq + 1) {
                throw new IllegalStateException("golden 行形态非法: " + g);
            }
            // For "D_8001=pns_codec_read_u16 @8001", key is D_8001, alias is pns_codec_read_u16
            // after trim drops the space, and both ord and aliasOrd are 8001.
            String key = g.substring(0, eq);
            String alias = g.substring(eq + 1, at).trim();
            if (!key.startsWith("D_")) {
                throw new IllegalStateException("golden 别名形态非法: " + g);
            }
            int ord;
            int aliasOrd;
            try {
                ord = Integer.parseInt(key.substring(2));
                aliasOrd = Integer.parseInt(g.substring(at + 1).trim());
            } catch (NumberFormatException e) {
                throw new IllegalStateException("golden 序数非法: " + g, e);
            }
            if (aliasOrd != ord) {
                throw new IllegalStateException("golden 别名与序数不一致: " + g);
            }
            // put returns the earlier alias when an ordinal repeats, which is how duplicates are
            // caught; because ordinals are compared as numbers, D_0800 and D_800 would collide as
            // 800.
            if (goldenAlias.put(ord, alias) != null) {
                throw new IllegalStateException("golden 序数重复: " + g);
            }
        }

        // LINUX_SYMBOLS 与 golden 双向一致
        for (Map.Entry<String, String> e : LINUX_SYMBOLS.entrySet()) {
            int ord;
            try {
                // The ordinal is the text after the first two characters, and it is matched
                // against golden by number rather than by key string.
                ord = Integer.parseInt(e.getKey().substring(2));
            } catch (NumberFormatException ex) {
                throw new IllegalStateException("LINUX_SYMBOLS 键形态非法: " + e.getKey(), ex);
            }
            String golden = goldenAlias.get(ord);
            if (golden == null) {
                throw new IllegalStateException("LINUX_SYMBOLS 有 golden 无: " + e.getKey());
            }
            if (!golden.equals(e.getValue())) {
                throw new IllegalStateException("LINUX_SYMBOLS 与 golden 不符: "
                    + e.getKey() + " 表=" + e.getValue() + " golden=" + golden);
            }
        }
        // This is the reverse direction: a golden ordinal absent from LINUX_SYMBOLS fails, so both
        // tables must hold exactly the same ordinals.
        for (int ord : goldenAlias.keySet()) {
            if (!LINUX_SYMBOLS.containsKey("D_" + ord)) {
                throw new IllegalStateException("golden 有 LINUX_SYMBOLS 无: D_" + ord);
            }
        }

        // A null or empty defText ends the method after the internal checks have passed.
        if (defText == null || defText.isEmpty()) {
            return;
        }
        // 解析 .def:; 注释 / 空行忽略;其余取 = 后到 @ 前为别名
        Map<Integer, String> def = new HashMap<Integer, String>();
        // Lines are split on \n only; trim then removes any trailing \r, so CRLF text parses the
        // same way.
        for (String line : defText.split("\n")) {
            String t = line.trim();
            if (t.isEmpty() || t.charAt(0) == ';') {
                continue;
            }
            int eq = t.indexOf('=');
            // Unlike the golden parser's lastIndexOf, this searches for the first @ after the =,
            // so that @ ends the alias.
            int at = eq < 0 ? -1 : t.indexOf('@', eq);
            // Lines without a usable key, = or alias are skipped rather than rejected, so a .def
            // may carry other entries.
            if (eq <= 2 || at <= eq + 1) {
                continue; // 非导出行
            }
            String key = t.substring(0, eq).trim();
            if (!key.startsWith("D_")) {
                continue;
            }
            try {
                // A repeated ordinal keeps the alias from the last line. A line whose ordinal
                // fails to parse is dropped silently, and it surfaces below as "not in
                // CalnovexPnS.def" if golden needs that ordinal.
                def.put(Integer.parseInt(key.substring(2)), t.substring(eq + 1, at).trim());
            } catch (NumberFormatException e) {
                // 忽略异常行
            }
        }
        // golden 每条都须在 def 中且别名相同
        for (Map.Entry<Integer, String> e : goldenAlias.entrySet()) {
            // Only golden ordinals are required; extra .def entries pass. For example, a def line
            // "D_8001=pns_codec_read_u16 @8001" satisfies golden ordinal 8001, and the number
            // after @ is not compared here.
            String d = def.get(e.getKey());
            if (d == null) {
                throw new IllegalStateException("golden D_" + e.getKey() + " 不在 CalnovexPnS.def");
            }
            if (!d.equals(e.getValue())) {
                throw new IllegalStateException("D_" + e.getKey() + " golden=" + e.getValue()
                    + " def=" + d);
            }
        }
    }

    private NativeCoreLibrary() {
    }

    public static boolean isWindows() {
        // This is a substring test on the lower-cased os.name. A missing property yields an empty
        // string, which counts as non-Windows, whereas "Windows 10" contains "win".
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * 加载 PnS 原生核心库。
     *
     * @param <T>  扩展 {@link Library} 的接口
     * @param type 接口类型
     * @return 绑定后的本地接口实例
     * @throws UnsatisfiedLinkError 库无法加载时
     */
    public static <T extends Library> T load(Class<T> type) {
        // A Windows load failure propagates straight from JNA, with no problems list and no
        // fallback paths.
        if (isWindows()) {
            return Native.load(WINDOWS_LIBRARY_NAME, type);
        }

        // Reasons are collected in step order, and the final message numbers them in that same
        // order.
        List<String> problems = new ArrayList<String>();

        // 1) 环境变量覆盖:库文件完整路径
        String override = System.getenv(ENV_CORE_LIBRARY);
        // A whitespace-only value counts as unset. A set path that fails to load is recorded, and
        // the later steps are still tried.
        if (override != null && !override.trim().isEmpty()) {
            T lib = tryLoad(override.trim(), type, problems);
            if (lib != null) {
                return lib;
            }
        } else {
            problems.add("环境变量 " + ENV_CORE_LIBRARY + " 未设置");
        }

        // 2) 与本 .class/.jar 同目录
        String adjacent = findAppDirLibrary(problems);
        // A null here means findAppDirLibrary has already recorded why no directory was found.
        if (adjacent != null) {
            T lib = tryLoadAt(adjacent, type, problems, "应用目录");
            if (lib != null) {
                return lib;
            }
        }

        // 3) /opt/calnovex/pns/lib/libdarrapnetcore.so(设备默认安装路径)
        {
            T lib = tryLoad(LINUX_DEFAULT_LIBRARY_PATH, type, problems);
            if (lib != null) {
                return lib;
            }
        }

        // 4) 交动态链接器按名搜索(LD_LIBRARY_PATH / /etc/ld.so.conf / 默认路径)
        try {
            // This is the last step: JNA and the system linker search by short name, and only a
            // failure here is caught and recorded before the final throw.
            return Native.load(LINUX_LIBRARY_NAME, type, LOAD_OPTIONS);
        } catch (UnsatisfiedLinkError e) {
            problems.add("按名 " + LINUX_LIBRARY_NAME + ' '
                + "交动态链接器搜索 → " + describeError(e));
        }

        // The error carries every recorded reason, so a single message shows why each source
        // failed.
        throw new UnsatisfiedLinkError(buildFailureMessage(problems));
    }

    /**
     * 返回与本 .class/.jar 同目录的 {@link #LINUX_LIBRARY_FILE_NAME} 路径;
     * 取不到目录时记录原因并返回 null。
     */
    private static String findAppDirLibrary(List<String> problems) {
        try {
            CodeSource cs =
                NativeCoreLibrary.class.getProtectionDomain().getCodeSource();
            // A null source or location ends this step with a recorded reason instead of an
            // exception.
            if (cs == null || cs.getLocation() == null) {
                problems.add("应用目录: 取不到类路径 (CodeSource 为空)");
                return null;
            }
            // toURI turns percent-escapes such as %20 back into characters. A URI that is not a
            // file URI makes this File constructor throw, and the catch below records that.
            File location = new File(cs.getLocation().toURI());
            // Class-Path 指向目录时 location 是目录本身;指向 jar/类文件时取其父目录
            File dir = location.isDirectory() ? location : location.getParentFile();
            if (dir == null) {
                problems.add("应用目录: 取不到类所在目录 (" + location + ")");
                return null;
            }
            // Only the path is built here; whether the file exists is checked later by tryLoadAt.
            return new File(dir, LINUX_LIBRARY_FILE_NAME).getPath();
        } catch (Exception e) {
            problems.add("应用目录: " + describeError(e));
            return null;
        }
    }

    private static <T extends Library> T tryLoad(String candidate, Class<T> type,
                                                 List<String> problems) {
        // This delegates with no tag, so the reasons it records carry no label prefix.
        return tryLoadAt(candidate, type, problems, null);
    }

    private static <T extends Library> T tryLoadAt(String candidate, Class<T> type,
                                                   List<String> problems, String tag) {
        String label = tag == null ? "" : tag + ' ';
        // An empty candidate is recorded as a reason and is not handed to JNA.
        if (candidate.isEmpty()) {
            problems.add(label + "候选路径为空");
            return null;
        }
        // 目录不能当成库文件交给链接器
        File file = new File(candidate);
        if (file.isDirectory()) {
            problems.add(label + candidate + " → 这是目录, 需要 " + LINUX_LIBRARY_FILE_NAME + " 的完整文件路径");
            return null;
        }
        // isFile is false both for a missing path and for anything that is not a regular file, so
        // either case is recorded as "文件不存在".
        if (!file.isFile()) {
            problems.add(label + candidate + " → 文件不存在");
            return null;
        }
        try {
            // Loading goes through LOAD_OPTIONS so that D_NNNN methods map to their exported
            // symbols.
            return Native.load(candidate, type, LOAD_OPTIONS);
        } catch (UnsatisfiedLinkError e) {
            problems.add(label + candidate + " → " + describeError(e));
            return null;
        }
    }

    private static String describeError(Throwable error) {
        String message = error.getMessage();
        // A null or blank message falls back to the class name alone, for example
        // java.lang.UnsatisfiedLinkError.
        if (message == null || message.trim().isEmpty()) {
            return error.getClass().getName();
        }
        return error.getClass().getName() + ": " + message;
    }

    private static String buildFailureMessage(List<String> problems) {
        StringBuilder sb = new StringBuilder();
        // Reasons are numbered from 1 and joined with " | ", for example (1) variable unset | (2)
        // application-directory reason | and so on, followed by the install prefix and device node
        // as hints.
        sb.append("无法加载 PnS 原生核心库 ").append(LINUX_LIBRARY_FILE_NAME).append("。已尝试: ");
        for (int i = 0; i < problems.size(); i++) {
            if (i > 0) {
                sb.append(" | ");
            }
            sb.append('(').append(i + 1).append(") ").append(problems.get(i));
        }
        sb.append("。安装前缀: ").append(LINUX_INSTALL_PREFIX);
        sb.append("; 设备节点: ").append(LINUX_DEVICE_NODE);
        return sb.toString();
    }
}
