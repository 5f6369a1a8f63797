/*
 * Converts a raw stack state number to a constant; any value outside 0 to 6 becomes UNKNOWN, which
 * can't be told apart from a reported 0.
 */
package com.calnovex.pns.enums;

/**
 * 栈运行状态。
 */
public enum PnSState {
    UNKNOWN(0),
    STOPPED(1),
    STARTING(2),
    RUNNING(3),
    STOPPING(4),
    ERROR(5),
    CONFIG_ERROR(6);

    private final int value;

    PnSState(int v) {
        this.value = v;
    }

    public int value() {
        return value;
    }

    public static PnSState fromValue(int v) {
        for (PnSState state : values()) {
            if (state.value == v) return state;
        }
        return UNKNOWN;
    }
}
