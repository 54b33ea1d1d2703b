package com.elsavik.plugins.backgroundservice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The OBD-II dongle, played through Robolectric's Bluetooth shadows: the app's RFCOMM socket is
 * the shadow's shared one, whose pipes carry the dongle's frames in and the app's frames out.
 */
final class Dongle {

    static final String ADDRESS = "00:11:22:33:44:55";

    final String serial;
    final BluetoothDevice device;
    private final OutputStream toApp;
    private final StringBuffer written = new StringBuffer();
    ServiceController<BlueToothConnectService> service;

    Dongle(String serial) throws IOException {
        this.serial = serial;
        // the app's adapter, which it keeps from its first use
        BluetoothAdapter adapter = BlueToothConnectService.btAdapter;
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("DL-" + serial);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        toApp = shadowOf(socket).getInputStreamFeeder();
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        Thread drain = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                int count;
                while ((count = fromApp.read(buffer)) > 0) {
                    written.append(new String(buffer, 0, count, StandardCharsets.ISO_8859_1));
                }
            } catch (IOException e) {
                // socket closed
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /** Found by discovery as a registered device; the receiver's request starts the connect service. */
    Dongle connect() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BluetoothBroadcastReceiver.registerDevice(new JSONArray().put(serial), app);
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        service = Robolectric.buildService(BlueToothConnectService.class, nextStarted(BlueToothConnectService.class)).create().startCommand(0, 1);
        if (!awaitWritten("[5,1,300]")) {
            throw new AssertionError("no health request reached the dongle");
        }
        return this;
    }

    /** The dongle sends a frame to the app. */
    void send(String frame) throws IOException {
        send(frame.getBytes(StandardCharsets.ISO_8859_1));
    }

    void send(byte[] frame) throws IOException {
        toApp.write(frame);
        toApp.flush();
    }

    /** Everything the app has written to the dongle so far. */
    String written() {
        return written.toString();
    }

    boolean awaitWritten(String frame) throws InterruptedException {
        return Await.until(() -> written.indexOf(frame) >= 0, 4000);
    }

    /** Ends the connection as Android does when the service is stopped. */
    void close() {
        if (service != null) {
            service.destroy();
        }
        BluetoothBroadcastReceiver.connectTrigger = 0;
        Bluetooth.devicesToConnect = new JSONArray();
        Bluetooth.remoteBTdevicename = "";
    }

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service start that the app asked for of this class; others are passed over. */
    static Intent nextStarted(Class<?> serviceClass) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(serviceClass.getName()));
        return intent;
    }
}
