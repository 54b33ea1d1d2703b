package com.elsavik.plugins.backgroundservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.telephony.SmsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.InternetCheck;
import stubs.TcpGateway;
import stubs.UdpGateway;

/** Channels 1 and 2 (relays to the UDP and TCP gateways), 3 (file upload), 4 (SMS) and 8 (data logger). */
@RunWith(RobolectricTestRunner.class)
public class RelayChannelTest {

    private Dongle dongle;
    private InternetCheck internet;
    private File dls;

    @Before
    public void setUp() throws Exception {
        internet = new InternetCheck();
        dls = new File(Environment.getExternalStorageDirectory(), "DLS");
        dls.mkdirs();
        dongle = new Dongle("4821").connect();
    }

    @After
    public void tearDown() {
        ProcessSPPData.objTCPandUDP.CloseUDP();
        ProcessSPPData.objTCPandUDP.CloseTCP();
        dongle.close();
        if (internet != null) {
            internet.close();
        }
    }

    private void withoutInternet() throws InterruptedException {
        internet.close();
        internet = null;
        assertTrue(Await.until(() -> !BlueToothConnectService.isInternet, 5000));
    }

    @Test
    public void udpRelayConnectsByAppModeAndFramesTheGatewaysAnswers() throws Exception {
        UdpGateway gateway = new UdpGateway();
        try {
            ProcessSPPData.APP_MODE = ProcessSPPData.REALTIME_MODE;
            dongle.send("[8,1,1,1,1]");
            assertTrue(dongle.awaitWritten("[8,6,1,1,1]"));
            ProcessSPPData.APP_MODE = ProcessSPPData.STORED_MODE;
            dongle.send("[8,1,1,1,1]");
            assertTrue(dongle.awaitWritten("[8,5,1]"));

            dongle.send(AdvancedChannelTest.binary("[1,1,1,", "hello".getBytes(StandardCharsets.ISO_8859_1)));
            assertNotNull(gateway.await("hello", 4000));
            assertTrue(dongle.awaitWritten("[1,5,1,\u0005,hello]"));

            withoutInternet();
            dongle.send(AdvancedChannelTest.binary("[1,1,1,", "again".getBytes(StandardCharsets.ISO_8859_1)));
            assertTrue(dongle.awaitWritten("[1,6,1,1,4]"));
            dongle.send("[8,1,2,1,1]");
            assertTrue(dongle.awaitWritten("[8,5,2]"));
        } finally {
            gateway.close();
        }
    }

    @Test
    public void tcpRelayForwardsTheGatewayAndRejectsTheFirmwareItRuns() throws Exception {
        TcpGateway gateway = new TcpGateway();
        try {
            ProcessSPPData.cfgVersionFromHealth = "CFG1";
            ProcessSPPData.APP_MODE = ProcessSPPData.BOTH_MODE;
            dongle.send("[8,1,1,1,2]");
            assertTrue(dongle.awaitWritten("[8,5,1]"));
            assertTrue(Await.until(() -> BlueToothConnectService.isInternet, 4000));

            dongle.send(AdvancedChannelTest.binary("[2,1,1,", "abc".getBytes(StandardCharsets.ISO_8859_1)));
            assertTrue(dongle.awaitWritten("[2,5,1,\u0003,abc]"));
            assertEquals("abc", gateway.received());

            gateway.send("#SET,UPDT,CFG1$", 1000);
            assertTrue(dongle.awaitWritten("[2,5,1,\u0015,#SET,EXIT,1471497136$]"));
            Thread.sleep(300);
            gateway.send("#SET,UPDT,V9$", 1000);
            assertTrue(dongle.awaitWritten("[2,5,1,\r,#SET,UPDT,V9$]"));

            // a reconnect right after a disconnect leaves a single reader of the gateway
            ProcessSPPData.objTCPandUDP.CloseTCP();
            assertEquals(0, ProcessSPPData.objTCPandUDP.connectTCP("gateway.telemetry.example", "9001"));
            Thread.sleep(400);
            assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().endsWith("TCPReadThread")).count());

            withoutInternet();
            dongle.send(AdvancedChannelTest.binary("[2,1,1,", "x".getBytes(StandardCharsets.ISO_8859_1)));
            assertTrue(dongle.awaitWritten("[2,6,1,1,4]"));
        } finally {
            gateway.close();
        }
    }

    @Test
    public void uploadSendsThePartOfTheFileAsked() throws Exception {
        Files.write(new File(dls, "fw.bin").toPath(), "0123456789".getBytes(StandardCharsets.ISO_8859_1));
        dongle.send("[3,1,1,3,fw.bin,2,4]");
        assertTrue(dongle.awaitWritten("[3,5,1,\u0004,2345]"));
        dongle.send("[3,1,1,3,none.bin,0,4]");
        assertTrue(dongle.awaitWritten("[3,6,1,1,3]"));
    }

    @Test
    public void smsAreSentAndStoredOnesDelivered() throws Exception {
        dongle.send("[4,1,1,2,+15551234,hello]");
        assertTrue(dongle.awaitWritten("[4,5,1,1,OK]"));
        assertEquals("+15551234 hello", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress()
                + " " + shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        SMSdetail stored = new SMSdetail();
        stored.phoneno = "+15550000";
        stored.SMSdata = "+15550000,ping";
        OperationOnAPI.listSMSData.add(stored);
        OperationOnAPI.WriteSMSDataFile();
        OperationOnAPI.listSMSData.clear();
        dongle.send("[4,1,2,0,]");
        assertTrue(dongle.awaitWritten("[4,5,2,1,+15550000,ping]"));
        dongle.send("[4,1,2,0,]");
        assertTrue(dongle.awaitWritten("[4,6,2,1,1]"));
    }

    @Test
    public void timeAndFirmwareFilesAreAnswered() throws Exception {
        dongle.send("[8,1,4]");
        assertTrue(Await.until(() -> dongle.written().matches("(?s).*\\[8,5,4,2,\\d\\d/\\d\\d/\\d\\d,\\d\\d:\\d\\d:\\d\\d[+-]\\d+\\].*"), 3000));

        dongle.send("[8,1,5]");
        assertTrue(dongle.awaitWritten("[8,6,5,1,5]"));
        Files.write(new File(dls, "a.bin").toPath(), new byte[]{1});
        Files.write(new File(dls, "b.txt").toPath(), new byte[]{1});
        dongle.send("[8,1,5]");
        assertTrue(dongle.awaitWritten("[8,5,5,1,a.bin]"));

        dongle.send("[8,1,6,4,../x]");
        assertTrue(dongle.awaitWritten("[8,6,6,1,5]"));
        dongle.send("[8,1,6,5,a.bin]");
        assertTrue(dongle.awaitWritten("[8,5,6]"));
        assertFalse(new File(dls, "a.bin").exists());
    }
}
