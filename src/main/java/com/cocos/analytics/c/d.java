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
    public static synchronized String deviceId(Context context) {
        e preferencesHelper = new e(context);
        String deviceId = preferencesHelper.get("device_id", "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            preferencesHelper.put("device_id", deviceId);
        }
        return deviceId;
    }

    /**
     * Now in milliseconds; it makes each session id new.
     */
    public static long now() {
        return System.currentTimeMillis();
    }
}
