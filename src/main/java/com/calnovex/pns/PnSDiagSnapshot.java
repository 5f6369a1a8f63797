/*
 * Holds one set of diagnostic values: link and connection flags, frame and cycle counters, stack
 * timing and alarm counters, an error code and a timestamp. An instance starts with false, zero
 * and empty-string values and is filled in one call to fill, which overwrites every field. The
 * accessors only read fields back. The object can be reused, so a later fill replaces the whole
 * previous set rather than merging with it.
 */
package com.calnovex.pns;

import com.calnovex.pns.enums.PnSRuntimeErrorCode;

public final class PnSDiagSnapshot {
    /**
     * Status flags. They stay false until fill supplies them, so a fresh snapshot reads as not ok
     * and not mapped.
     */
    private boolean ok;
    private boolean sharedMemoryMapped;
    /**
     * The String fields start as "" and fill turns null into "", so message, state and timestamp
     * never return null.
     */
    private String message = "";
    private String state = "";
    private boolean linkUp;
    private boolean connected;
    /**
     * Counters for the iocr entries, copied as given by fill. Nothing here checks that the active
     * or healthy values are within the count.
     */
    private long activeIocrCount;
    private long iocrActive;
    private long iocrHealthy;
    /**
     * Heartbeat, cycle count and the raw lastError value. lastError is a long kept apart from the
     * int errorCode below, and neither is derived from the other.
     */
    private long heartbeat;
    private long cycleCounter;
    private long lastError;
    /**
     * Frame counters, split into total, rt, dropped and invalid frames. They are stored as given,
     * with no check that the parts add up to the totals.
     */
    private long rxFrames;
    private long txFrames;
    private long rxRtFrames;
    private long txRtFrames;
    private long droppedFrames;
    private long invalidFrames;
    private long watchdogTrips;
    /**
     * Tsc values of the last received and sent frame, stored as raw longs with no unit conversion.
     */
    private long lastRxTsc;
    private long lastTxTsc;
    /**
     * Lengths of the input and output areas, as reported to fill.
     */
    private long inputAreaLength;
    private long outputAreaLength;
    /**
     * Counters taken from the stack. stackMaxJitterUs is the only one whose name gives a unit.
     */
    private long stackCycles;
    private long stackFramesRx;
    private long stackFramesTx;
    private long stackMissedTicks;
    private long stackMaxJitterUs;
    /**
     * Alarm counters. The stackAlarmLast* fields that follow describe only the most recent alarm,
     * so each fill replaces them.
     */
    private long stackAlarmRxCount;
    private long stackAlarmTxAckOk;
    private long stackAlarmTxAckFail;
    private long stackAlarmAckPending;
    private long stackAlarmMaintState;
    private long stackAlarmLastArep;
    private long stackAlarmLastSlot;
    private long stackAlarmLastSubslot;
    private long stackAlarmLastType;
    private long stackAlarmLastSeq;
    private long stackAlarmLastUsi;
    private long stackAlarmLastLen;
    /**
     * Raw integer error code. errorCodeEnum maps it to PnSRuntimeErrorCode on every call, and the
     * enum is not cached.
     */
    private int errorCode;
    /**
     * Timestamp kept as text exactly as passed to fill. It is never parsed or checked for a
     * format.
     */
    private String timestamp = "";

    /**
     * Leaves every field at its default. Callers should not read values until fill has run.
     */
    public PnSDiagSnapshot() {
    }

    public boolean ok() {
        return ok;
    }

    public boolean sharedMemoryMapped() {
        return sharedMemoryMapped;
    }

    public String message() {
        return message;
    }

    public String state() {
        return state;
    }

    public boolean linkUp() {
        return linkUp;
    }

    public boolean connected() {
        return connected;
    }

    public long activeIocrCount() {
        return activeIocrCount;
    }

    public long iocrActive() {
        return iocrActive;
    }

    public long iocrHealthy() {
        return iocrHealthy;
    }

    public long heartbeat() {
        return heartbeat;
    }

    public long cycleCounter() {
        return cycleCounter;
    }

    public long lastError() {
        return lastError;
    }

    public long rxFrames() {
        return rxFrames;
    }

    public long txFrames() {
        return txFrames;
    }

    public long rxRtFrames() {
        return rxRtFrames;
    }

    public long txRtFrames() {
        return txRtFrames;
    }

    public long droppedFrames() {
        return droppedFrames;
    }

    public long invalidFrames() {
        return invalidFrames;
    }

    public long watchdogTrips() {
        return watchdogTrips;
    }

    public long lastRxTsc() {
        return lastRxTsc;
    }

    public long lastTxTsc() {
        return lastTxTsc;
    }

    public long inputAreaLength() {
        return inputAreaLength;
    }

    public long outputAreaLength() {
        return outputAreaLength;
    }

    public long stackCycles() {
        return stackCycles;
    }

    public long stackFramesRx() {
        return stackFramesRx;
    }

    public long stackFramesTx() {
        return stackFramesTx;
    }

    public long stackMissedTicks() {
        return stackMissedTicks;
    }

    public long stackMaxJitterUs() {
        return stackMaxJitterUs;
    }

    public long stackAlarmRxCount() {
        return stackAlarmRxCount;
    }

