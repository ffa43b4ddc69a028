/*
 * Carries the open database plus the old and new schema versions that FeedbackDbHelper.onUpgrade
 * passes in, so the upgrade step runs inside SQLiteOpenHelper's upgrade transaction.
 */
package com.tuya.sdk.personallib;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseUpgrader {
    public final String tag = "UpgradeHelper";
    public int oldVersion;
    public int newVersion;
    public SQLiteDatabase database;

    public DatabaseUpgrader(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        this.database = sqLiteDatabase;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }

    public void upgrade() {
    }
}
