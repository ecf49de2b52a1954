/*
 * Creates the SQLite file os_game_order.db with one purchase order table, named by
 * GoogleDbUtil.ORDER_NAME; GoogleDbUtil opens it through this helper and does all reads and
 * writes.
 */
package com.qualetor.sdk.db.buy;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qualetor.sdk.commom.LogUtil;

public class GoogleDBOpenHelper extends SQLiteOpenHelper {
	
	/**
	 * SQLiteOpenHelper runs onCreate only when the file is first made; raising this runs
	 * onUpgrade, which leaves the existing table unchanged.
	 */
	private static int VERSION = 1;
		
	public static String DBNAME = "os_game_order.db";
	
	public GoogleDBOpenHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// Every column is nullable VARCHAR, so numeric values such as status, number and time
			// are stored as text; this column list must match the insert in GoogleDbUtil.save and
			// the cursor reads there.
			StringBuilder buf = new StringBuilder(
					"CREATE TABLE " + GoogleDbUtil.ORDER_NAME + "( "
						+ "status VARCHAR(100) NULL, "
						+ "user_id varchar(100) NULL, "
						+ "order_id varchar(100) NULL, "
						+ "notify_url varchar(100) NULL, "
						+ "number VARCHAR(100) NULL, "
						+ "skuId VARCHAR(100) NULL, "
						+ "googleOrder VARCHAR(100) NULL, "
						+ "googleToken VARCHAR(100) NULL, "
						+ "packageName VARCHAR(100) NULL, "
						+ "money VARCHAR(100) NULL, "
						+ "currency VARCHAR(100) NULL, "
						+ "product_id VARCHAR(100) NULL, "
						+ "product_type VARCHAR(100) NULL, "
						+ "ext VARCHAR(200) NULL, "// 扩展参数ext
						+ "time VARCHAR(100) NULL" + "");

			buf.append(")");
			db.execSQL(buf.toString());
		} catch (Throwable t) {
			// A failure is only logged, so the database still opens without the table and later
			// statements fail inside their own catch blocks.
			LogUtil.printErrMsg("GoogleDBOpenHelper", t);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
