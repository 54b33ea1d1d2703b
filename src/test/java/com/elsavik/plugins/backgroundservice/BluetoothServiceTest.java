/*
 * Drives BluetoothService the way the web app does: each action is a JSON config string in an
 * intent passed straight to onStartCommand. Results are read back by polling doWork, whose JSON
 * holds the connection state plus any result not yet read. Each test creates a Dongle with serial
 * 4821 and connects it only where a live link is needed. The tests cover VIN and data requests,
 * authentication frames, pairing and the registration lists in BluetoothReceiverStorage and
 * SharedStorage, connect triggers, debug logging and stored items.
 */
package com.elsavik.plugins.backgroundservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

/** The plug-in's actions as the web app sends them, and the results it polls. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {

    private Context context;
    private BluetoothService service;
    private Dongle dongle;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The service is created but never started, so actions run only through the direct
        // onStartCommand calls.
        service = Robolectric.buildService(BluetoothService.class).create().get();
        dongle = new Dongle("4821");
    }

    @After
    public void tearDown() {
        dongle.close();
    }

    private void action(String action, String data) {
        // data is inserted as raw JSON text, so it must already be a valid JSON value such as {}.
        Intent intent = new Intent(context, BluetoothService.class)
                .putExtra("config", "{\"action\":\"" + action + "\",\"data\":" + data + "}");
        service.onStartCommand(intent, 0, 1);
    }

    @Test
    public void getVinSendsTheRequestAndReportsTheVinOnce() throws Exception {
        dongle.connect();
        action("GET_VIN", "{}");
        assertTrue(dongle.awaitWritten("[5,1,260]"));
        dongle.send("[5,2,260,1,1HGCM82633A004352]");
        // isVINResponse is set once the app has handled the answer, so it is polled before doWork
        // is read.
        assertTrue(Await.until(() -> service.serviceInterface.isVINResponse, 3000));

        JSONObject vin = new JSONObject(service.doWork().toString()).getJSONObject("vinResult");
        assertEquals(260, vin.getInt("commandId"));
        assertTrue(vin.getBoolean("isSuccess"));
        assertEquals("1HGCM82633A004352", vin.getJSONObject("data").getJSONArray("VIN").getString(0));
        // vinResult is reported only once; a second doWork no longer has it.
        assertFalse(service.doWork().has("vinResult"));
    }

    @Test
    public void getDataRequestsEachValueAndReportsEachResponse() throws Exception {
        dongle.connect();
        action("GET_DATA", "{}");
        // GET_DATA makes the app write a request for each of these seven command ids.
        for (String frame : new String[]{"[5,1,257]", "[5,1,258]", "[5,1,261]", "[5,1,262]", "[5,1,301]", "[5,1,302]", "[5,1,303]"}) {
            assertTrue(frame, dongle.awaitWritten(frame));
        }
        dongle.send("[5,2,262,1,12.6]");
        assertTrue(Await.until(() -> service.serviceInterface.isBasicChannelResponse, 3000));
        JSONObject data = new JSONObject(service.doWork().toString()).getJSONObject("vehicleData");
        // Values are keyed by command id and kept as strings under data.values, so 12.6 reads back
        // as "12.6".
        assertEquals("12.6", data.getJSONObject("262").getJSONObject("data").getJSONArray("values").getString(0));
        assertFalse(service.doWork().has("vehicleData"));

        dongle.send("[5,3,302,1,2]");
        assertTrue(Await.until(() -> service.serviceInterface.isBasicChannelResponse, 3000));
        data = service.doWork().getJSONObject("vehicleData");
        // vehicleData appears only after a new response, but then includes earlier entries too.
        // The error on 302 shows isSuccess false while 262 from before is still present.
        assertFalse(data.getJSONObject("302").getBoolean("isSuccess"));
        assertTrue(data.has("262"));
    }

    @Test
    public void authenticateDeviceSendsTheSerialOrTheRetryPassword() throws Exception {
        dongle.connect();
        service.serviceInterface.authenticateDevice();
        // The authentication frame carries the serial twice, the second time as the password;
        // AttemptAuthentication replaces only that last field.
        assertTrue(dongle.awaitWritten("[255,1,1,3,4821,001122334455,4821]"));
        service.serviceInterface.AttemptAuthentication("pw9");
        assertTrue(dongle.awaitWritten("[255,1,1,3,4821,001122334455,pw9]"));
    }

    @Test
    public void unpairedDeviceIsNoLongerConnectedTo() throws Exception {
        // The device is made bonded and listed among the adapter's bonded devices, so
        // UNPAIR_DEVICE has a bond to remove.
        shadowOf(dongle.device).setCreatedBond(true);
        shadowOf(dongle.device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BlueToothConnectService.btAdapter).setBondedDevices(Collections.singleton(dongle.device));
        dongle.connect();

        action("UNPAIR_DEVICE", "{\"serialNos\":[\"4821\"]}");
        assertEquals(BluetoothDevice.BOND_NONE, dongle.device.getBondState());
        assertFalse(BlueToothConnectService.isDeviceConnected);
        // Unpairing empties both lists: the receiver list becomes [] and SharedStorage has no
        // entry.
        assertEquals("[]", BluetoothReceiverStorage.getRegisteredDevice(context));
        assertNull(SharedStorage.getRegisteredDevice(context));

        // With nothing left to connect to, a found broadcast for the same device starts no
        // connection service.
        Bluetooth.devicesToConnect = new org.json.JSONArray();
        Dongle.broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dongle.device));
        assertNull(Dongle.nextStarted(BlueToothConnectService.class));
    }

    @Test
    public void registerAndRemoveDevicesKeepBothListsAndTheLatestResult() throws Exception {
        assertEquals(0, service.initialiseLatestResult().length());
        action("REGISTER_DEVICE", "{\"serialNos\":[\"A1\",\"B2\"]}");
        // The receiver list stores each serial with a DL- prefix, while the latest result and
        // SharedStorage keep the bare serial.
        assertEquals("[\"DL-A1\",\"DL-B2\"]", BluetoothReceiverStorage.getRegisteredDevice(context));
        JSONObject latest = service.initialiseLatestResult();
        assertEquals("[\"A1\",\"B2\"]", latest.getString("serialNo"));
        // A registered but unconnected device shows DEVICE_NOT_INSTALLED in both
        // initialiseLatestResult and getConfig.
        assertEquals("DEVICE_NOT_INSTALLED", latest.getString("connectionStatus"));
        assertEquals("DEVICE_NOT_INSTALLED", service.getConfig().getString("connectionStatus"));

        action("REMOVE_DEVICE", "{\"serialNos\":[\"A1\"]}");
        assertEquals("[\"DL-B2\"]", BluetoothReceiverStorage.getRegisteredDevice(context));
        assertEquals("[\"B2\"]", SharedStorage.getRegisteredDevice(context));
    }

    @Test
    public void disconnectAndDeregisterAllClearBothLists() throws Exception {
        for (String action : new String[]{"DISCONNECT_DEVICE", "DEREGISTER_ALL_DEVICES"}) {
            action("REGISTER_DEVICE", "{\"serialNos\":[\"A1\"]}");
            action(action, "{}");
            // Both actions leave an empty string in the receiver storage, unlike the [] left by
            // unpairing, and no entry in SharedStorage.
            assertEquals(action, "", BluetoothReceiverStorage.getRegisteredDevice(context));
            assertNull(action, SharedStorage.getRegisteredDevice(context));
        }
    }

    @Test
    public void disconnectStopsTheConnection() throws Exception {
        dongle.connect();
        JSONObject result = service.doWork();
        // Once connected, doWork reports the connection result, the status and the bare serial of
        // the device.
        assertEquals("CONNECTED", result.getString("connectionResult"));
        assertEquals("DEVICE_CONNECTED", result.getString("connectionStatus"));
        assertEquals("4821", result.getString("deviceConnected"));

        action("DISCONNECT_DEVICE", "{}");
        assertFalse(BlueToothConnectService.isDeviceConnected);
        // DISCONNECT_DEVICE makes the connection service stop itself.
        assertTrue(shadowOf(dongle.service.get()).isStoppedBySelf());
        assertEquals("DEVICE_DISCONNECTED", service.doWork().getString("connectionStatus"));
    }

    @Test
    public void connectTriggersPickTheTargetsAndOnboardingRetriesOnceWhenNotFound() throws Exception {
        BluetoothAdapter adapter = BlueToothConnectService.btAdapter;
        // with no serial to connect to and nothing connected, nothing is reported connected
        action("CONNECT_DEVICE", "{\"serialNos\":[]}");
        assertFalse(service.doWork().has("connectionResult"));

        // Trigger 101 queues every serial with its DL- prefix, leaves onboarding off, starts
        // discovery and keeps the username in a static field.
        action("CONNECT_DEVICE", "{\"serialNos\":[\"A1\",\"B2\"],\"trigger\":101,\"username\":\"ann\"}");
        assertTrue(Bluetooth.devicesToConnect.toString().contains("\"DL-B2\""));
        assertFalse(BlueToothConnectService.IS_ONBOARDING);
        assertTrue(adapter.isDiscovering());
        assertEquals("ann", BluetoothService.username);

        // Discovery is cancelled so that a later isDiscovering check can only be true through a
        // new scan.
        adapter.cancelDiscovery();
        // Trigger 100 targets only the first serial, DL-A1, turns onboarding on, and becomes the
        // receiver's connectTrigger.
        action("CONNECT_DEVICE", "{\"serialNos\":[\"A1\",\"B2\"],\"trigger\":100}");
        assertEquals("DL-A1", Bluetooth.remoteBTdevicename);
        assertTrue(BlueToothConnectService.IS_ONBOARDING);
        assertEquals(100, BluetoothBroadcastReceiver.connectTrigger);
        assertEquals("DEVICE_NOT_INSTALLED", service.doWork().getString("connectionStatus"));

        // discovery ends without the device: the connect service reports "not found" (5)
        adapter.cancelDiscovery();
        Dongle.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Each discovery end starts BlueToothConnectService; here it is built from the recorded
        // intent and run by hand. The first run starts a new scan and reports no result.
        Robolectric.buildService(BlueToothConnectService.class, Dongle.nextStarted(BlueToothConnectService.class)).create().startCommand(0, 1);
        assertTrue(adapter.isDiscovering());
        assertFalse(service.doWork().has("connectionResult"));

        Dongle.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Robolectric.buildService(BlueToothConnectService.class, Dongle.nextStarted(BlueToothConnectService.class)).create().startCommand(0, 1);
        // The second run, with no retry left, reports DEVICE_NOT_FOUND as both the connection
        // result and the status.
        JSONObject result = service.doWork();
        assertEquals("DEVICE_NOT_FOUND", result.getString("connectionResult"));
        assertEquals("DEVICE_NOT_FOUND", result.getString("connectionStatus"));
    }

    @Test
    public void loggingOpensTheDebugLogOfTheConnection() throws Exception {
        action("LOGGING", "{\"enable\":true}");
        // Once logging is on, connecting writes the debug log under TzLogFile.sdcard.
        assertTrue(LoggingState.getLoggingState(context));
        dongle.connect();
        File log = new File(TzLogFile.sdcard + "/FitcarJL_Logs/Fitcar_Debug_Log.txt");
        assertTrue(Await.until(() -> log.length() > 0, 2000));
        // Without an enable field, logging is turned off.
        action("LOGGING", "{}");
        assertFalse(LoggingState.getLoggingState(context));
    }

    @Test
    public void setStoredItemStoresTheValue() {
        // The value is stored as the string given, under the given key.
        action("SET_STORED_ITEM", "{\"key\":\"APP_MODE\",\"value\":\"2\"}");
        assertEquals("2", SharedCommonStorage.getString(context, "APP_MODE"));
    }
}
