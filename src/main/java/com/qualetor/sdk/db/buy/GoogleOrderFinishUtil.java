/*
 * Wraps the order_finish table of g_order_finish.db in a singleton: init opens one writable
 * connection through GoogleOrderFinishOrderHelper, and the insert, update and lookup methods reuse
 * it. init must succeed first. Every method catches and drops errors without logging, so a failed
 * insert or update leaves no trace and a failed lookup returns an empty list.
 */
package com.qualetor.sdk.db.buy;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.qualetor.sdk.entity.GoogleOrderFinishEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Google单成功验证后订单管理类
 */
public class GoogleOrderFinishUtil {
	private static final String TAG = "[GoogleOrderFinishUtil]";
	private static final String tableName = "order_finish";
	private static GoogleOrderFinishUtil instance = new GoogleOrderFinishUtil();
	private GoogleOrderFinishOrderHelper helper;
	private SQLiteDatabase db;
	private boolean isInit;

	public static GoogleOrderFinishUtil getInstance() {
		return instance;
	}

	/**
	 * Returns the current state: true once opened, false if this attempt threw; a later call
	 * retries.
	 */
	public boolean init(Context context) {
		if (isInit == false) {
			try {
				helper = new GoogleOrderFinishOrderHelper(context);
				db = helper.getWritableDatabase();
				isInit = true;
			} catch (Throwable t) {
				isInit = false;
			}
		}
		return isInit;
	}

	/**
	 * 
	 * @param orderSn 订单号
	 * @param status 记录类型，见 {@link Type}
	 */
	public void addGoogleOrderEntity(String orderSn, String status) {
		// Nothing prevents duplicates, so the same orderSn and type can be inserted more than
		// once, and selectIsFinishOrder then returns each copy.
		try {

			db.execSQL("insert into " + tableName
					+ "(order_sn, type) values(?,?)",
					new Object[] { String.valueOf(orderSn), String.valueOf(status) });
		} catch (Throwable t) {
		}
	}

	/**
	 * As in GoogleDbUtil, key and whereColumn must be column names, and an empty whereColumn updates every row.
	 */
	public void update(String key, String values, String whereColumn, String colValue) {
		try {
			if (!TextUtils.isEmpty(whereColumn)) {
				db.execSQL("update " + tableName + " set " + key + "=?"
						+ " where " + whereColumn + "=?",
						new Object[] { String.valueOf(values), String.valueOf(colValue) });
			} else {
				db.execSQL("update " + tableName + " set " + key + "=?",
						new Object[] { String.valueOf(values) });
			}
		} catch (Throwable t) {
		}
	}

	// 根据订单号和type查询记录里是否已经记录过
	public List<GoogleOrderFinishEntity> selectIsFinishOrder(String orderSn,
			String type) {
		// An empty list means either no matching record or a caught error, and the caller cannot
		// tell the two apart.
		List<GoogleOrderFinishEntity> list = new ArrayList<GoogleOrderFinishEntity>();
		try {
			Cursor c = db.rawQuery("select * from " + tableName
					+ " WHERE order_sn = ? and type = ?",
					new String[] { String.valueOf(orderSn), String.valueOf(type) });
			while (c.moveToNext()) {
				c.getColumnNames();
				GoogleOrderFinishEntity entity = new GoogleOrderFinishEntity();
				String order_sn = c.getString(c.getColumnIndex("order_sn"));
				String type_name = c.getString(c.getColumnIndex("type"));
				entity.order_sn = order_sn;
				entity.type = type_name;
				list.add(entity);
			}

		} catch (Throwable t) {
		}
		return list;
	}

	/**
	 * Values for the type column, stored as the text "0" or "1".
	 */
	public static class Type {
		public static final String UPLOAD_FAIL = "0";
		public static final String UPLOAD_SUCCESS = "1";
	}

}
