/*
 * Sets up the SQLite file datareport.db at schema version 1 with two tables of the same shape,
 * queue_sdk and queue_app, each holding an autoincrement _id plus data and type text columns.
 */
package com.qualetor.sdk.db.dbmodel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qualetor.sdk.commom.LogUtil;

public class ReportDbHelper extends SQLiteOpenHelper {

	public static String DBNAME = "datareport.db";

	private static int VERSION = 1;

	public ReportDbHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each table is created in its own try block, so a failure on queue_sdk is logged and
		// queue_app is still attempted.
		try {
			String sql = "CREATE TABLE IF NOT EXISTS queue_sdk( _id INTEGER PRIMARY KEY AUTOINCREMENT ,data VARCHAR(1000), type VARCHAR(100))";
			db.execSQL(sql);
		} catch (Throwable e) {
			LogUtil.printErrMsg("-ReportDbHelper",e);
		}

		try {
			String sql = "CREATE TABLE IF NOT EXISTS queue_app( _id INTEGER PRIMARY KEY AUTOINCREMENT ,data VARCHAR(1000), type VARCHAR(100))";
			db.execSQL(sql);
		} catch (Throwable e) {
			LogUtil.printErrMsg("-ReportDbHelper",e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
