/*
 * Sends events through the log plugin and checks where they end up. Plain, begun-tracked-ended and
 * temporary events are read back from the statistics host's event list by event id. A debug tool
 * event is read from the local stat SQLite database. The temporary event callback shows how
 * collected batches are handed back before they are reported.
 */
package com.tuya.sdk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.interior.log.ITuyaLogPlugin;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.ITemporaryCallBack;
import com.tuya.smart.statsdk.AnalysisManager;
import com.tuya.smart.stat.db.LSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** LG1: events through the log plugin. */
@RunWith(RobolectricTestRunner.class)
public class LogPluginTest {

    /** What the statistics host was handed with the event id. */
    private static List<Map<String, Object>> reported(String eventId) {
        // Keeps every reported event whose "eventId" matches, in the host's order; an id that was
        // never reported gives an empty list.
        List<Map<String, Object>> events = new ArrayList<>();
        for (Map<String, Object> event : AnalysisManager.getEvents()) {
            if (eventId.equals(event.get("eventId"))) {
                events.add(event);
            }
        }
        return events;
    }

    // LG1: events, a begun event with its track and end, and temporary events reach the
    // statistics host (a temporary event's callback gets what was collected); a debug tool event
    // is kept in the local stat store.
    @Test
    public void lg1EventsReachTheStatisticsHostAndTheDebugToolStore() {
        Application app = RuntimeEnvironment.getApplication();
        TuyaSdk.init(app, "key", "secret", "android", "5.0", null);
        ITuyaLogPlugin plugin = PluginManager.service(ITuyaLogPlugin.class);

        plugin.event("lg1.ev", Collections.<String, Object>singletonMap("n", 1));
        // trace1 links the begin, track and end calls. The three calls yield one reported
        // "lg1.pair" event.
        plugin.beginEvent("lg1.pair", "trace1", null, Collections.<String, Object>singletonMap("step", "begin"));
        plugin.trackEvent("trace1", null, Collections.<String, Object>singletonMap("step", "scan"));
        plugin.endEvent("trace1", Collections.<String, Object>singletonMap("result", "ok"), null);
        assertEquals(Collections.singletonMap("n", 1), reported("lg1.ev").get(0).get("data"));
        Map<String, Object> pairing = reported("lg1.pair").get(0);
        // Each track's map is appended to the event's "tracks" list, and the end's map goes into
        // "common".
        assertEquals(Collections.singletonMap("step", "scan"), ((List<?>) pairing.get("tracks")).get(0));
        assertEquals("ok", ((Map<?, ?>) pairing.get("common")).get("result"));

        final List<Integer> handed = new ArrayList<>();
        // Records how many events each callback hands over and returns them unchanged, so all of
        // them are reported.
        ITemporaryCallBack callBack = (compId, action, collected) -> {
            handed.add(collected.size());
            return collected;
        };
        // The limit is 2. The first two events fill a batch that the callback receives as 2. The
        // third waits until pushTemporaryEvent hands it over as 1, giving [2, 1]. All three events
        // reach the host.
        plugin.temporaryEvent("lg1.tmp", "a", Collections.<String, Object>singletonMap("i", 1), 2, callBack);
        plugin.temporaryEvent("lg1.tmp", "a", Collections.<String, Object>singletonMap("i", 2), 2, callBack);
        plugin.temporaryEvent("lg1.tmp", "a", Collections.<String, Object>singletonMap("i", 3), 2, callBack);
        plugin.pushTemporaryEvent("lg1.tmp", "a", callBack);
        assertEquals(Arrays.asList(2, 1), handed);
        assertEquals(3, reported("lg1.tmp").size());

        plugin.eventOnDebugTool("pairing", Collections.singletonMap("step", "ap"));

        // Opens the stat store read-only at the path the plugin wrote to, so the check cannot
        // change the data.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(LSet.DB_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT event_id, log, t FROM " + LSet.TABLE, null)) {
            // Exactly one row: the event id, the map serialised as JSON in "log", and a positive
            // timestamp in "t".
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("pairing", cursor.getString(0));
            assertEquals("{\"step\":\"ap\"}", cursor.getString(1));
            assertTrue(cursor.getLong(2) > 0);
        } finally {
            db.close();
        }
    }
}
