/*
 * Runs Google Play Games sign-in, hands the signed-in account to Firebase, and turns the resulting
 * Firebase user into the login result the SDK reports. init must run first, because it builds the
 * sign-in client and keeps the activity that later listeners and calls use. login and loginGoogle
 * each try a silent sign-in and fall back to the interactive chooser; the chooser's result comes
 * back through onActivityResult, routed by request code. handleSignInResult then either links the
 * account to the current Firebase user or signs in with it, and googleLogin builds the uid, token
 * and profile JSON, stores them and requests server user info. Callbacks and the isLogin flag live
 * in fields of the one shared instance, so each new call replaces what an earlier, unfinished call
 * had set.
 */
package com.qualetor.sdk.login.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.Encrypt1;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseUserMetadata;
import com.google.firebase.auth.UserInfo;
import com.qualetor.sdk.analytics.AnalyticsModel.FlowFirebaseAnalytics;
import com.qualetor.sdk.analytics.AnalyticsUtils;
import com.qualetor.sdk.commom.DeviceInfo;
import com.qualetor.sdk.commom.EncryptUtils;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.SpUtil;
import com.qualetor.sdk.commom.TimeUtil;
import com.qualetor.sdk.login.manager.FlowLoginManager;
import com.qualetor.sdk.login.manager.SwitchAccountManager;
import com.qualetor.sdk.manager.FlowHwSdkManager;
import com.qualetor.sdk.netword.IntenetUtil;
import com.qualetor.sdk.statistics.interf.QualetorFirebaseAuthCallback;
import com.qualetor.sdk.statistics.interf.QualetorLoginCallback;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;
import com.qualetor.sdk.statistics.interf.QualetorSdkGpLoginCallback;
import com.qualetor.sdk.ui.UIManager;
import com.safedk.android.utils.Logger;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/**
 * Google 登录.
 *
 */
public class GoogleLoginModel {

    private static final String TAG = "[GoogleLoginModel]";
    private Activity mActivity;
    /**
     * Eagerly created single instance; all callers share its fields, so overlapping logins
     * overwrite each other's callbacks and mode.
     */
    private static GoogleLoginModel instance = new GoogleLoginModel();
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code for the interactive chooser started by login; onActivityResult sends results
     * with this code to handleSignInResult.
     */
    private int RC_SIGN_IN = 1100;
    /**
     * 谷歌绑定请求码
     */
    private int RC_GP_LINK =1101;
    /**
     * Set by login and read by every later step of that flow, including the asynchronous Firebase
     * callbacks; it stays null until login is first called.
     */
    private QualetorLoginCallback loginCallback = null;
    /**
     * Set by loginGoogle and used only by handleLinkResult.
     */
    private QualetorSdkGpLoginCallback gpLoginCallback = null;

    /**
     * Set by the caller of login: true makes handleSignInResult sign in to Firebase with the
     * account, false makes it link the account to the current Firebase user.
     */
    private boolean isLogin = false;
    /**
     * Passed as the server client id so that the signed-in account carries a server auth code,
     * which the Firebase link and sign-in steps consume.
     */
    private String googleWebClientId;
    public static GoogleLoginModel getInstance() {
        return instance;
    }


    /**
     * Must run before login, loginGoogle or onActivityResult, which use mGoogleSignInClient and
     * mActivity without a null check; any exception here is only logged and leaves those fields
     * unset.
     */
    public void init(Activity activity) {
        try {

            // activity.getString takes a resource id, so the id is looked up by resource name
            // first; any exception skips the client setup below.
            googleWebClientId = activity.getString(UIManager.getString(activity, "flow_google_web_client_id"));
            LogUtil.d(TAG+"google_client_secret:"+googleWebClientId);
            mActivity = activity;
            // DEFAULT_GAMES_SIGN_IN asks for a Play Games sign-in, and requestServerAuthCode adds
            // the one-time code that firebaseLink and firebaseAuthWithPlayGames receive.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestServerAuthCode(googleWebClientId).build();
            mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        } catch (Throwable throwable) {
            LogUtil.e(TAG+"init", throwable);
        }
    }

