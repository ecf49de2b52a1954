/*
 * Receives calls from Unity scripts and forwards each one to QualetorPlatform. Most requests are
 * first moved onto the Android main thread, and their string or JSON arguments are turned into the
 * maps and lists the platform takes. Each public method either returns a value at once or gives
 * the platform a listener. The listener's result is wrapped by getDataJson with a fixed event code
 * and posted back to Unity through UnitySendMessage. The one piece of shared state is the callback
 * GameObject name, which only doInit sets, so init has to run before results can reach a named
 * object. Every platform call except the one in socialFromType sits inside a catch of Throwable,
 * so failures do not reach Unity as exceptions.
 */
package com.qualetor.sdk.bridge.unity;

import android.os.Looper;
import android.text.TextUtils;

import com.qualetor.sdk.QualetorPlatform;
import com.qualetor.sdk.api.QualetorDefCallback;
import com.qualetor.sdk.api.QualetorDefLoginCallback;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge between Unity scripts and QualetorPlatform. Requests come in through the public methods.
 * Asynchronous results go back through UnityPlayer.UnitySendMessage to the GameObject named by
 * callback, method FUN_NAME, as the JSON text {"event": code, "data": result}. The event codes are
 * a contract with the Unity side: init 0, login 1, rewardAdShow 2, fullVideoAdShow 3,
 * chargeCurrency 4, charge 6, link 8, logout 9, remoteDataSave 10, remoteDataRead 11,
 * requestReview 12, abtestConfig 13, socialInvite 14, socialInviteCount 15, socialInviteReward 16,
 * leaderboardQuery 17, getTime 18, chargeProducts 19, rewardAdPreload 21. Renumbering any of them
 * changes what the Unity side receives.
 */
public class U3dBridge {
    /**
     * Log prefix; every log call appends a method-specific suffix to it, so filtering on this
     * prefix shows all bridge traffic.
     */
    private static final String TAG = "[FlowU3dBridge]";
    /**
     * Created eagerly when the class loads. Unity reaches the bridge only through getInstance, so
     * every request shares the single callback field below.
     */
    private static final U3dBridge instance = new U3dBridge();
    /**
     * GameObject that receives every result message. It starts empty and only doInit assigns it.
     * Some callbacks (init, login, link, logout) drop their result while it is empty; the others
     * pass whatever it holds straight to UnitySendMessage.
     */
    private String callback = "";
    /**
     * Method that UnitySendMessage invokes by name on the callback GameObject for every event. The
     * Unity script must define a method with exactly this name, and it tells results apart by the
     * "event" field in the JSON, not by the method called.
     */
    private static final String FUN_NAME = "flowHwSDKCallback";

    /**
     * Returns the GameObject name stored by init, or the empty string if init has not yet stored
     * one.
     */
    public String getCallback() {
        return callback;
    }

    public static U3dBridge getInstance() {
        return instance;
    }

    /**
     * Debug-level trace used by most request paths; the message is appended after a fixed "msg:"
     * label.
     */
    private void showLog(String msg) {
        LogUtil.d(TAG+"showLog", "msg:" + msg);
    }

    /**
     * Builds the envelope sent to Unity. For example, event 1 with data {"uid":"a"} gives
     * {"event":1,"data":{"uid":"a"}}. Android's JSONObject.put removes a key when given null, so a
     * null result yields just {"event":1}. If building fails, the catch leaves out as null.
     */
    private JSONObject getDataJson(int event, JSONObject data) {
        showLog("getDataJson event:" + event + ",data:" + data);
        JSONObject out = null;
        try {
            out = new JSONObject();
            out.put("event", event);
            out.put("data", data);
        } catch (Throwable e) {
        }
        return out;
    }

