/*
 * Maps negative runtime error codes to constants and descriptions. Callers can go through
 * fromValue plus message(), or pass the raw int straight to messageOf.
 */
package com.calnovex.pns.enums;

/**
 * 运行时错误码（负数）。
 */
public enum PnSRuntimeErrorCode {
    /** 0 */
    OK(0),

    /** -1 — 栈初始化失败 */
    ERR_INIT(-1),

    /** -2 — 配置无效 */
    ERR_CFG(-2),

    /** -3 — 周期线程创建 / 优先级设置失败 */
    ERR_THREAD(-3),

    /** -4 — 状态非法（重复启动 / 停止） */
    ERR_RUNNING(-4),

    /** -5 — PDI 交换失败 */
    ERR_PDI(-5),

    /** -6 — DAP（槽 0）插入失败 */
    ERR_DAP(-6),

    /** -8 — 包装层空句柄（从站未启动） */
    ERR_NULL(-8),

    /** -9 — 诊断参数非法 */
    ERR_DIAG(-9),

    /** 未识别 → 统一映射到此项 */
    UNKNOWN(-10000);

    /**
     * Raw runtime code. UNKNOWN holds -10000, a value that none of the listed codes use.
     */
    private final int value;

    PnSRuntimeErrorCode(int v) {
        this.value = v;
    }

    public int value() {
        return value;
    }

    /**
     * For UNKNOWN the default text appends this constant's own value, -10000, not the raw code
     * that failed to match.
     */
    public String message() {
        switch (this) {
            case OK: return "无错误";
            case ERR_INIT: return "上游栈初始化失败";
            case ERR_CFG: return "配置无效";
            case ERR_THREAD: return "周期线程创建 / 优先级设置失败";
            case ERR_RUNNING: return "状态非法 (重复启动 / 停止)";
            case ERR_PDI: return "PDI 交换失败";
            case ERR_DAP: return "DAP (槽 0) 插入失败";
            case ERR_NULL: return "包装层空句柄 (从站未启动)";
            case ERR_DIAG: return "包装层诊断参数非法";
            case UNKNOWN:
            default: return "未知错误码 " + value;
        }
    }

    /** 按数值反查枚举；未命中返回 UNKNOWN。 */
    public static PnSRuntimeErrorCode fromValue(int code) {
        // No constant holds -7, so fromValue(-7) returns UNKNOWN like any other unlisted code.
        for (PnSRuntimeErrorCode e : values()) {
            if (e.value == code) return e;
        }
        return UNKNOWN;
    }

    /** 按数值直接返回描述文本（未注册的值返回“未知错误码”）。 */
    public static String messageOf(int code) {
        // Keeps its own text table separate from message(), so the wording for the same code can
        // differ between the two. The default branch echoes the raw code, e.g. -7 or 5.
        switch (code) {
            case 0: return "无错误";
            case -1: return "栈初始化失败";
            case -2: return "配置无效 (运行配置 XML 或环境变量配置错误)";
            case -3: return "周期线程创建或优先级设置失败";
            case -4: return "状态非法 (重复启动/停止)";
            case -5: return "PDI 交换失败 (过程数据交换错误)";
            case -6: return "DAP (槽 0) 插入失败";
            case -8: return "包装层空句柄 (从站未启动)";
            case -9: return "包装层诊断参数非法";
            default: return "未知错误码 (原始值: " + code + ")";
        }
    }
}
