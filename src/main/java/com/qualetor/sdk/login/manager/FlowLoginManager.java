/*
 * Runs user sign-in for the SDK. It picks a login route: Google, Facebook, anonymous Firebase, a
 * stored server token, or a choice dialog. It turns the resulting Firebase user into a prefixed
 * uid and an encoded session id, then asks the backend for the profile, country and API region.
 * State lives in one shared instance, its static uid and the preference keys login_uid,
 * login_token, first_guest_uid and country. Later calls read those keys back, so init must run
 * first. The caller gets the login result either straight from tokenLogin or later from
 * getUserInfo, depending on the region flag from FlowHwSdkManager.
 */
package com.qualetor.sdk.login.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.Encrypt1;
import com.facebook.AccessToken;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseUserMetadata;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.analytics.AnalyticsModel.FlowAnalytics;
import com.qualetor.sdk.analytics.AnalyticsModel.FlowFirebaseAnalytics;
import com.qualetor.sdk.analytics.AnalyticsUtils;
import com.qualetor.sdk.commom.DeviceInfo;
import com.qualetor.sdk.commom.DeviceInfoModel;
import com.qualetor.sdk.commom.EncryptUtils;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.SpUtil;
import com.qualetor.sdk.commom.TimeUtil;
import com.qualetor.sdk.login.model.FlowFacebookModel;
import com.qualetor.sdk.login.model.FlowFirebaseAuth;
import com.qualetor.sdk.login.model.GoogleLoginModel;
import com.qualetor.sdk.manager.FlowHwSdkManager;
import com.qualetor.sdk.netword.IntenetUtil;
import com.qualetor.sdk.netword.SdkApi;
import com.qualetor.sdk.netword.SdkUrlApi;
import com.qualetor.sdk.statistics.FlowLeaderboardScore;
import com.qualetor.sdk.statistics.interf.QualetorFirebaseAuthCallback;
import com.qualetor.sdk.statistics.interf.QualetorLoginCallback;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;
import com.qualetor.sdk.statistics.interf.OkHttpInterface;
import com.qualetor.sdk.ui.UIManager;
import com.qualetor.sdk.ui.fragment.CustomLogin;
import com.qualetor.sdk.ui.fragment.FlowNoticeFragment;
import com.qualetor.sdk.ui.fragment.QuitFragment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used as one eagerly created instance from getInstance. Its fields stand for the current user's
 * session and are overwritten on each login or profile response.
 */
public class FlowLoginManager {

    /**
     * Set only by the first init call; later calls with another activity leave it unchanged.
     * tokenLogin, getUserInfo and firebaseAnonymouslyLogin pass this stored activity, not their
     * own argument, to the preference writes and the app-id lookup, so a login before init has no
     * context for those steps.
     */
    private Activity mActivity;
    private static final String TAG = "[LoginManager]";
    private String country = "";
    /**
     * Filled from the server's display_name in the login-callback getUserInfo, or through the
     * setter. The parameterless getUserInfo and the Facebook leaderboard update read it.
     */
    private String displayName = "";
    /**
     * Filled from the server's avatar_url in the login-callback getUserInfo. It is sent with the
     * leaderboard update and returned by the parameterless getUserInfo.
     */
    private String photoUrl = "";
    /**
     * Written by tokenLogin with the uid of the last provider entry whose provider id is not
     * "firebase"; stays empty for a user with only the firebase entry.
     */
    private String thirdUid = "";
    List<ReviewInfo> reviewInfoList = new ArrayList<>();

    public String getUid() {
        return uid;
    }

    /**
     * Static, so every reference to it sees the same value. tokenLogin sets it to the
     * "f:"-prefixed uid, and logout overwrites it with the stored login_uid for guest accounts.
     */
    private static String uid = "";

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getThirdUid() {
        return thirdUid;
    }

    public void setThirdUid(String thirdUid) {
        this.thirdUid = thirdUid;
    }

    public void setUid(String uid) {
        FlowLoginManager.uid = uid;
    }

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final FlowLoginManager instance
            = new FlowLoginManager();


    public static FlowLoginManager getInstance() {
        return instance;
    }

    /**
     * The null check makes init run only once per process. Only the first call wires up the Google
     * and Facebook models and registers the Firebase auth-state listener, so repeated calls from
     * later activities add no second listener.
     */
    public void init(Activity mActivity) {
        if (this.mActivity == null) {
            this.mActivity = mActivity;
            GoogleLoginModel.getInstance().init(mActivity);
            FlowFacebookModel.getInstance().init(mActivity);
            FlowFirebaseAuth.getInstance().addAuthStateListener();
        }
    }

    /**
     * 已有Firebase用户时用token登录,否则走sdkLogin
     *
     * @param activity 上下文
     * @param callback 回调
     */
    public void customLoginToken(Activity activity, QualetorLoginCallback callback) {
        // Type "6" marks the resume of an existing Firebase session; getLoginEventToLoginType
        // reports it to the server and analytics as "firebase".
        FirebaseUser firebaseUser = FlowFirebaseAuth.getInstance().getFirebaseUser();
        if (firebaseUser == null) {
            sdkLogin(activity, callback);
        } else {
            tokenLogin(activity, "6", firebaseUser, callback);
        }
    }

    /**
     * type 2 google登陆
     * type 3 facebook登陆
     * type 4 匿名登陆
     * type 7 token登陆（接口登陆）
     * type other 显示登录界面
     *
     * @param activity
     * @param type     登录方式
     * @param callback 回调
     */
    public void customLogin(Activity activity, String type, QualetorLoginCallback callback) {
        // A switch on a String throws NullPointerException for a null type. Any value not listed,
        // including "5" and "6", opens the login dialog with -1 for both coordinates. Type "7"
        // needs a login_token already stored in preferences, otherwise serviceTokenLogin fails at
        // once with ret 2.
        switch (type) {
            case "3":
                FlowFacebookModel.getInstance().fbLogin(activity, callback);
                break;
            case "2":
                GoogleLoginModel.getInstance().login(activity, true, callback);
                break;
            case "4":
                firebaseAnonymouslyLogin(activity, "4", callback);
                break;
            case "7":
                serviceTokenLogin(activity, TimeUtil.unixTime(), "ftoken", callback);
                break;
            default:
                showLogin(activity, -1, -1, callback);
                break;
        }
    }

