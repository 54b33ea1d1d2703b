/*
 * Receives what the app sends with a MonitoringServer stub and checks four flows. A heartbeat is
 * stored, sent with its fields in place, and deleted once acknowledged; a stored HB_INTERVAL
 * replaces the interval passed in; UnSync resends even a single stalled record over
 * UDPCommunicator; and an EventService record is sent and acknowledged, after which the service
 * stops itself. tearDown stops any heartbeat manager, so its ticks do not leak into the next test.
 */
package com.elsavik.plugins.backgroundservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

import java.util.Arrays;

import stubs.MonitoringServer;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {

    private Context context;
    private MonitoringServer monitor;
    private TzHeartbeatManager manager;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        monitor = new MonitoringServer();
    }

    @After
    public void tearDown() {
        // Only the first two tests create a manager.
        if (manager != null) {
            manager.stopHbManager();
        }
        monitor.close();
    }

    @Test
    public void heartbeatIsStoredSentAndDeletedOnAck() throws Exception {
        context.getSharedPreferences("NativeStorage", 0).edit().putString("UserID", "u7").commit();
        manager = new TzHeartbeatManager(context, "TZ_FROM_ACTIVITY");
        // 10800 seconds, so within this test only the first tick can fire.
        manager.initializeManager(3 * 60 * 60);

        // Returns the first received record containing ",H01," within 4000 ms, or null.
        String record = monitor.await(",H01,", 4000);
        assertNotNull(record);
        String[] fields = record.split(",");
        // Fields 3 to 5 hold user, "10" and "H01", fields 7 to 11 are fixed values, and field 2
        // must equal the AppId in NativeStorage.
        assertEquals(fields[0], fields[6]);
        assertEquals(Arrays.asList("u7", "10", "H01"), Arrays.asList(fields).subList(3, 6));
        assertArrayEquals(new String[]{"android", "3.0.0", "1004", "1", "1"}, Arrays.copyOfRange(fields, 7, 12));
        assertEquals(context.getSharedPreferences("NativeStorage", 0).getString("AppId", null), fields[2]);
        // Zero rows in the manager's database means the acknowledgement removed the stored
        // heartbeat.
        assertTrue(Await.until(() -> Await.rows(manager.DbIns) == 0, 3000));
        // the next heartbeat is three hours away
        Thread.sleep(1500);
        assertEquals(1, monitor.received().size());
    }

    @Test
    public void storedIntervalOverridesTheGivenOne() throws Exception {
        // An interval of "1" stored in NativeStorage makes ticks frequent enough that three
        // records arrive within 5 s, despite the 10800 passed below.
        context.getSharedPreferences("NativeStorage", 0).edit().putString("HB_INTERVAL", "1").commit();
        manager = new TzHeartbeatManager(context, "TZ_FROM_BG");
        manager.initializeManager(3 * 60 * 60);

        // acks coming in while a tick reads the database stop no later tick
        assertTrue(Await.until(() -> monitor.received().size() >= 3, 5000));
        assertTrue(monitor.received().get(0).endsWith(",3"));
    }

    @Test
    public void stalledRecordsAreResentEvenASingleOne() throws Exception {
        TzDatabaseManager db = new TzDatabaseManager(context);
        UDPCommunicator udp = new UDPCommunicator();
        // 0 is the success result of ConnectUDP.
        assertEquals(0, udp.ConnectUDP("udp-monitor.example", "8800", db));
        try {
            // Exactly one row, so the resend must not skip a table holding a single record.
            db.insertData(11, 11, "11,first", 0);
            new UnSync().startUnsync(db, udp);
            assertNotNull(monitor.await("11,first", 2000));
            assertTrue(Await.until(() -> Await.rows(db) == 0, 4000));
        } finally {
            // Closes the socket even if an assertion failed.
            udp.CloseUDP();
        }
    }

    @Test
    public void eventIsStoredSentAndDeletedOnAckThenServiceStops() throws Exception {
        Intent intent = new Intent(context, EventService.class)
                .putExtra("EventType", "E02").putExtra("EventCode", "2001");
        ServiceController<EventService> controller = Robolectric.buildService(EventService.class, intent).create().startCommand(0, 1);

        String record = monitor.await(",E02,", 3000);
        assertNotNull(record);
        assertTrue(record.contains(",2001,[],[android,3.0.0,") && record.endsWith(",BLUETOOTH_ON"));
        // The service stops itself only after its record is sent and acknowledged, and then its
        // table is empty.
        assertTrue(Await.until(() -> org.robolectric.Shadows.shadowOf(controller.get()).isStoppedBySelf(), 3000));
        assertEquals(0, Await.rows(controller.get().DBIns));
    }
}
