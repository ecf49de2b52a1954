/*
 * Wraps the AppsFlyer SDK as one shared instance. initSdk decodes the dev key and registers a
 * conversion listener, and startSdk then starts tracking. The event methods send login,
 * registration, ad click, ad view, first-open and caller-named events through logEvent. The
 * conversion listener records attribution in FlowInviteStateManage, preferring values already
 * saved in shared preferences under FlowInviteStateManageSpKey, and saves an isGetConversion flag
 * there. bindInvite reads that flag back and, once an API region is available, asks the server to
 * bind the user. Several entry points catch every Throwable, so their failures show only as
 * missing events or log lines.
 */
package com.qualetor.sdk.analytics.AnalyticsModel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.ad.model.AppLovinModel;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.RC4;
import com.qualetor.sdk.commom.SpUtil;
import com.qualetor.sdk.entity.FLowAdAnalyticsEntity;
import com.qualetor.sdk.netword.IntenetUtil;
import com.qualetor.sdk.netword.SdkApi;
import com.qualetor.sdk.statistics.FlowInviteStateManage;
import com.qualetor.sdk.statistics.interf.OkHttpInterface;
import com.qualetor.sdk.ui.UIManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class FlowAppFlyerAnalytics {

    /**
     * Created eagerly when the class loads, so every caller of getInstance reads and writes the
     * same fields.
     */
    private static FlowAppFlyerAnalytics instance = new FlowAppFlyerAnalytics();
    private static final String TAG = "[FlowAppFlyerAnalytics]";

    private static class Event {
        public final static String FIRST_OPEN = "first_open";
    }

    /**
     * Holds the decoded key; it is set only by initSdk, after the resource lookup and decode have
     * both succeeded.
     */
    private String appflyerDevKey;
    private String campaign = "";
    private String mediaSource = "";
    private String afAdId = "";
    /**
     * In-memory copy of the persisted flag. The conversion listener sets it to true, and
     * bindInvite overwrites it with whatever is stored in preferences.
     */
    private boolean isGetConversion = false;
    public boolean isGetConversion() {
        return isGetConversion;
    }
    public String getCampaign() {
        return campaign;
    }

    public String getMediaSource() {
        return mediaSource;
    }

    public String getAfAdId() {
        return afAdId;
    }

    public static FlowAppFlyerAnalytics getInstance(){

        return instance;
    }

    /**
     * Looks up the encoded key as a string resource by name and decodes it with RC4, using the
     * channel value FLOW_APP_KEY as the key. It then calls AppsFlyerLib.init, which must happen
     * before startSdk. A missing resource, a failed decode or an init error is caught silently, so
     * no listener is registered and no attribution is recorded.
     */
    public void initSdk(final Context context){
        try {
            String encodedDevKey = context.getString(UIManager.getString(context,"flow_app_flyer_dev_key"));
            appflyerDevKey = RC4.decodeRC4(encodedDevKey, MyCommon.getChannelXml(context,"FLOW_APP_KEY"));
            AppsFlyerLib.getInstance().init(appflyerDevKey, new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> map) {
                    LogUtil.d(TAG + "AppsFlyerConversionListener onConversionDataSuccess map:" + map.toString());
                    try {
                        // A locally stored attribution takes precedence over the SDK's conversion data
                        String storedMediaSource = SpUtil.getInstance().getSpData(context,"FlowInviteStateManageSpKey","media_source");
                        // With nothing stored locally, the SDK's map is used only if it has a
                        // media_source key; a map without one records no state and leaves the flag
                        // unset.
                        if (TextUtils.isEmpty(storedMediaSource)) {
                            if (map.containsKey("media_source")){
                                FlowInviteStateManage.getInstacne().setState(1, map);
                                isGetConversion = true;
                                // The flag is persisted so that bindInvite, which reads
                                // preferences rather than the field, also sees it on later
                                // launches.
                                SpUtil.getInstance().saveSp(QualetorApplication.getApp(), "FlowInviteStateManageSpKey","isGetConversion",true);
                            }
                        }else {
                            String af_sub1 = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "FlowInviteStateManageSpKey","af_sub1");
                            String campaign = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "FlowInviteStateManageSpKey","campaign");
                            String af_sub2 = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "FlowInviteStateManageSpKey","af_sub2");
                            // ConcurrentHashMap rejects null values. If getSpData returns null for
                            // any of these keys, put throws NullPointerException, and the catch
                            // below drops the whole update, including the flag.
                            Map<String,Object> localMap = new ConcurrentHashMap<>();
                            localMap.put("media_source",storedMediaSource);
                            localMap.put("af_sub1",af_sub1);
                            localMap.put("campaign",campaign);
                            localMap.put("af_sub2",af_sub2);
                            FlowInviteStateManage.getInstacne().setState(1, localMap);
                            isGetConversion = true;
                            SpUtil.getInstance().saveSp(QualetorApplication.getApp(), "FlowInviteStateManageSpKey","isGetConversion",true);
                        }
                    }catch (Throwable t){

                    }
                }

                @Override
                public void onConversionDataFail(String msg) {
                    LogUtil.d(TAG + "AppsFlyerConversionListener onConversionDataFail msg:" + msg);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> map) {
                    LogUtil.d(TAG + "AppsFlyerConversionListener onAppOpenAttribution map:" + map.toString());
                }

                @Override
                public void onAttributionFailure(String msg) {
                    LogUtil.d(TAG + "AppsFlyerConversionListener onAttributionFailure msg:" + msg);
                }
            }, context);
        }catch (Throwable t){

        }
    }

    /**
     * Runs only when the persisted flag is true; otherwise it returns at once without a request.
     * While the region is empty, it reposts itself to the main looper every 3000 ms with no retry
     * limit. For example, a region that becomes available 7 seconds later leads to a bind on the
     * third retry.
     */
    public void bindInvite(){
        isGetConversion = SpUtil.getInstance().getBoolean(QualetorApplication.getApp(), "FlowInviteStateManageSpKey","isGetConversion");
        LogUtil.d(TAG + "bindInvite isGetConversion:" + isGetConversion);
        if (isGetConversion) {

            String region = IntenetUtil.getApiRegion();
            if (TextUtils.isEmpty(region)) {
                // Retry once the API region is known
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bindInvite();
                    }
                },3000);
                return;
            }
            LogUtil.d(TAG + "bindInvite start");
            requestBindUser();
        }
    }

    /**
     * Sends bindUser with type "2" exactly once per call. A success response is ignored, and a
     * failure is only logged, with no retry.
     */
    private void requestBindUser() {
        SdkApi.getInstance().bindUser("2", new OkHttpInterface.CallBack() {
            @Override
            public void onFailure(int statusCode, Call call, String error) {
                LogUtil.e(TAG + "bindUser type2 fail",new Throwable(error));
            }

            @Override
            public void onSuccess(int statusCode, Call call, Response response, Object obj) {

            }
        });
    }

    /**
     * Must follow initSdk, since start uses the key registered there. Debug logging is switched
     * off only after start has been called, and any error from either call is swallowed.
     */
    public void startSdk(Context context){
        try {
            AppsFlyerLib.getInstance().start(context);
            AppsFlyerLib.getInstance().setDebugLog(false);
        }catch (Throwable t){}
    }

    /**
     * Logs af_login with the login value as af_param_1 and gid as the customer user id. This
     * method has no try block, so an exception from the SDK reaches the caller.
     */
    public void loginEvent(String afLogin,String gid){
        Map<String,Object> params = new HashMap<>();
        params.put("af_param_1",afLogin);
        params.put("af_customer_user_id",gid);
        AppsFlyerLib.getInstance().logEvent(QualetorApplication.getApp(), "af_login", params, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int code, String msg) {
                LogUtil.d(TAG + "loginEvent onError code:" + code + ", msg:" + msg);
            }
        });
    }

    /**
     * Logs af_complete_registration with the registration method and gid. Like loginEvent, it lets
     * exceptions reach the caller.
     */
    public void registerEvent(String afRegLogin,String gid){
        Map<String,Object> params = new HashMap<>();
        params.put("af_registration_method",afRegLogin);
        params.put("af_customer_user_id",gid);
        AppsFlyerLib.getInstance().logEvent(QualetorApplication.getApp(), "af_complete_registration", params, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int code, String msg) {
                LogUtil.d(TAG + "registerEvent onError code:" + code + ", msg:" + msg);
            }
        });
    }

    /**
     * Maps the numeric ad type codes to names: "4" is banner, "3" interstitial, "6" rewarded_video
     * and "5" native. An unknown code still sends af_ad_click, but without af_adrev_ad_type. A
     * null adType makes the string switch throw NullPointerException, and the catch then drops the
     * event.
     */
    public void adClick(final FLowAdAnalyticsEntity entity,final String adType, final String adUnitId) {
        try {
            final Map<String,Object> params = new HashMap<>();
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
                params.put("af_adrev_ad_type", adTypeName);
            }
            // Currency is always USD, even though this event carries no revenue.
            params.put("af_currency","USD");
            AppsFlyerLib.getInstance().logEvent(QualetorApplication.getApp(),
                    "af_ad_click",
                    params,
                    new AppsFlyerRequestListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(int code, String msg) {
                    LogUtil.d(TAG + "adClick onError code:" + code + ", msg:" + msg);
                }
            });
        }catch (Throwable t){

        }
    }

    /**
     * Builds af_ad_view from the same type mapping, plus revenue, the country from
     * AppLovinModel.countryCode and the ad unit. For example, adType "3" with revenue 0.012 sends
     * af_adrev_ad_type "interstitial", af_revenue 0.012 and af_currency "USD". As in adClick, a
     * null adType drops the event through the outer catch.
     */
    public void adView(final FLowAdAnalyticsEntity entity,final String adType, final String adUnitId,double revenue) {
        try {
            final Map<String,Object> params = new HashMap<>();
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
                params.put("af_adrev_ad_type", adTypeName);
            }
            params.put("af_currency","USD");
            params.put("af_revenue",revenue);
            params.put("af_country",AppLovinModel.countryCode);
            params.put("ad_unit",adUnitId);
            // This has its own try, so a null entity or missing map drops only the placement. HashMap
            // accepts null, so an absent pname is sent as a null placement.
            try {
                params.put("placement",entity.getMap().get("pname"));
            }catch (Throwable t){}
            AppsFlyerLib.getInstance().logEvent(QualetorApplication.getApp(),
                    "af_ad_view",
                    params,
                    new AppsFlyerRequestListener() {
                @Override
                public void onSuccess() {
                    LogUtil.d(TAG + "adView onSuccess adType:" + adType + ", adUnitId:" + adUnitId);
                }

                @Override
                public void onError(int code, String msg) {
                    LogUtil.d(TAG + "adView onError code:" + code + ", msg:" + msg);
                }
            });
        }catch (Throwable t){

        }
    }

    /**
     * Sends the first_open event with the caller's f value as its only parameter. appId is read
     * only for the success log line, and nothing here is caught, so errors propagate to the
     * caller.
     */
    public void startEvent(String f){
        final Map<String,Object> params = new HashMap<>();
        final String appId = MyCommon.getAppID(QualetorApplication.getApp());
        params.put("f",f);
        AppsFlyerLib.getInstance().logEvent(QualetorApplication.getApp(), Event.FIRST_OPEN, params, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                LogUtil.d(TAG + "startEvent onSuccess app_id:" + appId +", f:" + f);
            }

            @Override
            public void onError(int code, String msg) {
                LogUtil.d(TAG + "adView onError code:" + code + ", msg:" + msg);
            }
        });
    }

    /**
     * Flattens the top-level keys of json into string parameters. A nested object or array becomes
     * its JSON text, and an explicit JSON null becomes the string "null". Empty or null json sends
     * the event with no parameters, while malformed json throws JSONException, which the catch
     * turns into a dropped event.
     */
    public void customerEvent(String eventName,String json){
        try {
            final Map<String,Object> params = new HashMap<>();
            if (!TextUtils.isEmpty(json)) {
                JSONObject text = new JSONObject(json);
                Iterator<String> childs = text.keys();
                while (childs.hasNext()) {
                    String key = childs.next();
                    params.put(key, text.opt(key).toString());
                }
            }
            AppsFlyerLib.getInstance().logEvent(QualetorApplication.getApp(), eventName, params, new AppsFlyerRequestListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(int code, String msg) {
                    LogUtil.d(TAG + "customerEvent onError code:" + code + ",msg:" + msg);
                }
            });

        }catch (Throwable t){

        }
    }

    /**
     * Returns the SDK's device UID, or an empty string if the lookup throws, so callers never
     * receive an exception from here.
     */
    public String getUid(){
        try {
            return AppsFlyerLib.getInstance().getAppsFlyerUID(QualetorApplication.getApp());
        }catch (Throwable t){}
        return "";
    }
}
