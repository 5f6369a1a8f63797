/*
 * Checks that ProcessDataCodec writes unsigned integers and IEEE 754 floats as big-endian bytes,
 * keeps only the low-order bytes when a value is too wide, and reads each type back from a given
 * offset.
 */
package com.calnovex.pns.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Through NativeCoreLibrary.load and the native core stand-in that CALNOVEX_PNS_CORE names. */
class ProcessDataCodecTest {

    /**
     * Takes int literals so bytes above 0x7F can be written unsigned; the cast keeps the low 8
     * bits, so 0xFF becomes -1.
     */
    private static byte[] bytes(final int... values) {
        final byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    void writersLayOutBigEndianBytes() {
        assertArrayEquals(bytes(0x12, 0x34), ProcessDataCodec.uInt16(0x1234));
        assertArrayEquals(bytes(0x12, 0x34, 0x56, 0x78), ProcessDataCodec.uInt32(0x12345678L));
        assertArrayEquals(bytes(0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08),
                ProcessDataCodec.uInt64(0x0102030405060708L));
        // 1.5f has sign 0, biased exponent 127 and fraction 0.5, so its bits are 0x3FC00000.
        assertArrayEquals(bytes(0x3F, 0xC0, 0, 0), ProcessDataCodec.float32(1.5f));
        assertArrayEquals(bytes(0x40, 0x09, 0x21, 0xFB, 0x54, 0x44, 0x2D, 0x18),
                ProcessDataCodec.float64(Math.PI));

        final byte[] buffer = new byte[6];
        // 0x12345 has 17 bits, and only the low 16 bits (0x2345) are expected, at offsets 1 and 2.
        ProcessDataCodec.writeUInt16(0x12345, buffer, 1);
        assertArrayEquals(bytes(0, 0x23, 0x45, 0, 0, 0), buffer);
        final byte[] low = new byte[4];
        ProcessDataCodec.writeUInt32(0x1_0000_0001L, low, 0);
        assertArrayEquals(bytes(0, 0, 0, 1), low);
    }

    @Test
    void readersTakeTheValueAtTheOffset() {
        assertEquals(65535, ProcessDataCodec.readUInt16(bytes(0, 0xFF, 0xFF), 1));
        assertEquals(4294967295L, ProcessDataCodec.readUInt32(bytes(0xFF, 0xFF, 0xFF, 0xFF), 0));
        // Unsigned 0xFFFFFFFFFFFFFFFE does not fit a signed long, so the expected value is the
        // same bits read as signed, -2.
        assertEquals(-2L, ProcessDataCodec.readUInt64(bytes(0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFE), 0));
        assertEquals(-7.25f, ProcessDataCodec.readFloat(ProcessDataCodec.float32(-7.25f), 0));
        assertEquals(1e-300, ProcessDataCodec.readDouble(ProcessDataCodec.float64(1e-300), 0));
        // 0x81 has bit 0 set and 0xFE has it clear, so only the lowest bit decides the result.
        assertTrue(ProcessDataCodec.boolBit0((byte) 0x81));
        assertFalse(ProcessDataCodec.boolBit0((byte) 0xFE));
    }
}