    /**
     * 初始化SDK,结果通知给callback。
     */
    public void init(final String callBack, final String appv, final String option) {
        // An empty GameObject name ends init before anything runs. callback keeps its old value,
        // and because no name is known, no event 0 can be sent.
        if (TextUtils.isEmpty(callBack)) {
            showLog("init callBack is null");
            return;
        }
        // Unity invokes bridge methods from its own thread, not the Android main thread. Calls off
        // the main thread are posted to the current activity's UI thread, and calls already on it
        // run immediately. The other public methods repeat this pattern.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doInit(callBack, appv, option);
                }
            });
        } else {
            doInit(callBack, appv, option);
        }
    }

    private void doInit(String callBack, String appv, String option) {
        // The name is stored before appv is checked. So even when init stops here for an empty
        // appv, later results from other requests are still delivered to this GameObject, although
        // no event 0 is sent.
        callback = callBack;
        try {
            if (TextUtils.isEmpty(appv)) {
                showLog("init appv is null appv:" + appv);
                return;
            }
            // Stays null when option is empty, so the platform receives null rather than an empty
            // map in that case.
            HashMap<String, Object> args = null;
            if (!TextUtils.isEmpty(option)) {
                args = new HashMap<>();
                JSONObject jsonObject = new JSONObject(option);
                // Only these two keys are read, and other keys in option are ignored. optBoolean
                // yields false for a missing key, so {"use_region":true} gives
                // hide_sdk_privacy=false and use_region=true.
                boolean hideSdkPrivacy = jsonObject.optBoolean("hide_sdk_privacy");
                boolean useRegion = jsonObject.optBoolean("use_region");
                args.put("hide_sdk_privacy", hideSdkPrivacy);
                args.put("use_region", useRegion);
            }
            // The listener ignores the result code and forwards only param. Every listener in this
            // class follows the same pattern, so Unity learns success or failure only from the
            // data object itself.
            QualetorPlatform.getInstance().init(UnityPlayer.currentActivity, appv, args, new QualetorDefCallback() {
                @Override
                public void onFinished(int code, JSONObject param) {
                    initCallback(param);
                }
            });
        } catch (Throwable e) {
            // Option text that is not a JSON object throws before the platform's init is called,
            // so Unity then gets no event 0 at all.
            LogUtil.e(TAG+"init err", e);
        }
    }

    private void initCallback(final JSONObject data) {
        // Guard against posting to an unnamed GameObject; in that case the result is only logged
        // and then lost.
        if (TextUtils.isEmpty(callback)) {
            showLog("init callBack is null");
            return;
        }
        try {
            // runOnUiThread only queues the Runnable. The surrounding try therefore catches
            // failures in queuing, such as a null currentActivity, but not exceptions thrown later
            // inside run(), for example a null from getDataJson.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(callback, FUN_NAME, getDataJson(0, data).toString());
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"initCallback", "catch crash err", e);
        }
    }

    /**
     * 发起登录
     */
    public void login() {
        // Login must start on the main thread; its result comes back asynchronously through
        // loginCallback.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doLogin();
                }
            });
        } else {
            doLogin();
        }
    }

    private void doLogin() {
        try {
            showLog("login start");
            // The login listener has two channels. Login results go to loginCallback, and
            // onChargeFinished goes to chargeCallback. doCharge registers no listener of its own,
            // so event 6 is only ever sent from a listener registered here or in the two custom
            // login paths.
            QualetorPlatform.getInstance().login(UnityPlayer.currentActivity, new QualetorDefLoginCallback() {
                @Override
                public void onLoginFinished(int code, JSONObject data) {
                    loginCallback(data);
                }

                @Override
                public void onChargeFinished(int code, JSONObject data) {
                    chargeCallback(data);
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"login", "catch crash err", e);
        }
    }

    /**
     * Shared by login, customLoginToken and customLogin. All three arrive with the same event
     * code, so Unity cannot tell from the event which request produced the result.
     */
    private void loginCallback(final JSONObject data) {
        if (TextUtils.isEmpty(callback)) {
            showLog("loginCallback callBack is null");
            return;
        }
        try {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(callback, FUN_NAME, getDataJson(1, data).toString());
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"loginCallback err", e);
        }
    }

    /**
     * 自定义登录
     */
    public void customLoginToken() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doCustomLoginToken();
                }
            });
        } else {
            doCustomLoginToken();
        }
    }

    /**
     * Same listener shape as doLogin: the login outcome and any purchase outcome are both routed
     * through this single listener.
     */
    private void doCustomLoginToken() {
        try {
            showLog("customLoginToken start");
            QualetorPlatform.getInstance().customLoginToken(UnityPlayer.currentActivity, new QualetorDefLoginCallback() {

                @Override
                public void onLoginFinished(int code, JSONObject data) {
                    loginCallback(data);
                }

                @Override
                public void onChargeFinished(int code, JSONObject data) {
                    chargeCallback(data);
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"customLoginToken", "catch crash err", e);
        }
    }

    /**
     * 自定义登录
     */
    public void customLogin(final String type) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doCustomLogin(type);
                }
            });
        } else {
            doCustomLogin(type);
        }
    }

    /**
     * type is passed to the platform unchanged; the bridge does not check it.
     */
    private void doCustomLogin(String type) {
        try {
            showLog("customLogin start type:" + type);
            QualetorPlatform.getInstance().customLogin(UnityPlayer.currentActivity, type, new QualetorDefLoginCallback() {

                @Override
                public void onLoginFinished(int code, JSONObject data) {
                    loginCallback(data);
                }

                @Override
                public void onChargeFinished(int code, JSONObject data) {
                    chargeCallback(data);
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"customLogin", "catch crash err", e);
        }
    }

    /**
     * 已经链接的账号列表
     */
    public String getLinkedList() {
        // Runs synchronously on the caller's thread with no main-thread hop. On any Throwable it
        // returns the empty string.
        try {
            return QualetorPlatform.getInstance().getLinkedList();
        } catch (Throwable e) {
            LogUtil.e(TAG+"getLinkedList err", e);
        }
        return "";
    }

    /**
     * 链接账号
     */
    public void link(final String type, final boolean sw) {
        // Same effect as the other public methods; only the order of the looper comparison is
        // reversed.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doLink(type, sw);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doLink(type, sw);
                }
            });
        }
    }

    private void doLink(String type, boolean sw) {
        try {
            showLog("link start type:" + type + ",sw:" + sw);
            // type and sw are forwarded as given, and the result comes back through linkCallback.
            QualetorPlatform.getInstance().link(UnityPlayer.currentActivity, type, sw, new QualetorDefCallback() {
                @Override
                public void onFinished(int code, JSONObject data) {
                    linkCallback(data);
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"link err", e);
        }
    }

    private void linkCallback(final JSONObject data) {
        // Same empty-name guard as loginCallback; without a GameObject name the link result is
        // dropped.
        if (TextUtils.isEmpty(callback)) {
            showLog("linkCallback callBack is null");
            return;
        }
        try {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(callback, FUN_NAME, getDataJson(8, data).toString());
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"linkCallback err", e);
        }
    }

    /**
     * 发起注销
     */
    public void logout() {
        // Logout is forwarded on the main thread, and its result is returned through
        // logoutCallback.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doLogout();
                }
            });
        } else {
            doLogout();
        }
    }

    private void doLogout() {
        try {
            showLog("logout start");
            // Logout does not clear callback, so messages after logout still go to the same
            // GameObject.
            QualetorPlatform.getInstance().logout(UnityPlayer.currentActivity, new QualetorDefCallback() {
                @Override
                public void onFinished(int code, JSONObject data) {
                    logoutCallback(data);
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"logout", "catch crash err", e);
        }
    }

    private void logoutCallback(final JSONObject data) {
        if (TextUtils.isEmpty(callback)) {
            showLog("logoutCallback callBack is null");
            return;
        }
        try {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(callback, FUN_NAME, getDataJson(9, data).toString());
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"logoutCallback", "catch crash err", e);
        }
    }

    /**
     * 事件上报
     */
    public void pushEvent(final String event, final String data, final boolean media) {
        // Fire-and-forget: after the move to the main thread no result is reported back to Unity.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doPushEvent(event, data, media);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doPushEvent(event, data, media);
                }
            });
        }
    }

    private void doPushEvent(String eventName, String eventDataJson, boolean media) {
        try {
            showLog("pushEvent start event:" + eventName + ",data:" + eventDataJson + ",media:" + media);
            // Always non-null; it stays empty when no event data JSON was given.
            HashMap<String, Object> dataMap = new HashMap<>();
            if (!TextUtils.isEmpty(eventDataJson)) {
                JSONObject jsonObject = new JSONObject(eventDataJson);
                // Flattens the top level to strings. For example,
                // {"level":3,"win":true,"bag":{"gold":5}} becomes level "3", win "true" and bag
                // "{"gold":5}", so nested objects arrive as their JSON text. Text that is not a
                // JSON object throws, and the event is not sent.
                Iterator iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    String value = jsonObject.opt(key).toString();
                    dataMap.put(key, value);
                }
            }
            // media is forwarded unchanged. No listener is given, so Unity hears nothing about
            // delivery.
            QualetorPlatform.getInstance().pushEvent(UnityPlayer.currentActivity, eventName, media, dataMap);
        } catch (Throwable e) {
            LogUtil.e(TAG+"pushEvent", "catch crash err", e);
        }
    }


    /**
     * 激励视频预加载
     */
    public void rewardAdPreload(final String unionId) {
        // Preload result is reported asynchronously through rewardAdPreloadCallback.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            doRewardAdPreload(unionId);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doRewardAdPreload(unionId);
                }
            });
        }
    }

    private void doRewardAdPreload(String unionId) {
        try {
            showLog("rewardAdPreload start");
            // unionId is passed unchanged, and the preload outcome is forwarded to Unity as soon
            // as the platform reports it.
            QualetorPlatform.getInstance().rewardAdPreload(UnityPlayer.currentActivity, unionId, new QualetorDefCallback() {
                @Override
                public void onFinished(int code, JSONObject data) {
                    rewardAdPreloadCallback(data);
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"rewardAdPreload", "catch crash err", e);
        }
    }

    private void rewardAdPreloadCallback(final JSONObject data) {
        // Unlike initCallback, there is no empty-name check here, so a result arriving before init
        // is still passed to UnitySendMessage.
        try {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(callback, FUN_NAME, getDataJson(21, data).toString());
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"rewardAdShowCallback", "catch crash err", e);
        }
    }

    /**
     * 激励视频播放
     */
    public void rewardAdShow(final String unionId, final String pname, final String options) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doRewardAdShow(unionId, pname, options);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doRewardAdShow(unionId, pname, options);
                }
            });
        }
    }

    private void doRewardAdShow(String unionId, String pname, String options) {
        try {
            showLog("rewardAdShow start");
            // Options are flattened to strings in the same way as pushEvent, for example
            // {"count":10} gives "10". An empty options string leaves the map empty but still
            // passes it.
            HashMap<String, Object> args = new HashMap<>();
            if (!TextUtils.isEmpty(options)) {
                JSONObject jsonObject = new JSONObject(options);
                Iterator iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    Object value = jsonObject.opt(key);
                    args.put(key, value.toString());
                }
            }

            // The platform takes pname before unionId, which is the reverse of this bridge's
            // parameter order. Keep the swap if either signature changes.
            QualetorPlatform.getInstance().rewardAdShow(UnityPlayer.currentActivity, pname,
                    unionId, args, new QualetorDefCallback() {
                        @Override
                        public void onFinished(int code, JSONObject data) {
                            rewardAdShowCallback(data);
                        }
                    });
        } catch (Throwable e) {
            LogUtil.e(TAG+"rewardAdShow", "catch crash err", e);
        }
    }

    /**
     * Delivers the reward ad outcome; there is no empty-name guard, as in rewardAdPreloadCallback.
     */
    private void rewardAdShowCallback(final JSONObject data) {
        try {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(callback, FUN_NAME, getDataJson(2, data).toString());
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"rewardAdShowCallback", "catch crash err", e);
        }
    }

    /**
     * 插屏视频预加载
     */
    public void fullVideoAdPreload(final String unionId) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doFullVideoAdPreload(unionId);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doFullVideoAdPreload(unionId);
                }
            });
        }
    }

    private void doFullVideoAdPreload(String unionId) {
        try {
            showLog("fullVideoAdPreload start:" + unionId);
            // Interstitial preload has no listener, so Unity gets no event when it finishes; only
            // a failure to start is logged.
            QualetorPlatform.getInstance().fullVideoAdPreload(UnityPlayer.currentActivity, unionId);
        } catch (Throwable e) {
            LogUtil.e(TAG+"fullVideoAdPreload", "catch crash err", e);
        }
    }


    /**
     * 插屏视频播放
     */
    public void fullVideoAdShow(final String unionId, final String pname, final String options) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doFullVideoAdShow(unionId, pname, options);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doFullVideoAdShow(unionId, pname, options);
                }
            });
        }
    }

    private void doFullVideoAdShow(String unionId, String pname, String options) {
        try {
            showLog("fullVideoAdShow start");
            HashMap<String, Object> args = new HashMap<>();
            if (!TextUtils.isEmpty(options)) {
                JSONObject jsonObject = new JSONObject(options);
                Iterator iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    Object value = jsonObject.opt(key);
                    // Keys whose value is null are skipped instead of converted; the other values
                    // become strings as in doRewardAdShow.
                    if (value != null) {
                        args.put(key, value.toString());
                    }
                }
            }
            // pname comes before unionId here as well, reversing the bridge's order.
            QualetorPlatform.getInstance().fullVideoAdShow(UnityPlayer.currentActivity, pname,
                    unionId, args, new QualetorDefCallback() {
                        @Override
                        public void onFinished(int code, JSONObject data) {
                            fullVideoAdShowCallback(data);
                        }
                    });
        } catch (Throwable e) {
            LogUtil.e(TAG+"fullVideoAdShow", "catch crash err", e);
        }
    }

    /**
     * Sends the interstitial result with no empty-name guard.
     */
    private void fullVideoAdShowCallback(final JSONObject data) {
        try {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(callback, FUN_NAME, getDataJson(3, data).toString());
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"fullVideoAdShowCallback", "catch crash err", e);
        }
    }

    /**
     * 原生广告预加载
     */
    public void nativeAdPreload(final String unionId, final int width, final int height) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doNativeAdPreload(unionId, width, height);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doNativeAdPreload(unionId, width, height);
                }
            });
        }
    }

    private void doNativeAdPreload(String unionId, int width, int height) {
        try {
            showLog("nativeAdPreload start unionId:" + unionId + ",width:" + width + ",height:" + height);
            // Width and height are forwarded as plain ints without range checks; no result returns
            // to Unity.
            QualetorPlatform.getInstance().nativeAdPreload(UnityPlayer.currentActivity, unionId, width, height);
        } catch (Throwable e) {
            LogUtil.e(TAG+"nativeAdPreload", "catch crash err", e);
        }
    }

    /**
     * 显示原生广告
     */
    public void nativeAdShow(final String unionId, final String pname, final int width, final int height, final int x, final int y) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doNativeAdShow(unionId, pname, width, height, x, y);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doNativeAdShow(unionId, pname, width, height, x, y);
                }
            });
        }
    }

    private void doNativeAdShow(String unionId, String pname, int width, int height, int x, int y) {
        try {
            showLog("nativeAdShow start unionId:" + unionId + ",pname:" + pname + ",width:" + width + ",height:" + height + ",x:" + x + ",y:" + y);
            // The listener only logs the outcome, so native ad display never produces an event for
            // Unity.
            QualetorPlatform.getInstance().nativeAdShow(UnityPlayer.currentActivity, pname, unionId, width, height, x, y,
                    new QualetorDefCallback() {
                        @Override
                        public void onFinished(int code, JSONObject data) {
                            showLog("nativeAdShow callback:" + data);
                        }
                    });
        } catch (Throwable e) {
            LogUtil.e(TAG+"nativeAdShow", "catch crash err", e);
        }
    }

    /**
     * 关闭原生广告
     */
    public void nativeAdClose(final String unionId, final String pname) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doNativeAdClose(unionId, pname);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doNativeAdClose(unionId, pname);
                }
            });
        }
    }

    private void doNativeAdClose(String unionId, String pname) {
        try {
            showLog("nativeAdClose start unionId:" + unionId + ",pname:" + pname);
            // pname comes before unionId. Closing reports nothing back.
            QualetorPlatform.getInstance().nativeAdClose(UnityPlayer.currentActivity, pname, unionId);
        } catch (Throwable e) {
            LogUtil.e(TAG+"nativeAdClose", "catch crash err", e);
        }
    }

    /**
     * 页面显示Banner接口
     */
    public void pageBannerAdShow(final String data) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doPageBannerAdShow(data);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doPageBannerAdShow(data);
                }
            });
        }
    }

    /**
     * bannerData must be a JSON array of objects. For example,
     * [{"pname":"home","uniondId":"u1","index":1,"width":320,"height":50}] becomes one map with x
     * and y set to 0.
     */
    private void doPageBannerAdShow(String bannerData) {
        try {
            showLog("pageBannerAdShow start data:" + bannerData);
            // Text that is not a JSON array throws here, so no banner is shown and the error is
            // logged.
            JSONArray jsonArray = new JSONArray(bannerData);
            List<HashMap<String, Object>> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // getJSONObject throws for any element that is not an object, which aborts the
                // whole list, including valid entries before or after it.
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null) {
                    String pname = jsonObject.optString("pname");
                    // The key is read and written with this exact spelling, so Unity must send it
                    // that way.
                    String uniondId = jsonObject.optString("uniondId");
                    // optInt returns 0 for a missing or non-numeric field, and optString above
                    // returns the empty string.
                    int index = jsonObject.optInt("index");
                    int width = jsonObject.optInt("width");
                    int height = jsonObject.optInt("height");
                    int x = jsonObject.optInt("x");
                    int y = jsonObject.optInt("y");
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("pname", pname);
                    map.put("uniondId", uniondId);
                    map.put("index", index);
                    map.put("width", width);
                    map.put("height", height);
                    map.put("x", x);
                    map.put("y", y);
                    list.add(map);
                }
            }
            // Called even when the array is empty, so [] reaches the platform as an empty list.
            QualetorPlatform.getInstance().pageBannerShow(UnityPlayer.currentActivity, list);
        } catch (Throwable e) {
            // The logged Throwable carries the original message plus the raw input but not the
            // original stack trace, because it is created fresh with no cause.
            LogUtil.e(TAG+"pageBannerAdShow", "catch crash err", new Throwable("pageBannerAdShow err:" + e.getMessage() + ",data:" + bannerData));
        }
    }


    /**
     * 货币直充的接口
     */
    public void chargeCurrency() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doChargeCurrency();
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doChargeCurrency();
                }
            });
        }
    }

    private void doChargeCurrency() {
        try {
            showLog("chargeCurrency start ");
            // Uses the platform's chargeCode; its result is forwarded through
            // chargeCurrencyCallback.
            QualetorPlatform.getInstance().chargeCode(new QualetorDefCallback() {
                @Override
                public void onFinished(int code, JSONObject data) {
                    chargeCurrencyCallback(data);
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"chargeCurrency err", e);
        }
    }

    /**
     * Sends the direct-currency result with no empty-name guard.
     */
    private void chargeCurrencyCallback(final JSONObject data) {
        try {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(callback, FUN_NAME, getDataJson(4, data).toString());
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"chargeCurrencyCallback", "catch crash err", e);
        }
    }

    /**
     * 恢复未完成的购买
     */
    public void chargeRecovery() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doChargeRecovery();
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doChargeRecovery();
                }
            });
        }
    }

    private void doChargeRecovery() {
        try {
            showLog("chargeRecovery start ");
            // Delegates to shopRecovery with no listener, so this bridge sends nothing back for
            // the recovery request itself.
            QualetorPlatform.getInstance().shopRecovery();
        } catch (Throwable e) {
            LogUtil.e(TAG+"chargeRecovery", "catch crash err", e);
        }
    }


    /**
     * 打开充值
     */
    public void charge(final String data) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doCharge(data);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doCharge(data);
                }
            });
        }
    }

    /**
     * Starts a purchase. Its outcome does not come from this call; it comes from the
     * onChargeFinished listener registered at login, as event 6.
     */
    private void doCharge(String chargeData) {
        try {
            showLog("charge start  data:" + chargeData);
            // Flattened like the ad options, so {"count":2} is passed as count "2". Empty
            // chargeData passes an empty map.
            HashMap<String, Object> args = new HashMap<>();
            if (!TextUtils.isEmpty(chargeData)) {
                JSONObject jsonObject = new JSONObject(chargeData);
                Iterator iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    Object value = jsonObject.opt(key);
                    args.put(key, value.toString());
                }
            }
            QualetorPlatform.getInstance().charge(UnityPlayer.currentActivity, args);
        } catch (Throwable e) {
            LogUtil.e(TAG+"charge", "catch crash err", e);
        }
    }

    /**
     * Reached only through onChargeFinished of the login-style listeners, never from doCharge
     * directly.
     */
    private void chargeCallback(final JSONObject data) {
        try {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(callback, FUN_NAME, getDataJson(6, data).toString());
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"chargeCallback", "catch crash err", e);
        }
    }

    /**
     * 订单完成
     */
    public void chargeFinish(final String orderSn) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doChargeFinish(orderSn);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doChargeFinish(orderSn);
                }
            });
        }
    }

    private void doChargeFinish(String orderSn) {
        try {
            showLog("chargeFinish start  orderSn:" + orderSn);
            // orderSn is forwarded unchanged. Nothing is reported back, so Unity gets no
            // confirmation.
            QualetorPlatform.getInstance().chargeFinish(orderSn);
        } catch (Throwable e) {
            LogUtil.e(TAG+"chargeFinish", "catch crash err", e);
        }
    }

    /**
     * Moves to the main thread like the other UI requests. It returns nothing and sends no event.
     */
    public void showPrivate() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doShowPrivate();
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doShowPrivate();
                }
            });
        }
    }

    /**
     * Failures are only logged, and Unity is not told whether the screen opened.
     */
    private void doShowPrivate() {
        try {
            showLog("showPrivate start");
            QualetorPlatform.getInstance().showPrivate();
        } catch (Throwable e) {
            LogUtil.e(TAG+"showPrivate", "catch crash err", e);
        }
    }


    /**
     * 弹出用户协议界面
     */
    public void showUser() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doShowUser();
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doShowUser();
                }
            });
        }
    }

    /**
     * Same shape as doShowPrivate: one platform call, with failures only logged.
     */
    private void doShowUser() {
        try {
            showLog("showUser start");
            QualetorPlatform.getInstance().showUser();
        } catch (Throwable e) {
            LogUtil.e(TAG+"showUser", "catch crash err", e);
        }
    }

    /**
     * 保存存档
     */
    public void remoteDataSave(final String roleId, final String data) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doRemoteDataSave(roleId, data);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doRemoteDataSave(roleId, data);
                }
            });
        }
    }

    /**
     * roleId and saveData are passed as raw strings without parsing; the save outcome comes back
     * through remoteDataSaveCallback.
     */
    private void doRemoteDataSave(String roleId, String saveData) {
        try {
            showLog("remoteDataSave start roleId:" + roleId + ",data:" + saveData);
            QualetorPlatform.getInstance().remoteDataSave(roleId, saveData, new QualetorDefCallback() {
                @Override
                public void onFinished(int code, JSONObject data) {
                    remoteDataSaveCallback(data);
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"remoteDataSave", "catch crash err", e);
        }
    }

    /**
     * Sends the save result with no empty-name guard.
     */
    private void remoteDataSaveCallback(final JSONObject data) {
        try {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(callback, FUN_NAME, getDataJson(10, data).toString());
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"remoteDataSaveCallback", "catch crash err", e);
        }
    }


    /**
     * 读取存档
     */
    public void remoteDataRead(final String roleId) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doRemoteDataRead(roleId);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doRemoteDataRead(roleId);
                }
            });
        }
    }

    /**
     * The stored data, or an error, comes back through remoteDataReadCallback.
     */
    private void doRemoteDataRead(String roleId) {
        try {
            showLog("remoteDataRead start roleId:" + roleId);
            QualetorPlatform.getInstance().remoteDataRead(roleId, new QualetorDefCallback() {
                @Override
                public void onFinished(int code, JSONObject data) {
                    remoteDataReadCallback(data);
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"remoteDataRead", "catch crash err", e);
        }
    }

    /**
     * Sends the read result with no empty-name guard.
     */
    private void remoteDataReadCallback(final JSONObject data) {
        try {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(callback, FUN_NAME, getDataJson(11, data).toString());
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"remoteDataReadCallback", "catch crash err", e);
        }
    }

    /**
     * 弹出获得好评的界面
     */
    public void requestReview() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doRequestReview();
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doRequestReview();
                }
            });
        }
    }

    private void doRequestReview() {
        try {
            showLog("requestReview start");
            // The review flow result is forwarded through requestReviewCallback.
            QualetorPlatform.getInstance().requestReview(UnityPlayer.currentActivity, new QualetorDefCallback() {
                @Override
                public void onFinished(int code, JSONObject data) {
                    requestReviewCallback(data);
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"requestReview", "catch crash err", e);
        }
    }

    /**
     * Sends the review result with no empty-name guard.
     */
    private void requestReviewCallback(final JSONObject data) {
        try {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(callback, FUN_NAME, getDataJson(12, data).toString());
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"requestReviewCallback", "catch crash err", e);
        }
    }

    /**
     * 获得ab配置
     */
    public void abtestConfig() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doAbtestConfig();
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doAbtestConfig();
                }
            });
        }
    }

    private void doAbtestConfig() {
        try {
            showLog("abtestConfig start");
            // The configuration is delivered asynchronously rather than returned, unlike
            // getUserInfo.
            QualetorPlatform.getInstance().abtestConfig(UnityPlayer.currentActivity, new QualetorDefCallback() {
                @Override
                public void onFinished(int code, JSONObject data) {
                    abtestConfigCallback(data);
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"abtestConfig", "catch crash err", e);
        }
    }

    /**
     * Sends the configuration result with no empty-name guard.
     */
    private void abtestConfigCallback(final JSONObject data) {
        try {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(callback, FUN_NAME, getDataJson(13, data).toString());
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"abtestConfigCallback", "catch crash err", e);
        }
    }

    /**
     * 获得刘海高度
     */
    public int getCutoutHeight(int direction) {
        // Runs synchronously on the caller's thread. On failure it returns 0, which Unity cannot
        // tell apart from a real height of 0.
        try {
            return QualetorPlatform.getInstance().getCutoutHeight(UnityPlayer.currentActivity, direction);
        } catch (Throwable e) {
            LogUtil.e(TAG+"getCutoutHeight", "catch crash err", e);
        }
        return 0;
    }

    /**
     * 获得用户信息
     */
    public String getUserInfo() {
        // Runs synchronously on the caller's thread and returns the empty string on any Throwable.
        try {
            return QualetorPlatform.getInstance().getUserInfo();
        } catch (Throwable e) {
            LogUtil.e(TAG+"getUserInfo", "catch crash err", e);
        }
        return "";
    }

    /**
     * 更新用户信息
     */
    public void updateUserInfo(final String data) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doUpdateUserInfo(data);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doUpdateUserInfo(data);
                }
            });
        }
    }

    /**
     * The listener's JSONObject parameter hides the outer data string, so the log shows the
     * result, not the input. Nothing is sent to Unity, and errors from the call are ignored
     * silently.
     */
    private void doUpdateUserInfo(String data) {
        try {
            QualetorPlatform.getInstance().updateUserInfo(UnityPlayer.currentActivity, data, new QualetorDefCallback() {
                @Override
                public void onFinished(int code, JSONObject data) {
                    LogUtil.d(TAG + "updateUserInfo data:" + data);
                }
            });
        } catch (Throwable e) {
        }
    }

    /**
     * 社交邀请好友
     */
    public void socialInvite(final String type, final String name, final String ext) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doSocialInvite(type, name, ext);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doSocialInvite(type, name, ext);
                }
            });
        }
    }

    private void doSocialInvite(String socType, String name, String ext) {
        try {
            // socType, name and ext are forwarded unchanged, and failures to start are ignored
            // without logging.
            QualetorPlatform.getInstance().socialInvite(UnityPlayer.currentActivity, socType, name, ext, new QualetorDefCallback() {
                @Override
                public void onFinished(int code, JSONObject data) {
                    socialInviteCallback(data);
                }
            });
        } catch (Throwable e) {
        }
    }

    /**
     * Unlike the other callbacks, this calls UnitySendMessage directly on whatever thread the
     * platform's listener runs on, without posting to the UI thread. Any failure is swallowed.
     */
    private void socialInviteCallback(final JSONObject data) {
        try {
            UnityPlayer.UnitySendMessage(callback, FUN_NAME, getDataJson(14, data).toString());
        } catch (Throwable e) {
        }
    }

    /**
     * 获得邀请的可领取数量
     */
    public void socialInviteCount(final String name) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doSocialInviteCount(name);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doSocialInviteCount(name);
                }
            });
        }
    }

    private void doSocialInviteCount(String name) {
        try {
            // The claimable count comes back through socialInviteCountCallback; failures to start
            // are ignored.
            QualetorPlatform.getInstance().socialInviteCount(name, new QualetorDefCallback() {
                @Override
                public void onFinished(int code, JSONObject data) {
                    socialInviteCountCallback(data);
                }
            });
        } catch (Throwable e) {
        }
    }

    /**
     * Sends the count result with no empty-name guard.
     */
    private void socialInviteCountCallback(final JSONObject data) {
        try {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(callback, FUN_NAME, getDataJson(15, data).toString());
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"socialInviteCountCallback err", e);
        }
    }

    /**
     * 获得邀请的奖励
     */
    public void socialInviteReward() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doSocialInviteReward();
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doSocialInviteReward();
                }
            });
        }
    }

    private void doSocialInviteReward() {
        try {
            // The reward result is forwarded through socialInviteRewardCallback.
            QualetorPlatform.getInstance().socialInviteReward(new QualetorDefCallback() {
                @Override
                public void onFinished(int code, JSONObject data) {
                    socialInviteRewardCallback(data);
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG+"socialInviteReward err", e);
        }
    }

    /**
     * Sends the reward result. A failure to queue it is swallowed without a log.
     */
    private void socialInviteRewardCallback(final JSONObject data) {
        try {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(callback, FUN_NAME, getDataJson(16, data).toString());
                }
            });
        } catch (Throwable e) {
        }
    }

    /**
     * 排行榜查询初始化
     */
    public void leaderboardQueryInit(final String type, final int size, final String options) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doLeaderboardQueryInit(type, size, options);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doLeaderboardQueryInit(type, size, options);
                }
            });
        }
    }

    private void doLeaderboardQueryInit(String type, int size, String options) {
        try {
            // options is passed as raw text without parsing here. No result returns, and errors
            // are ignored.
            QualetorPlatform.getInstance().leaderboardQueryInit(type, size, options);
        } catch (Throwable e) {
        }
    }

    /**
     * 排行榜查询
     */
    public void leaderboardQuery(final String type, final boolean up) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doLeaderboardQuery(type, up);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doLeaderboardQuery(type, up);
                }
            });
        }
    }

    private void doLeaderboardQuery(String type, boolean up) {
        try {
            // up is forwarded unchanged, and the query result comes back through
            // leaderboardQueryCallback.
            QualetorPlatform.getInstance().leaderboardQuery(type, up, new QualetorDefCallback() {
                @Override
                public void onFinished(int code, JSONObject data) {
                    leaderboardQueryCallback(data);
                }
            });
        } catch (Throwable e) {
        }
    }

    /**
     * Sends the leaderboard result. A failure to queue it is swallowed.
     */
    private void leaderboardQueryCallback(final JSONObject data) {
        try {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(callback, FUN_NAME, getDataJson(17, data).toString());
                }
            });
        } catch (Throwable e) {
        }
    }

    /**
     * 获得服务器时间
     */
    public void getTime() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doGetTime();
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doGetTime();
                }
            });
        }
    }

    private void doGetTime() {
        try {
            // The server time arrives asynchronously through getTimeCallback; failures to start
            // are ignored.
            QualetorPlatform.getInstance().getTime(new QualetorDefCallback() {
                @Override
                public void onFinished(int code, JSONObject data) {
                    getTimeCallback(data);
                }
            });
        } catch (Throwable e) {
        }
    }

    /**
     * Sends the time result. A failure to queue it is swallowed.
     */
    private void getTimeCallback(final JSONObject data) {
        try {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(callback, FUN_NAME, getDataJson(18, data).toString());
                }
            });
        } catch (Throwable e) {
        }
    }

    /**
     * 社交分享来源
     */
    public int socialFromType() {
        // The one platform call with no try: it runs on the caller's thread, and any exception
        // from the platform propagates back to the Unity caller.
        return QualetorPlatform.getInstance().socialFromType();
    }

    /**
     * 排行榜上传分数
     */
    public void leaderboardScore(int score) {
        // Runs directly on the caller's thread without moving to the main thread. It returns
        // nothing and ignores errors.
        try {
            QualetorPlatform.getInstance().leaderboardScore(score);
        } catch (Throwable e) {
        }
    }

    /**
     * 商品信息
     */
    public void chargeProducts(final String productIds) {
        // Logs the raw input before the thread hop, so malformed text is still recorded before
        // doChargeProducts rejects it.
        LogUtil.d(TAG+"chargeProducts:"+productIds);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doChargeProducts(productIds);
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doChargeProducts(productIds);
                }
            });
        }
    }

    /**
     * productIds must be a JSON array, and each element is added in string form; for example,
     * [1001,"gem_5"] gives ["1001","gem_5"]. Malformed input throws, and event 19 answers code 0
     * with the exception's message.
     */
    private void doChargeProducts(String productIds) {
        try {
            JSONArray jsonArray = new JSONArray(productIds);
            List<String> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                Object object = jsonArray.get(i);
                if (object != null) {
                    String pid = object.toString();
                    list.add(pid);
                }
            }
            // The product details reach Unity through chargeProductsCallback.
            QualetorPlatform.getInstance().chargeProducts(list, new QualetorDefCallback() {
                @Override
                public void onFinished(int code, JSONObject param) {
                    chargeProductsCallback(param);
                }
            });
        } catch (Throwable e) {
            chargeProductsCallback(MyCommon.failCallback(e.getMessage()));
        }
    }

    /**
     * Sends both the platform's product result and the failure object built in doChargeProducts,
     * so Unity handles both through the same event.
     */
    private void chargeProductsCallback(final JSONObject data) {
        try {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(callback, FUN_NAME, getDataJson(19, data).toString());
                }
            });
        } catch (Throwable e) {
        }
    }
}
