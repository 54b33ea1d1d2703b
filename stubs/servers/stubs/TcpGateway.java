/*
 * Stand-in for the telemetry TCP gateway (gateway.telemetry.example, TCP 9001) that the dongle's
 * channel 2 is relayed to. It answers what it receives with the same bytes, and send() writes a
 * line of its own (such as a "#SET,UPDT,<version>$" firmware command) to the connected app.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TcpGateway extends Thread {

    private final ServerSocket server;
    private final StringBuffer received = new StringBuffer();
    private volatile Socket client;

    public TcpGateway() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("gateway.telemetry.example"), 9001));
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                client = socket;
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    received.append(new String(buffer, 0, count, StandardCharsets.ISO_8859_1));
                    synchronized (this) {
                        out.write(buffer, 0, count);
                        out.flush();
                    }
                }
            } catch (IOException e) {
                // client gone or server closed
            }
        }
    }

    /** Everything received from the app so far. */
    public String received() {
        return received.toString();
    }

    /** Waits up to timeoutMs for an app to connect, then writes text to it. */
    public void send(String text, long timeoutMs) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (client == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        synchronized (this) {
            OutputStream out = client.getOutputStream();
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }

    public void close() throws IOException {
        server.close();
        if (client != null) {
            client.close();
        }
    }
}
