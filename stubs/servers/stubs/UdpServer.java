/*
 * Base of the UDP stand-ins in stubs/: binds the port at the address that the server's host name
 * resolves to (stubs/hosts points every name the app uses at this machine), keeps each datagram it
 * receives and sends back the answer that the subclass computes from it.
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class UdpServer extends Thread {

    private final DatagramSocket socket;
    private final List<String> received = new CopyOnWriteArrayList<>();

    protected UdpServer(String host, int port) throws IOException {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        setDaemon(true);
        start();
    }

    /** The bytes sent back to the sender of data, or null for no answer. */
    protected abstract byte[] answer(byte[] data);

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] data = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), packet.getOffset(), data, 0, data.length);
                received.add(new String(data, StandardCharsets.ISO_8859_1));
                byte[] reply = answer(data);
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Every datagram received so far, oldest first. */
    public List<String> received() {
        return received;
    }

    /** Waits up to timeoutMs for a received datagram that contains text. */
    public String await(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (String datagram : received) {
                if (datagram.contains(text)) {
                    return datagram;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public void close() {
        socket.close();
    }
}
