/*
 * Sets up the AppLovin SDK and passes each ad call on to the helper for its ad format. initSdk
 * reads the SDK key through MyCommon.getChannelXml and decodes it when needed. It then creates the
 * shared AppLovinSdk. When the SDK's initialization callback runs, it records the country code,
 * sets isInit and reports success. isInit is shared state that other code polls: setAppLovinUserId
 * here and the banner helper repost themselves every 3 s until it is true. The ad methods only
 * forward the call and log any Throwable, so a failure in a helper never reaches the caller.
 */
package com.qualetor.sdk.ad.model;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.qualetor.sdk.ad.model.admodel.FlowSdkBannerAd;
import com.qualetor.sdk.ad.model.admodel.FlowSdkInterstitialAd;
import com.qualetor.sdk.ad.model.admodel.FlowSdkMRECsAd;
import com.qualetor.sdk.ad.model.admodel.FlowSdkRewardAd;
import com.qualetor.sdk.api.QualetorDefCallback;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.RC4;
import com.qualetor.sdk.commom.SpUtil;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class AppLovinModel {
    private static final String TAG = "[AppLovinModel]";
    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * same isInit and mActivity.
     */
    private static AppLovinModel instance = new AppLovinModel();
    /**
     * Shared by every ad format for building ids. It starts at 0, so the first getAdAtomicId
     * caller sees 1.
     */
    private static AtomicLong adAtomicId = new AtomicLong(0);
    private static AppLovinSdk appLovinInstance;

    /**
     * Empty until the SDK initialization callback runs, then holds the country code that the
     * configuration reports.
     */
    public static String countryCode = "";

    public static AppLovinSdk getAppLovinInstance() {
        return appLovinInstance;
    }

    public static AppLovinModel getInstance() {
        return instance;
    }

    /**
     * Increments before returning, so an id built by concatenating the result reads the value at
     * that moment, for example 1 and then 2. The object returned is the shared counter itself, not
     * a snapshot.
     */
    public static AtomicLong getAdAtomicId() {
        adAtomicId.getAndIncrement();
        return adAtomicId;
    }

    /**
     * Set only inside the SDK initialization callback and never reset. Code that has to run after
     * initialization polls it.
     */
    private boolean isInit = false;

    public boolean isInit(){
        return isInit;
    }
    /**
     * Kept from initSdk for setAppLovinUserId, which takes no activity parameter. It is null until
     * initSdk runs.
     */
    private Activity mActivity = null;
    public void initSdk(final Activity activity, final QualetorSdkCallback callback) {
        try{
            LogUtil.d(TAG +" initSdk start");
            mActivity = activity;
            String applovinKey = MyCommon.getChannelXml(activity, "applovin.sdk.key");
            LogUtil.d(TAG + "applovinEncode:"+applovinKey);
            final AppLovinSdkSettings settings = new AppLovinSdkSettings(activity);
            // keys ending in "\/" are RC4-encoded with the app key
            if (applovinKey.endsWith("\\/")) {
                // The marker is stripped before decoding, and the FLOW_APP_KEY value serves as the
                // RC4 key. Keys without the marker reach the SDK unchanged.
                applovinKey = RC4.decodeRC4(applovinKey.replace("\\/", ""), MyCommon.getChannelXml(activity, "FLOW_APP_KEY"));
            }
            // Stored statically for getAppLovinInstance. It is assigned before initialization
            // completes, so it can be non-null while isInit is still false.
            appLovinInstance = AppLovinSdk.getInstance(applovinKey, settings, activity);
            AppLovinSdk.getInstance(activity).setMediationProvider("max");
            // Consent, countryCode, isInit and the callback are all handled only inside this
            // listener, after the SDK finishes. If any earlier step throws, the catch below logs
            // it and callback is never called.
            AppLovinSdk.initializeSdk(activity, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                    AppLovinPrivacySettings.setHasUserConsent(true, activity);
                    LogUtil.d(TAG + "AppLovinSdkConfiguration init:" + configuration.getCountryCode());
                    countryCode = configuration.getCountryCode();
                    isInit = true;
                    try{
                        JSONObject res = new JSONObject();
                        res.put("ret", 1);
                        // Reports success as code 1 with {"ret":1}. Any exception thrown by the
                        // callback is swallowed here, so it cannot escape into the SDK listener.
                        callback.onFinished(1, res);
                    }catch (Throwable e){
                    }
                }
            });


        }catch (Throwable e){
            LogUtil.e(TAG + "initSdk", "catch crash err", e);
        }
    }
    public void setAppLovinUserId(){
        try{
            if(!isInit){
                // Until initialization completes, this reschedules itself on the main looper every
                // 3 s, with no limit on the number of attempts.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setAppLovinUserId();
                    }
                }, 3000);
                return;
            }
            // Uses the stored login_uid value as the SDK user identifier. mActivity comes from
            // initSdk, which must already have run for isInit to be true.
            AppLovinSdk.getInstance(mActivity).setUserIdentifier(SpUtil.getInstance().getSpData(mActivity, "login_uid", "login_uid"));
        }catch (Throwable e){
            LogUtil.e(TAG + "setAppLovinUserId err", e);
        }
    }
    public void preLoadFullAd(Activity activity, String placement,String unitId){
        try{
            FlowSdkInterstitialAd.getInstance().preloadInterstitialAd(activity, placement, unitId);
        }catch (Throwable e){
            LogUtil.e(TAG + "preLoadFullAd", "catch crash err", e);
        }
    }
    public void showFullAd(Activity activity, String placement,String unitId, HashMap<String, Object> paramsMap, QualetorSdkCallback callback){
        try{
            FlowSdkInterstitialAd.getInstance().showInterstitialAd(activity, placement, unitId, paramsMap, callback);
        }catch (Throwable e){
            LogUtil.e(TAG + "showFullAd", "catch crash err", e);
        }
    }
    /**
     * Takes unitId before placement, the reverse of preLoadFullAd. It passes a null callback to
     * the four-argument overload.
     */
    public void preLoadRewardAd(Activity activity, String unitId,String placement){
        try{
            preloadRewardAd(activity, unitId, placement, null);
        }catch (Throwable e){
            LogUtil.e(TAG + "preLoadRewardAd", "catch crash err", e);
        }
    }
    public void preloadRewardAd(Activity activity, String unitId, String placement, QualetorDefCallback callback){
        try{
            FlowSdkRewardAd.getInstance().preloadRewardAd(activity, unitId, placement, callback);
        }catch (Throwable e){
            LogUtil.e(TAG + "preloadRewardAd", "catch crash err", e);
        }
    }
    public void showReward(Activity activity, String unitId,String placement, HashMap<String, Object> paramsMap, QualetorSdkCallback callback){
        try{
            FlowSdkRewardAd.getInstance().showRewardAd(activity, unitId, placement, paramsMap, callback);
        }catch (Throwable e){
            LogUtil.e(TAG + "showReward", "catch crash err", e);
        }
    }
    public void pageBannerShow(Activity activity,List<HashMap<String, Object>> paramsList){
        try{
            FlowSdkBannerAd.getInstance().pageBannerAdShow(activity, paramsList);
        }catch (Throwable e){
            LogUtil.e(TAG + "pageBannerShow", "catch crash err", e);
        }
    }
    public void preloadMRECsAd(Activity activity, String placement,String unitId, int width, int height, int x,int y){
        try{
            FlowSdkMRECsAd.getInstance().preLoadMRECsAd(activity, placement, unitId, width, height, x, y);
        }catch (Throwable e){
            LogUtil.e(TAG + "preloadMRECsAd", "catch crash err", e);
        }
    }
    public void showMRECsAd(Activity activity, String placement,String unitId, int width, int height, int x,int y, QualetorSdkCallback callback){
        try{
            FlowSdkMRECsAd.getInstance().showMRECsAd(activity, placement, unitId, width, height, x, y, callback);
        }catch (Throwable e){
            LogUtil.e(TAG + "showMRECsAd", "catch crash err", e);
        }
    }
    public void closeMRECsAd(Activity activity, String placement,String unitId){
        try{
            FlowSdkMRECsAd.getInstance().closeMRECsAd(activity, placement, unitId);
        }catch (Throwable e){
            LogUtil.e(TAG + "closeMRECsAd", "catch crash err", e);
        }
    }

    /**
     * Load states kept on ad entities: the banner code starts new entries at LOAD_INIT, sets
     * LOAD_SUCCESS in onAdLoaded and sets LOAD_FAIL on a load or display error.
     */
    public static class LoadState {
        public static int LOAD_INIT = 0;
        public static int LOAD_SUCCESS = 1;
        public static int LOAD_FAIL = 2;
    }

}
