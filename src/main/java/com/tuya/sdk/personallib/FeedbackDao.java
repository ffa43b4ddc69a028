/*
 * Stores and reads feedback messages in the feedback table of the per-user database opened by
 * FeedbackDbHelper. Every method pairs acquireDatabase with releaseDatabase in a finally block, so
 * the shared connection's reference count drops back even when a statement throws. The write
 * methods are synchronized on the class, and the two batch writers wrap their loop in a
 * transaction so the rows commit together. toContentValues and fromCursor map beans to columns in
 * both directions, and the sync path uses replaceAll to overwrite rows by their primary key id.
 */
package com.tuya.sdk.personallib;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tuya.smart.sdk.bean.feedback.FeedbackMsgBean;

import java.util.ArrayList;
import java.util.List;

public class FeedbackDao {

    public static final String TABLE_SET_NAME = "FeedbackSet";

    /**
     * RESULT_OK is the starting sum for the batch writers; RESULT_ERROR equals the -1 that
     * SQLiteDatabase.insert returns for a row it could not write.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = -1;

    public static synchronized long insert(FeedbackMsgBean bean) {
        ContentValues cv = toContentValues(bean);
        SQLiteDatabase db = FeedbackDbHelper.getInstance().acquireDatabase();
        // Stays -1 if insert throws; insert also returns -1 itself on a constraint failure instead
        // of throwing.
        long result = RESULT_ERROR;
        try {
            result = db.insert(FeedbackTable.TABLE_NAME, null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FeedbackDbHelper.getInstance().releaseDatabase();
        }

        return result;
    }

    public static synchronized long insertAll(List<FeedbackMsgBean> msgBeans) {
        long result = RESULT_OK;
        SQLiteDatabase db = FeedbackDbHelper.getInstance().acquireDatabase();
        // The finally block ends this transaction before releasing the connection, so the
        // connection is never closed with a transaction still open.
        db.beginTransaction();
        ContentValues cv = null;
        try {
            for (FeedbackMsgBean bean : msgBeans) {
                cv = toContentValues(bean);
                // Sums row ids, not counts; a failed row throws and rolls back the others.
                result += db.insertOrThrow(FeedbackTable.TABLE_NAME, null, cv);
            }
            // Reached only when every row was inserted; without it, endTransaction rolls back all
            // rows written in the loop.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception reports -1, whatever partial sum had been reached.
            result = RESULT_ERROR;
        } finally {
            db.endTransaction();
            FeedbackDbHelper.getInstance().releaseDatabase();
        }
        return result;
    }

    public static synchronized long replace(FeedbackMsgBean bean) {
        ContentValues cv = toContentValues(bean);
        SQLiteDatabase db = FeedbackDbHelper.getInstance().acquireDatabase();
        long result = -1;
        try {
            // replace deletes any existing row with the same id before inserting, so a bean whose
            // id is already stored overwrites it; toContentValues always writes id, so an id of 0
            // is stored as key 0.
            result = db.replace(FeedbackTable.TABLE_NAME, null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FeedbackDbHelper.getInstance().releaseDatabase();
        }
        return result;
    }

    public static synchronized long replaceAll(String hdId, int hdType, List<FeedbackMsgBean> msgBeans) {
        long result = RESULT_OK;
        SQLiteDatabase db = FeedbackDbHelper.getInstance().acquireDatabase();
        db.beginTransaction();
        try {
            for (FeedbackMsgBean bean : msgBeans) {
                // Each bean is stamped with the caller's hdId and hdType before mapping, so server
                // rows are filed under the model's key and the NOT NULL hdId column is filled; the
                // caller's beans are changed in place.
                bean.setHdId(hdId);
                bean.setHdType(hdType);
                ContentValues cv = toContentValues(bean);
                // replace returns -1 for a row it could not write rather than throwing, so such a
                // row lowers the sum by one and the transaction still commits.
                result += db.replace(FeedbackTable.TABLE_NAME, null, cv);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = RESULT_ERROR;
        } finally {
            db.endTransaction();
            FeedbackDbHelper.getInstance().releaseDatabase();
        }
        return result;
    }

    /**
     * Not synchronized; returns the rows for one hdId and hdType pair oldest first by ctime, and
     * an empty list, never null, when nothing matches or the query throws.
     */
    public static ArrayList<FeedbackMsgBean> queryByHdId(String hdId, int hdType) {
        ArrayList<FeedbackMsgBean> list = new ArrayList<>();
        SQLiteDatabase db = FeedbackDbHelper.getInstance().acquireDatabase();
        try {
            // hdType goes in as a string argument; for example, 2 becomes "2", which SQLite
            // converts to a number when comparing it with the integer column.
            Cursor cursor = db.query(FeedbackTable.TABLE_NAME, null, "hdId=? AND hdType=?", new String[]{hdId, String.valueOf(hdType)}, null, null, "ctime ASC", null);
            if (cursor.moveToFirst()) {
                do {
                    list.add(fromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FeedbackDbHelper.getInstance().releaseDatabase();
        }
        return list;
    }

    /**
     * Returns the row with the highest id across all hdIds, or null when the table is empty or the
     * query fails.
     */
    public static FeedbackMsgBean queryLatest() {
        FeedbackMsgBean msgBean = null;
        SQLiteDatabase db = FeedbackDbHelper.getInstance().acquireDatabase();
        try {
            // The limit of "1" means the do-while below runs at most once.
            Cursor cursor = db.query(FeedbackTable.TABLE_NAME, null, null, null, null, null, "id DESC", "1");
            if (cursor.moveToFirst()) {
                do {
                    msgBean = fromCursor(cursor);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FeedbackDbHelper.getInstance().releaseDatabase();
        }
        return msgBean;
    }


    /**
     * Columns are looked up by name, so their order in CREATE_TABLE_SQL does not matter; ctime is
     * read as an int.
     */
    public static FeedbackMsgBean fromCursor(Cursor cursor) {
        FeedbackMsgBean bean = new FeedbackMsgBean();
        bean.setId(cursor.getInt(cursor.getColumnIndex(FeedbackTable.COLUMN_ID)));
        bean.setContent(cursor.getString(cursor.getColumnIndex(FeedbackTable.COLUMN_CONTENT)));
        bean.setCtime(cursor.getInt(cursor.getColumnIndex(FeedbackTable.COLUMN_CTIME)));
        bean.setType(cursor.getInt(cursor.getColumnIndex(FeedbackTable.COLUMN_TYPE)));
        bean.setHdId(cursor.getString(cursor.getColumnIndex(FeedbackTable.COLUMN_HD_ID)));
        bean.setHdType(cursor.getInt(cursor.getColumnIndex(FeedbackTable.COLUMN_HD_TYPE)));
        return bean;
    }

    /**
     * id and hdType are always written; content and hdId are left out when null, and ctime and
     * type when zero, so on insert those columns take the table defaults ('' or 0) rather than old
     * values.
     */
    public static ContentValues toContentValues(FeedbackMsgBean bean) {
        ContentValues cv = new ContentValues();
        cv.put(FeedbackTable.COLUMN_ID, bean.getId());
        if (bean.getContent() != null) {
            cv.put(FeedbackTable.COLUMN_CONTENT, bean.getContent());
        }
        if (bean.getCtime() != 0) {
            cv.put(FeedbackTable.COLUMN_CTIME, bean.getCtime());
        }
        if (bean.getType() != 0) {
            cv.put(FeedbackTable.COLUMN_TYPE, bean.getType());
        }
        if (bean.getHdId() != null) {
            cv.put(FeedbackTable.COLUMN_HD_ID, bean.getHdId());
        }
        cv.put(FeedbackTable.COLUMN_HD_TYPE, bean.getHdType());
        return cv;
    }

    /**
     * Returns null for a bean whose id is 0, otherwise turns null content into "" and returns the
     * same bean.
     */
    public static FeedbackMsgBean normalize(FeedbackMsgBean bean) {
        if (bean.getId() == 0)
            return null;
        if (bean.getContent() == null)
            bean.setContent("");
        return bean;
    }

}