    /**
     * 根据渠道配置选择登录方式
     *
     * @param activity
     * @param callback 回调
     */
    public void sdkLogin(Activity activity, QualetorLoginCallback callback) {
        // Reads the saved uid; the returned value is not kept, and the routing below does not
        // depend on it.
        SpUtil.getInstance().getSpData(activity, "login_uid", "login_uid");
        FirebaseUser firebaseUser = FlowFirebaseAuth.getInstance().getFirebaseUser();
        // When the channel setting RECORDING_SCREEN is "1", only the device whose id equals the
        // whitelisted id may continue. Any other device is logged and the process ends through
        // System.exit(0). A matching device always signs in anonymously with type "5", skipping
        // both the existing-user check and the channel routing.
        if (MyCommon.getChannelXml(activity, "RECORDING_SCREEN").equals("1")) {
            try {
                String deviceId = DeviceInfoModel.getInstance().getDeviceID(activity);
                String whiteDeviceId = FlowHwSdkManager.getInstance().getWhiteDeviceId();
                if (!deviceId.equals(whiteDeviceId)) {
                    LogUtil.e(TAG + "白名单设备id与设备id不匹配", new Throwable(" login WhiteDeviceId not match WhiteDeviceId:" + FlowHwSdkManager.getInstance()
                            .getWhiteDeviceId() + ",DeviceID:" + DeviceInfoModel.getInstance().getDeviceID(activity)));
                    System.exit(0);
                    return;
                }
                LogUtil.d(TAG + " firebaseAnonymouslyLogin start");
                firebaseAnonymouslyLogin(activity, "5", callback);
            } catch (Throwable e) {
                LogUtil.printErrMsg(TAG + "-sdkLogin", e);
            }
            return;
        }
        // An existing Firebase session takes priority over channel settings. customLoginToken sees
        // the non-null user and goes straight to tokenLogin with type "6".
        if (firebaseUser != null) {
            customLoginToken(activity, callback);
            return;
        }
        // APP_PARAM_1 is split on "^", and its second field is a comma list of allowed login
        // types. Examples: "a^gp" goes to Google, "a^guest" to anonymous login, "a^gp,fb" to the
        // choice dialog. "a", "a^" or an empty value go to anonymous login, because split drops
        // the trailing empty field and leaves only one element.
        String channelXml = MyCommon.getChannelXml(activity, "APP_PARAM_1");
        LogUtil.d(TAG + "sdkLogin packageParam:" + channelXml);
        if (TextUtils.isEmpty(channelXml)) {
            firebaseAnonymouslyLogin(activity, "4", callback);
        } else {
            String[] split = channelXml.split("\\^");
            if (split.length >= 2) {
                String loginParam = split[1];
                if (!TextUtils.isEmpty(loginParam)) {
                    String[] loginTypes = loginParam.split(",");
                    if (loginTypes.length == 1 && loginTypes[0].equals("gp")) {
                        GoogleLoginModel.getInstance().login(activity, true, callback);
                    } else if (loginTypes.length == 1 && loginTypes[0].equals("guest")) {
                        firebaseAnonymouslyLogin(activity, "4", callback);
                    } else {
                        showLogin(activity, -1, -1, callback);
                    }
                } else {
                    firebaseAnonymouslyLogin(activity, "4", callback);
                }
            } else {
                firebaseAnonymouslyLogin(activity, "4", callback);
            }
        }
    }

    /**
     * x and y travel to the dialog only through the Bundle. The dialog is given the login
     * callback, so it, not this method, reports the result. Back press is disabled so the user
     * cannot dismiss it without choosing. showAllowingStateLoss lets it appear even after the
     * activity has saved its state. If showing fails, the error is logged and the callback is
     * never called.
     */
    private void showLogin(Activity activity, int x, int y, QualetorLoginCallback callback) {
        try {
            Bundle info = new Bundle();
            info.putInt("x", x);
            info.putInt("y", y);
            CustomLogin customLogin = new CustomLogin();
            customLogin.setBackPressEnabled(false);
            customLogin.setCallBack(callback);
            customLogin.setBundleInfo(info);
            customLogin.showAllowingStateLoss(activity.getFragmentManager(), "");
        } catch (Throwable e) {
            LogUtil.e(TAG + "LoginManagerLogin", "catch crash err", e);
        }
    }


    /**
     * Second half of the stored-token login. The custom token from the server signs in to
     * Firebase, and the user then goes through tokenLogin as type "7" (reported as "ftoken"). A
     * failed sign-in reports ret 0 with the localized sign-in failure text.
     */
    private void firebaseCustomLogin(Activity activity, String customToken, QualetorLoginCallback callback) {
        LogUtil.d(TAG + "firebaseCustomLogin start");
        FlowFirebaseAuth.getInstance().testLogin(activity, customToken, new QualetorFirebaseAuthCallback() {
            @Override
            public void onSuccess(FirebaseUser firebaseUser) {
                LogUtil.d(TAG + "firebaseCustomLogin success");
                tokenLogin(activity, "7", firebaseUser, callback);
            }

            @Override
            public void onFail(Exception e) {
                LogUtil.e(TAG + "firebaseCustomLogin Fail", "catch crash err", e);
                callback.onLoginFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_sign_in_fail")));
            }
        });
    }

    /**
     * first_guest_uid is written only by logout for guest accounts. When it is present, no new
     * anonymous Firebase user is created; the earlier guest account is restored through the server
     * token flow instead. Otherwise a fresh anonymous user is created and handed to tokenLogin
     * with the caller's type ("4" or "5").
     */
    public void firebaseAnonymouslyLogin(Activity activity, String type, QualetorLoginCallback callback) {
        String firstGuestUid = SpUtil.getInstance().getSpData(activity, "first_guest_uid", "first_guest_uid");
        if (TextUtils.isEmpty(firstGuestUid)) {
            FlowFirebaseAuth.getInstance().firebaseSignInAnonymously(activity, new QualetorFirebaseAuthCallback() {
                @Override
                public void onSuccess(FirebaseUser firebaseUser) {
                    tokenLogin(activity, type, firebaseUser, callback);
                }

                @Override
                public void onFail(Exception e) {
                    LogUtil.e(TAG + "firebaseAnonymouslyLogin onFail", "catch crash err", e);
                    callback.onLoginFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_sign_in_fail")));
                }
            });
        } else {
            new Encrypt1();
            // Builds the session id exactly as tokenLogin does: "x:" plus the encoded "uid&appId".
            // The stored guest uid already carries the "f:" prefix, because it came from
            // login_uid, so the rebuilt sid matches the one issued at the original login.
            String sid = "x:" + EncryptUtils.getEncryptUtils().encode(firstGuestUid + "&" + MyCommon.getAppID(mActivity));
            SpUtil.getInstance().saveSp(activity, "login_token", "login_token", sid);
            // The sid must be saved before this call, because serviceTokenLogin reads login_token
            // from preferences rather than taking it as an argument.
            serviceTokenLogin(activity, TimeUtil.unixTime(), "ftoken", callback);
        }
    }


