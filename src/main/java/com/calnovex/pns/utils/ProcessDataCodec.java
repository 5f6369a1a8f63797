/*
 * Reads and writes fixed-width numbers at a byte offset inside a byte array by passing each
 * operation to a native function bound through JNA, and builds new arrays sized to one value. The
 * Java side only adjusts widths: readers mask signed native results into unsigned Java values, and
 * writers keep only the low bits before handing them down. The native binding is created once,
 * when the nested interface is first used, and all calls share it. No bounds check on the array or
 * offset is done in Java.
 */
package com.calnovex.pns.utils;

import com.calnovex.pns.NativeCoreLibrary;
import com.sun.jna.Library;

/**
 * 进程数据 {@code byte[]} 缓冲区的原始字节读写工具，委托到 native 库。
 *
 * <h2>类型语义</h2>
 * <ul>
 *   <li>{@code UInt16} → Java {@code int}（取低 16 bit）</li>
 *   <li>{@code UInt32} → Java {@code long}（取低 32 bit）</li>
 *   <li>{@code UInt64} → Java {@code long}（高位溢出由调用方处理）</li>
 *   <li>{@code Bool}（bit 0 取值）→ 返回 {@code boolean}</li>
 * </ul>
 */
public final class ProcessDataCodec {

    /**
     * Private so the class holds only static helpers and is never instantiated.
     */
    private ProcessDataCodec() {
    }

    public static int readUInt16(byte[] bytes, int offset) {
        // The mask undoes sign extension, so a native short of -1 becomes 65535 instead of -1.
        return NativeDataCodec.INSTANCE.D_8001(bytes, offset) & 0x0000ffff;
    }

    public static long readUInt32(byte[] bytes, int offset) {
        // Same widening for 32 bits: a native int of -1 becomes 4294967295.
        return NativeDataCodec.INSTANCE.D_8002(bytes, offset) & 0x00000000ffffffffL;
    }

    public static long readUInt64(byte[] bytes, int offset) {
        // No mask is possible here, so unsigned values above Long.MAX_VALUE come back negative.
        return NativeDataCodec.INSTANCE.D_8003(bytes, offset);
    }

    public static float readFloat(byte[] bytes, int offset) {
        return NativeDataCodec.INSTANCE.D_8004(bytes, offset);
    }

    public static double readDouble(byte[] bytes, int offset) {
        return NativeDataCodec.INSTANCE.D_8005(bytes, offset);
    }

    /**
     * 写 lower 16 bit。
     */
    public static void writeUInt16(int value, byte[] bytes, int offset) {
        // Only the low 16 bits survive: 65541 is written as 5, and 65535 casts to short -1 with
        // the same bit pattern.
        NativeDataCodec.INSTANCE.D_8006((short) (value & 0xffff), bytes, offset);
    }

    public static void writeUInt32(long value, byte[] bytes, int offset) {
        // High bits are dropped before the cast, so 0x100000001L is written as 1.
        NativeDataCodec.INSTANCE.D_8007((int) (value & 0xffffffffL), bytes, offset);
    }

    public static void writeUInt64(long value, byte[] bytes, int offset) {
        NativeDataCodec.INSTANCE.D_8008(value, bytes, offset);
    }

    public static void writeFloat(float value, byte[] bytes, int offset) {
        NativeDataCodec.INSTANCE.D_8009(value, bytes, offset);
    }

    public static void writeDouble(double value, byte[] bytes, int offset) {
        NativeDataCodec.INSTANCE.D_8010(value, bytes, offset);
    }

    /**
     * 创建 2 字节 UInt16。等同 {@link #writeUInt16} 包在新 array 中。
     */
    public static byte[] uInt16(int value) {
        // The array length matches the value width exactly because the write starts at offset 0.
        byte[] result = new byte[2];
        writeUInt16(value, result, 0);
        return result;
    }

    public static byte[] uInt32(long value) {
        byte[] result = new byte[4];
        writeUInt32(value, result, 0);
        return result;
    }

    public static byte[] uInt64(long value) {
        byte[] result = new byte[8];
        writeUInt64(value, result, 0);
        return result;
    }

    public static byte[] float32(float value) {
        byte[] result = new byte[4];
        writeFloat(value, result, 0);
        return result;
    }

    public static byte[] float64(double value) {
        byte[] result = new byte[8];
        writeDouble(value, result, 0);
        return result;
    }

    /**
     * bit 0 取值。
     */
    public static boolean boolBit0(byte value) {
        // Any nonzero native result counts as true.
        return NativeDataCodec.INSTANCE.D_8011(value) != 0;
    }

    // Method names are the exported native symbols bound by JNA.
    private interface NativeDataCodec extends Library {
        /**
         * Loaded when the interface is first initialized, so a load failure shows up on the first
         * codec call.
         */
        NativeDataCodec INSTANCE = NativeCoreLibrary.load(NativeDataCodec.class);

        short D_8001(byte[] data, int offset);

        int D_8002(byte[] data, int offset);

        long D_8003(byte[] data, int offset);

        float D_8004(byte[] data, int offset);

        double D_8005(byte[] data, int offset);

        void D_8006(short value, byte[] data, int offset);

        void D_8007(int value, byte[] data, int offset);

        void D_8008(long value, byte[] data, int offset);

        void D_8009(float value, byte[] data, int offset);

        void D_8010(double value, byte[] data, int offset);

        int D_8011(byte value);
    }
}
