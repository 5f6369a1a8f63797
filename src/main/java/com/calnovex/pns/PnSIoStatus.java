/*
 * Immutable summary of the status bytes for input and output process data, together with their
 * validity flags. The constructor copies the four byte arrays and works out the derived flags
 * once. Input data counts as good only when it is marked valid and every byte equals PnSIoxs.GOOD.
 * Output data counts as good on the same rule, and outputConsumed needs every outputIocs byte
 * GOOD. allGood requires all three. Accessors return fresh copies, so callers cannot change the
 * stored arrays.
 */
package com.calnovex.pns;

import com.calnovex.pns.enums.PnSIoxs;

public final class PnSIoStatus {
    private final byte[] inputIops;
    private final byte[] inputIocs;
    private final byte[] outputIops;
    private final byte[] outputIocs;
    private final boolean inputValid;
    private final boolean outputValid;
    private final boolean inputDataGood;
    private final boolean outputDataGood;
    private final boolean outputConsumed;
    private final boolean allGood;
    /**
     * Shared instance with empty arrays and false flags. Because isAllGood is false for empty
     * arrays, every derived flag is false. Sharing works because nothing changes it and the
     * getters hand out copies.
     */
    private static final PnSIoStatus EMPTY = new PnSIoStatus(new byte[0], new byte[0], new byte[0], new byte[0], false, false);

    public PnSIoStatus(byte[] inputIops, byte[] inputIocs, byte[] outputIops, byte[] outputIocs, boolean inputValid, boolean outputValid) {
        this.inputIops = copyBytes(inputIops);
        this.inputIocs = copyBytes(inputIocs);
        this.outputIops = copyBytes(outputIops);
        this.outputIocs = copyBytes(outputIocs);
        this.inputValid = inputValid;
        this.outputValid = outputValid;
        // Example: inputIops {GOOD, GOOD} with inputValid true gives true, but a single non-GOOD
        // byte or inputValid false gives false.
        this.inputDataGood = inputValid && isAllGood(this.inputIops);
        this.outputDataGood = outputValid && isAllGood(this.outputIops);
        // Uses only outputIocs and does not look at outputValid. inputIocs takes no part in any
        // derived flag.
        this.outputConsumed = isAllGood(this.outputIocs);
        this.allGood = this.inputDataGood && this.outputDataGood && this.outputConsumed;
    }

    public static PnSIoStatus empty() {
        return EMPTY;
    }

    public byte[] inputIops() {
        return copyBytes(this.inputIops);
    }

    public byte[] inputIocs() {
        return copyBytes(this.inputIocs);
    }

    public byte[] outputIops() {
        return copyBytes(this.outputIops);
    }

    public byte[] outputIocs() {
        return copyBytes(this.outputIocs);
    }

    public boolean inputValid() {
        return this.inputValid;
    }

    public boolean outputValid() {
        return this.outputValid;
    }

    public boolean inputDataGood() {
        return this.inputDataGood;
    }

    public boolean outputDataGood() {
        return this.outputDataGood;
    }

    public boolean outputConsumed() {
        return this.outputConsumed;
    }

    public boolean allGood() {
        return this.allGood;
    }

    /**
     * The mask with 255 reads the byte as unsigned 0 to 255, so a byte of 0x80 is compared as 128
     * rather than -128.
     */
    public static boolean isGood(byte value) {
        return (value & 255) == PnSIoxs.GOOD.value();
    }

    /**
     * Returns false for null or empty input, so "no status bytes" never counts as good. Otherwise
     * it stops at the first byte that is not GOOD.
     */
    public static boolean isAllGood(byte[] bytes) {
        if (bytes != null && bytes.length != 0) {
            for(int i = 0; i < bytes.length; ++i) {
                if ((bytes[i] & 255) != PnSIoxs.GOOD.value()) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public String toString() {
        return this.allGood ? "IOPS=IOCS 全链 GOOD" : "输入数据有效=" + this.inputDataGood + " / 输出数据有效=" + this.outputDataGood + " / 输出已消费=" + this.outputConsumed + " / 输入有效标记=" + this.inputValid + " / 输出有效标记=" + this.outputValid;
    }

    /**
     * A null source gives an empty array instead of failing, so every stored array and getter
     * result is non-null.
     */
    private static byte[] copyBytes(byte[] source) {
        if (source != null && source.length != 0) {
            byte[] copy = new byte[source.length];
            System.arraycopy(source, 0, copy, 0, source.length);
            return copy;
        } else {
            return new byte[0];
        }
    }
}
