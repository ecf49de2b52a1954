/*
 * Wraps Android SharedPreferences behind one shared instance: each method opens the named
 * preference file in private mode, reads or writes a single key, and swallows any error. Writes
 * use apply(), which updates memory at once and persists in the background, so a read right after
 * a write sees the new value. Readers return "", false or 0 when the key is missing or a read
 * fails, so callers cannot tell an absent key from a stored default.
 */
package com.qualetor.sdk.commom;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtil {

    /**
     * Created eagerly and holds no state; the context is passed on every call rather than kept.
     */
    private static final SpUtil instance = new SpUtil();

    public static SpUtil getInstance() {

        return instance;
    }

    private SharedPreferences getSharedPreferences(Context context, String name) {

        // Context.getSharedPreferences returns the same object for a given name within a process,
        // so repeated lookups are cheap.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void saveSp(Context context, String name, String key, String value) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences(context, name);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Throwable ignored) {
        }
    }


    public void delKey2Sp(Context context, String name, String key) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences(context, name);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(key);
            editor.apply();
        } catch (Throwable ignored) {
        }
    }


    public void saveSp(Context context, String name, String key, long value) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences(context, name);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(key, value);
            editor.apply();
        } catch (Throwable ignored) {
        }
    }


    public void saveSp(Context context, String name, String key, boolean value) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences(context, name);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(key, value);
            editor.apply();
        } catch (Throwable ignored) {
        }
    }

    public String getSpData(Context context, String name, String key) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences(context, name);

            // Reading a key stored as a long or boolean throws ClassCastException, which the catch
            // turns into "".
            return sharedPreferences.getString(key, "");
        } catch (Throwable ignored) {

        }
        return "";
    }

    public boolean getBoolean(Context context, String name, String key) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences(context, name);

            return sharedPreferences.getBoolean(key, false);
        } catch (Throwable ignored) {
        }
        return false;
    }

    public long getLong(Context context, String name, String key) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences(context, name);

            return sharedPreferences.getLong(key, 0);
        } catch (Throwable ignored) {
        }
        return 0;
    }
}