    /**
     * 谷歌账号绑定登录, 结果通过 gpLoginCallback 返回
     * @param activity
     * @param gpLoginCallback
     */
    public void loginGoogle(final Activity activity, QualetorSdkGpLoginCallback gpLoginCallback) {

        // Replaces the callback of any earlier loginGoogle call; the result arrives later, either
        // from the silent attempt or through onActivityResult with RC_GP_LINK.
        this.gpLoginCallback = gpLoginCallback;
        // The listener is scoped to mActivity from init, not to the activity argument, so Play
        // Services drops it if that activity stops before the task completes.
        Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
        task.addOnCompleteListener(mActivity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    LogUtil.d("Google login Success");

                    handleLinkResult(task);
                    return;
                }
                LogUtil.d("Google login Fail:" + task.getException().getMessage());

                // When the silent attempt fails, for example because the user has not signed in
                // before, the interactive chooser opens; its result reaches the host activity,
                // which must forward it to onActivityResult.
                try {
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    startActivityForResult(activity, signInIntent, RC_GP_LINK);

                } catch (Throwable throwable) {
                    LogUtil.e(TAG+"login", throwable);
                }

            }
        });
    }

    /**
     * Same silent-then-interactive flow as loginGoogle, but it uses RC_SIGN_IN so the account ends
     * in handleSignInResult; isLogin is stored first because that handler reads it to pick the
     * Firebase path.
     */
    public void login(final Activity activity, boolean isLogin, QualetorLoginCallback loginCallback) {

        this.loginCallback = loginCallback;
        this.isLogin = isLogin;
        Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
        task.addOnCompleteListener(mActivity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    LogUtil.d("Google login Success");

                    handleSignInResult(task);
                    return;
                }
                LogUtil.d("Google login Fail:" + task.getException().getMessage());

                try {
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    startActivityForResult(activity, signInIntent, RC_SIGN_IN);

                } catch (Throwable throwable) {
                    LogUtil.e(TAG+"login", throwable);
                }

            }
        });
    }

    /**
     * Launches on the given activity so that its onActivityResult receives the request code; a
     * null intent returns without launching, so no result arrives for that attempt.
     */
    private static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * google 登录返回
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each request code is checked on its own and any other code is ignored; an exception
        // escaping the handlers is only logged, so no callback hears about it.
        try {
            if (requestCode == RC_SIGN_IN) {
                // Wraps the returned intent in a completed task; a cancelled or failed chooser
                // yields a failed task, which the handler's getResult turns into an exception.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
            }
            if (requestCode == RC_GP_LINK) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleLinkResult(task);
            }
        } catch (Throwable throwable) {
            LogUtil.e(TAG+"onActivityResult", throwable);
        }
    }

    /**
     * 谷歌绑定结果处理
     * @param completedTask
     */
    private void handleLinkResult(Task<GoogleSignInAccount> completedTask) {
        // Reports a link attempt's account to gpLoginCallback with code 1; it does not contact
        // Firebase itself, and linkGoogle is the method that links a given account.
        JSONObject loginInfo = new JSONObject();
        String msg = "";
        try {
            // getResult(ApiException.class) rethrows a failed task's ApiException, so failures
            // such as a cancelled chooser go to the catch below.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                //游戏弹窗显示在当前窗口上
                Games.getGamesClient(mActivity, account).setViewForPopups(mActivity.getWindow().getDecorView());

                String displayName = account.getDisplayName();
                String givenName = account.getGivenName();
                String familyName = account.getFamilyName();
                String email = account.getEmail();
                String id = account.getId();
                String serverAuthCode = account.getServerAuthCode();
                String idToken = account.getIdToken();
                if (!TextUtils.isEmpty(email)) {
                    msg = email;
                } else {
                    if (!TextUtils.isEmpty(displayName)) {
                        msg = displayName + "(" + id + ")";
                    }
                }
                gpLoginCallback.onSuccess(1,account);
            } else {
                LogUtil.e("\u8c37\u6b4c\u767b\u5f55\u5931\u8d25", new Throwable("account\u8fd4\u56de\u4e3anull"));
                gpLoginCallback.onFail(completedTask.getException());
            }

        } catch (Throwable throwable) {
            if (null != gpLoginCallback) {
                String exception = throwable.getMessage();
                if (null != exception) {
                    if (exception.contains(GoogleSignInStatusCodes.SIGN_IN_CANCELLED + "")) {
                        exception = UIManager.getText("flow_os_sign_in_cancel");
                    } else if (exception.contains(GoogleSignInStatusCodes.SIGN_IN_FAILED + "")) {
                        exception = UIManager.getText("flow_os_sign_in_fail");
                    } else if (exception.contains(GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS + "")) {
                        exception = UIManager.getText("flow_os_sign_in_fail");
                    }
                }
                gpLoginCallback.onFail(completedTask.getException());
            }
            LogUtil.e(TAG+"handleSignInResult", throwable);
        }
    }

    /**
     * Unpacks the account from a login attempt and continues on the Firebase path chosen by
     * isLogin; every failure reaches loginCallback with code 0.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        JSONObject loginInfo = new JSONObject();
        String msg = "";
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                //游戏弹窗显示在当前窗口上
                Games.getGamesClient(mActivity, account).setViewForPopups(mActivity.getWindow().getDecorView());

                String displayName = account.getDisplayName();
                String givenName = account.getGivenName();
                String familyName = account.getFamilyName();
                String email = account.getEmail();
                String id = account.getId();
                String serverAuthCode = account.getServerAuthCode();
                String idToken = account.getIdToken();
                if (!TextUtils.isEmpty(email)) {
                    msg = email;
                } else {
                    if (!TextUtils.isEmpty(displayName)) {
                        msg = displayName + "(" + id + ")";
                    }
                }
                // Linking is the path when isLogin is false; a failed link can still fall back to
                // a full sign-in during an account switch.
                if (!isLogin) {
                    firebaseLinkGoogle(account);
                    return;
                }
                firebaseAuthWithPlayGames(account);
            } else {
                LogUtil.e("\u8c37\u6b4c\u767b\u5f55\u5931\u8d25", new Throwable("account\u8fd4\u56de\u4e3anull"));
                // A null account is reported as code 0 with an empty JSON object.
                loginCallback.onLoginFinished(0, loginInfo);
            }

        } catch (Throwable throwable) {
            if (null != loginCallback) {
                String exception = throwable.getMessage();
                if (null != exception) {
                    // The status code is matched as digits inside the exception message, and the
                    // first match swaps in localized text; SIGN_IN_FAILED and
                    // SIGN_IN_CURRENTLY_IN_PROGRESS share the same fail text, while other messages
                    // pass through unchanged and a null message stays null.
                    if (exception.contains(GoogleSignInStatusCodes.SIGN_IN_CANCELLED + "")) {
                        exception = UIManager.getText("flow_os_sign_in_cancel");
                    } else if (exception.contains(GoogleSignInStatusCodes.SIGN_IN_FAILED + "")) {
                        exception = UIManager.getText("flow_os_sign_in_fail");
                    } else if (exception.contains(GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS + "")) {
                        exception = UIManager.getText("flow_os_sign_in_fail");
                    }
                }
                loginCallback.onLoginFinished(0, MyCommon.failCallback(exception));
            }
            LogUtil.e(TAG+"handleSignInResult", throwable);
        }
    }

    /***
     * 将谷歌账号绑定到当前 firebase 用户
     */
    public void linkGoogle(Activity activity, GoogleSignInAccount account, QualetorFirebaseAuthCallback firebaseAuthCallback) {
        // Links the account's server auth code to the current Firebase user and relays the outcome
        // unchanged; unlike firebaseLinkGoogle, it does not continue into googleLogin and does not
        // touch the stored callbacks.
        FlowFirebaseAuth.getInstance().firebaseLink(activity, "2", account.getServerAuthCode(), new QualetorFirebaseAuthCallback() {
            @Override
            public void onSuccess(FirebaseUser firebaseUser) {
                firebaseAuthCallback.onSuccess(firebaseUser);
            }

            @Override
            public void onFail(Exception e) {
                firebaseAuthCallback.onFail(e);
            }
        });
    }

    /**
     * After a successful link, the linked Firebase user goes through googleLogin(FirebaseUser),
     * which reports to loginCallback.
     */
    public void firebaseLinkGoogle(GoogleSignInAccount acct) {
        FlowFirebaseAuth.getInstance().firebaseLink(mActivity, "2", acct.getServerAuthCode(), new QualetorFirebaseAuthCallback() {
            @Override
            public void onSuccess(FirebaseUser firebaseUser) {
                LogUtil.d(TAG+"firebaseLinkGoogle FirebaseUser uid:" + firebaseUser.getUid());
                LogUtil.d(TAG+"firebaseLinkGoogle FirebaseUser DisplayName:" + firebaseUser.getDisplayName());
                for (UserInfo profile : firebaseUser.getProviderData()) {
                    LogUtil.d(TAG+"firebaseLinkGoogle FirebaseUser ProviderId:" + profile.getProviderId());
                }
                googleLogin(firebaseUser);
            }

            @Override
            public void onFail(Exception exception) {
                LogUtil.d(TAG+"firebaseLinkGoogle onFail exception:" + exception.toString());
                // Outside an account switch, a failed link is reported to loginCallback. During a
                // switch, the same account is retried as a full Play Games sign-in, which reports
                // to loginCallback.
                if (SwitchAccountManager.getInstance().isChange()) {
                    firebaseAuthWithPlayGames(acct);
                } else if (loginCallback != null) {
                    loginCallback.onLoginFinished(0, MyCommon.failCallback(exception.getMessage()));
                }
            }
        });
    }

    /**
     * Signs in to Firebase with the Play Games account; success continues in
     * googleLogin(FirebaseUser), and failure reports code 0 to loginCallback when it is set.
     */
    private void firebaseAuthWithPlayGames(GoogleSignInAccount acct) {
        LogUtil.d(TAG+"firebaseAuthWithPlayGames:" + acct.getId());
        FlowFirebaseAuth.getInstance().firebaseAuthWithPlayGames(mActivity, acct, new QualetorFirebaseAuthCallback() {
            @Override
            public void onSuccess(FirebaseUser firebaseUser) {
                googleLogin(firebaseUser);
            }

            @Override
            public void onFail(Exception exception) {
                if (loginCallback != null) {
                    loginCallback.onLoginFinished(0, MyCommon.failCallback(exception.getMessage()));
                }
            }
        });
    }

    /**
     * Builds the same uid, token and profile data as googleLogin(FirebaseUser), but uses the
     * passed activity and callback instead of the stored ones and reports ret 2 with the token
     * under token; preferences and analytics are updated even when the callback is null.
     */
    public void googleLogin(Activity activity,FirebaseUser firebaseUser, QualetorSdkCallback flowOnSdkCallback) {

        String displayName = firebaseUser.getDisplayName();
        String email = firebaseUser.getEmail();


        String third_id = "";

        Uri photoUrl = firebaseUser.getPhotoUrl();
        try {

            List<? extends UserInfo> providerData = firebaseUser.getProviderData();
            String photoUrlStr = "";
            for (int i = 0; i < providerData.size(); i++) {
                UserInfo profile = providerData.get(i);
                String providerId = profile.getProviderId();
                LogUtil.d(TAG + "Provider DisplayName:" + profile.getDisplayName());
                LogUtil.d(TAG + "Provider Uid:" + profile.getUid());
                LogUtil.d(TAG + "Provider Email:" + profile.getEmail());
                LogUtil.d(TAG + "Provider PhotoUrl:" + profile.getPhotoUrl());
                LogUtil.d(TAG + "Provider EmailVerified:" + profile.isEmailVerified());
                LogUtil.d(TAG + "Provider ProviderId:" + profile.getProviderId());

                // third_id ends as the uid of the last provider entry other than firebase; unlike
                // the other overload, any provider counts here.
                if (!profile.getProviderId().equals("firebase")) {
                    String uid = profile.getUid();
                    LogUtil.d(TAG+"third_id:" + uid);
                    third_id = uid;
                }
            }

            String uid = firebaseUser.getUid();
            // Prefixes the Firebase uid with f: after URL-encoding it, and keeps a uid that
            // already starts with f: as it is, so it is never prefixed twice; for example abc
            // becomes f:abc.
            if (!uid.startsWith("f:")) {
                uid = "f:" + URLEncoder.encode(uid, "utf-8");
            }
            new Encrypt1();
            // The session token is the text uid&appId encoded by EncryptUtils and marked with an
            // x: prefix; the uid and the token are saved to shared preferences below.
            String token = EncryptUtils.getEncryptUtils().encode(uid + "&" + MyCommon.getAppID(activity));
            token = "x:" + token;

            LogUtil.d(TAG+"Firebase Token created");
            JSONObject lastloginInfo = new JSONObject();

            lastloginInfo.put("ret", 2);
            lastloginInfo.put("msg", "success");
            lastloginInfo.put("uid", uid);
            lastloginInfo.put("photoUrl", photoUrl);
            lastloginInfo.put("token", token);
            SpUtil.getInstance().saveSp(activity, "login_uid", "login_uid", uid);
            SpUtil.getInstance().saveSp(activity, "login_token", "login_token", token);

            FlowFirebaseAnalytics.getInstance().setUserId(uid);
            FlowLoginManager.getInstance().setUid(uid);

            // A name without the FLOW!APP@# marker is rewritten on the Firebase user as
            // FLOW!APP@#gp,<name> (or FLOW!APP@#gp, when empty) while the raw name is reported; a
            // marked name applies its region and is reduced to its second comma field.
            if (TextUtils.isEmpty(displayName)) {
                FlowLoginManager.getInstance().updateFirebaseDisplayName(firebaseUser, "FLOW!APP@#gp,");
            } else if (displayName != null) {
                if (!displayName.contains("FLOW!APP@#")) {
                    String flowDisplayName = "FLOW!APP@#gp" + "," + displayName;
                    FlowLoginManager.getInstance().updateFirebaseDisplayName(firebaseUser, flowDisplayName);
                } else {
                    // getDisplayFlowAppData returns pipe-separated fields; a third field, when
                    // present, sets the API region used by later requests.
                    String[] spDisplayNameAppIdStr = FlowLoginManager.getInstance().getDisplayFlowAppData(displayName).split("\\|");
                    if (spDisplayNameAppIdStr.length > 2) {
                        //设置API区域
                        IntenetUtil.setApiRegion(spDisplayNameAppIdStr[2]);
                    }
                    // Keeps only the text between the first and second commas, so FLOW!APP@#gp,Ann
                    // gives Ann, FLOW!APP@#gp,Ann,Lee also gives Ann, and a name with no comma
                    // gives an empty string.
                    String[] displayNames = displayName.split(",");
                    if (displayNames.length >= 2) {
                        displayName = displayNames[1];
                    } else {
                        displayName = "";
                    }

                }
            }

            lastloginInfo.put("displayName", displayName);
            // photoUrl was first put as a Uri object; here it is replaced by a string, which is
            // empty when the Uri is missing or prints as null.
            if (photoUrl == null) {
                lastloginInfo.put("photoUrl", "");
            } else {
                String photo = photoUrl.toString();
                if (TextUtils.isEmpty(photo) || photo.equals("null")) {
                    lastloginInfo.put("photoUrl", "");
                } else {
                    photoUrlStr = photoUrl.toString();
                    lastloginInfo.put("photoUrl", photoUrlStr);
                }
            }
            // regtime is the account creation time in epoch milliseconds; an account created less
            // than 180000 ms ago also sends a sign-up event before the login event, so one created
            // 60000 ms ago sends both.
            FirebaseUserMetadata metadata = firebaseUser.getMetadata();
            if (metadata != null) {
                long creationTimestamp = metadata.getCreationTimestamp();
                lastloginInfo.put("regtime", creationTimestamp);
                long diffTime = System.currentTimeMillis() - creationTimestamp;
                if (diffTime < 3*60 * 1000) {
                    //小于3分钟!,注册事件上报!
                    LogUtil.d(TAG+"upload sign up start");
                    AnalyticsUtils.getInstance().signUpEvent("gp",third_id, creationTimestamp + "", photoUrlStr, displayName, DeviceInfo.getDeviceLanguage());
                }
                AnalyticsUtils.getInstance().loginEvent("gp",third_id, displayName, photoUrlStr, DeviceInfo.getDeviceLanguage(), "" + creationTimestamp);
            }

            // The local result goes out at once; the same callback is then handed to getUserInfo
            // after an asynchronous id-token request.
            if (flowOnSdkCallback != null) {
                lastloginInfo.put("country", FlowLoginManager.getInstance().getCountry());
                lastloginInfo.put("api_region", IntenetUtil.getApiRegion());
                flowOnSdkCallback.onFinished(2, lastloginInfo);
                TimeUtil.unixTime();

                // The anonymous callback can only capture effectively final locals, and uid is
                // reassigned above, so it is copied here first.
                String finalUid = uid;
                FlowLoginManager.getInstance().getTokenId(firebaseUser, new QualetorSdkCallback() {
                    @Override
                    public void onFinished(int code, JSONObject info) {
                        long requestTime = TimeUtil.unixTime();
                        // Without a token (any code other than 1), user info is still requested,
                        // with an empty token.
                        if (code == 1) {
                            String tokenId = info.optString("token");
                            FlowLoginManager.getInstance().getUserInfo(activity, requestTime, "2",
                                    FlowFirebaseAnalytics.getInstance().getProjectId(), tokenId, finalUid,flowOnSdkCallback);
                        } else {
                            FlowLoginManager.getInstance().getUserInfo(activity, requestTime, "2",
                                    FlowFirebaseAnalytics.getInstance().getProjectId(), "", finalUid,flowOnSdkCallback);
                        }

                    }
                });
            }

        } catch (Throwable throwable) {
            LogUtil.e(TAG+"firebaseAuthWithPlayGames", throwable);
        }
    }

    /**
     * 谷歌登录!
     * @param firebaseUser
     */
    public void googleLogin(FirebaseUser firebaseUser) {

        // Reports to the stored loginCallback with ret 1 and the token under sid, using mActivity
        // from init for the preferences and the app id.
        String displayName = firebaseUser.getDisplayName();
        String email = firebaseUser.getEmail();
        Uri photoUrl = firebaseUser.getPhotoUrl();
        String token = "";

        firebaseUser.getIdToken(false);


        try {

            List<? extends UserInfo> providerData = firebaseUser.getProviderData();
            String third_id = "";
            String photoUrlStr = "";

            for (int i = 0; i < providerData.size(); i++) {
                UserInfo profile = providerData.get(i);
                String providerId = profile.getProviderId();

                LogUtil.d(TAG + "Provider DisplayName:" + profile.getDisplayName());
                LogUtil.d(TAG + "Provider Uid:" + profile.getUid());
                LogUtil.d(TAG + "Provider Email:" + profile.getEmail());
                LogUtil.d(TAG + "Provider PhotoUrl:" + profile.getPhotoUrl());
                LogUtil.d(TAG + "Provider EmailVerified:" + profile.isEmailVerified());
                LogUtil.d(TAG + "Provider ProviderId:" + profile.getProviderId());
                // Here only the playgames.google.com provider sets third_id, which is also stored
                // on FlowLoginManager; other non-firebase providers leave it unchanged.
                if (!profile.getProviderId().equals("firebase")) {
                    if (profile.getProviderId().equals("playgames.google.com")) {
                        String uid = profile.getUid();
                        LogUtil.d(TAG+" third_id:" + uid);
                        third_id = uid;
                        FlowLoginManager.getInstance().setThirdUid(third_id);
                    }


                }
            }


            String uid = firebaseUser.getUid();
            if (!uid.startsWith("f:")) {
                uid = "f:" + URLEncoder.encode(uid, "utf-8");
            }
            new Encrypt1();
            token = EncryptUtils.getEncryptUtils().encode(uid + "&" + MyCommon.getAppID(mActivity));
            token = "x:" + token;
            LogUtil.d(TAG+"Firebase Token created");
            JSONObject loginInfo = new JSONObject();
            loginInfo.put("ret", 1);
            loginInfo.put("msg", "success");
            loginInfo.put("uid", uid);
            loginInfo.put("photoUrl", photoUrl);
            loginInfo.put("sid", token);

            SpUtil.getInstance().saveSp(mActivity, "login_uid", "login_uid", uid);
            SpUtil.getInstance().saveSp(mActivity, "login_token", "login_token", token);

            FlowFirebaseAnalytics.getInstance().setUserId(uid);
            FlowLoginManager.getInstance().setUid(uid);

            // Same marker handling as the other overload: unmarked names are rewritten on the
            // Firebase user, and marked ones set the region and are cut to the second comma field.
            if (TextUtils.isEmpty(displayName)) {
                FlowLoginManager.getInstance().updateFirebaseDisplayName(firebaseUser, "FLOW!APP@#gp,");
            } else if (displayName != null) {
                if (!displayName.contains("FLOW!APP@#")) {
                    String flowDisplayName = "FLOW!APP@#gp" + "," + displayName;
                    FlowLoginManager.getInstance().updateFirebaseDisplayName(firebaseUser, flowDisplayName);
                } else {
                    String[] spDisplayNameAppIdStr = FlowLoginManager.getInstance().getDisplayFlowAppData(displayName).split("\\|");
                    if (spDisplayNameAppIdStr.length > 2) {
                        //设置API区域
                        IntenetUtil.setApiRegion(spDisplayNameAppIdStr[2]);
                    }

                    String[] displayNames = displayName.split(",");
                    if (displayNames.length >= 2) {
                        displayName = displayNames[1];
                    } else {
                        displayName = "";
                    }

                }
            }

            loginInfo.put("displayName", displayName);
            if (photoUrl == null) {
                loginInfo.put("photoUrl", "");
            } else {
                String photo = photoUrl.toString();
                if (TextUtils.isEmpty(photo) || photo.equals("null")) {
                    loginInfo.put("photoUrl", "");
                } else {
                    photoUrlStr = photoUrl.toString();
                    loginInfo.put("photoUrl", photoUrlStr);
                }
            }
            // Creation-time analytics follow the same three-minute rule as the other overload.
            FirebaseUserMetadata metadata = firebaseUser.getMetadata();
            if (metadata != null) {
                long creationTimestamp = metadata.getCreationTimestamp();
                loginInfo.put("regtime", creationTimestamp);

                long diffTime = System.currentTimeMillis() - creationTimestamp;
                if (diffTime < 3*60 * 1000) {
                    //小于3分钟!,注册事件上报!
                    LogUtil.d(TAG+"upload sign up start");
                    AnalyticsUtils.getInstance().signUpEvent("gp",third_id, creationTimestamp + "", photoUrlStr, displayName, DeviceInfo.getDeviceLanguage());
                }
                AnalyticsUtils.getInstance().loginEvent("gp",third_id, displayName, photoUrlStr, DeviceInfo.getDeviceLanguage(), "" + creationTimestamp);

            }

            if (loginCallback != null) {

                // When region mode is on, the immediate local result is skipped and loginCallback
                // is passed on only to the getUserInfo request below.
                if (!FlowHwSdkManager.getInstance().isUseRegion()) {
                    loginCallback.onLoginFinished(1, loginInfo);
                }


                String finalUid = uid;
                // The server user info request runs whether or not the id token was fetched, with
                // an empty token on failure.
                FlowLoginManager.getInstance().getTokenId(firebaseUser, new QualetorSdkCallback() {
                    @Override
                    public void onFinished(int code, JSONObject info) {
                        long requestTime = TimeUtil.unixTime();
                        if (code == 1) {
                            String tokenId = info.optString("token");
                            FlowLoginManager.getInstance().getUserInfo(mActivity, requestTime, "2",
                                    FlowFirebaseAnalytics.getInstance().getProjectId(), tokenId, finalUid,loginCallback);
                        } else {
                            FlowLoginManager.getInstance().getUserInfo(mActivity, requestTime, "2",
                                    FlowFirebaseAnalytics.getInstance().getProjectId(), "", finalUid,loginCallback);
                        }

                    }
                });

            }
        } catch (Throwable throwable) {
            LogUtil.e(TAG+"flow_firebaseAuthWithPlayGames", throwable);
        }
    }

    /**
     * 谷歌退出
     */
    public void logout() {

        // Does nothing before init has created the client; it signs out of Google only, leaving
        // the Firebase user and the saved uid and token untouched.
        try {
            if (null != mGoogleSignInClient) mGoogleSignInClient.signOut();
        } catch (Throwable throwable) {
            LogUtil.e(TAG+"google_logout", throwable);
        }
    }
}
