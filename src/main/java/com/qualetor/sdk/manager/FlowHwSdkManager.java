/*
 * Singleton facade through which a game drives the SDK: startup, login, purchases, analytics
 * events, ads, invites, leaderboards and Activity lifecycle forwarding, with most work handed to
 * other managers. init may show a privacy dialog, then runs permission handling, which starts each
 * subsystem, may wait for a device whitelist check, and ends in finishInit once remote config
 * returns. State lives in plain fields shared across calls: isInit gates nearly every entry point,
 * isLogin and isGuestRetry serialize login attempts, loginSuccess gates user data, and isCharge
 * and isRecovery block overlapping purchases and restores. Each successful login installs the
 * payment callback that later reports charge results and clears those purchase flags.
 */
package com.qualetor.sdk.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.ad.model.AppLovinModel;
import com.qualetor.sdk.analytics.AnalyticsModel.FlowAnalytics;
import com.qualetor.sdk.analytics.AnalyticsModel.FlowAppFlyerAnalytics;
import com.qualetor.sdk.analytics.AnalyticsModel.FlowFirebaseAnalytics;
import com.qualetor.sdk.analytics.AnalyticsUtils;
import com.qualetor.sdk.analytics.reporthandler.FlowAppReportHandler;
import com.qualetor.sdk.analytics.reporthandler.FlowSdkReportHandler;
import com.qualetor.sdk.api.QualetorDefCallback;
import com.qualetor.sdk.api.QualetorDefLoginCallback;
import com.qualetor.sdk.buy.BuyManager;
import com.qualetor.sdk.buy.paymodel.GooglePlayModel;
import com.qualetor.sdk.commom.ApkInfo;
import com.qualetor.sdk.commom.DeviceInfo;
import com.qualetor.sdk.commom.DeviceInfoModel;
import com.qualetor.sdk.commom.EncryptUtils;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.SpUtil;
import com.qualetor.sdk.commom.TimeUtil;
import com.qualetor.sdk.entity.FlowAppParamEntity;
import com.qualetor.sdk.login.manager.FlowInviteUtils;
import com.qualetor.sdk.login.manager.FlowLoginManager;
import com.qualetor.sdk.login.manager.SwitchAccountManager;
import com.qualetor.sdk.netword.SdkApi;
import com.qualetor.sdk.netword.SdkUrlApi;
import com.qualetor.sdk.push.FlowFirebaseMessageUtil;
import com.qualetor.sdk.statistics.FlowFirebaseRemoteConfig;
import com.qualetor.sdk.statistics.FlowInviteStateManage;
import com.qualetor.sdk.statistics.FlowLeaderboardScore;
import com.qualetor.sdk.statistics.interf.QualetorHwSdkStatus;
import com.qualetor.sdk.statistics.interf.QualetorLoginCallback;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;
import com.qualetor.sdk.statistics.interf.OkHttpInterface;
import com.qualetor.sdk.storage.StorageUtils;
import com.qualetor.sdk.ui.UIManager;
import com.qualetor.sdk.ui.fragment.ProtocolView1;
import com.qualetor.sdk.ui.fragment.StartProtocolFragment;
import com.qualetor.sdk.ui.fragment.UserProtocolDialogFragment;

import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * SDK facade singleton. Almost every entry point checks isInit, which becomes true only after
 * remote config finishes in finishInit(). Most account, social and leaderboard calls also require a
 * login success.
 */
public class FlowHwSdkManager implements QualetorHwSdkStatus, QualetorHwSdkStatus.AdAction {
    /**
     * Log prefix made from the class's simple name in brackets, giving "[FlowHwSdkManager]"; it is
     * joined to messages without a separator.
     */
    private static final String TAG = "[" + FlowHwSdkManager.class.getSimpleName() + "]";
    /**
     * Static flag set to true only inside finishInit's remote config callback and never reset in
     * this class, so after one successful startup a repeat init call skips both the dialog and the
     * permission chain.
     */
    private static boolean isInit = false;
    private static Gson gson = null;

    /**
     * Bound to the main looper, so every delayed whitelist retry posted through it runs on the UI
     * thread.
     */
    private static Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * Static counter for the id attached to custom events; it starts at 1 and advances only when
     * pushEvent receives a non-null params map.
     */
    private static int pushEventId = 1;
    /**
     * Replaced on every init call and null before the first one; shopRecovery uses it for its
     * loading dialog and showPrivateFragment uses it through getActivity().
     */
    private Activity mActivity;

    public Activity getActivity() {
        return mActivity;
    }
    public static FlowHwSdkManager getInstance() {
        // The holder class is initialized on the first call here, and JVM class initialization
        // runs once, so concurrent first calls still share a single instance.
        return FlowHwSdkManagerHolder.instance;
    }
    private static class FlowHwSdkManagerHolder {
        private static FlowHwSdkManager instance = new FlowHwSdkManager();

    }
    private FlowHwSdkManager() {}
    /**
     * True from the moment shopRecovery starts a restore until the payment callback reports a
     * result or the restore throws; a second shopRecovery while it is true cancels instead of
     * starting again.
     */
    private boolean isRecovery = false;
    /**
     * Set by onStop when the app leaves the foreground and cleared by onResume when it returns,
     * which is also the only point where the game is told about the return.
     */
    private boolean isBackground = false;
    public boolean isBackground(){
        return isBackground;
    }
    public Gson getGson() {
        // Created on the first call and reused afterwards through the static field.
        if(gson == null){
            gson = new Gson();
        }
        return gson;
    }


    /**
     * Stays empty until checkWhiteDevice decodes a server answer with at least two parts; only the
     * RECORDING_SCREEN startup path runs that check.
     */
    private String whiteDeviceId = "";

    public String getWhiteDeviceId() {
        return whiteDeviceId;
    }

