/*
 * Application subclass that runs one-time SDK setup and exposes process-wide values through
 * statics. attachBaseContext installs MultiDex before onCreate runs. onCreate then stores the
 * instance for getApp, fetches the advertising id, records startTime, and initialises
 * AnalyticsUtils and CAAgent, each guarded call in its own try block so one failure does not stop
 * the next. isApkInDebug reads the debuggable flag once and caches it.
 */
package com.qualetor.sdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.multidex.MultiDex;

import com.cocos.analytics.CAAgent;
import com.qualetor.sdk.analytics.AnalyticsUtils;
import com.qualetor.sdk.commom.DeviceInfo;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class QualetorApplication extends Application {
    private static final String TAG = MyCommon.getClassTag(QualetorApplication.class);
    private static final String SDK_V = "1.3.0";
    /**
     * Null until onCreate runs; getApp and isApkInDebug read it.
     */
    private static QualetorApplication app;
    private static String startTime;

    private static volatile Boolean isDebug = null;
    public static QualetorApplication getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/qualetor/sdk/QualetorApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();
        app = this;
        // Catching Throwable drops every error from these steps without a log, Error subclasses
        // included.
        try {
            LogUtil.setTag(TAG);
        } catch (Throwable e) {
        }

        try {
            // 预先初始化广告id
            DeviceInfo.getInstance().getADID(app);
        } catch (Throwable e) {
        }
        // Milliseconds since the epoch as a decimal string; getStartTime returns null before
        // onCreate.
        startTime = System.currentTimeMillis() + "";
        try {
            //初始化打点
            AnalyticsUtils.getInstance().init(app);
        } catch (Throwable throwable) {

        }
        try {
            CAAgent.init(app);
        } catch (Throwable throwable) {
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            MultiDex.install(this);
        } catch (Throwable e) {
        }
        // This second install runs outside any try block, so an exception from it leaves
        // attachBaseContext.
        android.support.multidex.MultiDex.install(this);
    }

    public static String getStartTime() {
        return startTime;
    }

    public static boolean isApkInDebug() {
        // Double-checked: isDebug is volatile and null means not yet read. Called before onCreate,
        // app is null, so the NullPointerException is caught and false stays cached for the
        // process.
        if (isDebug == null) {
            synchronized (QualetorApplication.class) {
                if (isDebug == null) {
                    try {
                        ApplicationInfo info = app.getApplicationInfo();
                        isDebug = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                    } catch (Exception e) {
                        isDebug = false;
                    }
                }
            }
        }
        return isDebug;
    }

    public static String getSdkV() {
        return SDK_V;
    }

}
