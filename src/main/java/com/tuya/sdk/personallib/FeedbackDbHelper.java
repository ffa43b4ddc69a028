/*
 * Opens the per-user SQLite database that holds the feedback table and shares one connection among
 * the DAO calls. getInstance builds a single helper on first use and names the file after the
 * current user's uid, or after TAG when there is no user plugin or no user. acquireDatabase and
 * releaseDatabase keep a reference count: an acquire that finds no open connection opens the
 * writable database, and the release that brings the count to zero closes it. closeInstance drops
 * the singleton, so the next getInstance reads the user logged in at that point.
 */
package com.tuya.sdk.personallib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.interior.api.ITuyaUserPlugin;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-user feedback database; the file name is the prefix, an underscore and the user id, for
 * example "syteno_42" for uid 42.
 */
public class FeedbackDbHelper extends SQLiteOpenHelper {
    public static final String TAG = "DataBaseHelper";

    public static final int DATABASE_VERSION = 1;

    public static final String DATABASE_PREFIX = "syteno";

    public volatile static FeedbackDbHelper instance;

    /**
     * Static, and shared by every caller counted in referenceCount; acquireDatabase reopens it
     * whenever it is null or closed.
     */
    public static SQLiteDatabase sharedDatabase;
    public volatile AtomicInteger referenceCount = new AtomicInteger(0);

    public static FeedbackDbHelper getInstance() {
        if (null == instance) {
            synchronized (FeedbackDbHelper.class) {
                if (null == instance) {
                    // Fallback when no user is available, giving the file name
                    // "syteno_DataBaseHelper".
                    String userId = TAG;
                    ITuyaUserPlugin tuyaUserPlugin = PluginManager.service(ITuyaUserPlugin.class);
                    if (tuyaUserPlugin != null) {
                        User user = tuyaUserPlugin.getUserInstance().getUser();
                        if (user != null) {
                            userId = user.getUid();
                        }
                    }
                    instance = new FeedbackDbHelper(TuyaSdk.getApplication(), userId);
                }
            }
        }
        return instance;

    }

    public static void closeInstance() {
        if (instance != null) {
            // close() shuts the database the helper opened, the same object as sharedDatabase, so
            // a later acquireDatabase sees it closed and reopens it.
            instance.close();
            instance = null;
        }
    }

    public FeedbackDbHelper(Context context, String name) {
        super(context, DATABASE_PREFIX + '_' + name, null, DATABASE_VERSION);
    }

    // The shared database is reference counted and closed when the last user releases it.
    public synchronized SQLiteDatabase acquireDatabase() {
        if (sharedDatabase == null || !sharedDatabase.isOpen()) {
            // The first getWritableDatabase on a file runs onCreate, or onUpgrade when the stored
            // version is lower than DATABASE_VERSION.
            sharedDatabase = getWritableDatabase();
        }
        referenceCount.incrementAndGet();
        return sharedDatabase;
    }

    /**
     * Each call must match exactly one acquireDatabase; for example, two acquires leave the count
     * at 2, the first release brings it to 1 and leaves the connection open, the second brings it
     * to 0 and closes it. The check is repeated under the lock so that two releasers do not both
     * close the connection.
     */
    public void releaseDatabase() {
        referenceCount.decrementAndGet();
        if (referenceCount.get() == 0 && sharedDatabase != null) {
            synchronized (this) {
                if (referenceCount.get() == 0 && sharedDatabase != null) {
                    sharedDatabase.close();
                    sharedDatabase = null;
                }
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        L.d(TAG, "onCreate");
        // Runs only for a new file; IF NOT EXISTS keeps it harmless if the table is already
        // present.
        sqLiteDatabase.execSQL(FeedbackTable.CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        L.d(TAG, "onUpgrade:" + oldVersion + "," + newVersion);
        // With DATABASE_VERSION at 1, this runs only after the constant is raised above a file's
        // stored version.
        DatabaseUpgrader db = new DatabaseUpgrader(sqLiteDatabase, oldVersion, newVersion);
        db.upgrade();
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
