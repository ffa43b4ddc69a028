/*
 * Writes stat records into a local SQLite database through one lazily made helper. insertL maps an
 * LBean's event id, time and log to the columns of table l and inserts one row. The database is
 * opened or created on first use.
 */
package com.tuya.smart.stat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tuya.smart.sdk.TuyaSdk;

/**
 * The local stat store: debug-tool events kept in an SQLite table on the phone.
 */
public class LSet extends SQLiteOpenHelper {
    public static final String DB_NAME = "tuya_stat_l.db";
    public static final String TABLE = "l";
    private static LSet sInstance;

    private LSet(Context context) {
        super(context, DB_NAME, null, 1);
    }

    /**
     * Synchronized so that concurrent first calls build only one helper, made with the SDK's
     * application context.
     */
    private static synchronized LSet get() {
        if (sInstance == null) {
            sInstance = new LSet(TuyaSdk.getApplication());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id autoincrements, so each insert adds a new row even for a repeated event; event_id
        // and log are TEXT, and t is INTEGER.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id TEXT, t INTEGER, log TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Static, so callers need no instance; each call goes through get() and the shared writable
     * database.
     */
    public static void insertL(LBean bean) {
        ContentValues values = new ContentValues();
        values.put("event_id", bean.getEventId());
        values.put("t", bean.getT());
        values.put("log", bean.getLog());
        get().getWritableDatabase().insert(TABLE, null, values);
    }
}
