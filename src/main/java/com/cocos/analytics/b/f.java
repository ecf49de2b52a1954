package com.cocos.analytics.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cocos.analytics.CAAgent;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite store of the logs waiting for upload, oldest first by id.
 */
final class f {

    private static final String TABLE = "logs";
    private static SQLiteDatabase db;

    private f() {
    }

    // is open
    static synchronized boolean isOpen() {
        return db != null && db.isOpen();
    }

    // opens the store in the agent's context
    static synchronized void open() {
        Context context = CAAgent.sharedInstance().getContext();
        if (context == null) {
            return;
        }
        try {
            db = new SQLiteOpenHelper(context, "cocos_analytics.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase database) {
                    database.execSQL("CREATE TABLE " + TABLE
                            + " (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, data BLOB)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
        } catch (Exception e) {
            com.cocos.analytics.c.b.error(e);
        }
    }

    // row count
    static synchronized int count() {
        return isOpen() ? (int) DatabaseUtils.queryNumEntries(db, TABLE) : 0;
    }

    // insert
    static synchronized void insert(String type, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("data", data);
        db.insert(TABLE, null, values);
    }

    /**
     * Puts up to limit of the oldest logs into logs, each its stored JSON plus its "type". A row
     * that is not JSON is skipped.
     *
     * @return the id of the last row read, -1 when none
     */
    static synchronized long a(JSONArray logs, int limit) {
        long lastId = -1;
        if (!isOpen()) {
            return lastId;
        }
        Cursor cursor = db.query(TABLE, new String[]{"id", "type", "data"}, null, null, null, null, "id",
                String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                lastId = cursor.getLong(0);
                byte[] data = cursor.getBlob(2);
                if (data == null) {
                    continue;
                }
                try {
                    JSONObject log = new JSONObject(new String(data, StandardCharsets.UTF_8));
                    log.put("type", cursor.getString(1));
                    logs.put(log);
                } catch (JSONException e) {
                    com.cocos.analytics.c.b.error(e);
                }
            }
        } finally {
            cursor.close();
        }
        return lastId;
    }

    // deletes the rows up to and including lastId
    static synchronized void a(long lastId) {
        if (isOpen()) {
            db.delete(TABLE, "id <= ?", new String[]{String.valueOf(lastId)});
        }
    }
}
