/*
 * Runs BlueToothConnectService against a Dongle and checks what it reports through the
 * ServiceInterface fields and the EventService starts it asks for. The tests cover connecting, the
 * answer to a repeated request, and the events for service start and stop. They also check that
 * start commands return before the connection is made, that a failing first socket falls back, and
 * that the app mode is read from a stub config server after the health answer.
 */
package com.elsavik.plugins.backgroundservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;

import stubs.ConfigServer;

/** BlueToothConnectService's connection to the dongle and what it reports. */
@RunWith(RobolectricTestRunner.class)
public class ConnectServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * connectionResponse is written by the service, so tests read it, and reset it to null to see
     * a fresh report.
     */
    private final ServiceInterface callbacks = new ServiceInterface();
    private Dongle dongle;

    @Before
    public void setUp() throws Exception {
        callbacks.init();
        dongle = new Dongle("4821");
    }

    @After
    public void tearDown() {
        dongle.close();
    }

    @Test
    public void connectingAsksForHealthAndReportsTheDeviceFound() throws Exception {
        dongle.connect();
        assertTrue(BlueToothConnectService.isDeviceConnected);
        assertTrue(Await.until(() -> "DEVICE_FOUND".equals(callbacks.connectionResponse), 2000));
        // The reported name is the bare serial, 4821.
        assertEquals("4821", ServiceInterface.BTName);
        // the service reuses one intent for its events; the last one asked for is the connection
        assertEquals("E03/3004", event(Dongle.nextStarted(EventService.class)));

        // a second request while connected is answered with "already connected" (7)
        callbacks.connectionResponse = null;
        // The repeated request is answered by the time startCommand returns, so the response is
        // checked without polling.
        dongle.service.withIntent(new Intent().putExtra("actionType", "Device_Found").putExtra("deviceAddress", Dongle.ADDRESS)).startCommand(0, 2);
        assertEquals("CONNECTED", callbacks.connectionResponse);

        // stopping the service ends the link with the disconnect event (2)
        dongle.service.destroy();
        dongle.service = null;
        assertEquals("DISCONNECTED", callbacks.connectionResponse);
        assertFalse(BlueToothConnectService.isDeviceConnected);
    }

    @Test
    public void serviceStartAndStopAreEvents() {
        Intent notFound = new Intent().putExtra("actionType", "Device_Not_Found");
        ServiceController<BlueToothConnectService> service = Robolectric.buildService(BlueToothConnectService.class, notFound).create();
        // Creating the service alone asks for E07/7001; destroying it asks for E07/7002.
        assertEquals("E07/7001", event(Dongle.nextStarted(EventService.class)));
        service.startCommand(0, 1);
        // Device_Not_Found is reported as DEVICE_NOT_FOUND, and the service stops itself.
        assertEquals("DEVICE_NOT_FOUND", callbacks.connectionResponse);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals("E07/7002", event(Dongle.nextStarted(EventService.class)));
    }

    @Test
    public void startCommandsReturnAtOnceAndOnlyAConnectionAttemptHoldsTheGuard() throws Exception {
        // a disconnect while nothing is connected starts no connection
        Robolectric.buildService(BlueToothConnectService.class, new Intent().putExtra("actionType", "Device_DisConnected")).create().startCommand(0, 1);
        // isConnectionRunning stays false because no connection attempt was made.
        assertFalse(BlueToothConnectService.isConnectionRunning);

        long started = System.currentTimeMillis();
        dongle.service = Robolectric.buildService(BlueToothConnectService.class,
                new Intent().putExtra("actionType", "Device_Found").putExtra("deviceAddress", Dongle.ADDRESS)).create().startCommand(0, 1);
        // startCommand must return within 1 s; the health request [5,1,300] is then awaited
        // separately.
        assertTrue(System.currentTimeMillis() - started < 1000);
        assertTrue(dongle.awaitWritten("[5,1,300]"));
    }

    @Test
    public void aSocketThatWillNotConnectFallsBackToAnotherOne() throws Exception {
        // Connect on the socket created for the service record is made to throw, so the service
        // has to reach the dongle some other way.
        shadowOf(dongle.device.createRfcommSocketToServiceRecord(null)).setConnectException(new IOException("refused"));
        try {
            // Dongle.connect may fail its own check here; its AssertionError is ignored and the
            // result is judged by the reports below.
            dongle.connect();
        } catch (AssertionError expected) {
            // the health request went out over the fallback socket
        }
        assertTrue(Await.until(() -> "DEVICE_FOUND".equals(callbacks.connectionResponse), 3000));
        assertTrue(BlueToothConnectService.isDeviceConnected);
    }

    @Test
    public void appModeComesFromTheConfigServerWithAnEventWhenItChanges() throws Exception {
        ConfigServer config = new ConfigServer();
        try {
            // The config server holds mode 3 for serial 4821, which the service picks up after the
            // health answer below.
            config.setMode("4821", "3");
            dongle.connect();
            dongle.send("[5,2,300,6,FW1,CFG1,x,y,7,AABBCCDDEEFF]");
            assertTrue(Await.until(() -> ProcessSPPData.APP_MODE == 3, 4000));
            assertEquals("3", SharedCommonStorage.getString(context, "APP_MODE"));
            // The 300 ms pause lets the mode-change event be recorded before the queue is drained.
            Thread.sleep(300);
            String changed = null;
            Intent next;
            // Every recorded EventService start is read and the last E08 one is kept; its code,
            // previous mode and current mode must be 8001, 1 and 3.
            while ((next = Dongle.nextStarted(EventService.class)) != null) {
                if ("E08".equals(next.getStringExtra("EventType"))) {
                    changed = next.getStringExtra("EventCode") + " " + next.getStringExtra("PrevMode") + " " + next.getStringExtra("CurrentMode");
                }
            }
            assertEquals("8001 1 3", changed);

            // the same mode again changes nothing
            BlueToothConnectService.getInstance().getAppConfigFromServer();
            // Called directly on the running instance, an unchanged mode asks for no event.
            assertNull(Dongle.nextStarted(EventService.class));

            // nor does a server that cannot be reached
            config.close();
            BlueToothConnectService.getInstance().getAppConfigFromServer();
            // An unreachable server leaves APP_MODE and the stored value at 3 and asks for no
            // event.
            assertEquals(3, ProcessSPPData.APP_MODE);
            assertEquals("3", SharedCommonStorage.getString(context, "APP_MODE"));
            assertNull(Dongle.nextStarted(EventService.class));
        } finally {
            config.close();
        }
    }

    private static String event(Intent intent) {
        // A missing event fails here as an assertion rather than a NullPointerException.
        assertNotNull(intent);
        return intent.getStringExtra("EventType") + "/" + intent.getStringExtra("EventCode");
    }
}
