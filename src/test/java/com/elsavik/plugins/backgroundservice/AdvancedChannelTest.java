/*
 * Feeds channel-6 and channel-7 frames to the app through a Dongle and checks what reaches the
 * advance-channel and history callbacks. It also checks the frames the app writes back, the
 * messages posted to a stub server and the files written under DLS. Each test starts in real-time
 * mode with fresh callbacks that append one text line per indication to a shared list, which the
 * test polls with Await. In these frames, kind 2 carries values and kind 3 carries an error code
 * in place of the values.
 */
package com.elsavik.plugins.backgroundservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.BtMessageServer;
import stubs.InternetCheck;

/** Channels 6 (advanced: DPIDs, EIDs, trips) and 7 (history files). */
@RunWith(RobolectricTestRunner.class)
public class AdvancedChannelTest {

    /**
     * A CopyOnWriteArrayList is used because the callbacks add to it from the app's threads while
     * the test thread reads it.
     */
    private final List<String> indications = new CopyOnWriteArrayList<>();
    private Dongle dongle;

    @Before
    public void setUp() throws Exception {
        Interface sdk = new Interface();
        // Each indication becomes "adv event errorcode data[0] bytes.length", with an empty field
        // where data or bytes is null. The assertions match this spacing exactly, e.g. "adv 3 0  "
        // with two trailing spaces.
        sdk.DLRegisterAdvanceChannelCallback((event, errorcode, data, bytes) ->
                indications.add("adv " + event + " " + errorcode + " " + (data == null ? "" : data[0]) + " " + (bytes == null ? "" : bytes.length)));
        sdk.DLRegisterHistoryCallback((event, errorcode, data) -> indications.add("history " + event + " " + errorcode));
        // APP_MODE is static, and the trip test leaves it in stored mode, so it is reset before
        // every test.
        ProcessSPPData.APP_MODE = ProcessSPPData.REALTIME_MODE;
        dongle = new Dongle("4821").connect();
    }

    @After
    public void tearDown() {
        dongle.close();
    }

    /** A frame whose length is one binary byte, followed by that many data bytes. */
    static byte[] binary(String head, byte[] data) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.writeBytes(head.getBytes(StandardCharsets.ISO_8859_1));
        // write(int) keeps only the low 8 bits, so a 130-byte payload gets the single length byte
        // 0x82 and lengths must stay below 256.
        frame.write(data.length);
        frame.write(',');
        frame.writeBytes(data);
        frame.write(']');
        return frame.toByteArray();
    }

    /**
     * Builds an advance event payload: the EID as decimal text and a comma, one binary length
     * byte, a comma, then the data; event(8, 1) gives '8' ',' 0x01 ',' 0x01.
     */
    private static byte[] event(int eid, byte... data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.writeBytes((eid + ",").getBytes(StandardCharsets.ISO_8859_1));
        bytes.write(data.length);
        bytes.write(',');
        bytes.writeBytes(data);
        return bytes.toByteArray();
    }

    private boolean indicated(String text) throws InterruptedException {
        return Await.until(() -> indications.contains(text), 3000);
    }

    @Test
    public void dpidAnswersSetAndClearTheirFlagsAndEidAnswerAsksForFuel() throws Exception {
        dongle.send("[6,2,1,1,2]");
        // Event 1 with value 2 sets dpidSet[1]; event 3 with the same value clears it again and is
        // indicated with no data and no bytes.
        assertTrue(Await.until(() -> OperationOnAPI.dpidSet[1], 3000));
        dongle.send("[6,2,3,1,2]");
        assertTrue(Await.until(() -> !OperationOnAPI.dpidSet[1], 3000));
        assertTrue(indicated("adv 3 0  "));
        // An OK answer to event 4 makes the app write request 47 on channel 5.
        dongle.send("[6,2,4,1,OK]");
        assertTrue(dongle.awaitWritten("[5,1,47]"));
        dongle.send("[6,3,2,1,7]");
        assertTrue(indicated("adv 2 7  "));
        // an event of 128 bytes or more keeps all of them
        dongle.send(binary("[6,2,6,", event(7, new byte[130])));
        assertTrue(indicated("adv 6 0 7 130"));
    }

    @Test
    public void tripStartAsksForFuelAndTripEndIsPostedAndStoresFromThenOn() throws Exception {
        // A trip start, EID 8, is indicated as event 6 with data[0] "8" and a one-byte payload; in
        // real-time mode it also makes the app write request 47.
        dongle.send(binary("[6,2,6,", event(8, (byte) 1)));
        assertTrue(indicated("adv 6 0 8 1"));
        assertTrue(dongle.awaitWritten("[5,1,47]"));

        BtMessageServer server = new BtMessageServer();
        InternetCheck internet = new InternetCheck();
        try {
            // isInternet is awaited first so that posting the trip end depends only on the frame
            // sent next.
            assertTrue(Await.until(() -> BlueToothConnectService.isInternet, 4000));
            dongle.send(binary("[6,2,6,", event(9, (byte) 0x01, (byte) 0xA2, (byte) 0x03)));
            assertNotNull(server.await(",5B362C322C362C332C392C392C01A203005D,", 4000));
            assertTrue(server.messages().get(0).getString("data").matches("\\d+,1,[^,]*,1,.*"));
            // After the trip end is posted, the app switches to STORED_MODE, which the rest of
            // this test relies on.
            assertTrue(Await.until(() -> ProcessSPPData.APP_MODE == ProcessSPPData.STORED_MODE, 2000));
        } finally {
            server.close();
            internet.close();
        }
        // no fuel request for a trip start outside real-time mode
        int requests = dongle.written().split("\\[5,1,47\\]").length;
        dongle.send(binary("[6,2,6,", event(8, (byte) 1)));
        assertTrue(Await.until(() -> indications.stream().filter("adv 6 0 8 1"::equals).count() == 2, 3000));
        Thread.sleep(200);
        assertEquals(requests, dongle.written().split("\\[5,1,47\\]").length);
    }

    @Test
    public void historyDataIsAppendedToItsFile() throws Exception {
        // History data is stored in one file per event type under DLS in external storage.
        File dls = new File(Environment.getExternalStorageDirectory(), "DLS");
        dongle.send("[7,2,5,2,E1,E2]");
        dongle.send("[7,2,6,1,E3]");
        assertTrue(indicated("history 6 0"));
        // Values of one frame are joined with commas and frames are appended without a separator:
        // E1,E2 then E3 gives E1,E2E3, seven bytes.
        assertEquals("E1,E2E3", new String(Files.readAllBytes(new File(dls, "eventdata.txt").toPath()), StandardCharsets.UTF_8));

        // Binary history event 1 is written unchanged as raw bytes to tripdata.txt.
        dongle.send(binary("[7,2,1,", new byte[]{1, 2, 3}));
        assertTrue(indicated("history 1 0"));
        byte[] trip = Files.readAllBytes(new File(dls, "tripdata.txt").toPath());
        assertArrayEquals(new byte[]{1, 2, 3}, trip);

        dongle.send(binary("[7,2,9,", new byte[]{9}));
        assertTrue(indicated("history 9 0"));
        assertTrue(new File(dls, "incidentaldata.txt").exists());

        dongle.send("[7,3,2,1,4]");
        assertTrue(indicated("history 2 4"));
        // The error answer, code 4, is indicated as "history 2 4" and appends nothing, so
        // eventdata.txt stays at seven bytes.
        assertFalse(new File(dls, "eventdata.txt").length() > 7);
    }
}
