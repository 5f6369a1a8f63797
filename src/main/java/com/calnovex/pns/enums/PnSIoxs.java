/*
 * Converts a raw process-data quality value to GOOD or BAD; fromValue(128) gives GOOD, and any
 * other value, for example 64, falls to BAD.
 */
package com.calnovex.pns.enums;

/**
 * 过程数据质量：0 = BAD，128 = GOOD；未识别的值按 BAD 处理。
 */
public enum PnSIoxs {
    BAD(0),
    GOOD(128);

    private final int value;

    PnSIoxs(int v) {
        this.value = v;
    }

    public int value() {
        return value;
    }

    public static PnSIoxs fromValue(int v) {
        for (PnSIoxs e : values()) {
            if (e.value == v) return e;
        }
        return BAD;
    }
}
