/*
 * Names the columns of the feedback table and holds the statement FeedbackDbHelper.onCreate runs
 * to create it. id is the INTEGER PRIMARY KEY, so it is SQLite's row id and the key replace
 * overwrites by. hdId may not be null, and the other columns default to 0 or an empty string.
 */
package com.tuya.sdk.personallib;

public class FeedbackTable {
    public static final String TABLE_NAME = "feedback";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_CTIME = "ctime";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_HD_ID = "hdId";
    public static final String COLUMN_HD_TYPE = "hdType";

    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY,"
            + COLUMN_HD_ID + " varchar(100) NOT NULL,"
            + COLUMN_HD_TYPE + " TINYINT  DEFAULT 0,"
            + COLUMN_CONTENT + " text DEFAULT '',"
            + COLUMN_CTIME + " INTEGER DEFAULT 0,"
            + COLUMN_TYPE + " TINYINT DEFAULT 0" + ");";
}
