/*
 * Feeds channel-5, 255 and 9 frames to the app through a Dongle and checks four things: values
 * reaching the basic-channel callback, the raw receive callback, frames the app writes back, and
 * messages posted to a stub server. callbacks is initialised before each test, and the tests read
 * its connection and authentication fields. Each test starts in real-time mode. Responses are
 * recorded as "event errorcode data", with data printed by Arrays.toString, so an error answer
 * shows null.
 */
package com.elsavik.plugins.backgroundservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.BtMessageServer;
import stubs.InternetCheck;

/** Channels 5 (basic data), 255 (authentication) and 9 (customize), and the raw receive callback. */
@RunWith(RobolectricTestRunner.class)
public class BasicChannelTest {

    private final List<String> responses = new CopyOnWriteArrayList<>();
    private final List<String> raw = new CopyOnWriteArrayList<>();
    private final ServiceInterface callbacks = new ServiceInterface();
    private Dongle dongle;

    @Before
    public void setUp() throws Exception {
        callbacks.init();
        Interface sdk = new Interface();
        sdk.DLRegisterBasicChannelCallback((event, errorcode, data) -> responses.add(event + " " + errorcode + " " + Arrays.toString(data)));
        sdk.DLRegisterReceiveCallback(raw::add);
        ProcessSPPData.APP_MODE = ProcessSPPData.REALTIME_MODE;
        dongle = new Dongle("4821").connect();
    }

    @After
    public void tearDown() {
        dongle.close();
    }

    private boolean response(String text) throws InterruptedException {
        return Await.until(() -> responses.contains(text), 3000);
    }

    @Test
    public void pidValuesAreConverted() throws Exception {
        // Each PID's hex is converted differently. 0x1AF8 = 6904, divided by 4 gives 1726. 0x7B =
        // 123, minus 40 gives 83. 0x3C stays 60. 0xFF = 255 scales to 100. PID 0 keeps its hex as
        // lower-case 0xbe1fa813. "--" passes through unchanged.
        dongle.send("[5,2,12,1,1AF8]");
        dongle.send("[5,2,5,1,7B]");
        dongle.send("[5,2,13,1,3C]");
        dongle.send("[5,2,17,1,FF]");
        dongle.send("[5,2,0,1,BE1FA813]");
        dongle.send("[5,2,6,1,--]");
        assertTrue(responses.toString(), response("12 0 [1726]"));
        assertTrue(response("5 0 [83]"));
        assertTrue(response("13 0 [60]"));
        assertTrue(response("17 0 [100]"));
        assertTrue(response("0 0 [0xbe1fa813]"));
        assertTrue(response("6 0 [--]"));
        // The raw callback receives the frame without its brackets.
        assertTrue(raw.contains("5,2,12,1,1AF8"));
    }

    @Test
    public void healthIsAnsweredWithAuthenticationAndPostedAndOkAuthenticatesTheDevice() throws Exception {
        BtMessageServer server = new BtMessageServer();
        try {
            dongle.send("[5,2,300,6,FW1,CFG1,x,y,7,AABBCCDDEEFF]");
            // A health answer (300) is answered with an authentication frame built from the serial
            // 4821, the last health value AABBCCDDEEFF, and 4821 again in the last field.
            assertTrue(dongle.awaitWritten("[255,1,1,3,4821,AABBCCDDEEFF,4821]"));
            JSONObject health = server.await("[5,2,300,6,FW1,CFG1,x,y,7,AABBCCDDEEFF]", 4000);
            assertNotNull(health);
            String[] fields = health.getString("data").split(",");
            // Fields 1 to 3 of the posted data must be 1, 4821 and 4; field 0 is not checked.
            assertEquals(Arrays.asList("1", "4821", "4"), Arrays.asList(fields).subList(1, 4));
            assertTrue(health.getString("data").endsWith(",Android"));
            // The first two health values are kept as the firmware and configuration versions.
            assertEquals("FW1 CFG1", ProcessSPPData.fwVersionFromHealth + " " + ProcessSPPData.cfgVersionFromHealth);
        } finally {
            server.close();
        }

        dongle.send("[255,2,3,1,OK]");
        // OK to authentication makes the app write [6,1,4,2,9,8], report CONNECTED and set
        // AuthenticationSuccess. A kind-3 answer with code 2 then sets AuthenticationFailed and
        // CONNECTION_FAILED.
        assertTrue(dongle.awaitWritten("[6,1,4,2,9,8]"));
        assertTrue(Await.until(() -> "CONNECTED".equals(callbacks.connectionResponse), 2000));
        assertTrue(callbacks.AuthenticationSuccess);

        dongle.send("[255,3,3,1,2]");
        assertTrue(Await.until(() -> callbacks.AuthenticationFailed, 2000));
        assertEquals("CONNECTION_FAILED", callbacks.connectionResponse);
    }

    @Test
    public void vinStartsTheChainOfRequestsAndOnboardingPostsIt() throws Exception {
        BtMessageServer server = new BtMessageServer();
        InternetCheck internet = new InternetCheck();
        try {
            assertTrue(Await.until(() -> BlueToothConnectService.isInternet, 4000));
            // Onboarding is turned on so the VIN answer is posted; posting it clears
            // IS_ONBOARDING.
            BlueToothConnectService.setOnboarding(true);
            dongle.send("[5,2,260,1,1HGCM82633A004352]");
            assertNotNull(server.await(",3,", 4000));
            assertTrue(server.messages().get(0).getString("data").contains(",1HGCM82633A004352,Android"));
            assertFalse(BlueToothConnectService.IS_ONBOARDING);
        } finally {
            server.close();
            internet.close();
        }
        // Each pair is the request the app must write next and the answer fed back. The error
        // answer to 259 still moves the chain on: 261, 310, 257, 259, 258, 303.
        String[][] chain = {{"[5,1,261]", "[5,2,261,1,120345]"}, {"[5,1,310]", "[5,2,310,3,52.1,4.3,90]"},
                {"[5,1,257]", "[5,2,257,2,1,2]"}, {"[5,1,259]", "[5,3,259,1,3]"}, {"[5,1,258]", "[5,2,258,1,P0300]"},
                {"[5,1,303]", "[5,2,303,2,7,1700000000]"}};
        for (String[] step : chain) {
            assertTrue(step[0], dongle.awaitWritten(step[0]));
            dongle.send(step[1]);
        }
        assertTrue(response("303 0 [7, 1700000000]"));
        assertTrue(response("259 3 null"));
    }

    @Test
    public void fuelLevelIsRetriedUntilTheVehicleAnswersThenVinFollows() throws Exception {
        dongle.send("[5,3,47,1,2]");
        // Error code 2 to request 47 is retried: no new request appears within 9 s but one does
        // within the next 3 s, and no VIN request is sent yet.
        Thread.sleep(9000);
        assertFalse(dongle.written().contains("[5,1,47]"));
        assertTrue(Await.until(() -> dongle.written().contains("[5,1,47]"), 3000));
        assertFalse(dongle.written().contains("[5,1,260]"));
        // Error code 3 ends the retries, and the VIN request 260 follows.
        dongle.send("[5,3,47,1,3]");
        assertTrue(dongle.awaitWritten("[5,1,260]"));
    }

    @Test
    public void customizeChannelAnswersReachTheBasicCallback() throws Exception {
        // Channel 9 answers reach the same callback in the same format as channel 5.
        dongle.send("[9,2,1,2,a,b]");
        dongle.send("[9,3,2,1,5]");
        assertTrue(response("1 0 [a, b]"));
        assertTrue(response("2 5 null"));
    }
}
