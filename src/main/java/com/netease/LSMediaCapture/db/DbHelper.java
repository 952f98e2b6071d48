/*
 * Opens or creates a private SQLite database holding the upload_log table and reads from it.
 * queryAll returns every row as an UploadRecord in id order, and getLastId returns the highest id.
 * init must come first. Until it succeeds, and after close, database is null, and the queries
 * return an empty list or -1.
 */
package com.netease.LSMediaCapture.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.netease.LSMediaCapture.lsLogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the database of pending log uploads. database stays null when it can't be opened, and
 * every query then returns its empty answer.
 */
public final class DbHelper {
    private static final String TAG = "DbHelper";

    public SQLiteDatabase database;

    public void init(Context context) {
        try {
            // A failure to open the file or create the table is logged and leaves database null,
            // instead of throwing to the caller.
            database = context.openOrCreateDatabase("lslog.db", Context.MODE_PRIVATE, null);
            database.execSQL("CREATE TABLE IF NOT EXISTS upload_log(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " sdkInfo TEXT, sdkLog TEXT, status INTEGER, createTime TEXT)");
        } catch (Exception e) {
            lsLogUtil.instance().e(TAG, "open database failed", e);
            database = null;
        }
    }

    public List<UploadRecord> queryAll() {
        List<UploadRecord> records = new ArrayList<>();
        if (database == null) {
            return records;
        }
        // Ordering by the autoincrement id returns the records oldest first.
        Cursor cursor = database.rawQuery("SELECT id, sdkInfo, sdkLog, status, createTime FROM upload_log ORDER BY id", null);
        try {
            while (cursor.moveToNext()) {
                UploadRecord record = new UploadRecord();
                record.id = cursor.getInt(0);
                record.sdkInfo = cursor.getString(1);
                record.sdkLog = cursor.getString(2);
                record.status = cursor.getInt(3);
                record.createTime = cursor.getString(4);
                records.add(record);
            }
        } finally {
            // Closed in finally, so the cursor is freed even if reading a column throws.
            cursor.close();
        }
        return records;
    }

    /**
     * The id of the newest record, or -1 when there is none.
     */
    public int getLastId() {
        if (database == null) {
            return -1;
        }
        Cursor cursor = database.rawQuery("SELECT MAX(id) FROM upload_log", null);
        try {
            // MAX over an empty table yields one row holding NULL, which isNull catches and maps
            // to -1; with ids 1, 2 and 5 the result is 5.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    public void close() {
        if (database != null) {
            database.close();
            // Cleared so that later queries take the empty path instead of using a closed
            // database.
            database = null;
        }
    }
}
