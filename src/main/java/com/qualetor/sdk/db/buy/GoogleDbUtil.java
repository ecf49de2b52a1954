/*
 * Keeps purchase order rows in the order_info table of os_game_order.db behind an eagerly built
 * singleton. init opens one writable connection through GoogleDBOpenHelper, and the insert,
 * delete, update and query methods all run SQL on that shared db field. init must succeed before
 * any of them is called; otherwise db is null and the call only logs the resulting exception.
 * Every method catches Throwable, so writes fail silently apart from a log line, and queries
 * return whatever rows were read before an error, possibly none.
 */
package com.qualetor.sdk.db.buy;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.qualetor.sdk.commom.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleDbUtil {

	private String TAG = "[GoogleDbUtil]";
	/**
	 * Built at class load; every caller shares this one helper and connection.
	 */
	private static GoogleDbUtil instance = new GoogleDbUtil();
	private GoogleDBOpenHelper googleDbHelper;
	private SQLiteDatabase db;
	/**
	 * Set only after getWritableDatabase succeeds, so a failed init leaves it false and the next
	 * call tries again.
	 */
	private boolean isInit;

	public static final String ORDER_NAME = "order_info";

	public static GoogleDbUtil getInstance() {
		return instance;
	}

	/**
	 * Returns true if already open or if opening now succeeds, and false only when opening throws;
	 * once open, later contexts are ignored.
	 */
	public boolean init(Context context) {
		if (isInit == false) {
			try {
				googleDbHelper = new GoogleDBOpenHelper(context);
				db = googleDbHelper.getWritableDatabase();
				isInit = true;
			} catch (Throwable t) {
				LogUtil.e(TAG + "ReportDbUtils init", t);
				return false;
			}
		}
		return true;
	}

	/**
	 * Binds the fifteen arguments in the same order as the column list, each as a string: status 2
	 * and time 1234 are stored as the text '2' and '1234', which the query methods read back with
	 * getInt and getLong.
	 */
	public void save(int status, String userId, String orderId, String notify_url, int number, String skuId, String googleOrder, String googleToken, String packageName, String money, String currency, String product_id, String product_type, String ext, long time) {
		try {
			StringBuilder buf = new StringBuilder(
					"insert into "
							+ ORDER_NAME
							+ "("
							+ "status,"
							+ "user_id,"
							+ "order_id,"
							+ "notify_url,"
							+ "number,"
							+ "skuId,"
							+ "googleOrder,"
							+ "googleToken,"
							+ "packageName,"
							+ "money,"
							+ "currency,"
							+ "product_id,"
							+ "product_type,"
							+ "ext,"// 扩展参数ext
							+ "time"
							+ ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			// String.valueOf turns a null argument into the text null, not SQL NULL, so a row
			// saved with a null notify_url is never returned by checkUnfinishedList, which matches
			// notify_url = '' only.
			db.execSQL(buf.toString(), new Object[] { String.valueOf(status), String.valueOf(userId),
					String.valueOf(orderId), String.valueOf(notify_url), String.valueOf(number),
					String.valueOf(skuId), String.valueOf(googleOrder), String.valueOf(googleToken),
					String.valueOf(packageName), String.valueOf(money), String.valueOf(currency),
					String.valueOf(product_id), String.valueOf(product_type), String.valueOf(ext),
					String.valueOf(time) });
		} catch (Throwable t) {
			LogUtil.printErrMsg(TAG + "-save", t);
		}
	}

	/**
	 * Removes every row with this order_id, duplicates included; when no row matches, nothing
	 * happens and nothing is logged.
	 */
	public void delete(String orderID) {
		try {
			db.execSQL("delete from " + ORDER_NAME + " where order_id = ?",
					new Object[] { String.valueOf(orderID) });
		} catch (Throwable t) {
			LogUtil.printErrMsg(TAG + "-delete", t);
		}
	}

	/**
	 * Same as delete but keyed on googleToken, so it removes the rows of every order that shares
	 * this token.
	 */
	public void deleteToken(String tokenID) {
		try {
			db.execSQL("delete from " + ORDER_NAME + " where googleToken = ?",
					new Object[] { String.valueOf(tokenID) });
		} catch (Throwable t) {
			LogUtil.printErrMsg(TAG + "-deleteToken", t);
		}
	}

	/**
	 * key and whereColumn are spliced into the SQL and must be column names; only the values are bound.
	 * An empty whereColumn updates every row in the table.
	 */
	public void update(String key, String values, String whereColumn, String colValue) {
		// Both values are bound as text; a null colValue matches only rows whose column holds the
		// text null.
		try {
			if (TextUtils.isEmpty(whereColumn))
				db.execSQL("update " + ORDER_NAME + " set " + key + "=?",
						new Object[] { String.valueOf(values) });
			else
				db.execSQL("update " + ORDER_NAME + " set " + key + "=?"
						+ " where " + whereColumn + "=?",
						new Object[] { String.valueOf(values), String.valueOf(colValue) });
		} catch (Throwable t) {
			LogUtil.printErrMsg(TAG + "-update", t);
		}
	}

	/**
	 * Returns the rows whose notify_url is empty and whose status equals the given one, newest
	 * time first; tableName is spliced into the SQL. time is stored as text, so the sort compares
	 * strings: equal-length values order numerically, but '999' sorts ahead of '1000'.
	 */
	public List<Map<String, Object>> checkUnfinishedList(String tableName, int status) {

		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		try {
			Cursor c = db.rawQuery("select * from " + tableName + " WHERE notify_url = '' and status = " +status + " ORDER by time desc", null);
			while (c.moveToNext()) {

				c.getColumnNames();

				Map<String, Object> map = new HashMap<String, Object>();
				// Each row becomes a map keyed by column name, with status and number as Integer,
				// time as Long and the rest as String.
				int status_item = c.getInt(c.getColumnIndex("status"));
				String user_id = c.getString(c.getColumnIndex("user_id"));
				String order_id = c.getString(c.getColumnIndex("order_id"));
				String notify_url = c.getString(c.getColumnIndex("notify_url"));
				int number = c.getInt(c.getColumnIndex("number"));
				String skuId = c.getString(c.getColumnIndex("skuId"));
				String googleOrder = c.getString(c.getColumnIndex("googleOrder"));
				String googleToken = c.getString(c.getColumnIndex("googleToken"));
				String packageName = c.getString(c.getColumnIndex("packageName"));
				String money = c.getString(c.getColumnIndex("money"));
				String currency = c.getString(c.getColumnIndex("currency"));
				String product_id = c.getString(c.getColumnIndex("product_id"));
				String product_type = c.getString(c.getColumnIndex("product_type"));
				String ext = c.getString(c.getColumnIndex("ext"));
				long time = c.getLong(c.getColumnIndex("time"));

				map.put("status", status_item);
				map.put("user_id", user_id);
				map.put("order_id", order_id);
				map.put("notify_url", notify_url);
				map.put("number", number);
				map.put("skuId", skuId);
				map.put("googleOrder", googleOrder);
				map.put("googleToken", googleToken);
				map.put("packageName", packageName);
				map.put("money", money);
				map.put("currency", currency);
				map.put("product_id", product_id);
				map.put("product_type", product_type);
				map.put("ext", ext);
				map.put("time", time);

				data.add(map);
			}
		} catch (Throwable t) {
			LogUtil.printErrMsg(TAG + "-checkUnfinishedList", t);
		}
		return data;

	}

	/**
	 * Returns every row, or, when a column name is given, the rows whose column equals columnValue
	 * compared as text; each map has the same keys and types as in checkUnfinishedList.
	 */
	public List<Map<String, Object>> checkInfo(String tableName, String column, String columnValue) {

		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		try {
			// With an empty column, all rows come back newest insert first. Otherwise this cursor is
			// replaced, and the filtered rows come back in no set order.
			Cursor c = db.rawQuery("select * from " + tableName + " ORDER by rowid desc", null);
			if (!TextUtils.isEmpty(column))
				c = db.rawQuery("select * from " + tableName + " WHERE " + column + " = ?",
						new String[] { String.valueOf(columnValue) });

			while (c.moveToNext()) {

				c.getColumnNames();

				Map<String, Object> map = new HashMap<String, Object>();
				int status_item = c.getInt(c.getColumnIndex("status"));
				String user_id = c.getString(c.getColumnIndex("user_id"));
				String order_id = c.getString(c.getColumnIndex("order_id"));
				String notify_url = c.getString(c.getColumnIndex("notify_url"));
				int number = c.getInt(c.getColumnIndex("number"));
				String skuId = c.getString(c.getColumnIndex("skuId"));
				String googleOrder = c.getString(c.getColumnIndex("googleOrder"));
				String googleToken = c.getString(c.getColumnIndex("googleToken"));
				String packageName = c.getString(c.getColumnIndex("packageName"));
				String money = c.getString(c.getColumnIndex("money"));
				String currency = c.getString(c.getColumnIndex("currency"));
				String product_id = c.getString(c.getColumnIndex("product_id"));
				String product_type = c.getString(c.getColumnIndex("product_type"));
				String ext = c.getString(c.getColumnIndex("ext"));
				long time = c.getLong(c.getColumnIndex("time"));

				map.put("status", status_item);
				map.put("user_id", user_id);
				map.put("order_id", order_id);
				map.put("notify_url", notify_url);
				map.put("number", number);
				map.put("skuId", skuId);
				map.put("googleOrder", googleOrder);
				map.put("googleToken", googleToken);
				map.put("packageName", packageName);
				map.put("money", money);
				map.put("currency", currency);
				map.put("product_id", product_id);
				map.put("product_type", product_type);
				map.put("ext", ext);
				map.put("time", time);

				data.add(map);
			}

		} catch (Throwable t) {
			LogUtil.printErrMsg(TAG + "-checkInfo", t);
		}
		return data;

	}

}