    public long stackAlarmTxAckOk() {
        return stackAlarmTxAckOk;
    }

    public long stackAlarmTxAckFail() {
        return stackAlarmTxAckFail;
    }

    public long stackAlarmAckPending() {
        return stackAlarmAckPending;
    }

    public long stackAlarmMaintState() {
        return stackAlarmMaintState;
    }

    public long stackAlarmLastArep() {
        return stackAlarmLastArep;
    }

    public long stackAlarmLastSlot() {
        return stackAlarmLastSlot;
    }

    public long stackAlarmLastSubslot() {
        return stackAlarmLastSubslot;
    }

    public long stackAlarmLastType() {
        return stackAlarmLastType;
    }

    public long stackAlarmLastSeq() {
        return stackAlarmLastSeq;
    }

    public long stackAlarmLastUsi() {
        return stackAlarmLastUsi;
    }

    public long stackAlarmLastLen() {
        return stackAlarmLastLen;
    }

    public int errorCode() {
        return errorCode;
    }

    /**
     * Converts the stored int through PnSRuntimeErrorCode.fromValue on each call, so codes that
     * the enum does not know are handled however fromValue defines.
     */
    public PnSRuntimeErrorCode errorCodeEnum() {
        return PnSRuntimeErrorCode.fromValue(errorCode);
    }

    public String timestamp() {
        return timestamp;
    }

    /**
     * One-line summary with a small subset of fields, for example "Ok=true State=RUN Rx=10/Tx=12
     * AlarmRx=0/AckOk=0". The other counters are left out.
     */
    public String toString() {
        return "Ok=" + ok + " State=" + state + " Rx=" + rxFrames + "/Tx=" + txFrames + " AlarmRx=" + stackAlarmRxCount + "/AckOk=" + stackAlarmTxAckOk;
    }

    /**
     * Takes every field as a positional parameter, in the same order as the field declarations.
     * With 42 parameters, many of them adjacent longs, swapping two arguments still compiles, so
     * check the order when adding a field.
     */
    public void fill(boolean ok, boolean sharedMemoryMapped, String message, String state, boolean linkUp, boolean connected, long activeIocrCount, long iocrActive, long iocrHealthy, long heartbeat, long cycleCounter, long lastError, long rxFrames, long txFrames, long rxRtFrames, long txRtFrames, long droppedFrames, long invalidFrames, long watchdogTrips, long lastRxTsc, long lastTxTsc, long inputAreaLength, long outputAreaLength, long stackCycles, long stackFramesRx, long stackFramesTx, long stackMissedTicks, long stackMaxJitterUs, long stackAlarmRxCount, long stackAlarmTxAckOk, long stackAlarmTxAckFail, long stackAlarmAckPending, long stackAlarmMaintState, long stackAlarmLastArep, long stackAlarmLastSlot, long stackAlarmLastSubslot, long stackAlarmLastType, long stackAlarmLastSeq, long stackAlarmLastUsi, long stackAlarmLastLen, int errorCode, String timestamp) {
        this.ok = ok;
        this.sharedMemoryMapped = sharedMemoryMapped;
        // A null message or state is stored as "" so that toString and callers never see null.
        this.message = message == null ? "" : message;
        this.state = state == null ? "" : state;
        this.linkUp = linkUp;
        this.connected = connected;
        this.activeIocrCount = activeIocrCount;
        this.iocrActive = iocrActive;
        this.iocrHealthy = iocrHealthy;
        this.heartbeat = heartbeat;
        this.cycleCounter = cycleCounter;
        this.lastError = lastError;
        this.rxFrames = rxFrames;
        this.txFrames = txFrames;
        this.rxRtFrames = rxRtFrames;
        this.txRtFrames = txRtFrames;
        this.droppedFrames = droppedFrames;
        this.invalidFrames = invalidFrames;
        this.watchdogTrips = watchdogTrips;
        this.lastRxTsc = lastRxTsc;
        this.lastTxTsc = lastTxTsc;
        this.inputAreaLength = inputAreaLength;
        this.outputAreaLength = outputAreaLength;
        this.stackCycles = stackCycles;
        this.stackFramesRx = stackFramesRx;
        this.stackFramesTx = stackFramesTx;
        this.stackMissedTicks = stackMissedTicks;
        this.stackMaxJitterUs = stackMaxJitterUs;
        this.stackAlarmRxCount = stackAlarmRxCount;
        this.stackAlarmTxAckOk = stackAlarmTxAckOk;
        this.stackAlarmTxAckFail = stackAlarmTxAckFail;
        this.stackAlarmAckPending = stackAlarmAckPending;
        this.stackAlarmMaintState = stackAlarmMaintState;
        this.stackAlarmLastArep = stackAlarmLastArep;
        this.stackAlarmLastSlot = stackAlarmLastSlot;
        this.stackAlarmLastSubslot = stackAlarmLastSubslot;
        this.stackAlarmLastType = stackAlarmLastType;
        this.stackAlarmLastSeq = stackAlarmLastSeq;
        this.stackAlarmLastUsi = stackAlarmLastUsi;
        this.stackAlarmLastLen = stackAlarmLastLen;
        this.errorCode = errorCode;
        // A null timestamp also becomes "", matching the field's initial value.
        this.timestamp = timestamp == null ? "" : timestamp;
    }
}
