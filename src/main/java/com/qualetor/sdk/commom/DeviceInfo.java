/*
 * Gathers device, app, display, locale and network facts for the SDK, mostly through static
 * helpers plus a few methods on the shared instance. getADID fetches the advertising ID on a
 * background thread and stores it in a volatile field that getAdvertisingId reads.
 * getFlowDeviceInfo and getOs assemble that value, the stored device ID and the app version into a
 * JSON string. The advertising ID appears in that JSON only once the background fetch has
 * finished, so calling getADID early lets later payloads include it. Most methods catch every
 * Throwable and fall back to an empty string, null, 0 or false.
 */
package com.qualetor.sdk.commom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.analytics.AnalyticsModel.FlowAppFlyerAnalytics;
import com.qualetor.sdk.analytics.AnalyticsModel.FlowFirebaseAnalytics;
import com.qualetor.sdk.statistics.FlowFirebaseRemoteConfig;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class DeviceInfo {
    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";
    private static final String TAG = "[DeviceInfo]";
    private static DeviceInfo instance = new DeviceInfo();
    /**
     * Holds the last JSON built by getFlowDeviceInfo, so a failed rebuild returns the previous
     * result instead of an empty one.
     */
    private static String flowDeviceInfo = "";
    /**
     * Written by the background thread in getADID and read from other threads, hence volatile; it
     * stays empty until a fetch succeeds.
     */
    private volatile String advertisingId = "";
    private String adid = "";
    /**
     * Counts scheduled getADID retries and is checked before each new retry is posted.
     */
    private volatile int adidCount = 0;

    public static DeviceInfo getInstance() {
        return instance;
    }

    /**
     * Delegates to DeviceInfoModel, which returns a stored ID, the Android ID or a random UUID;
     * any failure yields an empty string.
     */
    public String getDeviceId(Context ctx) {
        String deviceId = "";
        try {
            deviceId = DeviceInfoModel.getInstance().getDeviceID(ctx);
        } catch (Throwable ignored) {
        }
        return deviceId;
    }

    public String getIMEI(Context ctx) {
        return "";
    }

    /**
     * 获取语言
     */

    public static String getLanguage(Activity ctx) {
        // The result comes only from the JVM default locale, for example "en-US", or "en-" when
        // the locale has no country.
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        return language + "-" + country;
    }

    /**
     * 获取Advertising ID，为空时每3秒重试，最多重试约10次
     */
    public void getADID(Context ctx) {
        // Once an ID is stored this does nothing, so repeated calls start a thread only while the
        // ID is still empty.
        if (advertisingId.isEmpty()) {
            try {
                // getAdvertisingIdInfo blocks, so the lookup runs on a new thread rather than on
                // the caller's.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AdvertisingIdClient.Info advertisingInfo =
                                    AdvertisingIdClient.getAdvertisingIdInfo(ctx);
                            advertisingId = advertisingInfo.getId();
                            boolean optOutEnabled = advertisingInfo.isLimitAdTrackingEnabled();
                            LogUtil.i("advertisingId:" + advertisingId);
                            LogUtil.i("optOutEnabled:" + optOutEnabled);
                        } catch (Throwable ignored) {
                        }
                        try {
                            // Retries while adidCount is at most 10. For one call chain, the first
                            // attempt fails at count 0 and posts a retry, and each retry raises
                            // the count by one. The retry that raises it to 11 is the last, so at
                            // most 12 attempts run, 3 seconds apart.
                            if (TextUtils.isEmpty(advertisingId) && adidCount <= 10) {
                                // The delay is scheduled on the main looper because this worker
                                // thread has no looper of its own; the retried getADID then starts
                                // a fresh worker thread.
                                Handler mainThreadHandler =
                                        new Handler(Looper.getMainLooper());
                                mainThreadHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            adidCount++;
                                            LogUtil.d(TAG + " getADID 为空 重试次数:" + adidCount);
                                            getADID(ctx);
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                }, 3000);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }).start();

            } catch (Throwable ignored) {
            }
        }
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getAdid() {
        return adid;
    }


    /**
     * 获取屏幕宽度
     */
    @SuppressWarnings("deprecation")
    public static int getScreenWidth(Context ctx) {
        // Uses the deprecated Display.getWidth, which follows the current orientation, so width
        // and height swap on rotation; the result is 0 when no WindowManager is available.
        int width = 0;
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            width = display.getWidth();
        }
        return width;
    }

    /**
     * 获取屏幕高度
     */
    @SuppressWarnings("deprecation")
    public static int getScreenHeight(Context ctx) {
        int height = 0;
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            height = display.getHeight();
        }
        return height;
    }


    /**
     * Puts the larger side first so the string is the same in either orientation: a 1080 by 2340
     * portrait display gives "2340x1080".
     */
    public static String getScreen(Context context) {
        return Math.max(DeviceInfo.getScreenWidth(context), DeviceInfo.getScreenHeight(context)) + "x"
                + Math.min(DeviceInfo.getScreenWidth(context), DeviceInfo.getScreenHeight(context));
    }


    /**
     * getIdentifier returns 0 when the platform has no navigation_bar_height dimen, and
     * getDimensionPixelSize then throws Resources.NotFoundException to the caller.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * 判断是否横屏
     *
     * @param context 上下文对象
     * @return boolean 是横屏返回true, 否则返回false
     */
    public static boolean isLandscape(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }


    /**
     * 获取AndroidID
     */
    public String getAndroidID(Context context) {
        String androidID = "";
        try {
            // Throwing here sends a null context through the catch, so it is logged and an empty
            // string is returned; a null resolver returns an empty string without logging.
            if (context == null) {
                throw new Exception("context is null");
            }
            ContentResolver cr = context.getContentResolver();
            if (cr == null) {
                return "";
            }
            androidID = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            LogUtil.e(TAG + "getAndroidID", LogUtil.Type.CATCH_CRASH, e);
        }
        return androidID;
    }


    /**
     * 获取Android版本号
     */
    public String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取Android SDK 版本号
     */
    public String getAndroidSDKLevel() {
        return "" + Build.VERSION.SDK_INT;
    }

    /**
     * 获取设备名
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the manufacturer when the model already starts with it, using a
        // case-sensitive check; manufacturer "samsung" with model "SM-G991B" gives "Samsung
        // SM-G991B".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases only the first character and leaves the rest as is; null or empty input gives an
     * empty string.
     */
    @SuppressLint("DefaultLocale")
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * 获取SIM卡运营商名称，出错时返回空字符串
     */
    public static String getNetWorkOperatorName(Context context) {
        String operatorName = "";
        try {
            // Any failure, such as a missing telephony service, leaves the empty default.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                operatorName = tm.getSimOperatorName();
            }
        } catch (Throwable ignored) {
        }
        return operatorName;
    }


    /*判断app是否在前台*/
    public static boolean isAppOnForeground(Activity activity) {
        // Looks for a running process whose name equals the package name and whose importance is
        // foreground; a null list or any exception gives false.
        try {
            // Returns a list of application processes that are running on the
            // device
            ActivityManager activityManager = (ActivityManager) activity.getApplicationContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            String packageName = activity.getApplicationContext().getPackageName();
            if (activityManager != null) {
                List<ActivityManager.RunningAppProcessInfo> appProcesses = null;
                if (activityManager != null) {
                    appProcesses = activityManager.getRunningAppProcesses();
                }
                if (appProcesses == null)
                    return false;
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.processName.equals(packageName)
                            && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static boolean isAppTaskOnTop(Activity activity) {
        try {
            ActivityManager am = (ActivityManager)
                    activity.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for only the topmost task and compares its top activity's package with this
            // app's; an empty list, a null entry or any exception gives false.
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
            if (!runningTaskInfos.isEmpty()) {
                if (runningTaskInfos.get(0).topActivity
                        .getPackageName().equals(activity.getPackageName())) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }


    public static String getNewMac() {
        // Stays null, and null is returned, when no interface named wlan0 exists, it has no
        // hardware address, or enumerating interfaces throws.
        String macSerial = null;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                // Matches the name ignoring case and stops at the first match, so no later
                // interface is tried.
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return null;
                    }

                    StringBuilder mac = new StringBuilder();
                    // The formatter treats each byte as unsigned and prints two uppercase hex
                    // digits plus a colon; bytes 0x1A and 0x2B build "1A:2B:", and the trailing
                    // colon is removed below.
                    for (byte b : macBytes) {
                        mac.append(String.format("%02X:", b));
                    }

                    if (mac.length() > 0) {
                        mac.deleteCharAt(mac.length() - 1);
                    }
                    macSerial = mac.toString();
                    break;
                }
            }
        } catch (Exception e) {
            return macSerial;
        }
        return macSerial;
    }

    public static String getFlowDeviceInfo() {
        try {
            // Builds a fresh object on every call, so each value reflects the current state,
            // including whether the advertising ID fetch has finished.
            JSONObject jsonObject = new JSONObject();
            String instanceIdStr = FlowFirebaseAnalytics.instanceIdStr;
            String instanceId = FlowFirebaseAnalytics.instanceId;

            jsonObject.put("did", DeviceInfo.getInstance().getDeviceId(QualetorApplication.getApp()));
            jsonObject.put("dn", DeviceInfo.getInstance().getDeviceName());
            jsonObject.put("net", NetworkUtil.getNetworkType(QualetorApplication.getApp()));
            jsonObject.put("osv", DeviceInfo.getInstance().getAndroidVersion());
            jsonObject.put("appv", ApkInfo.getApkVersion(QualetorApplication.getApp()));
            jsonObject.put("os", "android");
            jsonObject.put("sdkv", QualetorApplication.getSdkV());
            jsonObject.put("ss", DeviceInfo.getScreen(QualetorApplication.getApp()));
            // imei and andId are always sent as empty strings.
            jsonObject.put("imei", "");
            jsonObject.put("adId", DeviceInfo.getInstance().getAdvertisingId());
            jsonObject.put("andId", "");
            jsonObject.put("oaid", FlowAppFlyerAnalytics.getInstance().getUid());
            jsonObject.put("pkgv", ApkInfo.getApkVersion(QualetorApplication.getApp()));
            // faid, fiid and ab are added only when non-empty, so the JSON leaves them out instead
            // of sending blanks.
            if (!TextUtils.isEmpty(instanceIdStr)) {
                jsonObject.put("faid", instanceIdStr);
            }
            if (!TextUtils.isEmpty(instanceId)) {
                jsonObject.put("fiid", instanceId);
            }

            String ab = FlowFirebaseRemoteConfig.getInstance().ab_id;
            if (!TextUtils.isEmpty(ab)) {
                jsonObject.put("ab", ab);
            }


            // Only a fully built object replaces the cached string; a throw part way through
            // leaves the previous value, or "" if none was ever built.
            flowDeviceInfo = jsonObject.toString();
        } catch (Throwable ignored) {
        }

        return flowDeviceInfo;
    }

    /**
     * Builds the same fields as getFlowDeviceInfo, but uses the keys and_adid and and_id for the
     * advertising ID and Android ID, caches nothing, and returns an empty string on failure.
     */
    public static String getOs() {
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject();
            String instanceIdStr = FlowFirebaseAnalytics.instanceIdStr;
            String instanceId = FlowFirebaseAnalytics.instanceId;

            jsonObject.put("did", DeviceInfo.getInstance().getDeviceId(QualetorApplication.getApp()));
            jsonObject.put("dn", DeviceInfo.getInstance().getDeviceName());
            jsonObject.put("net", NetworkUtil.getNetworkType(QualetorApplication.getApp()));
            jsonObject.put("osv", DeviceInfo.getInstance().getAndroidVersion());
            jsonObject.put("appv", ApkInfo.getApkVersion(QualetorApplication.getApp()));
            jsonObject.put("os", "android");
            jsonObject.put("sdkv", QualetorApplication.getSdkV());
            jsonObject.put("ss", DeviceInfo.getScreen(QualetorApplication.getApp()));
            jsonObject.put("imei", "");
            jsonObject.put("and_adid", DeviceInfo.getInstance().getAdvertisingId());
            jsonObject.put("and_id", "");
            jsonObject.put("oaid", FlowAppFlyerAnalytics.getInstance().getUid());
            jsonObject.put("pkgv", ApkInfo.getApkVersion(QualetorApplication.getApp()));
            if (!TextUtils.isEmpty(instanceIdStr)) {
                jsonObject.put("faid", instanceIdStr);
            }
            if (!TextUtils.isEmpty(instanceId)) {
                jsonObject.put("fiid", instanceId);
            }

            String ab = FlowFirebaseRemoteConfig.getInstance().ab_id;
            if (!TextUtils.isEmpty(ab)) {
                jsonObject.put("ab", ab);
            }

            result = jsonObject.toString();
        } catch (Throwable ignored) {
        }

        return result;
    }

    /**
     * From Android N on, reads the first entry of the user's locale list instead of the default
     * locale; the result has the form language-country, such as "fr-CA".
     */
    public static String getDeviceLanguage() {
        Locale locale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        String language = locale.getLanguage();
        String country = locale.getCountry();
        return language + "-" + country;
    }
}
