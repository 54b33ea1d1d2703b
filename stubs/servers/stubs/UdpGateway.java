/*
 * Stand-in for the telemetry UDP gateway (udpgateway.telemetry.example, UDP 12015) that the dongle's
 * channel 1 is relayed to. It answers each datagram with its own bytes.
 */
package stubs;

import java.io.IOException;

public class UdpGateway extends UdpServer {

    public UdpGateway() throws IOException {
        super("udpgateway.telemetry.example", 12015);
    }

    @Override
    protected byte[] answer(byte[] data) {
        return data;
    }
}
