/*
 * Runs the WebAPI side of PnSService against a PnSServiceStandIn server on an ephemeral port. Each
 * test changes the server by posting to its /api and /standin paths and reads the result back
 * through the service. The tests cover connecting and rejecting bad targets, status and error-code
 * mapping, events raised by statusEx polls, alarms with acknowledgement and history, I&M data and
 * reset, and diagnostics with user records. A service built with a host and port is attached at
 * once, so no test calls connect() first.
 */
package com.calnovex.pns.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnovex.pns.PnSDiagSnapshot;
import com.calnovex.pns.enums.PnSRuntimeErrorCode;
import com.calnovex.pns.enums.PnSState;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.PnSServiceStandIn;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The WebAPI jobs through PnSService, against the service stand-in. */
class WebApiTest {

    private PnSServiceStandIn standIn;
    private int port;
    private PnSService service;

    @BeforeEach
    void startStandIn() throws IOException {
        this.standIn = new PnSServiceStandIn(0, 8, 8).start();
        this.port = this.standIn.port();
        this.service = new PnSService("127.0.0.1", this.port);
    }

    @AfterEach
    void stopStandIn() {
        this.service.close();
        this.standIn.stop();
    }

    /**
     * Fails the test unless the server answers 200.
     */
    private void post(final String pathAndQuery) throws IOException {
        StandInClient.post(this.port, pathAndQuery);
    }

    @Test
    void connectRejectsBadTargetsAndKeepsTheOldOne() throws IOException {
        assertTrue(this.service.isAttached());
        // Port 0 is refused at construction, and 70000 lies above the 65535 limit for TCP ports.
        assertThrows(PnSServiceException.class, () -> new PnSService("127.0.0.1", 0));
        assertThrows(PnSServiceException.class, () -> this.service.connect("127.0.0.1", 70000));

        final int freePort;
        // Binding port 0 and closing the socket yields a port that most likely has no listener, so
        // the connect below cannot reach anything.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        final PnSServiceException down = assertThrows(PnSServiceException.class,
                () -> this.service.connect("127.0.0.1", freePort));
        assertTrue(down.getMessage().contains("无法连接服务"), down.getMessage());
        // A failed connect keeps the previous target: the port is unchanged, and status still
        // comes from the server.
        assertEquals(this.port, this.service.port());
        assertEquals(PnSState.STOPPED, this.service.status());

