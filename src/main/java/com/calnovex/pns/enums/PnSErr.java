/*
 * Maps SDK-level numeric error codes to constants and to readable texts. fromValue turns a raw
 * code into a constant and message() gives the text for it; any unlisted code collapses to
 * UNKNOWN.
 */
package com.calnovex.pns.enums;

/**
 * SDK 级错误码。
 */
public enum PnSErr {
    OK(0),
    INVALID_PARAM(1),
    NOT_INITIALIZED(2),
    ALREADY_INITIALIZED(3),
    TIMEOUT(4),
    NO_DEVICE(5),
    NOT_AVAILABLE(6),
    IO_ERROR(7),
    ALARM_ERROR(8),
    CONFIG_ERROR(9),

    /** Core.dll 未找到 */
    DLL_NOT_FOUND(100),

    /** 未识别的错误码 */
    UNKNOWN(999);

    /**
     * Numeric code, different for each constant, which fromValue matches against.
     */
    private final int value;

    PnSErr(int v) {
        this.value = v;
    }

    public int value() {
        return value;
    }

    public String message() {
        switch (this) {
            case OK: return "成功";
            case INVALID_PARAM: return "参数非法";
            case NOT_INITIALIZED: return "设备未初始化";
            case ALREADY_INITIALIZED: return "设备已初始化";
            case TIMEOUT: return "操作超时";
            case NO_DEVICE: return "无可用设备";
            case NOT_AVAILABLE: return "功能不可用 (DLL 未导出对应符号)";
            case IO_ERROR: return "IO 读写错误";
            case ALARM_ERROR: return "报警错误";
            case CONFIG_ERROR: return "配置错误";
            case DLL_NOT_FOUND: return "未找到 Core.dll";
            case UNKNOWN: return "未知错误";
            default: return "未知错误码 " + value;
        }
    }

    /**
     * Linear scan over values(). An unlisted code such as 50 returns UNKNOWN, so the original
     * number is lost after conversion.
     */
    public static PnSErr fromValue(int v) {
        for (PnSErr e : values()) {
            if (e.value == v) return e;
        }
        return UNKNOWN;
    }
}
