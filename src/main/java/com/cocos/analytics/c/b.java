/*
 * Static helpers write analytics messages and exceptions to the Android log under one shared tag,
 * at error, debug or warning level.
 */
package com.cocos.analytics.c;

import android.util.Log;

/**
 * Logger of the analytics.
 */
public class b {

    private static final String TAG = "CocosAnalytics";

    public static void error(Throwable t) {
        // The throwable's own text becomes the message, and passing it again appends its stack
        // trace.
        Log.e(TAG, String.valueOf(t), t);
    }

    // error
    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    // debug
    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    // warning
    public static void warn(String msg) {
        Log.w(TAG, msg);
    }
}
