/*
 * Calls the Interface SDK and OperationOnAPI against a Dongle and checks what reaches it. The
 * first test covers the static device-name lists in Bluetooth, starting discovery, connection
 * status and the connection callback. The second checks that each request call produces its frame,
 * in call order. The third covers how OperationOnAPI spreads PIDs over DPIDs. A Dongle is made
 * before each test, but only tests that need a link call connect(); tearDown resets the shared
 * static state.
 */
package com.elsavik.plugins.backgroundservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK calls of Interface and OperationOnAPI, as frames that reach the dongle. */
@RunWith(RobolectricTestRunner.class)
public class InterfaceTest {

    private final Interface sdk = new Interface();
    private Dongle dongle;

    @Before
    public void setUp() throws Exception {
        // Not connected yet, so the first test can see a false connection status before
        // connecting.
        dongle = new Dongle("4821");
    }

    @After
    public void tearDown() {
        dongle.close();
    }

    @Test
    public void deviceNamesConnectionAndCallbacks() throws Exception {
        // A single serial becomes the remote name "DL-4821" and also joins the list; an array adds
        // each serial with the same "DL-" prefix.
        sdk.DLSetRemoteDeviceName("4821");
        sdk.DLSetRemoteDeviceName(new JSONArray().put("7000").put("8000"));
        assertEquals("DL-4821", Bluetooth.remoteBTdevicename);
        assertEquals("[\"DL-4821\",\"DL-7000\",\"DL-8000\"]", Bluetooth.devicesToConnect.toString());
        // Removing serial 4821 clears the single remote name and drops it from the list.
        sdk.DLRemoveRemoteDeviceName(new JSONArray().put("4821"));
        assertEquals("", Bluetooth.remoteBTdevicename);
        assertEquals("[\"DL-7000\",\"DL-8000\"]", Bluetooth.devicesToConnect.toString());
        sdk.DLRemoveRemoteDeviceName();
        assertEquals(0, Bluetooth.devicesToConnect.length());

        // a name listed twice goes at once, and a serial set alone is removed by its serial
        Bluetooth.devicesToConnect.put("DL-5").put("DL-5");
        // Setting a serial whose name is already listed leaves one entry for it.
        sdk.DLSetRemoteDeviceName("5");
        assertEquals("[\"DL-5\"]", Bluetooth.devicesToConnect.toString());
        Bluetooth.devicesToConnect.put("DL-5");
        sdk.DLRemoveRemoteDeviceName(new JSONArray().put("5"));
        assertEquals(0, Bluetooth.devicesToConnect.length());
        assertEquals(0, Interface.deviceSerialNos.length());

        // Discovery is started on BlueToothConnectService.btAdapter, the same adapter the Dongle's
        // device comes from.
        assertTrue(sdk.DLConnectSPP());
        assertTrue(BlueToothConnectService.btAdapter.isDiscovering());
        assertFalse(sdk.DLGetConnectionStatus());
        String[] indication = new String[1];
        // Records "event errorcode"; after connect() it must become "1 0" within 2 s.
        sdk.DLRegisterConnectionCallback((event, errorcode, data) -> indication[0] = event + " " + errorcode);
        dongle.connect();
        assertTrue(sdk.DLGetConnectionStatus());
        assertTrue(Await.until(() -> "1 0".equals(indication[0]), 2000));
        sdk.DLUnregisterConnectionCallback();
        // Unregistering sets the static callback field to null.
        assertEquals(null, Interface.objDLConnetionCallBack);
    }

    @Test
    public void requestFramesReachTheDongle() throws Exception {
        dongle.connect();
        sdk.DLSendAuthentication("4821", "pw", "AABB");
        sdk.DLChangePassword("old", "new");
        sdk.DLSendPIDReqMsg(12);
        sdk.DLSendPIDSupportReqMsg();
        sdk.DLSendPendingDTCReqMsg();
        sdk.DLSendHealthReqMsg();
        sdk.DLSendGPSAdvanceReqMsg();
        sdk.DLSendAccelStatusReqMsg();
        sdk.DLSendNormalAccelReqMsg();
        sdk.DLSendSensorAccelReqMsg();
        sdk.DLSetPIDstoMonitor(1, new int[]{12, 13, 5});
        sdk.DLErasePIDsfromMonitor(2);
        sdk.DLSetEIDstoMonitor(new int[]{10, 11});
        sdk.DLEraseEIDsfromMonitor(new int[]{10, 11});
        sdk.DLStartSendingTripData();
        sdk.DLResendIncidentalData();
        sdk.DLGetConfigurationParam("a,b");
        sdk.DLSetConfigurationParam("c");
        sdk.DLSendDataonSPP("raw!".getBytes());
        // Expected frames in call order. DLSetPIDstoMonitor(1, {12,13,5}) gives count 5 for
        // "1,0,12,13,5". The change-password frame carries Dongle.ADDRESS without colons,
        // 001122334455.
        String[] frames = {"[255,1,1,3,4821,AABB,pw]", "[255,1,2,4,4821,001122334455,old,new]", "[5,1,12]", "[5,1,256]",
                "[5,1,259]", "[5,1,311]", "[5,1,320]", "[5,1,321]", "[5,1,322]", "[6,1,1,5,1,0,12,13,5]", "[6,1,3,1,2]",
                "[6,1,4,2,10,11]", "[6,1,5,2,10,11]", "[7,1,1]", "[7,1,12]", "[9,1,1,2,a,b]", "[9,1,2,1,c]", "raw!"};
        // "raw!" is written last, so once it has arrived the earlier frames have too.
        assertTrue(dongle.awaitWritten("raw!"));
        String written = dongle.written();
        int at = 0;
        for (String frame : frames) {
            // Each search starts where the previous frame was found, so order is checked while
            // other frames may lie between.
            at = written.indexOf(frame, at);
            assertTrue(frame, at >= 0);
        }
    }

    @Test
    public void pidsAreSpreadOverDpidsAndRemovedOnesConfiguredAway() throws Exception {
        dongle.connect();
        OperationOnAPI api = new OperationOnAPI();
        api.SetPIDs(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
        // Twelve PIDs split into groups of at most five: DPID 1 gets 1 to 5, DPID 2 gets 6 to 10,
        // DPID 3 gets 11 and 12. The count field is the number of PIDs plus 2, giving 7, 7 and 4.
        assertTrue(dongle.awaitWritten("[6,1,1,7,1,0,1,2,3,4,5][6,1,1,7,2,0,6,7,8,9,10][6,1,1,4,3,0,11,12]"));
        // Marks DPIDs 1 and 3 as set, at indexes 0 and 2.
        OperationOnAPI.dpidSet[0] = OperationOnAPI.dpidSet[2] = true;

        api.RemovePIDs(new int[]{2, 11});
        // Erase frames go out for DPIDs 1 and 3, then the ten remaining PIDs are sent again as two
        // full groups, leaving two DPID entries.
        assertTrue(dongle.awaitWritten("[6,1,3,1,1][6,1,3,1,3][6,1,1,7,1,0,1,3,4,5,6][6,1,1,7,2,0,7,8,9,10,12]"));
        assertEquals(2, OperationOnAPI.dpidconfig.size());

        api.SetEIDs(new int[]{10, 11});
        api.RemoveEIDs(new int[]{10, 11});
        // Through OperationOnAPI the EID frames carry count 3 for two EIDs, where the Interface
        // calls above sent 2.
        assertTrue(dongle.awaitWritten("[6,1,4,3,10,11][6,1,5,3,10,11]"));
    }
}
