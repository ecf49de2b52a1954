/*
 * Supplies time helpers: the current Unix time in seconds, date and time strings in fixed formats
 * and zones, day-level checks of a yyyy-MM-dd string against the current day, and an asynchronous
 * fetch of the time from the server. The formatting helpers share no state and build their own
 * formatter or Time object on each call. getServiceTime is the only one that uses the network: it
 * asks SdkApi for the time, checks the reply envelope, decodes an encrypted payload with
 * EncryptUtils, matches it against this device's ID, and reports the result through the caller's
 * callback.
 */
package com.qualetor.sdk.commom;

import android.text.TextUtils;
import android.text.format.Time;

import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.netword.SdkApi;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;
import com.qualetor.sdk.statistics.interf.OkHttpInterface;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class TimeUtil {


    /**
     * Seconds since the Unix epoch, truncated; the literal after the catch is returned only if
     * reading the clock throws.
     */
    public static long unixTime() {
        try {
            return System.currentTimeMillis() / 1000L;
        } catch (Throwable e) {
            LogUtil.e("TimeUtil unixTime, " + e.getMessage());
        }
        return 19970701L;
    }

    /**
     * Same value as unixTime, as a decimal string.
     */
    public static String unixTimeString() {
        try {
            return String.valueOf(System.currentTimeMillis() / 1000L);
        } catch (Throwable e) {
            LogUtil.e("TimeUtil unixTime, " + e.getMessage());
        }
        return "19970701";
    }


    /**
     * TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so a misspelt zone
     * gives the GMT date rather than an error.
     */
    public static String getTimeZoneDate(String timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format.format(new Date());
    }

    public static String now() {
        // now, nowYYDDMM, nowMinute, nowHour and nowDay read the clock in the fixed GMT+8 zone
        // whatever the device setting, and differ only in the strftime-style pattern, trimming
        // from seconds down to the day.
        Time time = new Time("GMT+8");
        time.setToNow();
        return time.format("%Y-%m-%d-%H-%M-%S");
    }

    public static String now1() {
        // 获得系统当前时间(默认时区)
        Time t = new Time();
        t.set(System.currentTimeMillis());

        // The 14-digit result has no separators, so it sorts as a plain number.
        return t.format("%Y%m%d%H%M%S"); // 获取年月日时分等
    }

    public static String nowYYDDMM() {
        Time time = new Time("GMT+8");
        time.setToNow();
        return time.format("%Y-%m-%d %H:%M:%S");
    }

    public static String nowMinute() {
        Time time = new Time("GMT+8");
        time.setToNow();
        return time.format("%Y-%m-%d-%H-%M");
    }

    public static String nowHour() {
        Time time = new Time("GMT+8");
        time.setToNow();
        return time.format("%Y-%m-%d-%H");
    }

    public static String nowDay() {
        Time time = new Time("GMT+8");
        time.setToNow();
        return time.format("%Y-%m-%d");
    }

    public static boolean isToday(String date) {

        try {
            // thatDay holds the current moment, and today holds the parsed input at midnight of
            // that date in the default zone. A match needs an equal year and an equal day of year,
            // and a null or badly formatted string makes parse throw, so the method returns false.
            Calendar thatDay = Calendar.getInstance();
            thatDay.setTime(new Date(System.currentTimeMillis()));

            Calendar today = Calendar.getInstance();
            today.setTime(getDateFormat().parse(date));

            return ((today.get(Calendar.YEAR) == thatDay.get(Calendar.YEAR)) &&
                    (today.get(Calendar.DAY_OF_YEAR) - thatDay.get(Calendar.DAY_OF_YEAR) == 0));
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isYesterday(String date) {

        try {
            Calendar thatDay = Calendar.getInstance();
            thatDay.setTime(new Date(System.currentTimeMillis()));
            // Moving the current day back before comparing lets Calendar.add roll over year
            // boundaries, so on the first day of a year the last day of the previous year matches.
            thatDay.add(Calendar.DAY_OF_YEAR, -1);

            Calendar today = Calendar.getInstance();
            today.setTime(getDateFormat().parse(date));

            return ((today.get(Calendar.YEAR) == thatDay.get(Calendar.YEAR)) &&
                    (today.get(Calendar.DAY_OF_YEAR) - thatDay.get(Calendar.DAY_OF_YEAR) == 0));
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isTomorrow(String date) {

        try {
            Calendar thatDay = Calendar.getInstance();
            thatDay.setTime(new Date(System.currentTimeMillis()));
            // Same check as isYesterday, with the current day moved forward by one.
            thatDay.add(Calendar.DAY_OF_YEAR, 1);

            Calendar today = Calendar.getInstance();
            today.setTime(getDateFormat().parse(date));

            return ((today.get(Calendar.YEAR) == thatDay.get(Calendar.YEAR)) &&
                    (today.get(Calendar.DAY_OF_YEAR) - thatDay.get(Calendar.DAY_OF_YEAR) == 0));
        } catch (Throwable e) {
            return false;
        }
    }

    public static String getRegNameNow() {
        try {
            // Twelve digits, with the two-digit year first, in the default zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");// 用户名时间规则
            return sdf.format(System.currentTimeMillis());
        } catch (Throwable ignored) {
        }
        return "";

    }

    public static SimpleDateFormat getDateFormat() {
        // Returns the yyyy-MM-dd formatter in Locale.CHINA that the three day checks parse with.
        ThreadLocal<SimpleDateFormat> threadLocal = new ThreadLocal<>();
        if (null == threadLocal.get()) {
            threadLocal.set(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA));
        }
        return threadLocal.get();
    }

    public static String formatTime(long timestamp) {

        // timestamp is in milliseconds, as Date expects, not the seconds that unixTime returns.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(timestamp));
    }

    public static String getRetentedUserDay(int days) {

        Calendar calendar = Calendar.getInstance();
        // Moves the current date by days, forward when positive and back when negative;
        // DAY_OF_MONTH arithmetic carries into the month and year, so days = -1 on the first of a
        // month gives the last day of the previous month.
        calendar.add(Calendar.DAY_OF_MONTH, days);

        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }


    public static String getDate() {
        Calendar calendar = Calendar.getInstance();
        // Current date as yyyy-MM-dd in the default zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    public static void getServiceTime(final QualetorSdkCallback callback) {
        LogUtil.d("getServiceTime start");
        // The request runs through SdkApi and the result arrives later in one of the two callback
        // methods, so no value is available when this method returns.
        SdkApi.getInstance().getTime(new OkHttpInterface.CallBack() {
            @Override
            public void onSuccess(int code, Call call, Response response, Object data) {
                try {
                    if (data == null) {
                        throw new Exception("getServiceTime 返回data 为null");
                    }
                    String encodeData = String.valueOf(data);
                    JSONObject jsonObject = new JSONObject(encodeData);
                    int ret = jsonObject.optInt("ret");
                    String msg = jsonObject.optString("msg");
                    // A ret other than 1 is passed through unchanged as the callback code,
                    // together with the server's msg.
                    if (ret != 1) {
                        callback.onFinished(ret, MyCommon.failCallback(msg));
                        return;
                    }

                    JSONObject dataJson = jsonObject.optJSONObject("content");
                    if (dataJson == null) {
                        throw new Exception("getServiceTime 返回content为null");
                    }
                    jsonObject = dataJson;

                    String content = jsonObject.optString("data");
                    if (TextUtils.isEmpty(content)) {
                        LogUtil.e("getServiceTime err", new Exception("getServiceTime content is null"));
                        callback.onFinished(SDKParams.AdShowType.FAIL, MyCommon.failCallback("get Service Time err"));
                        return;
                    }
                    content = EncryptUtils.getEncryptUtils().decode(content);

                    // The decoded text is split on the literal "_^" into at most three parts, and
                    // the second part holds "time,did"; for "x_^T,D_^y", temp[1] is "T,D". A text
                    // with too few parts makes the index access throw into the catch below.
                    String[] temp = content.split("_\\^", 3);
                    if (TextUtils.isEmpty(temp[1])) {
                        LogUtil.e("getServiceTime err", new Exception("getServiceTime content is null"));
                        callback.onFinished(SDKParams.AdShowType.FAIL, MyCommon.failCallback("get Service Time err"));
                        return;
                    }
                    // Limit 2 keeps any further commas inside did, and a part with no comma throws
                    // on temp2[1].
                    String[] temp2 = temp[1].split(",", 2);

                    String did = temp2[1];
                    String time = temp2[0];

                    String userDeviceDid = DeviceInfoModel.getInstance().getDeviceID(QualetorApplication.getApp());

                    // The time is accepted only when the did inside the reply equals this device's
                    // ID, so a reply made for another device is rejected.
                    if (!did.equals(userDeviceDid)) {

                        LogUtil.e("getServiceTime err", new Exception("getServiceTime 返回的did跟用户当前did不匹配,返回did为:" + did + ",用户当前did:" + userDeviceDid));
                        callback.onFinished(SDKParams.AdShowType.FAIL, MyCommon.failCallback("get Service Time err"));
                        return;
                    }

                    // On success the callback gets code 1 and a new object holding ret 1, the
                    // server msg and time as a string.
                    JSONObject json = new JSONObject();
                    json.put(SDKParams.Service.RET, 1);
                    json.put(SDKParams.Service.MSG, msg);
                    json.put("time", time);

                    callback.onFinished(SDKParams.AdLoadType.SUCCESS, json);
                    LogUtil.d("getServiceTime finish");
                } catch (Throwable e) {
                    // Any exception along the way, including JSON errors, null data or content, or
                    // a short split, ends here with code 0.
                    LogUtil.e("getServiceTime err", e);
                    callback.onFinished(SDKParams.AdLoadType.FAIL, MyCommon.failCallback("get Service Time err"));
                }
            }

            @Override
            public void onFailure(int code, Call call, String desc) {
                // Transport failures also report code 0, but with a different message from parse
                // failures.
                LogUtil.e("getServiceTime err", new Throwable(desc));
                callback.onFinished(SDKParams.AdLoadType.FAIL, MyCommon.failCallback("service err"));
            }
        });
    }
}
