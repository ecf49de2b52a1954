/*
 * Reads and writes string and long values in the private preferences file "cocos_analytics";
 * d.deviceId keeps the device id here.
 */
package com.cocos.analytics.c;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The analytics' preferences.
 */
public class e {

    private final SharedPreferences preferences;

    public e(Context context) {
        preferences = context.getSharedPreferences("cocos_analytics", Context.MODE_PRIVATE);
    }

    public long get(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public String get(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    /**
     * apply saves to disk in the background, so a get right after sees the new value but the file
     * may not yet be written.
     */
    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void put(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
