package com.calnovex.pns.service;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ParseAddressTest {

    private static void assertAddress(final String text, final PnSService.PnSServiceArea area,
                                      final int offset, final int bit, final int length) {
        final PnSService.Address addr = PnSService.parseAddress(text);
        // assertAll reports every mismatching field under the address text instead of stopping at
        // the first mismatch.
        assertAll(text,
                () -> assertEquals(area, addr.area),
                () -> assertEquals(offset, addr.byteOffset),
                () -> assertEquals(bit, addr.bit),
                () -> assertEquals(length, addr.length));
    }

    @Test
    void bitByteWordAndDoubleWordForms() {
        assertAddress("Q124.3", PnSService.PnSServiceArea.OUTPUT, 124, 3, 1);
        assertAddress("IW10", PnSService.PnSServiceArea.INPUT, 10, -1, 2);
        assertAddress("QD8", PnSService.PnSServiceArea.OUTPUT, 8, -1, 4);
        assertAddress("IB0", PnSService.PnSServiceArea.INPUT, 0, -1, 1);
        assertAddress("I0", PnSService.PnSServiceArea.INPUT, 0, -1, 1);
    }

    @Test
    void rejectsUnsupportedAreasAndMalformedText() {
        for (final String text : new String[]{
                "DB1.DBX0.0", "M0.0", "X0", "I.0", "I0.", "I0.9", "I65536", "iw10", ""}) {
            assertThrows(PnSServiceException.class, () -> PnSService.parseAddress(text), text);
        }
    }
}
