/*
 * Sends Bluetooth broadcasts through Dongle.broadcast and checks which services the receiver
 * starts. These are either BlueToothConnectService with an action type and device name, or
 * EventService with an event type and code. setUp registers serials 4821 and 7000 and names a
 * second device DL-7000, so only DL-4821 and DL-7000 count as registered here. The started helper
 * drains every recorded start after its broadcast, so starts from earlier broadcasts come back
 * with it.
 */
package com.elsavik.plugins.backgroundservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The Bluetooth broadcasts as Android delivers them to the manifest receiver. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastReceiverTest {

    private Dongle dongle;
    private BluetoothDevice other;

    @Before
    public void setUp() throws Exception {
        dongle = new Dongle("4821");
        // A fixed address gives a second remote device besides the dongle.
        other = BlueToothConnectService.btAdapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(other).setName("DL-7000");
        BluetoothBroadcastReceiver.registerDevice(new JSONArray().put("4821").put("7000"), RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        dongle.close();
    }

    /** Each service start asked for, as "class action-or-event". */
    private static List<String> started(String action, BluetoothDevice device) {
        Dongle.broadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        List<String> starts = new ArrayList<>();
        Intent intent;
        // Starts are read until none is left, so each call returns every start not yet read,
        // including those from broadcasts sent before it.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The class is cut to its simple name. Connection starts show actionType and
            // deviceName; event starts show EventType/EventCode.
            starts.add(intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + " "
                    + (intent.hasExtra("actionType") ? intent.getStringExtra("actionType") + " " + intent.getStringExtra("deviceName")
                    : intent.getStringExtra("EventType") + "/" + intent.getStringExtra("EventCode")));
        }
        return starts;
    }

    private static Intent bond(BluetoothDevice device, int state, int previous) {
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
    }

    @Test
    public void adapterOnAndOffAreEvents() {
        Dongle.broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Dongle.broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Dongle.broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        // ON and OFF each start one event and TURNING_ON starts none. Discovery started adds
        // nothing, so that call only collects the two.
        assertEquals(List.of("EventService E02/2001", "EventService E02/2002"), started(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null));
    }

    @Test
    public void foundOrConnectedDeviceIsConnectedOnlyWhenRegisteredAndUnderOnboardingOnlyTheCurrentOne() {
        BluetoothDevice stranger = BlueToothConnectService.btAdapter.getRemoteDevice("01:02:03:04:05:06");
        shadowOf(stranger).setName("DL-1");
        // DL-1 is not registered and is ignored; DL-7000 is registered, so it is connected and
        // becomes remoteBTdevicename.
        assertEquals(List.of(), started(BluetoothDevice.ACTION_FOUND, stranger));
        assertEquals(List.of("BlueToothConnectService Device_Found DL-7000"), started(BluetoothDevice.ACTION_FOUND, other));
        assertEquals("DL-7000", Bluetooth.remoteBTdevicename);

        Bluetooth.remoteBTdevicename = "DL-4821";
        // Under the onboarding trigger only the device named in remoteBTdevicename is connected,
        // so DL-7000 is ignored on both found and ACL connected.
        BluetoothBroadcastReceiver.updateConnectTrigger(BluetoothService.ONBOARD_CONNECT);
        assertEquals(List.of(), started(BluetoothDevice.ACTION_FOUND, other));
        assertEquals(List.of(), started(BluetoothDevice.ACTION_ACL_CONNECTED, other));
        assertEquals(List.of("BlueToothConnectService Device_Connected DL-4821"), started(BluetoothDevice.ACTION_ACL_CONNECTED, dongle.device));
        assertTrue(BluetoothBroadcastReceiver.isDeviceInitConnection);
    }

    @Test
    public void discoveryFinishedWithoutMatchIsDeviceNotFound() {
        Bluetooth.remoteBTdevicename = "DL-4821";
        BluetoothBroadcastReceiver.updateConnectTrigger(BluetoothService.ONBOARD_CONNECT);
        started(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        // With no match, discovery end reports Device_Not_Found for the onboarding target plus
        // event E03/3009, and resets connectTrigger to 0.
        assertEquals(List.of("BlueToothConnectService Device_Not_Found DL-4821", "EventService E03/3009"),
                started(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null));
        assertEquals(0, BluetoothBroadcastReceiver.connectTrigger);

        // the device found stays found when an unregistered one turns up before the scan ends
        BluetoothDevice stranger = BlueToothConnectService.btAdapter.getRemoteDevice("01:02:03:04:05:06");
        shadowOf(stranger).setName("DL-1");
        started(BluetoothDevice.ACTION_FOUND, dongle.device);
        started(BluetoothDevice.ACTION_FOUND, stranger);
        // Once the registered dongle has been found, a later unregistered device does not undo it,
        // so discovery end reports nothing.
        assertEquals(List.of(), started(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null));
    }

    @Test
    public void devicesRegisteredAfterDeregisteringAllStayRegistered() {
        ServiceInterface plugin = new ServiceInterface();
        plugin.init();
        // disconnectDevice clears the registrations made in setUp, so only 9000 should remain
        // after the next broadcast.
        plugin.disconnectDevice(RuntimeEnvironment.getApplication());
        plugin.registerDevice(new JSONArray().put("9000"), RuntimeEnvironment.getApplication());
        started(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        assertEquals("[\"DL-9000\"]", BluetoothReceiverStorage.getRegisteredDevice(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void pairingPairedUnpairedAndDisconnectedAreReported() {
        assertEquals(List.of("EventService E03/3001"), started(BluetoothDevice.ACTION_PAIRING_REQUEST, dongle.device));
        // Bond changes give these starts: BONDING to BONDED gives Device_Paired plus E03/3002,
        // NONE to BONDING gives nothing, and BONDED to NONE gives E03/3003.
        Dongle.broadcast(bond(dongle.device, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING));
        Dongle.broadcast(bond(dongle.device, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE));
        Dongle.broadcast(bond(dongle.device, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED));
        assertEquals(List.of("BlueToothConnectService Device_Paired DL-4821", "EventService E03/3002", "EventService E03/3003"),
                started(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED, dongle.device));
        // A completed disconnect gives Device_DisConnected and E03/3006.
        assertEquals(List.of("BlueToothConnectService Device_DisConnected DL-4821", "EventService E03/3006"),
                started(BluetoothDevice.ACTION_ACL_DISCONNECTED, dongle.device));
    }
}
