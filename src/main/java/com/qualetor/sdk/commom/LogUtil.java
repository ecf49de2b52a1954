/*
 * Gates Android log output by a level threshold and routes errors to local logs and, outside debug
 * builds, to analytics and Crashlytics. A message prints when its level is at least LOG_LEVEL. The
 * threshold starts at LEVEL_ENABLE, so everything prints; disableLog raises it to 255, above every
 * level. All error methods end in printErrMsg.
 */
package com.qualetor.sdk.commom;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.analytics.AnalyticsModel.FlowAnalytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LogUtil {

    private static String TAG = "";

    /**
     * Prefixes every tag. The two-argument forms log under TAG + " " + tag.
     */
    public static void setTag(String tag) {
        TAG = tag;
    }

    public static void disableLog() {
        LOG_LEVEL = LEVEL_DISABLE;
    }

    public static void i(String tag, String message) {
        if (LOG_LEVEL <= LEVEL_INFO) {
            Log.i(TAG + " " + tag, message);
        }
    }

    public static void i(String message) {
        if (LOG_LEVEL <= LEVEL_INFO) {
            Log.i(TAG, message);
        }
    }

    public static void d(String tag, String message) {
        if (LEVEL_DEBUG >= LOG_LEVEL) {
            Log.d(TAG + " " + tag, message);
        }
    }

    public static void d(String message) {
        if (LEVEL_DEBUG >= LOG_LEVEL) {
            Log.d(TAG, message);
        }
    }

    public static void w(String tag, String message) {
        if (LEVEL_WARNING >= LOG_LEVEL) {
            Log.w(TAG + " " + tag, message);
        }
    }

    public static void w(String message) {
        if (LEVEL_WARNING >= LOG_LEVEL) {
            Log.w(TAG, message);
        }
    }

    public static void e(String message) {
        // Null or empty messages are dropped; the message is wrapped in a new Throwable so that a
        // stack trace of this call is logged.
        if (!TextUtils.isEmpty(message)) {
            printErrMsg(message, new Throwable(message));
        }
    }

    private static final int LEVEL_INFO = 0;
    private static final int LEVEL_DEBUG = 16;
    private static final int LEVEL_WARNING = 32;
    private static final int LEVEL_ERROR = 48;
    private static final int LEVEL_DISABLE = 255;
    private static final int LEVEL_ENABLE = -255;

    /**
     * A threshold of 16, for example, would keep debug, warning and error output but drop info at
     * level 0.
     */
    private static int LOG_LEVEL = LEVEL_ENABLE;

    public static void setLOG_LEVEL(int LOG_LEVEL) {
    }

    public static void printErrMsg(String tag, Throwable ex) {
        if (LEVEL_ERROR >= LOG_LEVEL) {
            // Debug builds log the full stack locally only. Other builds log just the message and
            // also report through reportError.
            if (QualetorApplication.isApkInDebug()) {
                Log.e(TAG, tag, ex);
            } else {
                String msg = ex.getMessage();
                if (msg != null) {
                    Log.e(tag, msg);
                }
                reportError(tag, ex);
            }
        }
    }

    /**
     * The tag argument is not passed on and message becomes the tag, so LogUtil.e(name,
     * Type.CATCH_CRASH, e) logs and reports under "catch crash err".
     */
    public static void e(String tag, String message, Throwable ex) {
        printErrMsg(message, ex);
    }

    public static void e(String message, Throwable ex) {
        printErrMsg(message, ex);
    }

    // 上报错误事件并记录到Crashlytics
    private static void reportError(String tag, Throwable ex) {
        try {
            // Sends an "error" event whose JSON sets name to the tag and msg to the exception
            // message or an empty string; each report step has its own catch, so a failing
            // analytics call still lets Crashlytics record the exception.
            Map<String, String> errorInfo = new HashMap<>();
            errorInfo.put("name", tag);
            if (!TextUtils.isEmpty(ex.getMessage())) {
                errorInfo.put("msg", ex.getMessage());
            } else {
                errorInfo.put("msg", "");
            }
            FlowAnalytics.getInstance().customEvent("error", new JSONObject(errorInfo).toString());
        } catch (Throwable ignored) {
        }
        try {
            FirebaseCrashlytics.getInstance().recordException(ex);
        } catch (Throwable ignored) {
        }
    }

    public static void enableLog() {
        LOG_LEVEL = LEVEL_ENABLE;
    }

    public static class Type {
        public static final String CATCH_CRASH = "catch crash err";
    }
}
