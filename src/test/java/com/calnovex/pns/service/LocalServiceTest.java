package com.calnovex.pns.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnovex.pns.enums.PnSErr;
import com.calnovex.pns.enums.PnSState;
import org.junit.jupiter.api.Test;
import stubs.PnSServiceStandIn;

/** The local default service, 127.0.0.1:18840: the no-argument connect and the static checks. */
class LocalServiceTest {

    @Test
    void noArgumentConnectAndStaticChecksFollowTheLocalService() throws Exception {
        // The server must hold the default port itself, because both the no-argument constructor
        // and the static queries go there.
        final PnSServiceStandIn standIn = new PnSServiceStandIn(PnSService.DEFAULT_PORT, 8, 8).start();
        try (PnSService service = new PnSService()) {
            assertFalse(service.isAttached());
            service.connect();
            assertEquals("127.0.0.1", service.host());
            assertEquals(PnSService.DEFAULT_PORT, service.port());
            assertEquals(PnSState.STOPPED, service.status());

            assertTrue(PnSService.isServiceReady());
            assertFalse(PnSService.serviceConnected());
            assertEquals(PnSState.STOPPED, PnSService.serviceState());
            assertEquals("等待启动 IO", PnSService.serviceWaitReason());
            assertEquals("从站已停止", PnSService.serviceStatusMessage());

            StandInClient.post(PnSService.DEFAULT_PORT, "/api/start");
            // Waits IO_SNAPSHOT_CACHE_MS plus 10 ms so the static queries report the started state
            // rather than the earlier STOPPED answer.
            Thread.sleep(PnSService.IO_SNAPSHOT_CACHE_MS + 10);
            assertTrue(PnSService.serviceConnected());
            assertEquals(PnSState.RUNNING, PnSService.serviceState());
            assertEquals("周期数据交换中", PnSService.serviceWaitReason());
        } finally {
            standIn.stop();
        }

        // The same wait lets the static queries notice that the server has gone.
        Thread.sleep(PnSService.IO_SNAPSHOT_CACHE_MS + 10);
        assertFalse(PnSService.serviceConnected());
        assertEquals(PnSState.UNKNOWN, PnSService.serviceState());
        assertEquals("服务未就绪", PnSService.serviceWaitReason());
        assertEquals("服务未就绪", PnSService.serviceStatusMessage());
        assertEquals("服务未就绪", PnSService.lastError());
        assertEquals(PnSErr.UNKNOWN, PnSService.lastErrorCode());
    }
}