    private void setWhiteDeviceId(String whiteDeviceId) {
        this.whiteDeviceId = whiteDeviceId;
    }
    /**
     * Runs the post-permission initialization. Each subsystem has its own try block, so one
     * failing step does not stop the rest. On ret 1 the chain ends in finishInit(), which calls the
     * game callback. On any other ret the game gets code 0 directly.
     */
    private void onRequestRunPermission(final Activity activity, final QualetorDefCallback callback) {
        try{
            // Passes a null permission list to the public overload, which forwards to
            // PermissionManager; the anonymous callback below is where startup continues once that
            // step reports back.
            onRequestRunPermission(activity, null, new QualetorDefCallback() {
                @Override
                public void onFinished(int ret, JSONObject jsonObject) {
                    if(ret == 1){
                        //初始化成功
                        try{
                            // Associates crash reports with this device's id; a failure here is
                            // ignored so the remaining startup steps still run.
                            FirebaseCrashlytics.getInstance().setUserId(DeviceInfoModel.getInstance().getDeviceID(activity));
                        }catch (Throwable t){
                        }
                        // Parses the channel parameters before the later steps, so login setup and
                        // region lookups that read getFlowAppParamEntity see the parsed values.
                        setAppParam();//初始化sdk信息
                        try{
                            FlowFirebaseAnalytics.asynGetFirebaseAppInstanceId();
                            FlowFirebaseAnalytics.getFirebaseToken();
                            FlowFirebaseAnalytics.getInstanceId();
                        }catch (Throwable t){
                        }
                        try{
                            FlowSdkReportHandler.getInstance().check();
                            FlowAppReportHandler.getInstance().check();
                        }catch (Throwable t){
                        }
                        try{
                            FlowSdkReportHandler.getInstance().initGGDB(activity);
                            FlowSdkReportHandler.getInstance().initFinishOrderDB(activity);
                        }catch (Throwable t){
                        }
                        //google play结算
                        if(BuyManager.getInstance().canPay(activity)){
                            try{
                                GooglePlayModel.getInstance().init(activity);
                            }catch (Throwable t){
                            }
                        }
                        //心跳上报
                        try{
                            AnalyticsUtils.getInstance().uploadHeartBeat(true);
                        }catch (Throwable t){
                        }
                        try{
                            FlowFirebaseMessageUtil.getInstance().initSdk(activity);
                        }catch (Throwable t){
                        }
                        try{
                            FlowLoginManager.getInstance().init(activity);
                        }catch (Throwable t){
                        }
                        //ad init
                        try{
                            // The ad SDK result is only logged; startup does not wait for it, so
                            // the game's init result can arrive before ads are ready.
                            AppLovinModel.getInstance().initSdk(activity, new QualetorSdkCallback() {
                                @Override
                                public void onFinished(int ret, JSONObject jsonObject) {
                                    LogUtil.d(TAG+"AppLovinModel init result:"+jsonObject.toString()+",code:"+ret);
                                }
                            });
                        }catch (Throwable t){
                        }
                        //录屏 需要检测白名单
                        if(MyCommon.getChannelXml(activity,"RECORDING_SCREEN").equals("1")){
                            // When the RECORDING_SCREEN channel value is "1", finishInit runs only
                            // after checkWhiteDevice succeeds, and since that method keeps
                            // retrying until a decoded answer arrives, the game's init callback
                            // waits for it.
                            checkWhiteDevice(new QualetorSdkCallback() {
                                @Override
                                public void onFinished(int ret, JSONObject jsonObject) {
                                    LogUtil.d(TAG+"checkWhiteDevice RECORDING_SCREEN success");
                                    finishInit(activity,callback);
                                }
                            });
                        }else {
                            finishInit(activity,callback);
                        }
                    }else{
                        //初始化失败
                        try{
                            JSONObject json = new JSONObject();
                            json.put("ret",0);
                            json.put("msg","success");
                            json.put("os","android");
                            callback.onFinished(0,json);
                        }catch (Throwable t){
                        }
                    }
                }
            });
        }catch (Throwable t){
            // Only a synchronous exception from the permission request reaches here; it is
            // reported to the game as code 0 with a message.
            LogUtil.e("onRequestRunPermission",t);
            callback.onFinished(0,MyCommon.jsonMsg("申请权限失败"));
        }
    }
    private void startEvent(Activity activity) {
        // An empty first_open preference marks the first launch: it is written at once so every
        // later launch reports event type 2, and onResume sends type 3 on return to the
        // foreground.
        if(TextUtils.isEmpty(SpUtil.getInstance().getSpData(activity,"first_open","first_open"))){
            SpUtil.getInstance().saveSp(activity,"first_open","first_open","first_open");
            AnalyticsUtils.getInstance().startEvent(1);
        }else{
            AnalyticsUtils.getInstance().startEvent(2);
        }
    }

    public FlowAppParamEntity getFlowAppParamEntity() {
        // Lazily parses on first use; because setAppParam assigns entity before parsing, this
        // never returns null even when parsing throws, though some fields may then be unset.
        if(entity == null){
            setAppParam();
        }
        return entity;
    }

    public String getFlowAppApiRegion(){
        // A configured region such as "us" becomes the prefix "us-", which updateUserInfo places
        // in front of the SDK domain; with no region the prefix is empty and the bare domain is
        // used.
        String regionParam = FlowHwSdkManager.getInstance().getFlowAppParamEntity().getDefApiRegionParam();
        if(!TextUtils.isEmpty(regionParam)){
            return regionParam+"-";
        }
        return "";
    }
    private FlowAppParamEntity entity = null;
    private void setAppParam() {
        //配置读取
        try{
            FlowAppParamEntity flowAppParamEntity = new FlowAppParamEntity();
            // The new entity is published before parsing, so an exception part way through leaves
            // an object whose later fields were never set.
            entity = flowAppParamEntity;
            String params = MyCommon.getChannelXml(QualetorApplication.getApp(),"APP_PARAM_1");
            // The caret is escaped because split takes a regex; for "pay^guest^us" payment is
            // "pay", login is "guest", region is "us", and with no fourth part the friends
            // parameter is left unset. Trailing empty parts are dropped by split, so "pay^^" gives
            // only one element.
            String[] paramArray = params.split("\\^");
            if(paramArray.length >0){
                flowAppParamEntity.setPaymentParam(paramArray[0]);
            }
            if(paramArray.length >=2){
                flowAppParamEntity.setLoginParam(paramArray[1]);
            }
            if(paramArray.length >= 3){
                flowAppParamEntity.setDefApiRegionParam(paramArray[2]);
            }
            if(paramArray.length >= 4){
                flowAppParamEntity.setFbUserFriendsParam(paramArray[3]);
            }
        }catch (Throwable t){
            LogUtil.e(TAG+"setAppParam err",t);
        }

    }

