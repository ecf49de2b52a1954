/*
 * Produces a persistent device identifier, the top display cutout height and an MD5 fingerprint of
 * the app's signing certificate. getDeviceID checks SharedPreferences through SpUtil first, so
 * once an ID is saved in file "device_info" under key device_id, every later call returns it.
 * getSignMd5Str hashes through encryptionMD5.
 */
package com.qualetor.sdk.commom;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.DisplayCutout;

import java.security.MessageDigest;
import java.util.UUID;

public class DeviceInfoModel {
    private static final String TAG = "[DeviceInfoModel]";
    private static final DeviceInfoModel instance = new DeviceInfoModel();
    public static String DEFAULT = "";
    public static final String DEVICE_ID = "device_id";

    public static DeviceInfoModel getInstance() {
        return instance;
    }

    /**
     * Tries the stored value, then the Android ID, then a random UUID; the latter two are saved
     * before returning, so the ID stays stable until the stored data is cleared. If saving throws,
     * the error is logged and the unsaved value is still returned.
     */
    public String getDeviceID(Context context) {
        String deviceId = "";
        try {
            deviceId = SpUtil.getInstance().getSpData(context, "device_info", DEVICE_ID);
            if (!TextUtils.isEmpty(deviceId)) {
                return deviceId;
            }

            deviceId = DeviceInfo.getInstance().getAndroidID(context);
            if (!TextUtils.isEmpty(deviceId)) {
                SpUtil.getInstance().saveSp(context, "device_info", DEVICE_ID, deviceId);
                return deviceId;
            }

            deviceId = UUID.randomUUID().toString();
            SpUtil.getInstance().saveSp(context, "device_info", DEVICE_ID, deviceId);
        } catch (Throwable e) {
            LogUtil.e(TAG + " getDeviceID", LogUtil.Type.CATCH_CRASH, e);
        }
        return deviceId;
    }

    /**
     * 获取刘海屏的高度
     *
     * @param activity
     * @param cutoutHeightPercent 旧版本系统下按窗口高度的千分比计算高度
     * @return
     */
    public int getCutoutHeight(Activity activity, int cutoutHeightPercent) {
        int result;

        // From Android Q on, the cutout's top safe inset is used, or 0 when the display has no
        // cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 10.0及以上版本
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayCutout displayCutout = display.getCutout();
            if (displayCutout==null) {
                LogUtil.d(TAG + " cutout is null");
                result = 0;
            } else {
                LogUtil.d(TAG + "cutout SafeInsetBottom: " + displayCutout.getSafeInsetBottom());
                LogUtil.d(TAG + "cutout getSafeInsetRight: " + displayCutout.getSafeInsetRight());
                LogUtil.d(TAG + "cutout getSafeInsetTop: " + displayCutout.getSafeInsetTop());
                LogUtil.d(TAG + "cutout getSafeInsetLeft: " + displayCutout.getSafeInsetLeft());
                result = displayCutout.getSafeInsetTop();
            }
        } else {
            // Older versions estimate per mille of the window height; multiplying before dividing
            // keeps precision, so a height of 2000 with 45 gives 90 pixels.
            result = DensityUtil.getWindowHeight(activity) * cutoutHeightPercent / 1000;
        }

        return result;
    }

    public String getSignMd5Str(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            // Only the first signature is hashed; an empty or missing array throws, and the method
            // returns an empty string.
            Signature sign = signs[0];
            return encryptionMD5(sign.toByteArray());
        } catch (Throwable ignored) {
        }
        return "";
    }

    public String encryptionMD5(byte[] byteStr) {
        StringBuffer res = new StringBuffer();
        try {
            MessageDigest messageDigest = null;
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(byteStr);
            byte[] byteArray = messageDigest.digest();
            for (int i = 0; i < byteArray.length; i++) {
                // Integer.toHexString drops leading zeros, so single-digit values get a 0
                // prepended: byte 0x0A becomes "0a", which keeps the result at 32 characters for a
                // 16-byte MD5.
                if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
                    res.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
                } else {
                    res.append(Integer.toHexString(0xFF & byteArray[i]));
                }
            }
        } catch (Throwable ignored) {
        }
        return res.toString();
    }
}
