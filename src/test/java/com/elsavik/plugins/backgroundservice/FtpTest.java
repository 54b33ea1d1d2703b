/*
 * Runs an FtpStandIn server on FTPConn.PORT whose root is a fresh temporary folder holding
 * fota/fw1.bin. The first test drives channel 8 through a connected Dongle: open, download into
 * the DLS folder on external storage, list, a failing download, then close. The second drives
 * FTPConn directly: greeting, login, transfer type, directory moves, put and get each followed by
 * a 226 reply, a mode switch, listing, a passive connection, QUIT, and a refused login. A new
 * server is started before each test and closed after it.
 */
package com.elsavik.plugins.backgroundservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.FtpStandIn;

/** FTP: channel 8's downloads into the DLS folder, and FTPConn's own protocol client. */
@RunWith(RobolectricTestRunner.class)
public class FtpTest {

    /**
     * These credentials are given both to the server and inside the FTPConn URLs; the
     * refused-login case changes only the password.
     */
    private static final String USER = "FTP_USERNAME_PLACEHOLDER";
    private static final String PASSWORD = "FTP_PASSWORD_PLACEHOLDER";

    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    private FtpStandIn server;

    @Before
    public void setUp() throws Exception {
        File fota = home.newFolder("fota");
        Files.write(new File(fota, "fw1.bin").toPath(), "firmware".getBytes(StandardCharsets.ISO_8859_1));
        // The server serves files from the temporary root, so "fota/fw1.bin" on the server is the
        // file written just above.
        server = new FtpStandIn(FTPConn.PORT, USER, PASSWORD, home.getRoot());
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void downloadedFirmwareLandsWhereItIsListedAndDeleted() throws Exception {
        // connect() returns only once the app has asked the dongle for health, so the service is
        // running before any channel 8 frame is sent.
        Dongle dongle = new Dongle("4821").connect();
        try {
            dongle.send("[8,1,1,1,3]");
            assertTrue(dongle.awaitWritten("[8,5,1]"));
            // Names directory fota and file fw1.bin; the answer [8,5,3] comes after the file is
            // stored under DLS with its bytes unchanged.
            dongle.send("[8,1,3,2,fota,fw1.bin]");
            assertTrue(dongle.awaitWritten("[8,5,3]"));
            File dls = new File(Environment.getExternalStorageDirectory(), "DLS");
            assertEquals("firmware", new String(Files.readAllBytes(new File(dls, "fw1.bin").toPath()), StandardCharsets.ISO_8859_1));
            // The listing answers with the one file now in DLS.
            dongle.send("[8,1,5]");
            assertTrue(dongle.awaitWritten("[8,5,5,1,fw1.bin]"));

            // a missing file fails the download and leaves no partial file
            dongle.send("[8,1,1,1,3]");
            dongle.send("[8,1,3,2,fota,none.bin]");
            assertTrue(dongle.awaitWritten("[8,6,3,1,3]"));
            assertFalse(new File(dls, "none.bin").exists());
            // Closes the session opened just before, answered by [8,5,2].
            dongle.send("[8,1,2,1,3]");
            assertTrue(dongle.awaitWritten("[8,5,2]"));
        } finally {
            // Dongle.close destroys the service and resets the static Bluetooth and receiver
            // state, so the next test starts from scratch.
            dongle.close();
        }
    }

    @Test
    public void ownClientLogsInMovesAroundAndTransfersInBothModes() throws Exception {
        // The URL's path /fota is the home that cdhome() moves to, which is why "made" ends up
        // under fota.
        FTPConn ftp = new FTPConn("ftp://" + USER + ":" + PASSWORD + "@ftp.telemetry.example/fota");
        ftp.openConnection("ftp.telemetry.example");
        ftp.initStream();
        // initStream reads the server's greeting, which starts with 220.
        assertTrue(ftp.getLastMessage().startsWith("220"));
        assertTrue(ftp.login());
        assertTrue(ftp.type("I"));
        assertTrue(ftp.cdhome());
        // A directory that does not exist on the server makes cwd return false.
        assertFalse(ftp.cwd("/missing"));
        assertTrue(ftp.mkdir("made"));
        assertTrue(new File(home.getRoot(), "fota/made").isDirectory());

        // Closing the stream ends the upload, and only then does check_reply read the 226 on the
        // control connection.
        try (OutputStream out = ftp.put("up.bin")) {
            out.write("upload".getBytes(StandardCharsets.ISO_8859_1));
        }
        assertTrue(ftp.check_reply("226"));
        assertEquals("upload", new String(Files.readAllBytes(new File(home.getRoot(), "fota/up.bin").toPath()), StandardCharsets.ISO_8859_1));

        try (InputStream in = ftp.get("fw1.bin")) {
            assertEquals("firmware", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
        }
        assertTrue(ftp.check_reply("226"));

        // switchMode returns the mode now in force, so the list() that follows runs in active mode
        // after the passive put and get.
        assertEquals(FTPConn.ACTIVE_MODE, ftp.switchMode());
        assertTrue(ftp.list().containsAll(java.util.List.of("fw1.bin", "up.bin", "made")));
        assertTrue(ftp.testConnection());

        // commands stay on the control connection while a passive data connection is open
        ftp.CreatePasvConn();
        assertTrue(ftp.cwd("/fota"));
        // Closes the passive data socket opened above, without any transfer on it.
        ftp.sock_pasv.close();
        // the end of the control connection is no reply
        ftp.writeln("QUIT");
        assertTrue(ftp.check_reply("221"));
        // After 221 the server has closed the control stream, so no reply can be read and the last
        // message is left empty.
        assertFalse(ftp.check_reply("200"));
        assertEquals("", ftp.getLastMessage());

        // Same user with a wrong password: login must report false.
        FTPConn refused = new FTPConn("ftp://" + USER + ":wrong@ftp.telemetry.example/");
        refused.openConnection("ftp.telemetry.example");
        refused.initStream();
        assertFalse(refused.login());
    }
}