    private void finishInit(final Activity activity, final QualetorSdkCallback callback) {
        //返回数据
        final JSONObject jsonObject = new JSONObject();
        try{
            // The callback ignores its ret, so isInit becomes true and the game receives code 1
            // even when the remote config fetch itself reports failure.
            FlowFirebaseRemoteConfig.getInstance().init(activity, new QualetorSdkCallback() {
                @Override
                public void onFinished(int ret, JSONObject configResult) {
                    LogUtil.d(TAG+" FlowFirebaseRemoteConfig finish");
                    isInit = true;
                    // Login types fall back in order: remote config value, then the login
                    // parameter held by FlowLoginManager, then "guest"; with both sources empty
                    // the game sees login_types "guest".
                    String srvLoginType = FlowFirebaseRemoteConfig.getInstance().getLoginTypes();
                    if(TextUtils.isEmpty(srvLoginType)){
                        String defaultAppLoginTypes = FlowLoginManager.getInstance().getLoginParam();
                        srvLoginType = TextUtils.isEmpty(defaultAppLoginTypes)?"guest":defaultAppLoginTypes;
                    }
                    try{
                        jsonObject.put("ret",1);
                        jsonObject.put("msg", UIManager.getText("flow_os_initialized_successfully"));
                        jsonObject.put("did", DeviceInfoModel.getInstance().getDeviceID(activity));
                        jsonObject.put("os","android");
                        // Reads back the appv that init saved to preferences before the permission
                        // step.
                        jsonObject.put("appv",SpUtil.getInstance().getSpData(activity,"appv","appv"));
                        jsonObject.put("pkgv",ApkInfo.getApkVersion(activity));
                        jsonObject.put("sdkv",QualetorApplication.getSdkV());
                        jsonObject.put("login_types",srvLoginType);
                        // The screen flag is added only under the same RECORDING_SCREEN channel
                        // value that made startup wait for the whitelist check.
                        if(MyCommon.getChannelXml(activity,"RECORDING_SCREEN").equals("1")){
                            jsonObject.put("screen",1);
                        }

                        // Analytics are told startup finished before the game callback runs, so
                        // events the game sends from inside that callback come after this point.
                        FlowAnalytics.getInstance().afterInit();
                        callback.onFinished(1,jsonObject);
                    }catch (Throwable th){
                    }
                }
            });
        }catch (Throwable t){
            // A synchronous failure to start remote config reports code 0 and leaves isInit false,
            // so every gated call keeps refusing.
            callback.onFinished(0,MyCommon.failCallback("init fail"));
        }
    }

