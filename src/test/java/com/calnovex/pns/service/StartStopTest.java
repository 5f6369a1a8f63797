/*
 * Checks that start and stop drive both the PnSServiceStandIn server's state and the IO status,
 * with an image attached by ProcessImage. Each test gets a server on an ephemeral port and a
 * service connected to it. start fails until an image is attached. PnSScope.of leaves IO started
 * and closing the scope stops it, while polling ioStatus raises IoStatusChanged events that carry
 * the bad IOPS count.
 */
package com.calnovex.pns.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnovex.pns.PnSIoStatus;
import com.calnovex.pns.enums.PnSState;
import com.calnovex.pns.sugar.PnSScope;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.PnSServiceStandIn;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Starting and stopping IO exchange and the IO status (jobs 13-14), with an in-memory image. */
class StartStopTest {

    private PnSServiceStandIn standIn;
    private PnSService service;

    @BeforeEach
    void connect() throws IOException {
        this.standIn = new PnSServiceStandIn(0, 8, 8).start();
        this.service = new PnSService("127.0.0.1", this.standIn.port());
    }

    @AfterEach
    void close() {
        this.service.close();
        this.standIn.stop();
    }

    /** The service's own state, read over HTTP by a second instance. */
    private PnSState serviceState() {
        // A second instance asks the server over HTTP, so the result reflects the service rather
        // than this test instance's local flag.
        try (PnSService reader = new PnSService("127.0.0.1", this.standIn.port())) {
            return reader.status();
        }
    }

    @Test
    void startAndStopDriveTheServiceAndTheIoStatus() throws Exception {
        final PnSServiceException noImage = assertThrows(PnSServiceException.class, this.service::start);
        assertTrue(noImage.getMessage().contains("过程数据未就绪, 无法启用 IO"), noImage.getMessage());
        assertFalse(this.service.isStarted());
        // Without an image the IO status carries no input IOPS.
        assertEquals(0, this.service.ioStatus().inputIops().length);

        // Area 00 00 01 02 leaves 01 02 as the inputs once the leading bytes are skipped; the
        // output is 4 bytes.
        final ProcessImage image = ProcessImage.attach(this.service, new byte[]{0, 0, 1, 2}, 4);
        try {
            this.service.start();
            assertTrue(this.service.isStarted());
            assertEquals(PnSState.RUNNING, this.serviceState());
            final PnSIoStatus good = this.service.diagnostics().ioStatus();
            assertTrue(good.allGood(), good.toString());

            this.service.setByte(0, 7);
            assertTrue(this.service.stopChecked());
            assertFalse(this.service.isStarted());
            assertEquals(PnSState.STOPPED, this.serviceState());
            // Stopping leaves the output image as it was, so the 7 written while running is still
            // there.
            assertEquals(7, image.output()[0]);

            try (PnSScope scope = PnSScope.of(this.service)) {
                assertTrue(scope.getService().isStarted());
                assertEquals(PnSState.RUNNING, this.serviceState());
            }
            assertFalse(this.service.isStarted());
            assertEquals(PnSState.STOPPED, this.serviceState());

            final PnSScope unreachable = PnSScope.of(this.service);
            this.standIn.stop();
            // With the server gone, closing the scope fails on the stop request, and the service
            // still counts itself started.
            final PnSServiceException failed = assertThrows(PnSServiceException.class, unreachable::close);
            assertTrue(failed.getMessage().contains("POST /api/stop 失败"), failed.getMessage());
            assertTrue(this.service.isStarted());
        } finally {
            image.detach();
        }
    }

    @Test
    void ioStatusEventsFollowTheIops() throws Exception {
        final BlockingQueue<Integer> bad = new ArrayBlockingQueue<>(4);
        this.service.events().addIoStatusChangedListener(e -> bad.add(e.iopsBad()));
        final ProcessImage image = ProcessImage.attach(this.service, new byte[]{0, 0, 1, 2}, 4);
        try {
            this.service.start();
            // This first poll after start sets the baseline that later polls compare against.
            this.service.ioStatus();
            StandInClient.post(this.standIn.port(), "/standin/link?up=false");
            final PnSIoStatus down = this.service.ioStatus();
            assertFalse(down.inputDataGood());
            // Taking the link down makes the next poll report 2 bad IOPS; bringing it back up
            // reports 0.
            assertEquals(2, bad.poll(5, TimeUnit.SECONDS));
            StandInClient.post(this.standIn.port(), "/standin/link?up=true");
            assertTrue(this.service.ioStatus().allGood());
            assertEquals(0, bad.poll(5, TimeUnit.SECONDS));
            this.service.stop();
        } finally {
            image.detach();
        }
    }
}
