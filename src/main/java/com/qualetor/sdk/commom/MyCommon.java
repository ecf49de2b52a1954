/*
 * Static helpers the SDK shares: they build result JSON, read manifest meta-data such as the app
 * id and key, sign request parameters with that key, hold a loading dialog, build the ad
 * custom-data string, move an order number's region prefix into a URL host, start store, browser
 * and share intents, and check digit strings. The only state is the dialog field, which showing
 * and closing replace and clear.
 */
package com.qualetor.sdk.commom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.login.manager.FlowLoginManager;
import com.qualetor.sdk.statistics.FlowFirebaseRemoteConfig;

import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * Shared helpers: result JSON, manifest meta-data, request signing, the loading dialog, region
 * handling of order numbers and a few intents.
 */
public class MyCommon {

    /**
     * Only one dialog is kept; showing a new one closes the old first, and closing clears the
     * field even when dismiss throws.
     */
    private static ProgressDialog loadingDialog = null;

    /**
     * ret 0 marks failure; a null msg leaves out the msg key, since JSONObject.put with a null
     * value removes it.
     */
    public static JSONObject failCallback(String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("ret", 0);
            json.put("msg", msg);
        } catch (Throwable ignored) {
        }
        return json;
    }

    public static JSONObject jsonMsg(String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("msg", msg);
        } catch (Throwable ignored) {
        }
        return json;
    }

    /**
     * Application meta-data value as text (numbers and booleans included), "" when absent.
     */
    public static String getChannelXml(Context context, String key) {
        try {
            // Any failure, such as the package lookup throwing, ends in ""; an integer meta-data
            // value 5 comes back as "5".
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(key) != null) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    public static String getAppID(Context context) {
        return getChannelXml(context, "FLOW_APP_ID");
    }

    public static String getAppKey(Context context) {
        return getChannelXml(context, "FLOW_APP_KEY");
    }

    /**
     * MD5 of "k1=v1&k2=v2..." (keys ascending, values as String.valueOf, as the form sends them)
     * followed by the app key.
     */
    public static String getSign(Map<String, ?> params, String appKey) {
        StringBuilder sb = new StringBuilder();
        // TreeMap orders the keys: {b=2, a=1} with key K hashes "a=1&b=2K", the key appended with
        // no separator; a null value is written as "null".
        for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=").append(String.valueOf(entry.getValue()));
        }
        sb.append(appKey);
        return Cryptography.md5(sb.toString());
    }

    public static void showLoadingDialog(Activity activity, String text) {
        try {
            // The previous dialog is closed even when no new one can be shown for a missing or
            // finishing activity.
            closeLoadingDialog();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            loadingDialog = new ProgressDialog(activity);
            loadingDialog.setMessage(text);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        } catch (Throwable e) {
            LogUtil.e("showLoadingDialog", LogUtil.Type.CATCH_CRASH, e);
        }
    }

    public static void closeLoadingDialog() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Throwable ignored) {
        }
        loadingDialog = null;
    }

    /**
     * appId^uid^did^adId^unixTime^skipThirdAdRevenue; AnalyticsUtils.revenueEvent reads the last
     * field.
     */
    public static String getMaxCustomData(String adEntityId) {
        Context context = QualetorApplication.getApp();
        String did = "";
        try {
            // did stays "" when the device id lookup throws, so that field is empty but the
            // six-field layout holds.
            did = DeviceInfoModel.getInstance().getDeviceID(context);
        } catch (Throwable ignored) {
        }
        String skip = FlowFirebaseRemoteConfig.getInstance().getSkipThirdAdRevenue();
        // An empty remote-config value gives "0" as the last field.
        return getAppID(context) + "^" + FlowLoginManager.getInstance().getUid() + "^" + did + "^" + adEntityId
                + "^" + TimeUtil.unixTime() + "^" + (TextUtils.isEmpty(skip) ? "0" : skip);
    }

    /**
     * The server's order_sn starts with "<region>-"; "" when it carries no region.
     */
    public static String getRegionByOrderId(String orderSn) {
        if (orderSn == null) {
            return "";
        }
        int index = orderSn.indexOf("-");
        // index > 0 excludes a leading "-": "sg-123" gives "sg", while "-123" and "123" give "".
        return index > 0 ? orderSn.substring(0, index) : "";
    }

    /**
     * "https://host/path" becomes "https://<region>-host/path"; unchanged for an empty region.
     */
    public static String addRegionToUrl(String region, String url) {
        if (TextUtils.isEmpty(region) || url == null) {
            return url;
        }
        int index = url.indexOf("://");
        // Without "://" the region goes in front of the whole string: "api.host/p" with "sg" gives
        // "sg-api.host/p".
        int hostStart = index < 0 ? 0 : index + 3;
        return url.substring(0, hostStart) + region + "-" + url.substring(hostStart);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getClassTag(Class<?> cls) {
        return "[" + cls.getSimpleName() + "]";
    }

    public static void goGooglePlayStore(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Restricting the intent to the store package makes startActivity throw
        // ActivityNotFoundException when that app is absent, which falls back to a plain view
        // intent.
        intent.setPackage(SDKParams.Store.GOOGLE_PLAY);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            fly(activity, url);
        } catch (Throwable e) {
            LogUtil.e("goGooglePlayStore", LogUtil.Type.CATCH_CRASH, e);
        }
    }

    /**
     * Opens the url in an outside app (browser).
     */
    public static void fly(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable e) {
            LogUtil.e("fly", LogUtil.Type.CATCH_CRASH, e);
        }
    }

    public static void systemShare(Activity activity, String text, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser has no title; its result comes back to the activity under requestCode.
        activity.startActivityForResult(Intent.createChooser(intent, null), requestCode);
    }

    /**
     * True only for a string of digits that fits an int.
     */
    public static boolean stringIsNumber(String s) {
        if (s == null || !s.matches("[0-9]+")) {
            return false;
        }
        try {
            // The regex admits any length, so parseInt rejects values past int range: "2147483648"
            // gives false while "007" gives true.
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