    private void checkWhiteDevice(final QualetorSdkCallback callback) {
        try{
            LogUtil.d(TAG+" checkWhiteDevice start");
            // Calls back only after a decoded answer with at least two parts; every other outcome
            // schedules another attempt, and there is no attempt limit, so the chain ends only on
            // that success.
            SdkApi.getInstance().checkWhiteDevice(new OkHttpInterface.CallBack() {
                @Override
                public void onSuccess(int code, Call call, Response response, Object object) {
                    // An empty response body is retried immediately, without the delay used for
                    // server or network errors.
                    if(object == null){
                        LogUtil.d(TAG+"checkWhiteDevice onSuccess but data is null");
                        checkWhiteDevice(callback);
                        return;
                    }
                    String data = String.valueOf(object);
                    LogUtil.d(TAG+"checkWhiteDevice onSuccess data:"+object);
                    try{
                        JSONObject js = new JSONObject(data);
                        int retCode = js.optInt("ret");
                        String msg = js.optString("msg");
                        // optInt returns 0 when "ret" is missing, so a missing code is treated
                        // like an explicit failure and retried after 3000 ms on the main thread.
                        if(retCode == 0){
                            LogUtil.d(TAG+"checkWhiteDevice onSuccess but retCode is fail,msg:"+msg);
                            //失败，再次尝试获取
                            retryHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkWhiteDevice(callback);
                                }
                            },3000);
                            return;
                        }
                        JSONObject content = js.optJSONObject("content");
                        String result = content.optString("result");
                        // An empty encoded result is retried immediately, like a null body.
                        if(TextUtils.isEmpty(result)){
                            //失败，再次尝试获取
                            LogUtil.d(TAG+"checkWhiteDevice onSuccess but content is empty,msg:"+msg);
                            checkWhiteDevice(callback);
                            return;
                        }
                        String resultParam = EncryptUtils.getEncryptUtils().decode(result);
                        // Both characters are escaped so the split is on the literal "_^"; a
                        // decoded "a_^dev1" gives ["a", "dev1"] and "dev1" is stored as the
                        // whitelisted device id, with any further parts ignored.
                        String[] resultAry = resultParam.split("_\\^");
                        LogUtil.d(TAG+"checkWhiteDevice onSuccess isAllow:"+resultParam);
                        if(resultAry.length > 1){
                            String deviceID = resultAry[1];
                            setWhiteDeviceId(deviceID);
                            // The caller ignores this payload and only uses the call as the signal
                            // to run finishInit.
                            callback.onFinished(1,new JSONObject());
                        }else {
                            LogUtil.d(TAG+"checkWhiteDevice onSuccess but decode ret is err,resultAry");
                            checkWhiteDevice(callback);
                        }
                    }catch (Throwable t){
                    }
                }
                @Override
                public void onFailure(int errorCode, Call call, String error) {
                    //失败，再次尝试获取
                    LogUtil.d(TAG+"checkWhiteDevice err code:"+errorCode+",message:"+error);
                    // The outer post waits 3000 ms and then posts the inner one with another 3000
                    // ms, so after a network failure the next attempt starts about 6000 ms later.
                    retryHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                retryHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkWhiteDevice(callback);
                                    }
                                },3000);
                            }catch (Throwable t){}
                        }
                    },3000);
                }

            });
        }catch (Throwable t){}
    }
    /**
     * False by default; init can only turn it on, and nothing in this class turns it off again.
     */
    private boolean useRegion = false;
    public boolean isUseRegion() {
        return useRegion;
    }

    /**
     * @param activity
     * @param params hide_sdk_privacy:Boolean 是否需要隐藏隐私点灰显 默认需要显示
     *               use_region boolean 是否需要添加区域
     *               use_fb_friends obj 是否需要开启FB好友列表  默认null
     * @param callback
     */
    @Override
    public void init(final Activity activity,String appv,HashMap<String, Object> params,final QualetorDefCallback callback){
        mActivity = activity;
        // Runs before any isInit check, so every init call, repeats included, reports a launch
        // event.
        startEvent(activity);
        boolean hideSdkPrivacy = false;
        if(params != null){
            Object hideObj = params.get("hide_sdk_privacy");
            Object useRegionObj = params.get("use_region");
            Object useFbFriendsObj = params.get("use_fb_friends");
            // hide_sdk_privacy must be a Boolean; the cast unboxes it, so any other type throws
            // here, outside any try block.
            hideSdkPrivacy = (hideObj != null? ((boolean)hideObj):false);
            if(useRegionObj != null){
                // use_region must also be a Boolean; only true is applied, so passing false never
                // clears an earlier true.
                Boolean useRegionOption = (Boolean) useRegionObj;
                if(useRegionOption){
                    this.useRegion = useRegionOption;
                }
            }
            if(useFbFriendsObj != null){
                // Any non-null value is kept in its toString() form; without the key the field
                // stays "".
                this.useFbFriends = useFbFriendsObj.toString();
            }

        }
        //隐藏隐私协议
        if(MyCommon.getChannelXml(activity,"FLOW_HEIDE_PRIVACY").equals("1")){
            hideSdkPrivacy = true;
        }
        //保存appv
        SpUtil.getInstance().saveSp(activity,"appv","appv",appv);
        try{
            // Called only for its effect inside BuyManager; the return value is discarded and
            // failures are ignored.
            BuyManager.getInstance().getProductType();
        }catch (Throwable t){
        }
        //显示隐私弹窗
        if(isInit || hideSdkPrivacy || SpUtil.getInstance().getBoolean(activity,StartProtocolFragment.NAME,StartProtocolFragment.IS_SHOW)){
            if(!isInit){
                onRequestRunPermission(activity,callback);
            }
        }else {
            // Back press is disabled and startup continues only from this dialog's callback, which
            // proceeds to the permission step whatever ret the dialog reports.
            final ProtocolView1 dialog = new ProtocolView1();
            dialog.setViewType("protocol");
            dialog.setBackPressEnabled(false);
            dialog.setCallBack(new QualetorSdkCallback() {
                @Override
                public void onFinished(int ret, JSONObject jsonObject) {
                    onRequestRunPermission(activity,callback);
                }
            });
            dialog.showAllowingStateLoss(activity.getFragmentManager(),"protocol");
        }

    }

    /**
     * Set by a successful result from any of the three login paths and cleared by logout;
     * getUserInfo, leaderboard and invite-count calls check it.
     */
    private boolean loginSuccess = false;

    public boolean isLoginSuccess() {
        return loginSuccess;
    }

    /**
     * Shared by customLogin, login and customLoginToken, so only one login of any kind can be
     * outstanding; each result callback clears it before reporting to the game.
     */
    private boolean isLogin = false;
    /**
     * Set while login() tries a failed guest login once more, so that a second failure reaches
     * the game.
     */
    private boolean isGuestRetry = false;
    @Override
    public void customLogin(Activity activity,String type,final QualetorDefLoginCallback callback){
        // Analytics are notified even when the call is then rejected for missing init or a login
        // already in progress.
        FlowAnalytics.getInstance().beforeLogin();
        if(!isInit){
            callback.onLoginFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_please_initialize_first")));
            return;
        }
        if(isLogin){
            callback.onLoginFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_do_not_login_again")));
            LogUtil.d("重複登錄");
            return;
        }
        isLogin = true;
        FlowLoginManager.getInstance().customLogin(activity,type, new QualetorLoginCallback() {
            @Override
            public void onLoginFinished(int ret, JSONObject jsonObject) {
                isLogin = false;
                //登录结果回调
                if(ret == 1){
                    loginSuccess = true;
                }
                // On this path the game receives the login result before the post-login work below
                // starts, unlike login(), which finishes that work first.
                callback.onLoginFinished(ret,jsonObject);
                if(ret == 1){
                    //token 上报
                    FlowFirebaseMessageUtil.getInstance().uploadMessageToken();
                    //上报邀请
                    FlowInviteStateManage.getInstacne().setState(2, null);
                    //上报af激活,绑定af
                    FlowAppFlyerAnalytics.getInstance().bindInvite();
                    //登录成功后初始化支付系统
                    GooglePlayModel.getInstance().setPayCallback(new QualetorLoginCallback() {
                        @Override
                        public void onLoginFinished(int code, JSONObject jsonObject) {

                        }

                        @Override
                        public void onChargeFinished(int retCode, JSONObject retJson) {
                            isCharge = false;
                            isRecovery = false;
                            MyCommon.closeLoadingDialog();
                            //如果是支付验证成功或谷歌验证成功 则处理
                            if(retCode == 0){
                            }else{
                                callback.onChargeFinished(retCode,retJson);
                            }
                        }
                    });
                    Handler handler = new Handler(Looper.getMainLooper());
                    // After 1500 ms, purchases of the default type and of type "subs" are queried
                    // with the callback just registered, so both results reach the game through
                    // it.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GooglePlayModel.getInstance().queryPurchases(GooglePlayModel.getInstance().getPayCallback(),false);
                            GooglePlayModel.getInstance().queryPurchases(GooglePlayModel.getInstance().getPayCallback(),false, "subs");
                        }
                    },1500);
                }
            }

            @Override
            public void onChargeFinished(int ret, JSONObject jsonObject) {

            }
        });
    }
    @Override
    public void login(Activity activity,final QualetorDefLoginCallback callback){
        FlowAnalytics.getInstance().beforeLogin();
        if(!isInit){
            callback.onLoginFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_please_initialize_first")));
            return;
        }
        if(isLogin){
            callback.onLoginFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_do_not_login_again")));
            LogUtil.d("重複登錄");
            return;
        }
        isLogin = true;
        try{
            FlowLoginManager.getInstance().sdkLogin(activity, new QualetorLoginCallback() {
                @Override
                public void onLoginFinished(int ret, JSONObject jsonObject) {
                    // Cleared before the guest retry below, so the recursive login() call passes
                    // the isLogin guard.
                    isLogin = false;
                    if(ret == 1){
                        loginSuccess = true;
                        //token 上报
                        FlowFirebaseMessageUtil.getInstance().uploadMessageToken();
                        //上报邀请
                        FlowInviteStateManage.getInstacne().setState(2, null);
                        //上报af激活,绑定af
                        FlowAppFlyerAnalytics.getInstance().bindInvite();
                        //登录成功后初始化支付系统
                        GooglePlayModel.getInstance().setPayCallback(new QualetorLoginCallback() {
                            @Override
                            public void onLoginFinished(int code, JSONObject jsonObject) {

                            }

                            @Override
                            public void onChargeFinished(int retCode, JSONObject retJson) {
                                isCharge = false;
                                isRecovery = false;
                                MyCommon.closeLoadingDialog();
                                //如果是支付验证成功或谷歌验证成功 则处理
                                if(retCode == 0){
                                }else{
                                    callback.onChargeFinished(retCode,retJson);
                                }
                            }
                        });
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GooglePlayModel.getInstance().queryPurchases(GooglePlayModel.getInstance().getPayCallback(),false);
                                GooglePlayModel.getInstance().queryPurchases(GooglePlayModel.getInstance().getPayCallback(),false, "subs");
                            }
                        },1500);
                    }else{
                        //登录失败 是否需要游客登录
                        FlowAppParamEntity appParamEntity = getFlowAppParamEntity();
                        String loginType = appParamEntity.getLoginParam();
                        if(loginType.equals("guest") && !isGuestRetry){
                            //游客登录
                            isGuestRetry = true;
                            login(activity,callback);
                            return;
                        }
                    }
                    // Reset after every reported result so the next login call may again retry
                    // once as a guest.
                    isGuestRetry = false;
                    //登录结果回调
                    callback.onLoginFinished(ret,jsonObject);
                }

                @Override
                public void onChargeFinished(int ret, JSONObject jsonObject) {
                }
            });
        }catch (Throwable t){
        }
    }


    @Override
    public void logout(Activity activity, final QualetorDefCallback callback) {
        if(!isInit){
            callback.onFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_please_initialize_first")));
            return;
        }
        FlowLoginManager.getInstance().logout(activity, new QualetorSdkCallback() {
            @Override
            public void onFinished(int ret, JSONObject jsonObject) {
                // Cleared whatever ret the logout returns, so a failed logout still makes the
                // gated user calls refuse.
                loginSuccess = false;
                callback.onFinished(ret,jsonObject);
            }
        });
    }
    @Override
    public void pushEvent(Activity activity,String name, boolean flag,HashMap<String, Object> params) {
        if(!isInit){
            LogUtil.d(TAG+"customEvent 未初始化");
            return;
        }
        try{
            String extra = "";
            if(params != null){
                // Mutates the caller's map: with start time T the first event gets id "T_1" and
                // the next "T_2", the counter being shared by every call that passes a map.
                params.put("id",QualetorApplication.getStartTime()+"_"+pushEventId);
                pushEventId++;
                // A null map sends an empty extra string and leaves the counter unchanged.
                extra = new JSONObject(params).toString();
            }
            LogUtil.d(TAG+" pushEvent customEvent eventName:"+name+",eventMap:"+params );
            AnalyticsUtils.getInstance().customEvent(name,flag, extra);
        }catch (Throwable t){
        }

    }
    @Override
    public void shopRecovery() {
        // Read before the checks, so the same callback object receives both refusal and restore
        // results.
        QualetorLoginCallback callback = GooglePlayModel.getInstance().getPayCallback();
        try{
            if(!isInit){
                LogUtil.d(TAG+"shopRecovery 未初始化");
                if(callback!=null){
                    callback.onChargeFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_please_initialize_first")));
                }
                return;
            }
            LogUtil.d(TAG+" shopRecovery isRecovery:"+isRecovery);
            // A second call while a restore runs acts as a cancel: it stops GooglePlayModel's
            // retry query, closes the dialog and reports code 0 with the no-transactions text.
            if(isRecovery){
                MyCommon.closeLoadingDialog();
                isRecovery = false;
                GooglePlayModel.getInstance().setRunRetryQuery(false);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ret",0);
                jsonObject.put("msg",UIManager.getText("flow_os_buy_no_transactions_to_restore"));
                callback.onChargeFinished(0,jsonObject);
                return;
            }
            // Cleared again by the payment callback's onChargeFinished or by the catch below.
            isRecovery = true;
            MyCommon.showLoadingDialog(mActivity,UIManager.getText("flow_os_buy_restore_progress"));
            BuyManager.getInstance().shopRecovery(callback);

        }catch (Throwable t){
            MyCommon.closeLoadingDialog();
            isRecovery = false;
            GooglePlayModel.getInstance().setRunRetryQuery(false);
        }
    }
    @Override
    public void chargeFinish(String orderId) {
        try{
            if(!isInit){
                LogUtil.d(TAG+"chargeFinish 未初始化");
                return;
            }
            // Forwards the order id without a login check; exceptions are swallowed.
            BuyManager.getInstance().chargeFinish(orderId);
        }catch (Throwable t){
        }
    }

    /**
     * True from buy start until the payment callback reports or the call throws; while true,
     * further charge calls are refused.
     */
    private boolean isCharge = false;
    @Override
    public void charge(Activity activity, HashMap<String,Object> params) {
        QualetorLoginCallback callback = GooglePlayModel.getInstance().getPayCallback();
        try{
            if(!isInit){
                LogUtil.d(TAG+"charge 未初始化");
                if(callback!=null){
                    callback.onChargeFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_please_initialize_first")));
                }
                return;
            }
            // Refusal order: not initialized, restore retry still running, empty params, purchase
            // already running; each refusal is sent to the payment callback only when one is
            // registered.
            if(GooglePlayModel.getInstance().isRunRetryQuery()){
                if(callback!=null){
                    callback.onChargeFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_buy_restore_progress")));
                }
                return;
            }
            // Null or empty params are refused before isCharge is set, so such a call never blocks
            // later purchases.
            if(params == null || params.size() <=0 ){
                if(callback!=null){
                    callback.onChargeFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_buy_fail")));
                }
                return;
            }
            try{
                LogUtil.d(TAG+" charge isCharge:"+isCharge);
                if(isCharge){
                    if(callback!=null){
                        callback.onChargeFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_buy_payment_is_in_progress")));
                    }
                    return;
                }
                isCharge = true;
                MyCommon.showLoadingDialog(activity,UIManager.getText("flow_os_loading"));
                // The params map becomes the JSON order passed to BuyManager; the outcome arrives
                // later through the payment callback, which clears isCharge.
                JSONObject jsonObject = new JSONObject(params);
                BuyManager.getInstance().buy(activity,jsonObject);
            }catch (Throwable t2){
                LogUtil.e(TAG+" charge err",t2);
                if(callback!=null){
                    callback.onChargeFinished(0,MyCommon.failCallback(t2.getMessage()));
                }
                isCharge = false;
            }
        }catch (Throwable t1){
            isCharge = false;
        }

    }

    @Override
    @Deprecated
    public void chargeCode(QualetorDefCallback callback) {
        if(!isInit){
            LogUtil.d(TAG+"chargeCode 未初始化");
            callback.onFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_please_initialize_first")));
            return;
        }
        BuyManager.getInstance().getChargeCurrency(callback);
    }
    @Override
    public void abtestConfig(Activity activity,QualetorDefCallback callback){
        try{
            // No isInit check; the request goes straight to the remote config wrapper and
            // exceptions are swallowed.
            FlowFirebaseRemoteConfig.getInstance().getAbConfig(activity,callback);
        }catch (Throwable t){
        }
    }
    @Override
    public void customLoginToken(Activity activity, final QualetorDefLoginCallback callback){
        FlowAnalytics.getInstance().beforeLogin();
        if(!isInit){
            callback.onLoginFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_please_initialize_first")));
            return;
        }
        if(isLogin){
            callback.onLoginFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_do_not_login_again")));
            // Unlike the other two login paths, the duplicate call is logged with a Throwable so
            // the caller's stack trace appears in the log.
            LogUtil.e("重複登錄",new Throwable("重複登錄"));
            return;
        }
        isLogin = true;
        try{
            FlowLoginManager.getInstance().customLoginToken(activity, new QualetorLoginCallback() {
                @Override
                public void onLoginFinished(int ret, JSONObject jsonObject) {
                    isLogin = false;
                    if(ret == 1){
                        loginSuccess = true;
                    }
                    //登录结果回调
                    callback.onLoginFinished(ret,jsonObject);
                    if(ret == 1){
                        //token 上报
                        FlowFirebaseMessageUtil.getInstance().uploadMessageToken();
                        //上报邀请
                        FlowInviteStateManage.getInstacne().setState(2, null);
                        //上报af激活,绑定af
                        FlowAppFlyerAnalytics.getInstance().bindInvite();
                        //登录成功后初始化支付系统
                        GooglePlayModel.getInstance().setPayCallback(new QualetorLoginCallback() {
                            @Override
                            public void onLoginFinished(int code, JSONObject jsonObject) {

                            }

                            @Override
                            public void onChargeFinished(int retCode, JSONObject retJson) {
                                isCharge = false;
                                isRecovery = false;
                                MyCommon.closeLoadingDialog();
                                //如果是支付验证成功或谷歌验证成功 则处理
                                if(retCode == 0){
                                }else{
                                    callback.onChargeFinished(retCode,retJson);
                                }
                            }
                        });
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GooglePlayModel.getInstance().queryPurchases(GooglePlayModel.getInstance().getPayCallback(),false);
                                GooglePlayModel.getInstance().queryPurchases(GooglePlayModel.getInstance().getPayCallback(),false, "subs");
                            }
                        },1500);
                    }
                }

                @Override
                public void onChargeFinished(int ret, JSONObject jsonObject) {

                }
            });
        }catch (Throwable t){
        }
    }
    @Override
    public String getLinkList(){
        try{
            // Null or empty results and exceptions are all turned into "", so the game always
            // receives a non-null string.
            String result = SwitchAccountManager.getInstance().getLinkList();
            if(TextUtils.isEmpty(result)){
                return "";
            }
            return result;
        }catch (Throwable t){
            return "";
        }
    }

    @Override
    public String getLinkedList(){
        try{
            String result = SwitchAccountManager.getInstance().getLinkedList();
            if(TextUtils.isEmpty(result)){
                return "";
            }
            return result;
        }catch (Throwable t){
            return "";
        }
    }

    /**
     * @param activity
     * @param appType
     * @param acceptBind true:同意 false:不同意
     * @param sdkCallback
     */
    @Override
    public void link(final Activity activity, final String appType, final boolean acceptBind, final QualetorDefCallback sdkCallback) {
        try{
            SwitchAccountManager.getInstance().linkAccount(activity,appType,acceptBind,sdkCallback);
        }catch (Throwable t){
            LogUtil.e("绑定err失败",t);
            // Only a synchronous exception leads here; it is reported to the game as code 0 with
            // "bind fail".
            sdkCallback.onFinished(0,MyCommon.failCallback("bind fail"));
        }
    }

    @Override
    public void remoteDataSave(final String key,final String value,final QualetorDefCallback callback){
        try{
            // No init or login check; if the storage call throws, the exception is swallowed and
            // the callback is not called from here.
            StorageUtils.getInstance().saveData(key,value,callback);
        }catch (Throwable t){
        }
    }
    @Override
    public void remoteDataRead(final String key,final QualetorDefCallback callback){
        try{
            StorageUtils.getInstance().loadData(key,callback);
        }catch (Throwable t){
        }
    }

    @Override
    public void requestReview(Activity activity,QualetorDefCallback callback) {
        try {
            FlowLoginManager.getInstance().showGoogleReview(activity, callback);
        }catch (Throwable t){
        }
    }

    @Override
    public void exit(Activity activity, QualetorDefCallback callback) {
        try {
            FlowLoginManager.getInstance().showExitView(activity, callback);
        }catch (Throwable t){
        }
    }
    /**
     * Filled by init from use_fb_friends and "" otherwise.
     */
    private String useFbFriends = "";
    @Override
    public void socialInvite(Activity activity, String type, String tabSource, String source, QualetorDefCallback callback) {
        try {
            FlowInviteUtils.getInstance().invite(activity,type,tabSource,source,callback);
        }catch (Throwable t){
        }
    }

    @Override
    public String getUserInfo(){
        // Both gates return "" rather than an error, so the game cannot tell a missing login from
        // empty user data.
        if(!isInit){
            return "";
        }
        if(!isLoginSuccess()){
            return "";
        }
        return FlowLoginManager.getInstance().getUserInfo();
    }
    @Override
    public void updateUserInfo(Activity activity, String data, QualetorDefCallback callback) {
        if(!isInit){
            callback.onFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_please_initialize_first")));
            return;
        }
        if(!isLoginSuccess()){
            callback.onFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_please_initialize_first")));
            return;
        }
        String apiRegion = FlowHwSdkManager.getInstance().getFlowAppApiRegion();
        // With region "us" the URL is SdkUrlApi.HTTP + "us-" + SdkUrlApi.SDK_DOMAIN +
        // "/proxygo/sdk/leaderboard/user"; without a region the prefix is omitted.
        String url = SdkUrlApi.HTTP+apiRegion+SdkUrlApi.SDK_DOMAIN+"/proxygo/sdk/leaderboard/user";
        FlowLoginManager.getInstance().updateUserInfo(data,url);
    }
    @Override
    public void leaderboardQueryInit(String type,int size,String option) {
        if(!isInit){
            LogUtil.d(TAG+"Pls init first");
            return;
        }
        if(!isLoginSuccess()){
            LogUtil.d(TAG+"Pls login first");
            return;
        }
        // Refusals in the leaderboard setup and score calls are only logged, since these methods
        // take no callback.
        FlowLeaderboardScore.getInstance().leaderboardQueryInit(type,size,option);
    }
    @Override
    public void leaderboardQuery(String type,boolean order,QualetorDefCallback callback) {
        if(!isInit){
            callback.onFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_please_initialize_first")));
            return;
        }
        if(!isLoginSuccess()){
            callback.onFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_please_initialize_first")));
            return;
        }
        FlowLeaderboardScore.getInstance().leaderboardQuery(type,order,callback);
    }
    @Override
    public void leaderboardScore(int score) {
        if(!isInit){
            LogUtil.d(TAG+"Pls init first");
            return;
        }
        if(!isLoginSuccess()){
            LogUtil.d(TAG+"Pls login first");
            return;
        }
        FlowLeaderboardScore.getInstance().leaderboardScore(score);
    }

    @Override
    public int getCutoutHeight(Activity activity,int screenOri) {
        // Needs no init; the cutout height comes straight from DeviceInfoModel for the given
        // screen orientation.
        return DeviceInfoModel.getInstance().getCutoutHeight(activity,screenOri);
    }
    @Override
    public int socialFromType() {
        if(!isInit){
            LogUtil.d(TAG+"Pls init first");
            return 0;
        }
        if(!isLoginSuccess()){
            LogUtil.d(TAG+"Pls login first");
            return 0;
        }
        try{
            // Maps the stored media source: "invite" gives 1, "share" gives 2, and any other
            // value, an empty value or an exception gives 0.
            String mediaSource = SpUtil.getInstance().getSpData(QualetorApplication.getApp(),"FlowInviteStateManageSpKey","media_source");
            if(!TextUtils.isEmpty(mediaSource)){
                if(mediaSource.equals("invite")){
                    return 1;
                }else if(mediaSource.equals("share")){
                    return 2;
                }else{
                    return 0;
                }
            }
        }catch (Throwable t){
            LogUtil.e(TAG+"socialFromType err",t);
        }
        return 0;
    }
    @Override
    public void socialInviteReward(QualetorDefCallback callback) {
        if(!isInit){
            callback.onFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_please_initialize_first")));
            return;
        }
        if(!isLoginSuccess()){
            callback.onFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_please_initialize_first")));
            return;
        }
        try{
            FlowInviteUtils.getInstance().validInvite(callback);
        }catch (Throwable t){
        }
    }

    @Override
    public void socialInviteCount(String type,QualetorDefCallback callback) {
        if(!isInit){
            callback.onFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_please_initialize_first")));
            return;
        }
        if(!isLoginSuccess()){
            callback.onFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_please_initialize_first")));
            return;
        }
        try{
            FlowInviteUtils.getInstance().getInvites(type,callback);
        }catch (Throwable t){
            LogUtil.e(TAG+"socialInviteCount err",t);
        }
    }
    @Override
    public void socialInviteFrom(QualetorDefCallback callback) {
        // Only registers the callback with the invite state manager, without init or login checks.
        FlowInviteStateManage.getInstacne().setInviteCallBack(callback);
    }

    @Override
    public void getTime(QualetorDefCallback callback) {
        try{
            TimeUtil.getServiceTime(callback);
        }catch (Throwable t){
        }
    }
    @Override
    public void chargeProducts(List<String> products, QualetorDefCallback callback) {
        // No init or login check; the product list and callback go straight to BuyManager.
        BuyManager.getInstance().chargeProducts(products, callback);
    }

    @Override
    public void showPrivate() {
        try {
            showPrivateFragment(false);
        }catch (Throwable t){
        }
    }

    @Override
    public void showUser() {
        try {
            showPrivateFragment(true);
        }catch (Throwable t){
        }
    }
    private void showPrivateFragment(boolean isUser){
        try{
            UserProtocolDialogFragment dialog = new UserProtocolDialogFragment();
            if(isUser){
                // "agreement" selects the user terms and an empty type the privacy text.
                dialog.setType("agreement");
            }else {
                dialog.setType("");
            }
            // getActivity() is null before the first init, so the resulting exception is caught
            // and no dialog appears.
            dialog.showAllowingStateLoss(getActivity().getFragmentManager(),"");
        }catch (Throwable t){
        }
    }
    @Override
    public void onCreate(Activity activity) {
        LogUtil.d(TAG + "onCreate start");
    }

    @Override
    public void onStart(Activity activity) {
        LogUtil.d(TAG + "onStart start");
    }

    @Override
    public void onResume(Activity activity, QualetorDefCallback callback) {
        LogUtil.d(TAG + "onResume start");
        // PermissionManager is notified on every resume, whatever the background state.
        PermissionManager.getInstance().onResume(activity);
        if(isBackground){
            // Either check passing counts as a return, the mirror of onStop, where either check
            // failing counts as leaving; the game gets code 1 and analytics event type 3.
            if(DeviceInfo.isAppOnForeground(activity) || DeviceInfo.isAppTaskOnTop(activity)){
                LogUtil.i("工具SDK , 应用回到 前台");
                isBackground = false;
                try{
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ret",1);
                    jsonObject.put("msg","应用回到 前台");
                    callback.onFinished(1,jsonObject);
                }catch (Throwable t){}
                AnalyticsUtils.getInstance().startEvent(3);
            }
        }
    }

    @Override
    public void onRestart(Activity activity) {
        LogUtil.d(TAG + "onRestart start");
    }

    @Override
    public void onPause(Activity activity) {
        LogUtil.d(TAG + "onPause start");
    }


    @Override
    public void onStop(Activity activity) {
        LogUtil.d(TAG + "onStop start");
        try{
            // Only marks the flag; nothing is reported to the game until onResume sees the return
            // to the foreground.
            if(!DeviceInfo.isAppOnForeground(activity) || !DeviceInfo.isAppTaskOnTop(activity)){
                LogUtil.d("工具SDK , 应用进入 后台");
                isBackground = true;
            }
        }catch (Throwable t){}

    }

    @Override
    public void onDestroy(Activity activity) {
        LogUtil.d(TAG + "onDestroy start");
    }

    @Override
    public void onNewIntent(Activity activity,Intent intent) {
        LogUtil.d(TAG + "onNewIntent start");
    }

    @Override
    public void onWindowFocusChanged(Activity activity,boolean hasFocus) {
        LogUtil.d(TAG + "onWindowFocusChanged start");
    }

    @Override
    public void onActivityResult(Activity activity,int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG + "onActivityResult start");
        // Both managers receive every result unfiltered; this class does not look at requestCode.
        FlowLoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
        FlowInviteUtils.getInstance().onActivityResult(activity,requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed(Activity activity,QualetorDefCallback callback) {
        LogUtil.d(TAG + "onBackPressed start");
    }


    /**
     * Any exception from PermissionManager is swallowed, and the callback is then not called from
     * here.
     */
    public void onRequestRunPermission(Activity activity, List<String> permissions, QualetorDefCallback callback) {
        LogUtil.d(TAG + "onRequestRunPermission");
        try{
            PermissionManager.getInstance().onRequestRunPermission(activity,permissions, callback);
        }catch (Throwable t){
        }
    }

    public void onRequestPermissionsResult(Activity activity,int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.d(TAG + "onRequestPermissionsResult");
        PermissionManager.getInstance().onRequestPermissionsResult(activity,requestCode, permissions, grantResults);
    }

    @Override
    public void fullVideoAdPreload(final Activity activity, String key) {
        if(!isInit){
            LogUtil.d(TAG+"fullVideoAdPreload 未初始化");
            return;
        }
        // Under the RECORDING_SCREEN channel value "1", preload, banner and native-show calls do
        // nothing, while full-screen and reward show calls report success without showing an ad.
        if(MyCommon.getChannelXml(activity,"RECORDING_SCREEN").equals("1")){
            return;
        }
        AppLovinModel.getInstance().preLoadFullAd(activity, "",key);
    }

    @Override
    public void fullVideoAdShow(final Activity activity, String scene, String key, HashMap<String, Object> option, final QualetorDefCallback callback) {
        if(!isInit){
            LogUtil.d(TAG+"fullVideoAdShow 未初始化");
            callback.onFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_please_initialize_first")));
            return;
        }
        // skipLoading may come as a Boolean or, from Unity, as the string "true".
        boolean skipLoading = false;
        if(option != null && option.containsKey("skipLoading")){
            try{
                // parseBoolean ignores case, so Boolean.TRUE, "true" and "TRUE" all give true,
                // while "yes", "1" or null give false.
                skipLoading = Boolean.parseBoolean(String.valueOf(option.get("skipLoading")));
            }catch (Throwable t){
                LogUtil.e(TAG+"option.get(\"skipLoading\")err",t);
            }
        }
        if(MyCommon.getChannelXml(activity,"RECORDING_SCREEN").equals("1")){
            // Reports success before any loading dialog is shown.
            retSuccessCallback(callback);
            return;
        }
        if(!skipLoading){
            MyCommon.showLoadingDialog(activity,UIManager.getText("flow_os_loading"));
        }
        // The loading dialog, if shown, is closed for every result before the game callback runs.
        AppLovinModel.getInstance().showFullAd(activity, scene,key,option, new QualetorSdkCallback() {
            @Override
            public void onFinished(int ret, JSONObject jsonObject) {
                MyCommon.closeLoadingDialog();
                callback.onFinished(ret,jsonObject);
            }
        });
    }

    /**
     * Builds the synthetic success payload with ret 1 and msg "success" for ad calls skipped under
     * the RECORDING_SCREEN channel value.
     */
    private void retSuccessCallback(QualetorSdkCallback callback) {
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ret",1);
            jsonObject.put("msg","success");
            callback.onFinished(1,jsonObject);
        }catch (Throwable t){}
    }

    @Override
    public void rewardAdPreload(Activity activity, String key) {
        if(!isInit){
            LogUtil.d(TAG+"rewardAdPreload 未初始化");
            return;
        }
        if(MyCommon.getChannelXml(activity,"RECORDING_SCREEN").equals("1")){
            return;
        }
        // Here the key comes before the empty string, while the full-screen preload passes the
        // empty string first.
        AppLovinModel.getInstance().preLoadRewardAd(activity, key,"");
    }

    @Override
    public void rewardAdPreload(Activity activity, String key, QualetorDefCallback callback) {
        try{
            // This overload skips both the init and the channel checks and only logs exceptions,
            // so its callback is not called when one occurs.
            AppLovinModel.getInstance().preloadRewardAd(activity, key,"",callback);
        }catch (Throwable t){
            LogUtil.e(TAG+"rewardAdPreload-callback","catch crash err",t);
        }
    }
    @Override
    public void rewardAdShow(final Activity activity, String scene, String key, HashMap<String, Object> option , final QualetorDefCallback callback) {
        if(!isInit){
            LogUtil.d(TAG+"rewardAdShow 未初始化");
            callback.onFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_please_initialize_first")));
            return;
        }
        if(MyCommon.getChannelXml(activity,"RECORDING_SCREEN").equals("1")){
            retSuccessCallback(callback);
            return;
        }
        // Unlike fullVideoAdShow there is no skipLoading option; the dialog always shows and is
        // closed in the result callback.
        MyCommon.showLoadingDialog(activity,UIManager.getText("flow_os_loading"));
        AppLovinModel.getInstance().showReward(activity, key, scene, option, new QualetorSdkCallback() {
            @Override
            public void onFinished(int ret, JSONObject jsonObject) {
                MyCommon.closeLoadingDialog();
                callback.onFinished(ret,jsonObject);
            }
        });
    }

    @Override
    public void pageBannerShow(final Activity activity, List<HashMap<String,Object>> list) {
        if(!isInit){
            LogUtil.d(TAG+"pageBannerShow 未初始化");
            return;
        }
        if(MyCommon.getChannelXml(activity,"RECORDING_SCREEN").equals("1")){
            return;
        }
        AppLovinModel.getInstance().pageBannerShow(activity, list);
    }
    @Override
    public void nativeAdPreload(final Activity activity, String key,int width,int height) {
        if(!isInit){
            LogUtil.d(TAG+"nativeAdPreload 未初始化");
            return;
        }
        if(MyCommon.getChannelXml(activity,"RECORDING_SCREEN").equals("1")){
            return;
        }
        // The ad is preloaded with the given size at position 0,0; nativeAdShow later supplies the
        // real position.
        AppLovinModel.getInstance().preloadMRECsAd(activity, "", key,width,height,0,0);
    }
    @Override
    public void nativeAdShow(final Activity activity, String scene,String adUnit,int width,int height,int posX,int posY,final QualetorDefCallback callback) {
        if(!isInit){
            LogUtil.d(TAG+"nativeAdShow 未初始化");
            callback.onFinished(0,MyCommon.failCallback(UIManager.getText("flow_os_please_initialize_first")));
            return;
        }
        if(MyCommon.getChannelXml(activity,"RECORDING_SCREEN").equals("1")){
            retSuccessCallback(callback);
            return;
        }
        AppLovinModel.getInstance().showMRECsAd(activity,scene,adUnit,width, height, posX, posY,callback);
    }
    @Override
    public void nativeAdClose(final Activity activity, String scene,String adUnit) {
        if(!isInit){
            LogUtil.d(TAG+"nativeAdClose 未初始化");
            return;
        }
        // Closing skips the channel check, so after init it always reaches the ad SDK.
        AppLovinModel.getInstance().closeMRECsAd(activity,scene,adUnit);
    }
}
