/*
 * Stand-in for the PnS device service, which drives the device and its controller link and is not
 * in this repository. It serves the WebAPI routes and JSON fields that PnSService sends and reads,
 * answering from state kept in memory, and a few device-side routes under /standin/ that play the
 * controller and the wire: raise an alarm, write a record, set the link up or down, set the error
 * code. Run: java stubs/PnSServiceStandIn.java [port [inputLength outputLength]]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PnSServiceStandIn {

    private final HttpServer server;
    private final int inputLength;
    private final int outputLength;

    private boolean running;
    private boolean linkUp = true;
    private boolean everConnected;
    private int errorCode;
    private String errorMessage = "";
    private final List<Alarm> alarms = new ArrayList<>();
    private final Map<String, Record> records = new LinkedHashMap<>();
    private final String[] im14 = {"Line 1 / Press", "Hall A", "2026-08-01 08:00", "PnS device"};

    private static final class Alarm {
        String id;
        String severity;
        String message;
        String source;
        OffsetDateTime occurredAt;
        int count = 1;
        boolean acknowledged;
    }

    private static final class Record {
        int slot;
        int subslot;
        int index;
        String dataHex;
    }

    public PnSServiceStandIn(final int port, final int inputLength, final int outputLength) throws IOException {
        this.inputLength = inputLength;
        this.outputLength = outputLength;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 18840;
        final PnSServiceStandIn standIn = args.length > 2
                ? new PnSServiceStandIn(port, Integer.parseInt(args[1]), Integer.parseInt(args[2]))
                : new PnSServiceStandIn(port, 8, 8);
        standIn.start();
        System.out.println("PnS 服务替身已启动: http://127.0.0.1:" + standIn.port());
    }

    public PnSServiceStandIn start() {
        this.server.start();
        return this;
    }

    public void stop() {
        this.server.stop(0);
    }

    public int port() {
        return this.server.getAddress().getPort();
    }

    private boolean connected() {
        return this.running && this.linkUp;
    }

    private String state() {
        return !this.running ? "Stopped" : this.linkUp ? "DataExchange" : "Connecting";
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        int code = 200;
        String answer;
        synchronized (this) {
            try {
                answer = this.answer(route, body, query);
                if (answer == null) {
                    code = 404;
                    answer = refusal("未知路由: " + route);
                }
            } catch (final RuntimeException ex) {
                code = 400;
                answer = refusal("请求非法: " + ex.getMessage());
            }
        }
        final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String answer(final String route, final String body, final Map<String, String> q) {
        switch (route) {
            case "GET /api/info":
                return "{\"serviceName\":\"PnS 服务替身\"}";
            case "GET /api/status":
                return this.status();
            case "POST /api/start":
                this.running = true;
                this.everConnected |= this.connected();
                return "{\"ok\":true}";
            case "POST /api/stop":
                this.running = false;
                return "{\"ok\":true}";
            case "GET /api/io":
                return this.io();
            case "GET /api/alarms":
                return this.alarms(false);
            case "GET /api/alarms/history":
                return this.alarms(true);
            case "POST /api/alarms/ack":
                return this.ack(field(body, "id"));
            case "POST /api/alarms/ack-all": {
                int count = 0;
                for (final Alarm alarm : this.alarms) {
                    if (!alarm.acknowledged) {
                        alarm.acknowledged = true;
                        count++;
                    }
                }
                return "{\"ok\":true,\"acknowledgedCount\":" + count + "}";
            }
            case "GET /api/im":
                return this.im();
            case "POST /api/reset":
                return this.reset(field(body, "mode"));
            case "GET /api/diag":
                return this.diag();
            case "GET /api/records":
                return this.records();
            case "POST /standin/alarm":
                this.raise(required(q, "id"), q.getOrDefault("severity", "warning"),
                        q.getOrDefault("message", ""), q.getOrDefault("source", ""));
                return "{\"ok\":true}";
            case "POST /standin/record":
                this.writeRecord(Integer.parseInt(required(q, "slot")), Integer.parseInt(required(q, "subslot")),
                        Integer.parseInt(required(q, "index")), required(q, "dataHex"));
                return "{\"ok\":true}";
            case "POST /standin/link":
                this.linkUp = Boolean.parseBoolean(required(q, "up"));
                this.everConnected |= this.connected();
                return "{\"ok\":true}";
            case "POST /standin/error":
                this.errorCode = Integer.parseInt(required(q, "code"));
                this.errorMessage = q.getOrDefault("message", "");
                return "{\"ok\":true}";
            default:
                return null;
        }
    }

    private String status() {
        int active = 0;
        int critical = 0;
        for (final Alarm alarm : this.alarms) {
            if (!alarm.acknowledged) {
                active++;
                if ("critical".equalsIgnoreCase(alarm.severity)) {
                    critical++;
                }
            }
        }
        final String message = this.errorCode != 0 ? this.errorMessage
                : this.connected() ? "周期数据交换中" : this.running ? "链路断开" : "从站已停止";
        final String waitReason = this.connected() ? "" : !this.linkUp ? "等待链路" : "等待启动 IO";
        return "{\"state\":" + str(this.state())
                + ",\"connected\":" + this.connected()
                + ",\"everConnected\":" + this.everConnected
                + ",\"linkUp\":" + this.linkUp
                + ",\"errorCode\":" + this.errorCode
                + ",\"statusMessage\":" + str(message)
                + ",\"waitReason\":" + str(waitReason)
                + ",\"alarmCount\":" + active
                + ",\"criticalAlarmCount\":" + critical + "}";
    }

    private String io() {
        final String iops = this.connected() ? "80" : "00";
        return "{\"inputLength\":" + this.inputLength
                + ",\"outputLength\":" + this.outputLength
                + ",\"inputIopsHex\":\"" + iops + "\",\"inputIocsHex\":\"" + iops
                + "\",\"outputIopsHex\":\"" + iops + "\",\"outputIocsHex\":\"" + iops
                + "\",\"inputValid\":" + this.connected()
                + ",\"outputValid\":" + this.connected() + "}";
    }

    private void raise(final String id, final String severity, final String message, final String source) {
        for (final Alarm alarm : this.alarms) {
            if (!alarm.acknowledged && alarm.id.equals(id)) {
                alarm.count++;
                alarm.occurredAt = OffsetDateTime.now();
                return;
            }
        }
        final Alarm alarm = new Alarm();
        alarm.id = id;
        alarm.severity = severity;
        alarm.message = message;
        alarm.source = source;
        alarm.occurredAt = OffsetDateTime.now();
        this.alarms.add(alarm);
    }

    private String alarms(final boolean history) {
        final StringBuilder sb = new StringBuilder("[");
        for (final Alarm alarm : this.alarms) {
            if (history || !alarm.acknowledged) {
                sb.append(sb.length() > 1 ? "," : "")
                        .append("{\"id\":").append(str(alarm.id))
                        .append(",\"severity\":").append(str(alarm.severity))
                        .append(",\"message\":").append(str(alarm.message))
                        .append(",\"occurredAt\":").append(str(alarm.occurredAt.toString()))
                        .append(",\"count\":").append(alarm.count)
                        .append(",\"source\":").append(str(alarm.source)).append('}');
            }
        }
        return sb.append(']').toString();
    }

    private String ack(final String id) {
        for (final Alarm alarm : this.alarms) {
            if (!alarm.acknowledged && alarm.id.equals(id)) {
                alarm.acknowledged = true;
                return "{\"ok\":true}";
            }
        }
        return refusal("无此活动报警: " + id);
    }

    private String im() {
        return "{\"vendorId\":" + 0x0C4E + ",\"deviceId\":" + 0x0101
                + ",\"orderId\":\"PNS-SI-0001\",\"serialNumber\":\"SI000001\""
                + ",\"hardwareRevision\":\"1\",\"softwareRevision\":\"V1.0.0\""
                + ",\"stationName\":\"pns-standin\",\"productName\":\"PnS 服务替身\""
                + ",\"imSupported\":\"I&M0-4\",\"im14Supported\":true,\"imNote\":\"\""
                + ",\"im1TagFunction\":" + str(this.im14[0]) + ",\"im1TagLocation\":" + str(this.im14[1])
                + ",\"im2Date\":" + str(this.im14[2]) + ",\"im3Descriptor\":" + str(this.im14[3])
                + ",\"im4SignatureHex\":\"\",\"projectOrderNumber\":\"PNS-SI-0001\""
                + ",\"projectHardwareRelease\":\"1\",\"projectSoftwareRelease\":\"V1.0.0\"}";
    }

    private String reset(final String mode) {
        if (!"communication".equals(mode) && !"factory".equals(mode)) {
            return refusal("未知复位模式: " + mode);
        }
        this.running = false;
        if ("factory".equals(mode)) {
            Arrays.fill(this.im14, "");
        }
        return "{\"ok\":true}";
    }

    private String diag() {
        int acknowledged = 0;
        for (final Alarm alarm : this.alarms) {
            acknowledged += alarm.acknowledged ? 1 : 0;
        }
        return "{\"ok\":true,\"sharedMemoryMapped\":false,\"message\":\"\""
                + ",\"state\":" + str(this.state())
                + ",\"linkUp\":" + this.linkUp
                + ",\"connected\":" + this.connected()
                + ",\"errorCode\":" + this.errorCode
                + ",\"inputAreaLength\":" + this.inputLength
                + ",\"outputAreaLength\":" + this.outputLength
                + ",\"stackAlarmRxCount\":" + this.alarms.size()
                + ",\"stackAlarmTxAckOk\":" + acknowledged
                + ",\"timestamp\":" + str(OffsetDateTime.now().toString()) + "}";
    }

    private void writeRecord(final int slot, final int subslot, final int index, final String dataHex) {
        if (dataHex.length() % 2 != 0 || !dataHex.matches("[0-9A-Fa-f]*")) {
            throw new IllegalArgumentException("dataHex 非法: " + dataHex);
        }
        final Record record = new Record();
        record.slot = slot;
        record.subslot = subslot;
        record.index = index;
        record.dataHex = dataHex.toUpperCase(Locale.ROOT);
        this.records.put(slot + "/" + subslot + "/" + index, record);
    }

    private String records() {
        final StringBuilder sb = new StringBuilder("{\"records\":[");
        for (final Record r : this.records.values()) {
            sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",")
                    .append("{\"slot\":").append(r.slot)
                    .append(",\"subslot\":").append(r.subslot)
                    .append(",\"index\":").append(r.index)
                    .append(",\"length\":").append(r.dataHex.length() / 2)
                    .append(",\"dataHex\":").append(str(r.dataHex)).append('}');
        }
        return sb.append("],\"count\":").append(this.records.size())
                .append(",\"timestamp\":").append(str(OffsetDateTime.now().toString())).append('}').toString();
    }

    private static String field(final String json, final String name) {
        final Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                .matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    private static String refusal(final String message) {
        return "{\"ok\":false,\"message\":" + str(message) + "}";
    }

    private static String required(final Map<String, String> query, final String name) {
        final String value = query.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("缺少参数 " + name);
        }
        return value;
    }

    private static Map<String, String> parseQuery(final String raw) {
        final Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (final String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    private static String str(final String text) {
        final StringBuilder sb = new StringBuilder("\"");
        for (final char ch : text.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }
}
