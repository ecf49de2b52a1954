// Stand-in for AppsFlyer (attribution service, which can't be had here). The install's uid is
// made once and kept in SharedPreferences. Each event is printed as one line and its listener is
// told success. start() gives the conversion data: organic, unless the run names an attribution
// with the Java system properties appsflyer.media_source (then non-organic), appsflyer.campaign,
// appsflyer.af_sub1 and appsflyer.af_sub2. Listeners are told on the main thread, posted.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private final Handler main = new Handler(Looper.getMainLooper());
    private AppsFlyerConversionListener conversionListener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        conversionListener = listener;
        return this;
    }

    public void start(Context context) {
        final AppsFlyerConversionListener listener = conversionListener;
        if (listener == null) {
            return;
        }
        final Map<String, Object> data = new HashMap<>();
        String mediaSource = System.getProperty("appsflyer.media_source", "");
        if (mediaSource.isEmpty()) {
            data.put("af_status", "Organic");
        } else {
            data.put("af_status", "Non-organic");
            data.put("media_source", mediaSource);
            for (String key : new String[]{"campaign", "af_sub1", "af_sub2"}) {
                String value = System.getProperty("appsflyer." + key);
                if (value != null) {
                    data.put(key, value);
                }
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onConversionDataSuccess(data);
            }
        });
    }

    public void setDebugLog(boolean debug) {
    }

    public void logEvent(Context context, String eventName, Map<String, Object> values,
                         final AppsFlyerRequestListener listener) {
        System.out.println("AppsFlyer event " + eventName + " " + values
                + " uid " + getAppsFlyerUID(context));
        System.out.flush();
        if (listener != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        }
    }

    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences("stub_appsflyer", Context.MODE_PRIVATE);
        String uid = sp.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + (new Random().nextLong() & Long.MAX_VALUE);
            sp.edit().putString("uid", uid).commit();
        }
        return uid;
    }
}