    /**
     * Central step after any Firebase sign-in. It derives uid and sid, tags the Firebase display
     * name with the login type, stores the session, sends analytics, and then starts the profile
     * request. firebaseUser must be non-null; every caller in this class passes a user from a
     * successful sign-in or a null check.
     */
    public void tokenLogin(Activity activity, String type, FirebaseUser firebaseUser, QualetorLoginCallback callback) {
        LogUtil.d(TAG + "tokenLogin flowFirebaseTrace start");
        String displayName = firebaseUser.getDisplayName();
        firebaseUser.getEmail();
        Uri photoUrl = firebaseUser.getPhotoUrl();
        List<? extends UserInfo> providerData = firebaseUser.getProviderData();
        String third_id = "";
        String ret_photoUrl = "";
        // Every provider entry other than "firebase" overwrites third_id, so with several linked
        // providers the last one in the list wins.
        for (int i = 0; i < providerData.size(); i++) {
            UserInfo userInfo = providerData.get(i);
            userInfo.getProviderId();
            LogUtil.d(TAG + "Provider DisplayName:" + userInfo.getDisplayName());
            LogUtil.d(TAG + "Provider Uid:" + userInfo.getUid());
            LogUtil.d(TAG + "Provider Email:" + userInfo.getEmail());
            LogUtil.d(TAG + "Provider PhotoUrl:" + userInfo.getPhotoUrl());
            LogUtil.d(TAG + "Provider EmailVerified:" + userInfo.isEmailVerified());
            LogUtil.d(TAG + "Provider ProviderId:" + userInfo.getProviderId());
            if (!userInfo.getProviderId().equals("firebase")) {
                LogUtil.d(TAG + " third_id:" + userInfo.getUid());
                third_id = userInfo.getUid();
                setThirdUid(third_id);
            }

        }
        try {
            // Raw Firebase uids get the "f:" prefix after URL-encoding, and uids that already
            // start with "f:" are kept. Example: "ab c" becomes "f:ab+c", because URLEncoder turns
            // a space into "+".
            String uid = firebaseUser.getUid();
            if (!uid.startsWith("f:")) {
                uid = "f:" + URLEncoder.encode(uid, "utf-8");
            }

            new Encrypt1();
            String sid = "x:" + EncryptUtils.getEncryptUtils().encode(uid + "&" + MyCommon.getAppID(mActivity));
            JSONObject result = new JSONObject();
            result.put("ret", 1);
            result.put("msg", "success");
            result.put("uid", uid);

            // The Firebase display name doubles as storage:
            // "FLOW!APP@#<loginType>[|country|region],<visible name>". The part before the first
            // comma is a header, and only the part after it is shown to the caller.
            String flowDisplayName = "";
            boolean isLoginDisplayName = false;
            String flowFirebaseSpecialAppData = getLoginEventToLoginType(type);
            String ret_displayName = "";
            // No name yet: the header is written with an empty visible name, for example
            // "FLOW!APP@#guest," for type "4". The caller gets "", and isLoginDisplayName routes
            // any sign-up event through AnalyticsUtils.
            if (TextUtils.isEmpty(displayName)) {
                flowDisplayName = "FLOW!APP@#" + flowFirebaseSpecialAppData + ",";
                updateFirebaseDisplayName(firebaseUser, flowDisplayName);
                result.put("displayName", ret_displayName);
                isLoginDisplayName = true;

            } else {
                // A plain name such as "Ann" at Google login (type "2") is rewritten to
                // "FLOW!APP@#gp,Ann", and the caller still receives "Ann".
                if (!displayName.contains("FLOW!APP@#")) {
                    flowDisplayName = "FLOW!APP@#" + flowFirebaseSpecialAppData + "," + displayName;
                    updateFirebaseDisplayName(firebaseUser, flowDisplayName);
                    ret_displayName = displayName;
                } else {
                    // Already tagged: a third pipe field in the header sets the API region before
                    // any request. Example: "FLOW!APP@#gp|US|eu,Ann" yields header data
                    // "gp|US|eu", region "eu" and visible name "Ann". The header is left
                    // unchanged.
                    String flowAppData = getDisplayFlowAppData(displayName);
                    String[] flowAppDataAry = flowAppData.split("\\|");
                    if (flowAppDataAry.length > 2) {
                        String groupApiRegion = flowAppDataAry[2];
                        IntenetUtil.setApiRegion(groupApiRegion);
                    }

                    // split without a limit keeps only the text between the first and second
                    // comma; a tagged name with no comma leaves ret_displayName empty.
                    String[] displayNameAry = displayName.split(",");
                    if (displayNameAry.length >= 2) {
                        ret_displayName = displayNameAry[1];
                    }
                    flowDisplayName = displayName;
                }

                result.put("displayName", ret_displayName);

            }
            // A null photo Uri, an empty string or the literal text "null" all yield an empty
            // photoUrl in the result.
            if (photoUrl == null) {
                result.put("photoUrl", ret_photoUrl);
            } else {
                if (!TextUtils.isEmpty(photoUrl.toString()) && !photoUrl.toString().equals("null")) {
                    ret_photoUrl = photoUrl.toString();
                    result.put("photoUrl", ret_photoUrl);
                } else {
                    result.put("photoUrl", ret_photoUrl);
                }
            }

            // The session is persisted before the callback and the network calls.
            // serviceTokenLogin, firebaseAnonymouslyLogin and logout read these keys back later.
            SpUtil.getInstance().saveSp(mActivity, "login_uid", "login_uid", uid);
            SpUtil.getInstance().saveSp(mActivity, "login_token", "login_token", sid);
            //firebase set userId
            FlowFirebaseAnalytics.getInstance().setUserId(uid);
            getInstance().setUid(uid);

            // regtime comes from the Firebase account creation time. Accounts created less than
            // DateUtils.DAY_IN_MILLIS (24 hours) ago also send a sign-up event on each login
            // within that window.
            FirebaseUserMetadata metadata = firebaseUser.getMetadata();
            if (metadata != null) {
                long creationTimestamp = metadata.getCreationTimestamp();
                result.put("regtime", creationTimestamp);
                long regPeriod = System.currentTimeMillis() - creationTimestamp;
                if (regPeriod < DateUtils.DAY_IN_MILLIS) {
                    LogUtil.d(TAG + "upload sign up start");
                    // The sign-up type comes from the stored header, not from the current login.
                    // Example: "FLOW!APP@#gp|US|eu,Ann" splits to "FLOW!APP@#gp|US|eu", then
                    // "gp|US|eu", then "gp".
                    String signUpEvent = flowDisplayName.split(",")[0].split("@#")[1];
                    if (signUpEvent.contains("|")) {
                        signUpEvent = signUpEvent.split("\\|")[0];
                    }
                    if (isLoginDisplayName) {
                        AnalyticsUtils.getInstance().signUpEvent(signUpEvent, third_id, creationTimestamp + "", ret_photoUrl + "", ret_displayName, DeviceInfo.getDeviceLanguage());
                    } else {
                        FlowAnalytics.getInstance().signUp(signUpEvent, third_id, creationTimestamp + "", ret_photoUrl + "", ret_displayName, DeviceInfo.getDeviceLanguage());
                    }
                }

                // The login event uses the mapped current login type, while the sign-up event
                // above uses the header's type.
                AnalyticsUtils.getInstance().loginEvent(getLoginEventToLoginType(type), third_id, ret_displayName, ret_photoUrl + "", DeviceInfo.getDeviceLanguage(), creationTimestamp + "");
            }

            // A null callback skips both the result and the profile request. With the region flag
            // off, the caller gets this locally built result now, and the later getUserInfo only
            // applies side effects. With it on, the caller waits for getUserInfo's result instead.
            if (callback != null) {
                result.put("sid", sid);
                if (!FlowHwSdkManager.getInstance().isUseRegion()) {
                    callback.onLoginFinished(1, result);
                }

                String finalUid = uid;
                // The profile request runs even when the ID token cannot be fetched, just with an
                // empty token. requestTime is taken right before the request because the server
                // must echo it back for the check in getUserInfo.
                getTokenId(firebaseUser, new QualetorSdkCallback() {
                    @Override
                    public void onFinished(int ret, JSONObject result) {
                        long requestTime = TimeUtil.unixTime();
                        if (ret == 1) {
                            String token = result.optString("token");
                            getUserInfo(activity, requestTime, type, FlowFirebaseAnalytics.getInstance().getProjectId(), token, finalUid, callback);
                        } else {
                            getUserInfo(activity, requestTime, type, FlowFirebaseAnalytics.getInstance().getProjectId(), "", finalUid, callback);
                        }
                    }
                });

            }

        } catch (Throwable e) {
            LogUtil.printErrMsg(TAG + "-token_login", e);
            callback.onLoginFinished(0, MyCommon.failCallback(e.getMessage()));
        }
    }


