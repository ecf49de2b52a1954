/*
 * Wraps the Facebook AppEventsLogger as one shared instance: initSdk creates a single logger, and
 * each other method builds a Bundle and logs a named event through it. Registration, login, app
 * activation, ad click and ad impression use fixed event names, while uploadCustomEvent takes its
 * name and flattened JSON parameters from the caller. Each logging method catches every Throwable,
 * so a call made before initSdk, while logger is still null, drops its event without reaching the
 * caller.
 */
package com.qualetor.sdk.analytics.AnalyticsModel;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;
import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.commom.DeviceInfoModel;
import com.qualetor.sdk.commom.LogUtil;

import java.util.Iterator;

import org.json.JSONObject;

public class FlowFbAnalytics {

    private static final String TAG = "[FlowFbAnalytics]";
    /**
     * Stays null until initSdk runs; after that it is created once and reused for every event.
     */
    private AppEventsLogger logger;
    private static FlowFbAnalytics instance = new FlowFbAnalytics();

    public static FlowFbAnalytics getInstance(){

        return instance;
    }

    /**
     * The null check means a repeated call keeps the first logger and the context it was created
     * with.
     */
    public void initSdk(Context context){
        try {
            LogUtil.d(TAG + "initSdk start");
            if (logger == null) {
                logger = AppEventsLogger.newLogger(context);
            }
            LogUtil.d(TAG + "initSdk finish");
        }catch (Throwable t){
            LogUtil.e(TAG + "initSdk" , t);
        }
    }

    /**
     * Copies each top-level JSON value as a string, so nested objects arrive as JSON text and an
     * explicit JSON null becomes "null". Malformed json throws inside the try, and the event is
     * not logged.
     */
    public void uploadCustomEvent(String event,String json){

        try {
            LogUtil.d(TAG + "uploadCustomEvent start");
            Bundle params = new Bundle();
            if (!TextUtils.isEmpty(json)) {
                JSONObject text = new JSONObject(json);
                Iterator<String> childs = text.keys();
                while (childs.hasNext()) {
                    String key = childs.next();
                    Object value = text.opt(key);
                    if (value != null) {
                        params.putString(key, value.toString());
                    }
                }
            }
            logger.logEvent(event, params);
            LogUtil.d(TAG + "uploadCustomEvent finish eventName:" + event + ",params:" + params.toString());
        }catch (Throwable t){

        }
    }

    /**
     * Sends the registration method, uid and regtime as strings; a null argument is stored in the
     * Bundle as null.
     */
    public void signUpEvent(String logType,String gid,String regtime) {
        LogUtil.d(TAG + "signUpEvent start");
        try {
            Bundle bundle = new Bundle();
            bundle.putString("fb_registration_method", logType);
            bundle.putString("uid", gid);
            bundle.putString("regtime",regtime);
            logger.logEvent("fb_mobile_complete_registration",bundle);
            LogUtil.d(TAG + "signUpEvent finish");
        }catch (Throwable t){}
    }

    public void loginEvent(String logType,String gid) {
        LogUtil.d(TAG + "loginEvent start");
        try {
            Bundle bundle = new Bundle();
            bundle.putString("fb_registration_method", logType);
            bundle.putString("uid", gid);
            logger.logEvent("login",bundle);
            LogUtil.d(TAG + "loginEvent finish");
        }catch (Throwable t){

        }
    }

    /**
     * Logs the same bundle, carrying the device id, under two event names, so each call produces
     * two events.
     */
    public void activatedApp() {
        LogUtil.d(TAG + "ActivatedApp start");
        try {
            String deviceId = DeviceInfoModel.getInstance().getDeviceID(QualetorApplication.getApp());
            Bundle bundle = new Bundle();
            bundle.putString("did", deviceId);
            logger.logEvent("fb_mobile_activate_app",bundle);
            logger.logEvent("start",bundle);
            LogUtil.d(TAG + "ActivatedApp finish");
        }catch (Throwable t){

        }
    }

    /**
     * Uses the same code-to-name mapping as the AppsFlyer side, with an unknown code leaving out
     * ad_type. A null adType throws in the switch, and the event is dropped.
     */
    public void adClick(final String adType, final String adUnitId){
        try {
            Bundle bundle = new Bundle();
            String adTypeName = null;
            switch (adType) {
                case "4":
                    adTypeName = "banner";
                    break;
                case "3":
                    adTypeName = "interstitial";
                    break;
                case "6":
                    adTypeName = "rewarded_video";
                    break;
                case "5":
                    adTypeName = "native";
                    break;
                default:
                    break;
            }
            if (adTypeName != null) {
                bundle.putString("ad_type",adTypeName);
            }
            logger.logEvent("AdClick",bundle);
            LogUtil.d(TAG + "adClick Success");
        }catch (Throwable t){

        }
    }

    /**
     * Reports views as AdImpression, with the same type mapping and null handling as adClick.
     */
    public void adView(final String adType, final String adUnitId){
        try {
            Bundle bundle = new Bundle();
            String adTypeName = null;
            switch (adType) {
                case "4":
                    adTypeName = "banner";
                    break;
                case "3":
                    adTypeName = "interstitial";
                    break;
                case "6":
                    adTypeName = "rewarded_video";
                    break;
                case "5":
                    adTypeName = "native";
                    break;
                default:
                    break;
            }
            if (adTypeName != null) {
                bundle.putString("ad_type",adTypeName);
            }
            logger.logEvent("AdImpression",bundle);
            LogUtil.d(TAG + "adView Success");
        }catch (Throwable t){

        }
    }
}
