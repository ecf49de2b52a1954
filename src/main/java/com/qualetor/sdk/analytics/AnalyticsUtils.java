/*
 * Fans each analytics call out to the SDK's own backend, FlowAnalytics, and to the
 * FlowFirebaseAnalytics, FlowAppFlyerAnalytics and FlowFbAnalytics wrappers. Most backend calls
 * sit in their own try/catch, so one throwing wrapper does not stop the rest. uploadEvent and
 * revenueEvent first build a FLowAdAnalyticsEntity from device info, app id and the stored login
 * uid, then route it. uploadParam2 is the error report that FlowAnalytics.checkParam2 triggers,
 * limited to once per process by a static flag.
 */
package com.qualetor.sdk.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.analytics.AnalyticsModel.FlowAnalytics;
import com.qualetor.sdk.analytics.AnalyticsModel.FlowAppFlyerAnalytics;
import com.qualetor.sdk.analytics.AnalyticsModel.FlowFbAnalytics;
import com.qualetor.sdk.analytics.AnalyticsModel.FlowFirebaseAnalytics;
import com.qualetor.sdk.commom.DeviceInfo;
import com.qualetor.sdk.commom.DeviceInfoModel;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.SpUtil;
import com.qualetor.sdk.entity.FLowAdAnalyticsEntity;

import java.util.HashMap;

import org.json.JSONObject;

public class AnalyticsUtils {

    private static final String TAG = "[AnalyticsUtils]";
    /**
     * Created when the class loads, so getInstance never returns null; the public constructor
     * still allows other instances.
     */
    private static AnalyticsUtils  instance = new AnalyticsUtils();
    private Context mContext ;
    /**
     * Static, so the once-only guard holds for the whole process. It is set before reporting, so a
     * throw during the report still blocks a repeat.
     */
    private static boolean isUploadParam2 = false ;

    public static AnalyticsUtils getInstance() {
        return instance ;
    }

    public AnalyticsUtils(){

    }

    /**
     * FlowAnalytics and Firebase are set up first, then the AppFlyer wrapper is initialized and
     * started, then Fb. A single try covers all of them, so a throw in one skips every wrapper
     * after it.
     */
    public void init (Context  context ){
        try {
            mContext = context ;
            FlowAnalytics.getInstance().init(context);
            FlowFirebaseAnalytics.getInstance().init(context);
            FlowAppFlyerAnalytics.getInstance().initSdk(context);
            FlowAppFlyerAnalytics.getInstance().startSdk(context);
            FlowFbAnalytics.getInstance().initSdk(context);
        }catch (Throwable e) {
            LogUtil.e(TAG + "init" , "catch crash err" , e);
        }
    }

    /**
     * FlowAnalytics and the AppFlyer wrapper always receive the event. uploadFirebase=true adds
     * both FlowFirebaseAnalytics and the Fb wrapper, despite the flag's name.
     */
    public void customEvent(String action , boolean uploadFirebase ,  String jsonStr ) {
        try {
            FlowAnalytics.getInstance().customEvent(action ,jsonStr);
        } catch (Throwable e) {
            LogUtil.e(TAG + "customEvent-FlowAnalytics-uploadCustomEvent" ,
                    "catch crash err" , e);
        }
        try {
            FlowAppFlyerAnalytics.getInstance().customerEvent(action, jsonStr);
        } catch (Throwable e) {
            LogUtil.e(TAG + "customEvent-FlowAppFlyerAnalytics-uploadCustomEvent" ,
                    "catch crash err" , e);
        }
        if (uploadFirebase) {
            try {
                FlowFirebaseAnalytics.getInstance().uploadCustomEvent(action ,jsonStr);
            } catch (Throwable e) {
                LogUtil.e(TAG + "customEvent-FlowFirebaseAnalytics-uploadCustomEvent" ,
                        "catch crash err" , e);
            }
            try {
                FlowFbAnalytics.getInstance().uploadCustomEvent(action , jsonStr);
            } catch (Throwable e) {
                LogUtil.e(TAG + "customEvent-FlowFbAnalytics-uploadCustomEvent" , "catch crash err" , e);
            }
        }
    }

    public void adEvent (FLowAdAnalyticsEntity analyticsEntity) {
        try {
            FlowAnalytics.getInstance().adEvent(analyticsEntity);
        } catch (Throwable e) {
            LogUtil.e(TAG+"adEvent" , "catch crash err" , e );
        }
    }

