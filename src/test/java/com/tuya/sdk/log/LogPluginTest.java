package com.tuya.sdk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.interior.log.ITuyaLogPlugin;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.stat.db.LSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;

/** LG1: events through the log plugin. */
@RunWith(RobolectricTestRunner.class)
public class LogPluginTest {

    @Test
    public void lg1DebugToolEventIsKeptInTheLocalStatStore() {
        Application app = RuntimeEnvironment.getApplication();
        TuyaSdk.init(app, "key", "secret", "android", "5.0", null);
        ITuyaLogPlugin plugin = PluginManager.service(ITuyaLogPlugin.class);

        // Without the analysis library, events are dropped quietly.
        plugin.event("ev", new HashMap<String, Object>());
        plugin.beginEvent("ev", "k", null, null);
        plugin.eventOnDebugTool("pairing", Collections.singletonMap("step", "ap"));

        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(LSet.DB_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT event_id, log, t FROM " + LSet.TABLE, null)) {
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
