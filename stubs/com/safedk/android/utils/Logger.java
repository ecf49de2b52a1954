// Stand-in for SafeDK (ad-review instrumentation): its logger, passed straight to android.util.Log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static int d(String msg) {
        return Log.d("SafeDK", msg);
    }
}
