/*
 * Creates g_order_finish.db with one table, order_finish, which holds an order number and a record
 * type as nullable text; GoogleOrderFinishUtil opens it to tell whether a purchase has already
 * been recorded.
 */
package com.qualetor.sdk.db.buy;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qualetor.sdk.commom.LogUtil;

/**
 * 存储google查单成功的订单号,下次查单时判断本次google商品的token值是否已经查询成功
 */
public class GoogleOrderFinishOrderHelper extends SQLiteOpenHelper {

	private static int VERSION = 1;

	public static String DBNAME = "g_order_finish" + ".db";

	public GoogleOrderFinishOrderHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			StringBuilder buf = new StringBuilder("CREATE TABLE order_finish( "
					+ "order_sn VARCHAR(100) NULL, "
					+ "type varchar(100) NULL "
					+ "");

			buf.append(")");
			db.execSQL(buf.toString());
		} catch (Throwable t) {
			// A failure is only logged, which leaves the database without the table.
			LogUtil.printErrMsg("GoogleOrderFinishOrderHelper", t);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
