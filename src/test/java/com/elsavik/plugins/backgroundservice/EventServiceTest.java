/*
 * Starts EventService once per event, each time with extras given as key/value pairs, then reads
 * back what TzDatabaseManager holds as stalled records. The first test checks that every event
 * family forms its record with the stored user id, the expected code and bracketed fields, and a
 * trailing event name. The second checks that incomplete events store nothing. The per-start sleep
 * keeps the records distinct and in start order, which the index-by-index comparison relies on.
 */
package com.elsavik.plugins.backgroundservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Extras alternate key then value, so an odd count makes extras[i + 1] throw
     * ArrayIndexOutOfBoundsException. A new service is built and started per call, so each call
     * stands for one separate event.
     */
    private void start(String... extras) throws InterruptedException {
        Intent intent = new Intent(context, EventService.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Robolectric.buildService(EventService.class, intent).create().startCommand(0, 1);
        Thread.sleep(3); // each record is keyed by its millisecond
    }

    /**
     * Column 2 of each stalled row is taken as the full comma-separated record. The rows are
     * returned in cursor order, which the callers match against the order of the starts.
     */
    private List<String> stored() {
        List<String> records = new ArrayList<>();
        Cursor cursor = new TzDatabaseManager(context).stalledRecords();
        while (cursor.moveToNext()) {
            records.add(cursor.getString(2));
        }
        cursor.close();
        return records;
    }

    @Test
    public void eachFamilyFormsAndStoresItsRecord() throws Exception {
        // UserID "u7" written here is what each record must carry, as in ",u7,10,E03,".
        context.getSharedPreferences("NativeStorage", 0).edit().putString("AppState", "1").putString("UserID", "u7").commit();
        // Each row holds three expectations and then the extras to send: the text after ",u7,10",
        // a fragment that must follow a comma, and the record's ending. For example, the
        // MODE_CHANGED row sends PrevMode 1 and CurrentMode 2 and expects "8001,[2,1],", current
        // mode first. The three 6001 rows differ only in "type" (1, 2 or 3), which picks
        // LOGGED_IN_BY_ONBOARDING, LOGGED_IN or LOGGED_IN_BY_SESSION.
        String[][] events = {
                {",E01,", "1001,[on,up,wifi],[android,3.0.0,1,", ",APP_OPENED", "EventType", "E01", "EventCode", "1001", "bluetoothState", "on", "internetState", "up", "internetType", "wifi"},
                {",E01,", "1002,[],[android,3.0.0,1]", ",APP_CLOSED", "EventType", "E01", "EventCode", "1002"},
                {",E02,", "2002,[],[android,3.0.0,1]", ",BLUETOOTH_OFF", "EventType", "E02", "EventCode", "2002"},
                {",E03,", "3001,[DL-9],[android,3.0.0,3]", ",ACTION_PAIRING_REQUEST", "EventType", "E03", "EventCode", "3001", "deviceName", "DL-9"},
                {",E03,", "3002,[DL-9],", ",PAIRED", "EventType", "E03", "EventCode", "3002", "deviceName", "DL-9"},
                {",E03,", "3003,[DL-9],", ",UNPAIRED", "EventType", "E03", "EventCode", "3003", "deviceName", "DL-9"},
                {",E03,", "3004,[DL-9],", ",CONNECTION_ESTABLISHED", "EventType", "E03", "EventCode", "3004", "deviceName", "DL-9"},
                {",E03,", "3005,[,],", ",CONNECTED", "EventType", "E03", "EventCode", "3005", "deviceName", "DL-9"},
                {",E03,", "3006,[DL-9],", ",DISCONNECTED", "EventType", "E03", "EventCode", "3006", "deviceName", "DL-9"},
                {",E03,", "3008,[DL-9,1],", ",CONNECTION_FAILED", "EventType", "E03", "EventCode", "3008", "deviceName", "DL-9", "ReasonCode", "1"},
                {",E03,", "3009,[],", ",DEVICE_NOT_FOUND", "EventType", "E03", "EventCode", "3009"},
                {",E06,", "6001,[],", ",LOGGED_IN_BY_ONBOARDING", "EventType", "E06", "EventCode", "6001", "type", "1"},
                {",E06,", "6001,[],", ",LOGGED_IN", "EventType", "E06", "EventCode", "6001", "type", "2"},
                {",E06,", "6001,[],", ",LOGGED_IN_BY_SESSION", "EventType", "E06", "EventCode", "6001", "type", "3"},
                {",E06,", "6002,[],", ",LOGGED_OUT", "EventType", "E06", "EventCode", "6002"},
                {",E07,", "7001,[],", ",SERVICE_STARTED", "EventType", "E07", "EventCode", "7001"},
                {",E07,", "7002,[],", ",SERVICE_STOPPED", "EventType", "E07", "EventCode", "7002"},
                {",E08,", "8001,[2,1],", ",MODE_CHANGED", "EventType", "E08", "EventCode", "8001", "PrevMode", "1", "CurrentMode", "2"},
        };
        for (String[] event : events) {
            // Skips the three expectations and passes only the key/value extras.
            start(java.util.Arrays.copyOfRange(event, 3, event.length));
        }
        List<String> records = stored();
        assertEquals(events.length, records.size());
        for (int i = 0; i < events.length; i++) {
            String record = records.get(i);
            String[] fields = record.split(",");
            // In every record the first and seventh fields must be equal; the record itself is the
            // failure message.
            assertEquals(record, fields[0], fields[6]);
            assertTrue(record, record.contains(",u7,10" + events[i][0]) && record.contains("," + events[i][1]) && record.endsWith(events[i][2]));
        }
    }

    @Test
    public void anEventWithoutCodeStoresNothing() throws Exception {
        // An event type without any EventCode.
        start("EventType", "E02");
        // Has a code, but the 6001 login event lacks the "type" extra that the rows above always
        // give it.
        start("EventType", "E06", "EventCode", "6001");
        assertTrue(stored().isEmpty());
    }
}
