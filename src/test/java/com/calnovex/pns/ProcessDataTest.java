/*
 * Exercises ProcessData, the byte-level view PnSService gives of a process image, against an image
 * that ProcessImage builds in memory. Before each test the image's area holds two leading bytes
 * and one 0x80 byte ahead of the six input bytes 01..06, and the output is 8 bytes; the accessor
 * exposes the inputs with those first three bytes removed. The tests cover whole-array copies,
 * Packed structs, typed DataItem reads and writes, and ByteBuffer mappings that alias the live
 * image.
 */
package com.calnovex.pns;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calnovex.pns.enums.PnSDataType;
import com.calnovex.pns.service.PnSService;
import com.calnovex.pns.service.PnSServiceException;
import com.calnovex.pns.service.ProcessImage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

/** The ProcessData accessor (job 16) over an in-memory process image. */
class ProcessDataTest {

    private static final byte[] AREA = {0, 0, (byte) 0x80, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06};

    private final PnSService service = new PnSService();
    /**
     * Taken once, before any image is attached; copiesAndStructs swaps the image underneath it and
     * still reads the new one, so the test relies on the accessor using whichever image is
     * attached at call time.
     */
    private final ProcessData data = this.service.processData();
    private ProcessImage image;

    @BeforeEach
    void attach() throws ReflectiveOperationException {
        this.image = ProcessImage.attach(this.service, AREA, 8);
    }

    @AfterEach
    void detach() throws ReflectiveOperationException {
        this.image.detach();
        this.service.close();
    }

    /** A short and an int, 6 bytes. */
    static final class Pair implements ProcessData.Packed {
        short a;
        int b;

        /**
         * Six bytes: a 2-byte short followed by a 4-byte int, the same order in which pack writes
         * them and unpack reads them back.
         */
        public int packedSize() {
            return 6;
        }

        public void pack(final ByteBuffer buffer) {
            buffer.putShort(this.a).putInt(this.b);
        }

        public void unpack(final ByteBuffer buffer) {
            this.a = buffer.getShort();
            this.b = buffer.getInt();
        }
    }

    @Test
    void copiesAndStructs() throws ReflectiveOperationException {
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, this.data.inputs());
        assertEquals(6, this.data.in().length());
        final byte[] dest = {9, 9, 9, 9};
        // Returns the number of bytes copied, here bounded by the 4-byte destination, which then
        // holds the first four inputs.
        assertEquals(4, this.data.copyInputsTo(dest));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, dest);
        // readStruct with 7, one more than the 6 input bytes, throws.
        assertThrows(PnSServiceException.class, () -> this.data.readStruct(7));

        final Pair written = new Pair();
        written.a = -2;
        written.b = 0x01020304;
        this.data.writeStruct(written);
        // ByteBuffer's big-endian default writes -2 as FF FE ahead of 01 02 03 04, and the two
        // output bytes past the 6-byte struct stay zero.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFE, 1, 2, 3, 4, 0, 0}, this.data.outputs());
        assertEquals(8, this.data.out().length());

        // the controller echoes the outputs back as inputs
        final byte[] echo = new byte[8];
        // Copying the six struct bytes to offset 2 gives echo = 00 00 FF FE 01 02 03 04. FF is not
        // 0x80, so only the two leading bytes are removed, and the inputs equal the struct.
        System.arraycopy(this.data.outputs(), 0, echo, 2, 6);
        this.image.detach();
        this.image = ProcessImage.attach(this.service, echo, 8);
        final Pair read = this.data.readStruct(new Pair());
        assertEquals(-2, read.a);
        assertEquals(0x01020304, read.b);
    }

    @Test
    void dataItemsWriteAndReadEachTypeGroup() {
        final ProcessData.DataItem item = this.data.out().get(0);
        // The third column's boxed type is part of each assertEquals: INTEGER8 must read back as a
        // Byte and DWORD as a Long. UNSIGNED8 keeps only the low byte of 300, which is 44.
        final Object[][] cases = {
                {PnSDataType.UNSIGNED8, 300, 44},
                {PnSDataType.WORD, 65535, 65535},
                {PnSDataType.DWORD, 4294967295L, 4294967295L},
                {PnSDataType.LWORD, -1L, -1L},
                {PnSDataType.INTEGER8, -1, (byte) -1},
                {PnSDataType.INTEGER16, -2, (short) -2},
                {PnSDataType.INTEGER32, -3, -3},
                {PnSDataType.INTEGER64, -4L, -4L},
                {PnSDataType.REAL32, 2.5f, 2.5f},
                {PnSDataType.REAL64, -0.125, -0.125},
                {PnSDataType.BOOL, true, true},
        };
        // Every case writes to the same item at offset 0, so each write overwrites the last; BOOL
        // true, written last, leaves output byte 0 at 1.
        for (final Object[] c : cases) {
            item.writeValue((PnSDataType) c[0], c[1]);
            assertEquals(c[2], item.asValue((PnSDataType) c[0]), c[0].toString());
        }
        assertEquals(1, this.image.output()[0]);
        assertEquals(1, this.data.in().get(0).asValue(PnSDataType.BYTE));
        assertThrows(UnsupportedOperationException.class,
                () -> this.data.in().get(0).writeValue(PnSDataType.BOOL, true));
        assertThrows(UnsupportedOperationException.class, () -> this.data.in().set(0, (byte) 1));
        assertThrows(ClassCastException.class, () -> item.writeValue(PnSDataType.WORD, "1"));
    }

    @Test
    void mappingsAliasTheLiveImage() {
        final ByteBuffer out = this.data.outputsMapping();
        assertEquals(8, out.capacity());
        out.putShort(2, (short) 0x1234);
        assertArrayEquals(new byte[]{0, 0, 0x12, 0x34, 0, 0, 0, 0}, this.image.output());

        final ByteBuffer in = this.data.inputsMapping();
        // The input mapping spans only the 6 bytes left after the leading bytes and the padding
        // byte, and it rejects writes.
        assertEquals(6, in.capacity());
        assertEquals(0x0102, in.getShort(0));
        assertThrows(ReadOnlyBufferException.class, () -> in.put(0, (byte) 1));
    }
}
