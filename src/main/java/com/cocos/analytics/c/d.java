package com.cocos.analytics.c;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Device values of the analytics.
 */
public class d {

    /**
     * A random id, made on first use and kept in preferences.
     */
    public static synchronized String d(Context context) {
        e preferencesHelper = new e(context);
        String deviceId = preferencesHelper.b("device_id", "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            preferencesHelper.a("device_id", deviceId);
        }
        return deviceId;
    }

    /**
     * Now in milliseconds; it makes each session id new.
     */
    public static long c() {
        return System.currentTimeMillis();
    }
}