    /**
     * The own backend gets the numeric type. Firebase and Fb get a "start" event with an empty
     * payload. AppFlyer gets the type as a string, so 2 becomes "2".
     */
    public void startEvent(int type) {
        try {
            FlowAnalytics.getInstance().startEvent(type);
        } catch (Throwable e) {

        }
        try {
            FlowFirebaseAnalytics.getInstance().uploadCustomEvent("start" ,"");
        } catch (Throwable e) {

        }
        try {
            FlowAppFlyerAnalytics.getInstance().startEvent(type+"");
        } catch (Throwable e) {

        }
        try {
            FlowFbAnalytics.getInstance().uploadCustomEvent("start" , "");
        } catch (Throwable e) {

        }
    }

    /**
     * adType is passed as the registration type to each backend. Firebase and Fb get only type,
     * uid and regTime; AppFlyer gets type and uid.
     */
    public void signUpEvent (String adType , String uid ,String  regTime , String headurl , String  nickname , String language ) {
        try {
            FlowFirebaseAnalytics.getInstance().signUpEvent(adType, uid ,regTime);
        } catch (Throwable e) {

        }
        try {
            FlowAppFlyerAnalytics.getInstance().registerEvent(adType,uid);
        } catch (Throwable e) {

        }
        try {
            FlowAnalytics.getInstance().signUp(adType, uid ,regTime , headurl ,nickname ,language);
        } catch (Throwable e) {

        }
        try {
            FlowFbAnalytics.getInstance().signUpEvent(adType, uid ,regTime);
        } catch (Throwable e) {

        }
    }

    /**
     * The argument order here (nickname, headurl, language, regTime) differs from
     * FlowAnalytics.login, and the call below reorders the arguments. Keep both in step when
     * changing either signature.
     */
    public void loginEvent (String adType , String uid ,String  nickname , String headurl , String  language , String regTime ){
        try {
            FlowFirebaseAnalytics.getInstance().loginEvent(adType, uid);
        } catch (Throwable e) {
        }
        try {
            FlowAppFlyerAnalytics.getInstance().loginEvent(adType, uid);
        } catch (Throwable e) {
        }
        try {
            FlowFbAnalytics.getInstance().loginEvent(adType, uid);
        } catch (Throwable e) {
        }
        try {
            FlowAnalytics.getInstance().login(adType, uid ,regTime ,headurl ,nickname, language );
        } catch (Throwable e) {
        }
    }