    /**
     * Fetches the server profile for a login in progress. It carries the Firebase ID token, the
     * mapped login type, the analytics project id and the request time. Only the success branch
     * with a valid echoed time reports success, and every report here happens only when the region
     * flag is on.
     */
    public void getUserInfo(Activity activity, long requestTime, String type, String projectSession, String token, String uid, QualetorLoginCallback callback) {
        SdkApi.getInstance().getUserInfo(activity, token, getLoginEventToLoginType(type), projectSession, requestTime, new OkHttpInterface.CallBack() {
            @Override
            public void onSuccess(int httpCode, Call call, Response response, Object data) {
                // String.valueOf turns a null body into "null". That passes the empty check, fails
                // JSON parsing and ends in the catch block, which reports the generic failure.
                String dataStr = String.valueOf(data);
                if (!TextUtils.isEmpty(dataStr)) {
                    try {
                        JSONObject jsonObject = new JSONObject(dataStr);
                        JSONObject result = new JSONObject();
                        int ret = jsonObject.optInt("ret");
                        String msg = jsonObject.optString("msg");
                        // Any non-zero ret is treated as success; only 0 takes the failure path
                        // with the server's msg.
                        if (ret != 0) {
                            JSONObject content = jsonObject.optJSONObject("content");
                            if (content != null) {
                                String token = content.optString("token");
                                String avatar_url = content.optString("avatar_url");
                                String reg_time = content.optString("reg_time");
                                result.put("regtime", reg_time);
                                // The server-issued token replaces the locally built sid in
                                // login_token, so the next stored-token login sends the server's
                                // value.
                                SpUtil.getInstance().saveSp(mActivity, "login_token", "login_token", token);
                                String groupCountry = content.optString("country");
                                String groupApiRegion = content.optString("api_region");
                                String displayName = content.optString("display_name");
                                IntenetUtil.setApiRegion(groupApiRegion);
                                setCountry(groupCountry);
                                String invite_info = content.optString("invite_info");
                                if (!TextUtils.isEmpty(invite_info)) {
                                    // invite_info is "<description>_^<url>", split only at the
                                    // first "_^". Values without that separator leave the invite
                                    // settings untouched.
                                    String[] invitesplit = invite_info.split("_\\^", 2);
                                    if (invitesplit.length == 2) {
                                        String invite_desc = invitesplit[0];
                                        String invite_url = invitesplit[1];
                                        LogUtil.d(TAG + "Invite_desc:" + invite_desc + ",Invite_url:" + invite_url);
                                        FlowInviteUtils.setInvite_desc(invite_desc);
                                        if (!invite_url.contains("?")) {
                                            invite_url = invite_url + "?";
                                        } else {
                                            invite_url = invite_url + "&";
                                        }
                                        // The code is the API region, a dot and the encoded uid.
                                        // The one-argument URLEncoder.encode uses the platform
                                        // default charset.
                                        String invite_code = groupApiRegion + "." + EncryptUtils.getEncryptUtils().encode(uid);
                                        invite_url += ("c=" + URLEncoder.encode(invite_code));
                                        FlowInviteUtils.setInvite_url(invite_url);
                                    }

                                }
                                // The server's display_name follows the same "header,visible"
                                // format. If it has no comma, the whole string is kept as the
                                // display name.
                                if (!TextUtils.isEmpty(displayName)) {
                                    String[] displayNameHead = displayName.split(",", 2);
                                    if (displayNameHead.length == 2) {
                                        displayName = displayNameHead[1];
                                        result.put("displayName", displayNameHead[1]);
                                        String[] displayNameHeadChild = displayNameHead[0].split("@#", 2);
                                        if (displayNameHeadChild.length == 2) {
                                            String[] flowFirebaseSpecialAppData = displayNameHeadChild[1].split("\\|");
                                            // A header holding only the login type, like
                                            // "FLOW!APP@#gp", is upgraded with country and region.
                                            // For country "US", region "eu" and name "Ann" it
                                            // becomes "FLOW!APP@#gp|US|eu,Ann". Once it has pipe
                                            // fields, later logins skip this rewrite.
                                            if (flowFirebaseSpecialAppData.length == 1) {
                                                String user_group_displayName = "FLOW!APP@#" + flowFirebaseSpecialAppData[0] + "|" + groupCountry + "|" + groupApiRegion + "," + displayNameHead[1];
                                                FirebaseUser firebaseUser = FlowFirebaseAuth.getInstance().getFirebaseUser();
                                                updateFirebaseDisplayName(firebaseUser, user_group_displayName);
                                            }

                                        }
                                    }
                                }

                                String notice = content.optString("notice");
                                int is_force_notice = content.optInt("is_force_notice");
                                // A non-empty notice opens the notice dialog, passing
                                // is_force_notice through, before the login result is reported.
                                if (!TextUtils.isEmpty(notice)) {
                                    showNoticeFragment(activity, notice, is_force_notice);
                                }
                                // The fields must be updated before the leaderboard update below,
                                // because both of its branches read them.
                                FlowLoginManager.this.displayName = displayName;
                                FlowLoginManager.this.photoUrl = avatar_url;
                                // The decoded payload must hold at least one "_^". Its second
                                // field is a comma list checked below: the first item must equal
                                // requestTime and the second must be "1". A payload without these
                                // fields throws, and the outer catch reports the failure.
                                String data2 = content.optString("data");
                                String decodeData = EncryptUtils.getEncryptUtils().decode(data2);
                                String[] split = decodeData.split("_\\^");
                                String dataStr1 = split[1];
                                String[] dataAry = dataStr1.split(",");
                                try {
                                    String updateUserInfoUrl = SdkUrlApi.HTTP + FlowHwSdkManager.getInstance().getFlowAppApiRegion() + SdkUrlApi.SDK_DOMAIN + "/proxygo/sdk/leaderboard/user";
                                    // Facebook logins (type "3") fetch the friend list first and
                                    // send it with the profile. The update is sent only if that
                                    // fetch returns ret 1. Other login types send the profile with
                                    // no friend list.
                                    if (type.equals("3")) {
                                        AccessToken accessToken = FlowFacebookModel.getInstance().getAccessToken();
                                        FlowFacebookModel.getInstance().getFbFriendList(accessToken, new QualetorSdkCallback() {
                                            @Override
                                            public void onFinished(int ret, JSONObject result) {
                                                if (ret == 1) {
                                                    updateUserInfo(FlowLoginManager.this.displayName, FlowLoginManager.this.photoUrl, result.optJSONArray("list"), updateUserInfoUrl, projectSession,
                                                            FlowLeaderboardScore.getInstance().getScore());
                                                }
                                            }
                                        });
                                    } else {
                                        updateUserInfo(FlowLoginManager.this.displayName, FlowLoginManager.this.photoUrl, null, updateUserInfoUrl, projectSession,
                                                FlowLeaderboardScore.getInstance().getScore());
                                    }
                                } catch (Throwable e) {
                                    LogUtil.printErrMsg(TAG + "-getUserInfo", e);
                                }
                                // When the echoed time and flag match, the full result goes to the
                                // caller. regtime prefers the current Firebase user's creation
                                // timestamp over the server's reg_time. On a mismatch no result is
                                // sent; showExitFragment closes the activity and kills the process
                                // after 5 seconds.
                                if (dataAry[0].equals(requestTime + "") && dataAry[1].equals("1")) {
                                    result.put("ret", ret);
                                    result.put("msg", msg);
                                    result.put("uid", uid);
                                    result.put("sid", token);
                                    result.put("api_region", groupApiRegion);
                                    result.put("country", groupCountry);
                                    result.put("displayName", displayName);
                                    result.put("photoUrl", avatar_url);
                                    FirebaseUser firebaseUser = FlowFirebaseAuth.getInstance().getFirebaseUser();
                                    if (firebaseUser != null) {
                                        FirebaseUserMetadata metadata = firebaseUser.getMetadata();
                                        if (metadata != null) {
                                            reg_time = metadata.getCreationTimestamp() + "";
                                        }
                                    }
                                    result.put("regtime", reg_time);
                                    if (FlowHwSdkManager.getInstance().isUseRegion()) {
                                        callback.onLoginFinished(1, result);
                                    }
                                } else {
                                    showExitFragment(activity);
                                }
                            } else {
                                // Missing content is reported with the server's msg, but only when
                                // the region flag is on; otherwise the caller already has
                                // tokenLogin's result.
                                if (FlowHwSdkManager.getInstance().isUseRegion()) {
                                    callback.onLoginFinished(0, MyCommon.failCallback(msg));
                                }
                            }
                        } else {
                            if (FlowHwSdkManager.getInstance().isUseRegion()) {
                                callback.onLoginFinished(0, MyCommon.failCallback(msg));
                            }
                        }
                    } catch (Throwable e) {
                        if (FlowHwSdkManager.getInstance().isUseRegion()) {
                            callback.onLoginFinished(0, MyCommon.failCallback(UIManager.getText("login fail")));
                        }
                        LogUtil.e(TAG + "getUserInfo", e);
                    }
                } else {
                    LogUtil.e(TAG + "getUserInfo", new Throwable("data is Empty"));
                    if (FlowHwSdkManager.getInstance().isUseRegion()) {
                        callback.onLoginFinished(0, MyCommon.failCallback("login fail"));
                    }
                }
            }

            @Override
            public void onFailure(int httpCode, Call call, String e) {
                LogUtil.e(TAG + "getUserInfo", new Throwable(e));
                if (FlowHwSdkManager.getInstance().isUseRegion()) {
                    callback.onLoginFinished(0, MyCommon.failCallback(UIManager.getText("login fail")));
                }
            }
        });

    }

