/*
 * Keeps a bounded queue of report rows in the queue_app and queue_sdk tables through one shared
 * instance and one writable database handle. getReportDbUtils must succeed before any other method
 * is called, since each of them uses the db field it opens. add appends a row until a table holds
 * 40000; at that size it drops the oldest row instead. query and queryByKV read rows back as
 * ReportDbEntity objects, and del and delFirst remove them by _id.
 */
package com.qualetor.sdk.db.dbmodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.entity.ReportDbEntity;

import java.util.ArrayList;
import java.util.List;

public class ReportDbUtils {

    private static ReportDbUtils instance = new ReportDbUtils();

    public static ReportDbUtils getInstance() {
        return instance;
    }

    private static final String TAG = "";

    private ReportDbHelper reportDbHelper;

    private SQLiteDatabase db;

    private boolean isInit = false;


    /**
     * Opens the database once. isInit turns true only after getWritableDatabase returns, so a
     * failed open returns false and is tried again on the next call; closeDB leaves isInit true,
     * so this method will not reopen after it.
     */
    public boolean getReportDbUtils(Context context) {
        if (!isInit) {
            try {
                reportDbHelper = new ReportDbHelper(context);
                db = reportDbHelper.getWritableDatabase();
                isInit = true;
            } catch (Throwable e) {
                LogUtil.e("ReportDbUtils init", e);
                return false;
            }
        }
        return true;
    }

    /**
     * 获取表的记录数
     */
    private int getCount(String tableName, boolean descending) {
        // Counts by running the full-table query and reading the cursor size; a null cursor counts
        // as 0.
        Cursor c = queryTheCursor(tableName, descending);
        if (null != c) {
            int count = c.getCount();
            c.close();
            return count;
        } else {
            return 0;
        }
    }

    /**
     * 按 _id 排序查询整张表，descending 为 true 时倒序
     */
    public Cursor queryTheCursor(String tableName, boolean descending) {
        // descending true sorts newest first (desc); false sorts oldest first.
        String order = "asc";
        if (descending) {
            order = "desc";
        }

        // tableName is joined into the SQL as is, so it must be APP_TABLE_NAME or
        // SDK_TABLE_NAME.
        String sql = "SELECT * FROM " + tableName + " ORDER by _id " + order;
        return db.rawQuery(sql, null);
    }

    /**
     * 单条插入
     */
    public long add(String tableName, String data, String type) {
        // Returns the new row id, or 0 when the insert throws or the table is full.
        long i = 0;
        int count = getCount(tableName, false);
        if (count < TABLE_TOTAL_COUNT) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("data", data);
                cv.put("type", type);
                i = db.insertOrThrow(tableName, null, cv);
            } catch (Throwable t) {

            }
        } else {
            // At the cap this call only removes the smallest _id and stores nothing: with 40000
            // rows, one call deletes a row and returns 0, and the next call sees 39999 and
            // inserts.
            delFirst(tableName);
            i = 0;
        }

        return i;
    }

    private static final int TABLE_TOTAL_COUNT = 40000;

    /**
     * 删除数据 根据ID删
     */
    public int del(String tableName, long id) {
        String where = "_id=?";
        String[] args = {String.valueOf(id)};
        // Returns how many rows matched; an id not in the table gives 0.
        return db.delete(tableName, where, args);
    }

    /**
     * 删第一条
     */
    public void delFirst(String tableName) {
        // Ascending order puts the smallest _id first; on an empty table moveToFirst is false and
        // nothing is deleted.
        Cursor c = queryTheCursor(tableName, false);
        if (null == c) {
            return;
        }
        if (c.moveToFirst()) {
            int c_id = c.getInt(c.getColumnIndex("_id"));
            db.execSQL("DELETE FROM " + tableName + " WHERE _id = " + c_id);
        }
        c.close();
    }

    /**
     * 查出所有
     */
    public List<ReportDbEntity> query(String tableName, boolean descending) {
        ArrayList<ReportDbEntity> list = new ArrayList<ReportDbEntity>();
        Cursor c = queryTheCursor(tableName, descending);
        while (c.moveToNext()) {
            ReportDbEntity e = new ReportDbEntity();
            e.id = c.getInt(c.getColumnIndex("_id"));
            e.data = c.getString(c.getColumnIndex("data"));
            e.type = c.getString(c.getColumnIndex("type"));
            list.add(e);
        }
        c.close();
        return list;
    }


    /**
     * 按字段查询，key 为空时查出所有
     * 当key=id或_id且value为数字时，按 _id 查询
     *
     * @param tableName
     * @param key       表字段名称
     * @param value     字段值
     * @return
     */
    public List<ReportDbEntity> queryByKV(String tableName, String key, String value) {
        ArrayList<ReportDbEntity> list = new ArrayList<ReportDbEntity>();
        // An empty or null key falls back to the whole table in ascending order, unlike the
        // descending order of the filtered queries below.
        if (TextUtils.isEmpty(key)) {
            return query(tableName, false);
        }
        Cursor c = null;
        // Both "_id" and "id" map to the _id column only when value parses as an int, so "12"
        // gives WHERE _id = 12, while "abc" takes the placeholder branch with key used as the
        // column name.
        if ((key.equals("_id") || key.equals("id")) && isNumber(value)) {
            c = db.rawQuery("SELECT * FROM " + tableName + " WHERE _id = " + value + " ORDER by _id desc", null);
        } else {
            c = db.rawQuery("SELECT * FROM " + tableName + " WHERE " + key + " = ? ORDER by _id desc",
                    new String[]{String.valueOf(value)});
        }
        while (c.moveToNext()) {

            ReportDbEntity e = new ReportDbEntity();
            e.id = c.getInt(c.getColumnIndex("_id"));
            e.data = c.getString(c.getColumnIndex("data"));
            e.type = c.getString(c.getColumnIndex("type"));
            list.add(e);
        }
        c.close();
        return list;
    }

    public final static String APP_TABLE_NAME = "queue_app";
    public final static String SDK_TABLE_NAME = "queue_sdk";

    private boolean isNumber(String value) {
        try {
            // Anything Integer.parseInt rejects, including null, decimals such as "1.5" and
            // numbers past the int range, counts as not a number.
            Integer.parseInt(value);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public void closeDB() {
        try {
            if (null != db) {
                db.close();
            }
        } catch (Throwable t) {

        }
    }
}