    /**
     * Builds the ad event map according to event, then sends it to the own backend. Clicks also go
     * to the AppFlyer and Fb wrappers.
     */
    public void uploadEvent(String eventId , String code, String event, String errEvent, String errMsg, String packageName, String adType , String netWork, String netWorkCode, String arppu, String spent, String currency, String reward
            ) {
        try {
            LogUtil.d(TAG + "upload ad event start event:" + event + ",unitId:" + code + ", pname:" + packageName);
            HashMap<String, String> map = new HashMap<>();
            map.put("adtype", adType);
            map.put("id", eventId);
            // event must be non-null. A null throws here, the outer catch logs it, and nothing is
            // sent.
            if (event.equals("err")) {
                map.put("event", errEvent);
                map.put("msg", errMsg);
            }
            try {
                Double.parseDouble(arppu);
            } catch (Throwable e) {

            }
            if (event.equals("view")) {
                map.put("pname", packageName);
                map.put("runion", netWork);
                map.put("rcode", netWorkCode);
                // View events always report recpm as "0"; real eCPM goes through revenueEvent.
                map.put("recpm", "0");
            }
            if (event.equals("play")) {
                map.put("spent", spent);
                map.put("runion", netWork);
                map.put("rcode", netWorkCode);
                map.put("reward", reward);
            }
            // For view and play this writes the same values again. For click this is the only
            // place these three keys are added.
            if (event.equals("click") || event.equals("view") || event.equals("play")) {
                map.put("rcode", netWorkCode);
                map.put("pname", packageName);
                map.put("runion", netWork);
            }
            FLowAdAnalyticsEntity adAnalyticsEntity = new FLowAdAnalyticsEntity();
            adAnalyticsEntity.setDi(DeviceInfo.getFlowDeviceInfo());
            adAnalyticsEntity.setAppid(MyCommon.getAppID(QualetorApplication.getApp()));
            // Every entity built in this class carries union "5".
            adAnalyticsEntity.setUnion("5");
            adAnalyticsEntity.setCode(code);
            adAnalyticsEntity.setEvent(event);
            adAnalyticsEntity.setMap(map);
            // The uid comes from shared preferences under login_uid.
            adAnalyticsEntity.setUid(SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "login_uid", "login_uid"));
            LogUtil.d(TAG + "uploadEvent FLowAdAnalyticsEntity:" + adAnalyticsEntity.toString());
            try {
                // Goes through adEvent, so a failed send is stored by FlowAnalytics.adEvent.
                AnalyticsUtils.getInstance().adEvent(adAnalyticsEntity);
            } catch (Throwable e) {
            }
            try {
                if (event.equals("view") ) {
                }
                if (event.equals("click") ) {
                    FlowAppFlyerAnalytics.getInstance().adClick(adAnalyticsEntity ,adType , code);
                    FlowFbAnalytics.getInstance().adClick(adType ,code);
                }
            } catch (Throwable e) {

            }
        } catch (Throwable e) {
            LogUtil.e(TAG + "uploadEvent", "catch crash err", e);
        }
    }

    /**
     * Reports ad revenue to the own backend every time. It also reports to AppFlyer and Firebase
     * unless the sixth '^' field of data is "1".
     */
    public void revenueEvent (String data , String adType , String packageName , String netWork, String code, double ecpmCore , String adUnit
            , String adUnitId , String currency , String precisionType ) {
        try {
            String skipThirdAdRevenue = "0";
            if (!TextUtils.isEmpty(data)) {
                // The limit of 6 keeps any extra '^' in the last field. "a^b^c^d^e^1" yields "1"
                // and skips third parties. Fewer than six parts keep "0", and "a^b^c^d^e^1^x"
                // yields "1^x", which does not skip.
                String[] split = data.split("\\^",6);
                if (split.length == 6) {
                    skipThirdAdRevenue = split[split.length - 1];
                }
            }
            HashMap<String ,String > map = new HashMap<>();
            map.put("adtype",adType);
            map.put("pname",packageName);
            map.put("runion",netWork);
            map.put("rcode",code);
            map.put("precision",precisionType);
            // Scaled by 1000 and concatenated as a double, so 0.5 becomes "500.0".
            map.put("recpm" ,(ecpmCore*1000) +"");
            map.put("id" ,adUnitId);
            FLowAdAnalyticsEntity flowAdAnalyticsEntity = new FLowAdAnalyticsEntity();
            flowAdAnalyticsEntity.setDi(DeviceInfo.getFlowDeviceInfo());
            flowAdAnalyticsEntity.setAppid(MyCommon.getAppID(QualetorApplication.getApp()));
            flowAdAnalyticsEntity.setUnion("5");
            // The entity code is adUnit, while the map's rcode is code.
            flowAdAnalyticsEntity.setCode(adUnit);
            flowAdAnalyticsEntity.setEvent("revenue");
            flowAdAnalyticsEntity.setMap(map);
            flowAdAnalyticsEntity.setUid(SpUtil.getInstance().getSpData(QualetorApplication.getApp(),"login_uid","login_uid"));
            LogUtil.d(TAG + "revenueEvent start FLowAdAnalyticsEntity:" + flowAdAnalyticsEntity);
            // Sent before the skip check, so the own backend receives revenue regardless of the
            // flag.
            AnalyticsUtils.getInstance().adEvent(flowAdAnalyticsEntity);
            if ( skipThirdAdRevenue.equals("1")) {
                LogUtil.d(TAG+"skipThirdAdRevenue 为 1 不需要上报第三方");
            }else {
                FlowAppFlyerAnalytics.getInstance().adView(flowAdAnalyticsEntity ,adType ,adUnit ,ecpmCore );
                FlowFirebaseAnalytics.getInstance().adView(flowAdAnalyticsEntity ,currency ,adUnit ,precisionType);
            }
        } catch (Throwable e) {
            LogUtil.e(TAG+"revenueEvent err" , e );
        }
    }

    public void uploadHeartBeat(boolean isFirstBeat) {
        try {
            FlowAnalytics.getInstance().uploadHeartbeat(isFirstBeat);
        } catch (Throwable e) {

        }
    }

    /**
     * Sends one error report per process carrying the package name and signing MD5 string.
     */
    public static void uploadParam2() {
        try {
            if (!isUploadParam2) {
                isUploadParam2 = true ;
                LogUtil.d(TAG + "uploadParam2 start");
                JSONObject jsonObject = new JSONObject();
                String msg = "异常 p:" + MyCommon.getPackageName(
                        QualetorApplication.getApp())
                        + ",s:" + DeviceInfoModel.getInstance().getSignMd5Str(QualetorApplication.getApp());
                jsonObject.put("name", "uploadErrParam2");
                jsonObject.put("msg", msg);
                // The same name/msg pair goes to the own backend as an "error" custom event and to
                // Firebase as "error".
                FlowAnalytics.getInstance().errEvent( "uploadErrParam2" , msg);
                FlowFirebaseAnalytics.getInstance().uploadCustomEvent("error" , jsonObject.toString());
            }
        } catch (Throwable e) {

        }
    }

}