    /**
     * Same profile request with a plain SDK callback. It applies the stored token, region,
     * country, invite link and notice, and sends the leaderboard update only for Facebook logins.
     * It does not touch this instance's name fields or the Firebase display name. The callback
     * hears only failures, and only when the region flag is on; a time mismatch again triggers
     * showExitFragment.
     */
    public void getUserInfo(Activity activity, long requestTime, String type, String projectSession, String token, String uid, QualetorSdkCallback callback) {
        SdkApi.getInstance().getUserInfo(activity, token, getLoginEventToLoginType(type), projectSession, requestTime, new OkHttpInterface.CallBack() {
            @Override
            public void onSuccess(int httpCode, Call call, Response response, Object data) {
                String dataStr = String.valueOf(data);
                if (!TextUtils.isEmpty(dataStr)) {
                    try {
                        JSONObject jsonObject = new JSONObject(dataStr);
                        JSONObject result = new JSONObject();
                        int ret = jsonObject.optInt("ret");
                        String msg = jsonObject.optString("msg");
                        if (ret != 0) {
                            JSONObject content = jsonObject.optJSONObject("content");
                            if (content != null) {
                                String token = content.optString("token");
                                content.optString("avatar_url");
                                String reg_time = content.optString("reg_time");
                                result.put("regtime", reg_time);
                                SpUtil.getInstance().saveSp(mActivity, "login_token", "login_token", token);
                                String groupCountry = content.optString("country");
                                String groupApiRegion = content.optString("api_region");
                                String displayName = content.optString("display_name");
                                IntenetUtil.setApiRegion(groupApiRegion);
                                setCountry(groupCountry);
                                // Only the visible part after the first comma goes into the local
                                // result; the header is not upgraded here.
                                if (!TextUtils.isEmpty(displayName)) {
                                    String[] displayNameHead = displayName.split(",", 2);
                                    if (displayNameHead.length == 2) {
                                        result.put("displayName", displayNameHead[1]);
                                    }
                                }
                                String invite_info = content.optString("invite_info");
                                if (!TextUtils.isEmpty(invite_info)) {
                                    String[] invitesplit = invite_info.split("_\\^", 2);
                                    if (invitesplit.length == 2) {
                                        String invite_desc = invitesplit[0];
                                        String invite_url = invitesplit[1];
                                        LogUtil.d(TAG + "Invite_desc:" + invite_desc + ",Invite_url:" + invite_url);
                                        FlowInviteUtils.setInvite_desc(invite_desc);
                                        if (!invite_url.contains("?")) {
                                            invite_url = invite_url + "?";
                                        } else {
                                            invite_url = invite_url + "&";
                                        }
                                        String invite_code = groupApiRegion + "." + EncryptUtils.getEncryptUtils().encode(uid);
                                        invite_url += ("c=" + URLEncoder.encode(invite_code));
                                        FlowInviteUtils.setInvite_url(invite_url);
                                    }

                                }
                                String notice = content.optString("notice");
                                int is_force_notice = content.optInt("is_force_notice");
                                if (!TextUtils.isEmpty(notice)) {
                                    showNoticeFragment(activity, notice, is_force_notice);
                                }
                                try {
                                    String updateUserInfoUrl = SdkUrlApi.HTTP + FlowHwSdkManager.getInstance().getFlowAppApiRegion() + SdkUrlApi.SDK_DOMAIN + "/proxygo/sdk/leaderboard/user";
                                    if (type.equals("3")) {
                                        AccessToken accessToken = FlowFacebookModel.getInstance().getAccessToken();
                                        FlowFacebookModel.getInstance().getFbFriendList(accessToken, new QualetorSdkCallback() {
                                            @Override
                                            public void onFinished(int ret, JSONObject result) {
                                                if (ret == 1) {
                                                    updateUserInfo(FlowLoginManager.this.displayName, FlowLoginManager.this.photoUrl, result.optJSONArray("list"), updateUserInfoUrl, projectSession,
                                                            FlowLeaderboardScore.getInstance().getScore());
                                                }
                                            }
                                        });
                                    }
                                } catch (Throwable e) {
                                    LogUtil.printErrMsg(TAG + "-getUserInfo", e);
                                }
                                String data2 = content.optString("data");
                                String decodeData = EncryptUtils.getEncryptUtils().decode(data2);
                                String[] split = decodeData.split("_\\^");
                                String dataStr1 = split[1];
                                String[] dataAry = dataStr1.split(",");
                                // Either check failing, a wrong echoed time or a flag other than
                                // "1", schedules the app shutdown.
                                if (!dataAry[0].equals(requestTime + "") || !dataAry[1].equals("1")) {
                                    showExitFragment(activity);
                                }
                            } else {
                                if (FlowHwSdkManager.getInstance().isUseRegion()) {
                                    callback.onFinished(0, MyCommon.failCallback(msg));
                                }
                            }
                        } else {
                            if (FlowHwSdkManager.getInstance().isUseRegion()) {
                                callback.onFinished(0, MyCommon.failCallback(msg));
                            }
                        }
                    } catch (Throwable e) {
                        if (FlowHwSdkManager.getInstance().isUseRegion()) {
                            callback.onFinished(0, MyCommon.failCallback(UIManager.getText("login fail")));
                        }
                        LogUtil.e(TAG + "getUserInfo", e);
                    }
                } else {
                    LogUtil.e(TAG + "getUserInfo", new Throwable("data is Empty"));
                    if (FlowHwSdkManager.getInstance().isUseRegion()) {
                        callback.onFinished(0, MyCommon.failCallback("login fail"));
                    }
                }
            }

            @Override
            public void onFailure(int httpCode, Call call, String e) {
                LogUtil.e(TAG + "getUserInfo", new Throwable(e));
                if (FlowHwSdkManager.getInstance().isUseRegion()) {
                    callback.onFinished(0, MyCommon.failCallback(UIManager.getText("login fail")));
                }
            }
        });

    }


