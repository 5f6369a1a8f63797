/*
 * Checks PnSService's process-data rules on an in-memory image from ProcessImage: area-wide reads
 * and writes, I/Q address access, typed items, and status and events read from the image. The area
 * starts with two bytes the reader skips and up to four 0x80 bytes it also drops, followed here by
 * eight input bytes. The output is 8 bytes placed after the buffer header. Writes land in the
 * output payload and set the write flag, and reads decode multibyte values big-endian.
 */
package com.calnovex.pns.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jna.Pointer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Process-data rules of PnSService (jobs 13-16) on an in-memory image. */
class ProcessImageRulesTest {

    /** Two leading bytes and two 0x80 bytes, then the 8 input bytes 01 02 FF FE FF FF FF FE. */
    static final byte[] AREA = {0x11, 0x22, (byte) 0x80, (byte) 0x80,
            0x01, 0x02, (byte) 0xFF, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE};
    /**
     * The inputs as the service should report them, with 0x11 0x22 and both 0x80 bytes removed;
     * the leading bytes are non-zero, so their removal does not depend on their value.
     */
    static final byte[] INPUTS = {0x01, 0x02, (byte) 0xFF, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE};

    private final PnSService service = new PnSService();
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

    @Test
    void byAreaWritesLandAfterTheBufferHeaderAndReadsStripTheLeadingBytes() {
        this.service.write(new byte[]{1, 2, 3});
        // setByte keeps only the low 8 bits, so 300 is stored as 44 at output offset 5.
        this.service.setByte(5, 300);
        assertArrayEquals(new byte[]{1, 2, 3, 0, 0, 44, 0, 0}, this.image.output());
        // The writes above have set the image's write flag to 1.
        assertEquals(1, this.image.memory.getInt(ProcessImage.OFFSET_WRITE_FLAG));
        assertArrayEquals(new byte[]{1, 2, 3, 0, 0, 44, 0, 0}, this.service.getIo()[0]);
        assertArrayEquals(INPUTS, this.service.read());
        assertArrayEquals(INPUTS, this.service.readArea(PnSService.PnSServiceArea.INPUT));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFE},
                this.service.readArea(PnSService.PnSServiceArea.INPUT, 2, 2));

        final Pointer[] ptr = new Pointer[1];
        final int[] len = new int[1];
        // The one-element arrays act as out-parameters for a pointer to a live 8-byte payload and
        // its length.
        assertTrue(this.service.tryGetLiveIoPayload(false, ptr, len));
        assertEquals(8, len[0]);
        assertEquals(0x01, ptr[0].getByte(0));

        // Offset 8 is one past the 8-byte output; 6 + 4 = 10 runs past the 8 inputs; inputs take
        // no writes; an empty write is rejected.
        assertThrows(PnSServiceException.class, () -> this.service.setByte(8, 1));
        assertThrows(PnSServiceException.class,
                () -> this.service.readArea(PnSService.PnSServiceArea.INPUT, 6, 4));
        assertThrows(PnSServiceException.class,
                () -> this.service.writeArea(PnSService.PnSServiceArea.INPUT, 0, new byte[]{1}));
        assertThrows(PnSServiceException.class, () -> this.service.write(new byte[0]));
    }

    @Test
    void atMostFourPaddingBytesAreStripped() throws ReflectiveOperationException {
        this.image.detach();
        final byte[] area = {0, 0, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0x05};
        this.image = ProcessImage.attach(this.service, area, 8);
        // The two leading bytes are skipped and four 0x80 bytes are removed; the fifth 0x80 is
        // kept as data.
        assertArrayEquals(new byte[]{(byte) 0x80, 0x05}, this.service.read());
    }

    @Test
    void byAddressBitsAndBigEndianWords() {
        this.service.setByte(0, 0x41);
        // Setting bit 3 ORs 0x08 into 0x41, giving 0x49; clearing bit 0 then gives 0x48, so bit 0
        // is the least significant bit.
        this.service.writeBool("Q0.3", true);
        assertEquals(0x49, this.image.output()[0]);
        this.service.writeBool("Q0.0", false);
        assertEquals(0x48, this.image.output()[0]);
        assertTrue(this.service.readBool("Q0.3"));
        // Input byte 0 is 0x01, so only its bit 0 is set.
        assertTrue(this.service.readBool("I0.0"));
        assertFalse(this.service.readBool("I0.1"));

        this.service.writeInt16("QW2", (short) -2);
        this.service.writeInt32("QD4", 0x12345678);
        assertArrayEquals(new byte[]{0x48, 0, (byte) 0xFF, (byte) 0xFE, 0x12, 0x34, 0x56, 0x78},
                this.image.output());
        assertEquals(-2, this.service.readInt16("QW2"));
        assertEquals(0x12345678, this.service.readInt32("QD4"));
        // IW2 reads the input bytes FF FE as -2, and ID4 reads FF FF FF FE as -2.
        assertEquals(-2, this.service.readInt16("IW2"));
        assertEquals(-2, this.service.readInt32("ID4"));

        // The address width must match the call, so bit, word and byte addresses fail for 16-bit,
        // 32-bit and bool access. Inputs reject writes, and ID6 would need bytes 6..9 of 8.
        assertThrows(PnSServiceException.class, () -> this.service.readInt16("Q0.1"));
        assertThrows(PnSServiceException.class, () -> this.service.writeInt32("QW0", 1));
        assertThrows(PnSServiceException.class, () -> this.service.readBool("QB0"));
        assertThrows(PnSServiceException.class, () -> this.service.writeBool("I0.0", true));
        assertThrows(PnSServiceException.class, () -> this.service.readInt32("ID6"));
    }

    @Test
    void itemsRoundTripThroughTheNativeCodec() {
        this.service.out(0).asFloat(-7.25f);
        assertEquals(-7.25f, this.service.out(0).asFloat());
        this.service.out(0).asInt64(-3L);
        assertEquals(-3L, this.service.out(0).asInt64());
        this.service.out(0).asDouble(Math.E);
        assertEquals(Math.E, this.service.out(0).asDouble());
        // The double written last fills all 8 output bytes, most significant byte first.
        assertArrayEquals(new byte[]{0x40, 0x05, (byte) 0xBF, 0x0A, (byte) 0x8B, 0x14, 0x57, 0x69},
                this.image.output());

        // Byte 7 holds 0x69; clearing bit 0 gives 0x68, and setting bit 1 gives 0x6A.
        this.service.out(7).setBit(0, false);
        this.service.out(7).setBit(1, true);
        assertEquals(0x6A, this.image.output()[7]);
        assertTrue(this.service.in(0).asBool());
        assertEquals(65534, this.service.in(2).asUInt16());

        assertThrows(PnSServiceException.class, () -> this.service.in(0).asInt8((byte) 1));
        assertThrows(PnSServiceException.class, () -> this.service.in(0).setBit(0, true));
        // A double at offset 4 would need bytes 4..11 of an 8-byte output; a negative index is
        // refused outright.
        assertThrows(PnSServiceException.class, () -> this.service.out(4).asDouble());
        assertThrows(PnSServiceException.class, () -> this.service.out(-1));
    }

    @Test
    void mappedStatusTakesNoErrorCodeFromTheTimestamp() {
        final List<Integer> errors = new CopyOnWriteArrayList<>();
        this.service.events().addErrorOccurredListener(e -> errors.add(e.errorCode()));
        // Changes the 8 bytes at offset 48, which the test name calls a timestamp. Neither
        // statusEx nor errorCodeRaw may read an error code from them, and no error event may fire.
        this.image.memory.setLong(48, 0x0000_0001_0000_0007L);
        assertEquals(0, this.service.statusEx().errorCode());
        this.image.memory.setLong(48, 0x0000_0001_0000_0008L);
        assertEquals(0, this.service.errorCodeRaw());
        assertEquals(List.of(), errors);
    }

    @Test
    void connectionChangesReachAListenerInOrder() throws InterruptedException {
        final List<Boolean> seen = new CopyOnWriteArrayList<>();
        final CountDownLatch both = new CountDownLatch(2);
        this.service.events().addConnectedChangedListener(e -> {
            if (e.connected()) {
                try {
                    // The delay on the first event gives the later disconnect event room to
                    // overtake it; the expected order shows that it does not.
                    Thread.sleep(300);
                } catch (final InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
            seen.add(e.connected());
            both.countDown();
        });
        // The first poll sets the baseline and raises no event; the int at offset 24 then drives
        // the connected flag up and back down.
        this.service.statusEx();
        this.image.memory.setInt(24, 1);
        this.service.statusEx();
        this.image.memory.setInt(24, 0);
        this.service.statusEx();
        assertTrue(both.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(true, false), seen);
    }
}
