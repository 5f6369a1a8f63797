import com.calnovex.pns.PnSDiagSnapshot;
import com.calnovex.pns.service.PnSService;
import com.calnovex.pns.utils.ProcessDataCodec;

import java.util.List;

/**
 * 示例: 经 WebAPI 连接 PnS 服务, 读取状态、I&M、报警、诊断与记录, 并用原生核心编码一个值。
 * 用法: java -cp "target/classes:target/lib/*" example/PnSExample.java [host [port]]
 */
public final class PnSExample {

    public static void main(final String[] args) {
        final String host = args.length > 0 ? args[0] : "127.0.0.1";
        // Integer.parseInt throws NumberFormatException for a non-numeric port argument, which
        // ends the program before any connection is made.
        final int port = args.length > 1 ? Integer.parseInt(args[1]) : PnSService.DEFAULT_PORT;
        try (PnSService service = new PnSService(host, port)) {
            final PnSService.ServiceStatus status = service.statusEx();
            System.out.println("状态: " + status.state() + ", 已连接=" + status.connected()
                    + ", 错误码=" + status.errorCode() + " (" + service.errorMessage() + ")");
            System.out.println("站名: " + service.getImData().stationName());

            final List<PnSService.AlarmItem> alarms = service.getAlarms();
            System.out.println("活动报警: " + alarms.size());
            for (final PnSService.AlarmItem alarm : alarms) {
                System.out.println("  " + alarm.id() + " [" + alarm.severity() + "] " + alarm.message()
                        + " @ " + alarm.occurredAt());
            }
            if (!alarms.isEmpty()) {
                // Only the first alarm is acknowledged; the loop above printed every alarm from
                // the list fetched before this acknowledgement.
                service.ackAlarm(alarms.get(0).id());
                System.out.println("已确认报警 " + alarms.get(0).id());
            }

            final PnSDiagSnapshot diag = service.diagnostics().snapshot();
            System.out.println("诊断: " + diag);

            final PnSService.UserRecords records = service.getRecords();
            System.out.println("记录: " + records.count());
            for (final PnSService.UserRecord record : records.records()) {
                System.out.println("  " + record.slot() + "/" + record.subslot() + " #" + record.index()
                        + ": " + record.dataHex());
            }
        }
        final byte[] encoded = ProcessDataCodec.uInt32(0x12345678L);
        System.out.printf("UInt32 0x12345678 编码: %02X %02X %02X %02X%n",
                encoded[0], encoded[1], encoded[2], encoded[3]);
    }
}