        final HttpServer foreign = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        foreign.createContext("/", exchange -> {
            final byte[] body = "{\"name\":\"other\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        foreign.start();
        try {
            assertThrows(PnSServiceException.class,
                    () -> this.service.connect("localhost", foreign.getAddress().getPort()));
        } finally {
            foreign.stop(0);
        }
        assertEquals("127.0.0.1", this.service.host());
        assertEquals(this.port, this.service.port());

        this.service.close();
        assertFalse(this.service.isAttached());
        assertThrows(PnSServiceException.class, this.service::status);
    }

    @Test
    void statusReflectsTheService() throws IOException {
        assertEquals(PnSState.STOPPED, this.service.status());
        assertFalse(this.service.connected());
        assertFalse(this.service.everConnected());
        assertEquals("等待启动 IO", this.service.waitReason());

        post("/api/start");
        post("/standin/error?code=-5&message=PDI");
        post("/standin/alarm?id=a1&severity=critical");
        post("/standin/alarm?id=a2&severity=warning");
        final PnSService.ServiceStatus status = this.service.statusEx();
        assertEquals(PnSState.RUNNING, status.state());
        assertEquals("PDI", status.statusMessage());
        assertTrue(this.service.isConnected());
        // While running the wait reason is empty; errorCodeRaw keeps the server's -5, while
        // errorCodeEnum maps it to ERR_PDI.
        assertEquals("", status.waitReason());
        assertEquals(-5, this.service.errorCodeRaw());
        assertEquals(PnSRuntimeErrorCode.ERR_PDI, this.service.errorCodeEnum());
        assertEquals("PDI 交换失败 (过程数据交换错误)", this.service.errorMessage());
        assertEquals(2, this.service.alarmCount());
        // Of the two alarms, only a1 is critical.
        assertEquals(1, this.service.criticalAlarmCount());

        post("/api/stop");
        assertEquals(PnSState.STOPPED, this.service.status());
        // everConnected stays true after the stop.
        assertTrue(this.service.everConnected());
    }

    @Test
    void eventsFollowStatusChanges() throws Exception {
        final Map<String, Object> seen = new ConcurrentHashMap<>();
        // Six events are awaited: connected true and false, the two state changes, the error and
        // the link change; log events are not counted.
        final CountDownLatch latch = new CountDownLatch(6);
        final PnSEvents events = this.service.events();
        events.addConnectedChangedListener(e -> {
            seen.put("connected" + e.connected(), e.everConnected());
            latch.countDown();
        });
        events.addStateChangedListener(e -> {
            seen.put("state" + e.newState(), e.oldState());
            latch.countDown();
        });
        events.addErrorOccurredListener(e -> {
            seen.put("error", e.errorCode() + " " + e.message());
            latch.countDown();
        });
        events.addLinkChangedListener(e -> {
            seen.put("link", e.linkUp());
            latch.countDown();
        });
        events.addLoggedListener((level, text) -> seen.put("log " + text, level));

        // The first poll only records the starting state, and each later poll raises events for
        // what changed. After start and the error: STOPPED to RUNNING, connected, and error -2.
        // After the link goes down: RUNNING to STARTING, disconnected, and link down.
        this.service.statusEx();
        post("/api/start");
        post("/standin/error?code=-2&message=cfg");
        this.service.statusEx();
        post("/standin/link?up=false");
        this.service.statusEx();
        this.service.statusEx();

        assertTrue(latch.await(5, TimeUnit.SECONDS), seen.toString());
        assertEquals(true, seen.get("connectedtrue"));
        assertEquals(true, seen.get("connectedfalse"));
        assertEquals(PnSState.STOPPED, seen.get("stateRUNNING"));
        assertEquals(PnSState.RUNNING, seen.get("stateSTARTING"));
        assertEquals("-2 cfg", seen.get("error"));
        assertEquals(false, seen.get("link"));
        // Log events are outside the latch count, so a short wait gives them time to arrive.
        Thread.sleep(100);
        assertEquals(PnSEventLevel.Warn, seen.get("log 链路 Down"));
        assertEquals(PnSEventLevel.Info, seen.get("log 运行态 STOPPED → RUNNING"));
    }

    @Test
    void alarmsAreListedAcknowledgedAndKept() throws IOException {
        // The message is percent-encoded UTF-8 in the query and comes back decoded.
        post("/standin/alarm?id=a1&severity=critical&message=%E8%BF%87%E7%83%AD&source=slot1");
        post("/standin/alarm?id=a2&severity=warning&message=low");
        // Posting a2 twice yields one entry with count 2, not two entries, and the list keeps the
        // posting order.
        post("/standin/alarm?id=a2&severity=warning&message=low");
        final List<PnSService.AlarmItem> active = this.service.getAlarms();
        assertEquals(2, active.size());
        final PnSService.AlarmItem first = active.get(0);
        assertEquals("a1", first.id());
        assertEquals("critical", first.severity());
        assertEquals("过热", first.message());
        assertEquals("slot1", first.source());
        assertNotNull(first.occurredAt());
        assertEquals(2, active.get(1).count());

        this.service.ackAlarm("a1");
        assertEquals(1, this.service.diagnostics().getAlarms().size());
        // A blank id is rejected, and the error for an unknown id names that id.
        assertThrows(PnSServiceException.class, () -> this.service.ackAlarm(" "));
        final PnSServiceException unknown = assertThrows(PnSServiceException.class,
                () -> this.service.ackAlarm("nope"));
        assertTrue(unknown.getMessage().contains("nope"), unknown.getMessage());
        // ackAllAlarms returns how many alarms it acknowledged, here only a2; the history keeps
        // both acknowledged alarms.
        assertEquals(1, this.service.ackAllAlarms());
        assertTrue(this.service.getAlarms().isEmpty());
        assertEquals(2, this.service.diagnostics().getAlarmHistory().size());
    }

    @Test
    void imDataAndReset() throws IOException {
        final PnSService.ImData im = this.service.getImData();
        assertEquals("pns-standin", im.stationName());
        assertEquals(0x0C4E, im.vendorId());
        assertTrue(im.im14Supported());
        assertEquals("Hall A", im.im1TagLocation());

        post("/api/start");
        // Surrounding spaces and a capital F are accepted. The reset stops the server, drops the
        // connection and clears the tag location, while the station name stays.
        this.service.resetDevice(" Factory ");
        assertEquals(PnSState.STOPPED, this.service.status());
        assertFalse(this.service.connected());
        assertEquals("", this.service.getImData().im1TagLocation());
        assertEquals("pns-standin", this.service.getImData().stationName());
        // Other modes, such as warm or empty text, are rejected.
        assertThrows(PnSServiceException.class, () -> this.service.resetDevice("warm"));
        assertThrows(PnSServiceException.class, () -> this.service.resetDevice(""));
    }

    @Test
    void diagnosticsAndRecords() throws IOException {
        post("/api/start");
        post("/standin/link?up=false");
        post("/standin/error?code=-9");
        post("/standin/alarm?id=a1");
        // Acknowledging through the HTTP path directly, bypassing the service, still shows up in
        // the stack alarm counters checked below.
        post("/api/alarms/ack-all");
        final PnSDiagSnapshot diag = this.service.getDiag();
        assertTrue(diag.ok());
        // With IO started but the link down, the server reports Connecting and not connected, and
        // the raw -9 maps to ERR_DIAG.
        assertEquals("Connecting", diag.state());
        assertFalse(diag.linkUp());
        assertFalse(diag.connected());
        assertEquals(PnSRuntimeErrorCode.ERR_DIAG, diag.errorCodeEnum());
        // Matches the 8-byte areas the server was built with.
        assertEquals(8, diag.inputAreaLength());
        assertEquals(1, diag.stackAlarmRxCount());
        assertEquals(1, diag.stackAlarmTxAckOk());
        assertFalse(diag.timestamp().isEmpty());
        assertEquals("Connecting", this.service.diagnostics().snapshot().state());

        post("/standin/record?slot=1&subslot=1&index=100&dataHex=0a0b0c");
        post("/standin/record?slot=2&subslot=1&index=7&dataHex=FF");
        final PnSService.UserRecords records = this.service.getRecords();
        assertEquals(2, records.count());
        assertEquals(2, records.records().length);
        final PnSService.UserRecord first = records.records()[0];
        assertEquals(100, first.index());
        // length counts data bytes, three for 0a0b0c, and dataHex comes back in upper case.
        assertEquals(3, first.length());
        assertEquals("0A0B0C", first.dataHex());
        assertEquals(2, this.service.diagnostics().getRecords().records()[1].slot());
    }
}