    /**
     * Returns the header without the marker. Example: "FLOW!APP@#gp|US|eu,Ann" gives "gp|US|eu". A
     * name with no comma returns the whole name with every marker occurrence removed.
     */
    public String getDisplayFlowAppData(String displayName) {
        String[] displayNameAry = displayName.split(",");
        return displayNameAry[0].replace("FLOW!APP@#", "");
    }

    /**
     * Shared by both profile-update methods. It is reset to 0 after a success or after giving up,
     * so parallel updates can consume each other's retries.
     */
    int updateProfileRetryCount = 0;

    /**
     * 更新displayName
     *
     * @param firebaseUser
     * @param displayName
     */
    public void updateFirebaseDisplayName(FirebaseUser firebaseUser, String displayName) {
        // On failure the count rises, and a retry happens while it is at most 2. A first failure
        // sets 1, a second sets 2, and a third sets 3 and stops, so at most three attempts are
        // made. The last exception is logged, or a placeholder if the task has none.
        firebaseUser.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(displayName).build())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            updateProfileRetryCount = 0;
                        } else {
                            LogUtil.d(TAG + "User profile updated displayName Fail");
                            Exception exception = task.getException();
                            updateProfileRetryCount++;
                            if (updateProfileRetryCount <= 2) {
                                updateFirebaseDisplayName(firebaseUser, displayName);
                            } else {
                                updateProfileRetryCount = 0;
                                if (exception != null) {
                                    LogUtil.e(TAG + " User profile updated displayName Fail", exception);
                                } else {
                                    LogUtil.e(TAG + " User profile updated displayName Fail", new Throwable("task is Successful is false"));
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Same three-attempt retry, shared with updateFirebaseDisplayName's counter. Exceptions thrown
     * while building the request, such as Uri.parse given a null photoUrl, are caught and logged,
     * and no update is sent.
     */
    public void updateFirebaseDisplayNameAndPhotoUrl(FirebaseUser firebaseUser, String displayName, String photoUrl) {
        try {
            firebaseUser.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(displayName).setPhotoUri(Uri.parse(photoUrl)).build())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                updateProfileRetryCount = 0;
                            } else {
                                LogUtil.d(TAG + "User profile updated displayName Fail");
                                Exception exception = task.getException();
                                updateProfileRetryCount++;
                                if (updateProfileRetryCount <= 2) {
                                    updateFirebaseDisplayNameAndPhotoUrl(firebaseUser, displayName, photoUrl);
                                } else {
                                    updateProfileRetryCount = 0;
                                    if (exception != null) {
                                        LogUtil.e(TAG + "updateFirebaseDisplayNameAndPhotoUrl Fail", exception);
                                    } else {
                                        LogUtil.e(TAG + "updateFirebaseDisplayNameAndPhotoUrl Fail", new Throwable("task is Successful is false"));
                                    }
                                }
                            }
                        }
                    });

        } catch (Throwable e) {
            LogUtil.e(TAG + "updateFirebaseDisplayNameAndPhotoUrl err", e);
        }

    }

    /**
     * Before signing out, a guest account saves its uid as first_guest_uid. The next anonymous
     * login then restores that account through the stored-token flow instead of creating a new
     * user. The first pipe field of the header decides this: "FLOW!APP@#guest|US|eu,Ann" gives
     * "guest".
     */
    public void logout(Activity activity, QualetorSdkCallback callback) {
        try {
            FirebaseUser currentUser = FlowFirebaseAuth.getInstance().getFirebaseUser();
            String displayName = currentUser.getDisplayName();
            String[] displayNameAry = displayName.split(",", 2);
            // A name without a comma is only logged; the check continues with the whole name as
            // the header.
            if (displayNameAry.length < 2) {
                LogUtil.e("logoutErr", new Throwable(TAG + "logout displayNameAry length:" + displayNameAry.length + ",displayName:" + displayName));
            }
            String flowFirebaseSpecialAppData = displayNameAry[0].split("\\|")[0].replace("FLOW!APP@#", "");
            if (flowFirebaseSpecialAppData.equals("guest")) {
                // Besides saving first_guest_uid, this overwrites the shared static uid with the
                // stored login_uid.
                uid = SpUtil.getInstance().getSpData(activity, "login_uid", "login_uid");
                SpUtil.getInstance().saveSp(activity, "first_guest_uid", "first_guest_uid", uid);
            }
        } catch (Throwable e) {
            LogUtil.printErrMsg(TAG + "-logout", e);
        }

        // Kept in its own try so that a failure in the guest check above, such as a missing user
        // or name, still lets sign-out and clearing proceed. login_uid and login_token are
        // emptied, but first_guest_uid is kept.
        try {
            GoogleLoginModel.getInstance().logout();
            FlowFacebookModel.getInstance().logout();
            FlowFirebaseAuth.getInstance().logOut();
            SpUtil.getInstance().saveSp(activity, "login_uid", "login_uid", "");
            SpUtil.getInstance().saveSp(activity, "login_token", "login_token", "");
            JSONObject obj = new JSONObject();
            obj.put("ret", 1);
            obj.put("msg", "success");
            callback.onFinished(1, obj);
        } catch (Throwable e) {
            LogUtil.printErrMsg(TAG + "-logout", e);
        }

    }

    /**
     * Facebook results go to the share handler while a share is in progress, and to the login
     * handler otherwise. Google always receives the result too, so each model must ignore request
     * codes it does not own. Any exception is swallowed.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            if (FlowFacebookModel.getInstance() != null) {
                if (!FlowFacebookModel.getInstance().isShare()) {
                    FlowFacebookModel.getInstance().onActivityResult(requestCode, resultCode, intent);
                } else {
                    FlowFacebookModel.getInstance().onShareActivityResult(requestCode, resultCode, intent);
                }
            }
            if (GoogleLoginModel.getInstance() != null) {
                GoogleLoginModel.getInstance().onActivityResult(requestCode, resultCode, intent);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Maps the numeric login type to the name sent to the server and to analytics. "4" and "5"
     * both become "guest". Unknown types return "", and a null type throws NullPointerException
     * from the switch.
     */
    public String getLoginEventToLoginType(String type) {
        String user_type = "";
        switch (type) {
            case "2"://google登录
                user_type = "gp";
                break;
            case "3"://facebook登录
                user_type = "fb";
                break;
            case "4"://匿名登录
                user_type = "guest";
                break;
            case "5"://匿名登录
                user_type = "guest";
                break;
            case "6"://firebase用户token登录
                user_type = "firebase";
                break;
            case "7"://flowapp登录
                user_type = "ftoken";
                break;
        }
        return user_type;
    }

    /**
     * Retry counter for getTokenId. It is reset on success and after the last failure, and it is
     * shared by every concurrent call.
     */
    private int tokenIdCount = 0;

    public void getTokenId(FirebaseUser firebaseUser, QualetorSdkCallback callback) {
        if (firebaseUser == null) {
            callback.onFinished(0, MyCommon.failCallback("user为空"));
            return;
        }
        LogUtil.d(TAG + "getTokenId start");
        // getIdToken(true) forces a refresh from Firebase instead of returning a cached token. A
        // failure while building the JSON result is swallowed, and the callback is then never
        // called.
        firebaseUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    tokenIdCount = 0;
                    GetTokenResult result = task.getResult();
                    String idToken = result.getToken();
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("token", idToken);
                        callback.onFinished(1, obj);
                    } catch (Throwable e) {

                    }
                } else {
                    // 失败时最多重试两次
                    if (tokenIdCount < 2) {
                        LogUtil.d(TAG + "getTokenId 重试,重试次数:" + tokenIdCount);
                        tokenIdCount++;
                        getTokenId(firebaseUser, callback);

                    } else {
                        tokenIdCount = 0;
                        Exception exception = task.getException();
                        if (exception != null) {
                            LogUtil.e(TAG + "getFirebaseToken", exception);
                            callback.onFinished(0, MyCommon.failCallback(exception.toString()));
                        } else {
                            LogUtil.e(TAG + "getFirebaseToken", new Throwable("exception is null"));
                            callback.onFinished(0, MyCommon.failCallback("getTokenId isSuccessful is false"));
                        }

                    }

                }
            }
        });
    }

    /**
     * Returns the trimmed second caret field of APP_PARAM_1. "a^ gp,fb " gives "gp,fb", "^gp"
     * gives "gp", and "^", "a^" or a value with no caret give "".
     */
    public String getLoginParam() {
        String channelXml = MyCommon.getChannelXml(QualetorApplication.getApp(), "APP_PARAM_1");
        if (!TextUtils.isEmpty(channelXml) && !channelXml.equals("^") && channelXml.indexOf("^") != -1) {
            String[] split = channelXml.split("\\^");
            if (split.length > 1) {
                return split[1].trim();
            }
        }
        return "";
    }

    /**
     * Logs in with the server token stored under login_token, set by tokenLogin, getUserInfo or
     * firebaseAnonymouslyLogin. The server swaps it for a Firebase custom token, which
     * firebaseCustomLogin then uses. An empty stored token fails at once with ret 2 and no
     * request.
     */
    public void serviceTokenLogin(Activity activity, long requestTime, String type, QualetorLoginCallback callback) {
        String token = SpUtil.getInstance().getSpData(activity, "login_token", "login_token");
        if (TextUtils.isEmpty(token)) {
            LogUtil.e("serviceTokenLogin", new Throwable("无 token 调用token登录,直接返回失败"));
            callback.onLoginFinished(2, MyCommon.failCallback("login Fail"));
        } else {
            SdkApi.getInstance().tokenLogin(activity, token, type, requestTime, new OkHttpInterface.CallBack() {
                @Override
                public void onSuccess(int httpCode, Call call, Response response, Object data) {
                    String dataStr = String.valueOf(data);
                    if (!TextUtils.isEmpty(dataStr)) {
                        try {
                            JSONObject jsonObject = new JSONObject(dataStr);
                            int ret = jsonObject.optInt("ret");
                            String msg = jsonObject.optString("msg");
                            // ret 2 marks a login the server or the stored data refused: no token,
                            // ret 0, missing content or an empty body. ret 0 marks a parse error
                            // or a network failure. A server ret other than 0 or 1 leaves the
                            // callback uncalled.
                            if (ret == 0) {
                                callback.onLoginFinished(2, MyCommon.failCallback(msg));
                            } else if (ret == 1) {
                                JSONObject content = jsonObject.optJSONObject("content");
                                if (content != null) {
                                    // A missing firebase_custom_token becomes "", which is still
                                    // passed on to the Firebase sign-in; its failure path then
                                    // reports ret 0.
                                    String firebase_custom_token = content.optString("firebase_custom_token", "");
                                    firebaseCustomLogin(activity, firebase_custom_token, callback);

                                } else {
                                    LogUtil.e(TAG + "serviceTokenLogin", new Throwable("content is null data:" + dataStr));
                                    callback.onLoginFinished(2, MyCommon.failCallback("loginFail"));
                                }
                            }

                        } catch (Throwable e) {
                            callback.onLoginFinished(0, MyCommon.failCallback("loginFail"));
                            LogUtil.e(TAG + "serviceTokenLogin", e);
                        }
                    } else {
                        LogUtil.e(TAG + "serviceTokenLogin", new Throwable("data is null"));
                        callback.onLoginFinished(2, MyCommon.failCallback("loginFail"));
                    }
                }

                @Override
                public void onFailure(int httpCode, Call call, String e) {
                    callback.onLoginFinished(0, MyCommon.failCallback(e));
                    LogUtil.e(TAG + "serviceTokenLogin", new Throwable(e));
                }
            });
        }
    }

    /**
     * 5秒后关闭页面并结束进程,同时上报异常信息
     */
    public void showExitFragment(Activity activity) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread. After 5000 ms the activity is finished and the process
        // is killed.
        if (activity == null) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            public void run() {
                activity.finish();
                int i = android.os.Process.myPid();
                if (i != 0) {
                    android.os.Process.killProcess(i);
                }
            }
        }, 5000);

        // During the delay, an error event with the package name and the signing-certificate MD5
        // is sent to both analytics backends. Failures here are ignored.
        try {
            String packageName = MyCommon.getPackageName(QualetorApplication.getApp());
            String app_sign = DeviceInfoModel.getInstance().getSignMd5Str(QualetorApplication.getApp());
            JSONObject jsonObject = new JSONObject();
            String str = "异常 p:" + packageName + ",s:" + app_sign;
            jsonObject.put("name", "uploadErrParam2");
            jsonObject.put("msg", str);
            FlowAnalytics.getInstance().errEvent("uploadErrParam2", str);
            FlowFirebaseAnalytics.getInstance().uploadCustomEvent("error", jsonObject.toString());

        } catch (Throwable e) {

        }
    }

    /**
     * A null activity shows nothing. Back press is disabled, and is_force_notice is passed through
     * for the fragment to use; errors while showing are swallowed.
     */
    public void showNoticeFragment(Activity activity, String content, int is_force_notice) {
        if (activity == null) {
            return;
        }
        try {
            Bundle info = new Bundle();
            info.putString("content", content);
            info.putInt("is_force_notice", is_force_notice);
            FlowNoticeFragment flowNoticeFragment = new FlowNoticeFragment();
            flowNoticeFragment.setBackPressEnabled(false);
            flowNoticeFragment.setBundleInfo(info);
            flowNoticeFragment.showAllowingStateLoss(activity.getFragmentManager(), "");
        } catch (Throwable e) {
        }
    }

    /**
     * Country is kept only in preferences under "country", written from the server's profile
     * response, so it survives restarts; write errors are ignored.
     */
    public void setCountry(String country) {
        try {
            SpUtil.getInstance().saveSp(QualetorApplication.getApp(), "country", "country", country);
        } catch (Throwable e) {
        }
    }

    /**
     * Falls back to "" if reading preferences throws; otherwise it returns whatever SpUtil gives
     * for a missing key.
     */
    public String getCountry() {
        String country = "";
        try {
            country = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "country", "country");
        } catch (Throwable e) {
        }
        return country;
    }
    /**
     * The quit dialog's result is passed to the caller's callback unchanged. If the dialog cannot
     * be shown, the error is swallowed and the callback is not called.
     */
    public void showExitView(Activity activity, QualetorSdkCallback callback) {
        try {
            QuitFragment quitFragment = new QuitFragment();
            quitFragment.setViewType("quiteView");
            quitFragment.setBackPressEnabled(false);
            quitFragment.setCallBack(new QualetorSdkCallback() {
                @Override
                public void onFinished(int ret, JSONObject result) {
                    callback.onFinished(ret, result);
                }
            });
            quitFragment.showAllowingStateLoss(activity.getFragmentManager(), "");
        } catch (Throwable e) {
        }
    }

    /**
     * Runs the Play in-app review in two steps, a request and then a launch. The callback is
     * called only after the launch finishes. A failed request is just logged, and the callback is
     * never called. The launch task completes whether or not the review sheet was actually shown,
     * so ret 1 means the flow ended, not that a rating was given.
     */
    public void showGoogleReview(Activity activity, QualetorSdkCallback callback) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        com.google.android.play.core.tasks.Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new com.google.android.play.core.tasks.OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(com.google.android.play.core.tasks.Task<ReviewInfo> reviewInfoTask) {
                if (reviewInfoTask.isSuccessful()) {
                    ReviewInfo reviewInfo = reviewInfoTask.getResult();
                    reviewInfo.describeContents();
                    com.google.android.play.core.tasks.Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new com.google.android.play.core.tasks.OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(com.google.android.play.core.tasks.Task<Void> task) {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                if (task.isSuccessful()) {
                                    LogUtil.d(TAG + "launchReviewSuccess");
                                    jsonObject.put("ret", 1);
                                    jsonObject.put("msg", "success");
                                    callback.onFinished(1,jsonObject);
                                } else {
                                    LogUtil.e(TAG + "launchReviewFlowException", task.getException());
                                    jsonObject.put("ret", 0);
                                    jsonObject.put("msg", "fail");
                                    callback.onFinished(0,jsonObject);
                                }
                            } catch (Throwable e) {
                            }

                        }
                    });
                } else {
                    LogUtil.e(TAG + "showGoogleRequestReviewException", reviewInfoTask.getException());
                }
            }
        });
    }

    /**
     * Returns a JSON string of the cached name, photo and stored country, or "" if building it
     * fails.
     */
    public String getUserInfo() {
        try {
            JSONObject result = new JSONObject();
            result.put("displayName", displayName);
            result.put("photoUrl", photoUrl);
            result.put("country", getCountry());
            return result.toString();
        } catch (Throwable e) {
        }
        return "";
    }

    /**
     * data must be a JSON string with displayName and photoUrl; empty data throws and is only
     * logged. A tagged Firebase name keeps its header and gets the new visible part:
     * "FLOW!APP@#gp|US|eu,Ann" with "Bob" becomes "FLOW!APP@#gp|US|eu,Bob". Untagged or empty
     * names are left as they are. The leaderboard update is sent either way, without a friend
     * list.
     */
    public void updateUserInfo(String data,String url) {
        try {
            if(TextUtils.isEmpty(data)){
                throw new Exception("updateUserInfo 传进来的data 为空");
            }
            JSONObject jsonObject = new JSONObject(data);

            String displayName = jsonObject.optString("displayName");
            String photoUrl = jsonObject.optString("photoUrl");
            FirebaseUser firebaseUser = FlowFirebaseAuth.getInstance().getFirebaseUser();
            if (firebaseUser != null) {
                String displayName1 = firebaseUser.getDisplayName();
                if (displayName1 != null && !TextUtils.isEmpty(displayName1)) {
                    if (displayName1.startsWith("FLOW!APP@#")) {
                        String[] displayName2 = displayName1.split(",", 2);
                        String user_group_displayName = displayName2[0] + "," + displayName;
                        updateFirebaseDisplayNameAndPhotoUrl(firebaseUser, user_group_displayName, photoUrl);
                    }
                }
            }
            updateUserInfo(displayName, photoUrl, null,url,FlowFirebaseAnalytics.getInstance().getProjectId(),
                    FlowLeaderboardScore.getInstance().getScore());
        } catch (Throwable e) {
            LogUtil.e(TAG + "updateUserInfo err", e);
        }
    }

    /**
     * Sends the profile and score to the given leaderboard URL. ret 1 with redirect_api_region
     * rebuilds the URL as HTTP + region + "-" + SDK_DOMAIN and resends the same payload. This
     * repeats for as long as the server keeps redirecting. A null body, ret 0 or any other ret is
     * only logged, and no caller is notified.
     */
    public void updateUserInfo(String displayName, String photoUrl, JSONArray jsonArray,String url,String projectId,long score) {
        SdkApi.getInstance().updateUserInfo(displayName, photoUrl, jsonArray, url, projectId, score, new OkHttpInterface.CallBack() {

            @Override
            public void onSuccess(int httpCode, Call call, Response response, Object data) {
                LogUtil.d(TAG + "updateUserInfo Success");
                try {
                    if (data != null) {
                        JSONObject obj = new JSONObject(String.valueOf(data));
                        int ret = obj.optInt("ret");
                        String msg = obj.optString("msg");
                        if (ret == 0) {
                            throw new Exception(TAG + "updateUserInfo请求成功,ret=0,msg:" + msg);
                        } else if (ret == 1) {
                            JSONObject content = obj.optJSONObject("content");
                            if (content != null) {
                                String redirect_api_region = content.optString("redirect_api_region");
                                if (!TextUtils.isEmpty(redirect_api_region)) {
                                    String updateUserInfoUrl = SdkUrlApi.HTTP + redirect_api_region + "-"  + SdkUrlApi.SDK_DOMAIN + "/proxygo/sdk/leaderboard/user";
                                    updateUserInfo(displayName, photoUrl, jsonArray, updateUserInfoUrl,projectId,score);
                                }
                            }
                        } else {
                            throw new Exception(TAG + "updateUserInfo请求成功,ret非0与1,msg:" + msg);
                        }
                    } else {
                        throw new Exception(TAG + "updateUserInfo 请求成功 返回data 为null");
                    }
                } catch (Throwable e) {
                    LogUtil.e(TAG + "updateUserInfo 请求成功处理 err", e);
                }


            }

            @Override
            public void onFailure(int httpCode, Call call, String e) {
                LogUtil.e(TAG + "updateUserInfo err", new Throwable(e));
            }
        });
    }

}
