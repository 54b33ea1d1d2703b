/*
 * Stand-in for the monitoring server (AppConfig's udp-monitor.example, UDP 8800) that takes the
 * heartbeat and event records. It keeps each record and acks it with the record's first comma
 * field, the key by which the app deletes the stored row.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MonitoringServer extends UdpServer {

    public MonitoringServer() throws IOException {
        super("udp-monitor.example", 8800);
    }

    @Override
    protected byte[] answer(byte[] data) {
        String record = new String(data, StandardCharsets.UTF_8);
        return record.split(",")[0].getBytes(StandardCharsets.UTF_8);
    }
}
