/*
 * Links extra sign-in providers ("gp" for Google Play Games, "fb" for Facebook) to the Firebase
 * user who is already signed in, reports which providers are linked, and after a link updates the
 * Firebase profile, analytics and the server session. linkAccount checks the login state and the
 * user's current providers, then hands off to linkGoogleAccount or linkFbAccount. Each runs a
 * provider sign-in and then a Firebase link, and on success calls linkFinish, which reports
 * success and then calls userInfoByLink so the server can decide whether to save a new token. When
 * a link collides with another user and isChange is set, the flow signs out of the other provider
 * and signs in to Firebase with the new account, switching accounts. The singleton keeps the last
 * isChange flag and callback, and caches the link list in a static string.
 */
package com.qualetor.sdk.login.manager;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.qualetor.sdk.analytics.AnalyticsModel.FlowAnalytics;
import com.qualetor.sdk.analytics.AnalyticsModel.FlowFirebaseAnalytics;
import com.qualetor.sdk.commom.EncryptUtils;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.SpUtil;
import com.qualetor.sdk.commom.TimeUtil;
import com.qualetor.sdk.login.model.FlowFacebookModel;
import com.qualetor.sdk.login.model.FlowFirebaseAuth;
import com.qualetor.sdk.login.model.GoogleLoginModel;
import com.qualetor.sdk.manager.FlowHwSdkManager;
import com.qualetor.sdk.netword.SdkApi;
import com.qualetor.sdk.netword.SdkUrlApi;
import com.qualetor.sdk.statistics.FlowFirebaseRemoteConfig;
import com.qualetor.sdk.statistics.FlowLeaderboardScore;
import com.qualetor.sdk.statistics.interf.QualetorFirebaseAuthCallback;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;
import com.qualetor.sdk.statistics.interf.QualetorSdkFbLoginCallback;
import com.qualetor.sdk.statistics.interf.QualetorSdkGpLoginCallback;
import com.qualetor.sdk.statistics.interf.OkHttpInterface;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class SwitchAccountManager {
    /**
     * Eagerly created singleton; every caller shares it, so isChange and callback always hold the
     * values of the most recent linkAccount call.
     */
    private static SwitchAccountManager instance = new SwitchAccountManager();
    /**
     * Overwritten at the start of every linkAccount call, even one that then fails at once;
     * exposed through isChange().
     */
    private boolean isChange = false;
    private static String TAG = "[SwitchAccountManager]";
    /**
     * Null until the first linkAccount call; afterwards holds the callback of the latest call,
     * exposed through getCallback().
     */
    private QualetorSdkCallback callback = null;
    /**
     * Process-wide cache written only by getLinkList and only with a non-empty result; once set it
     * is returned as is and never recomputed.
     */
    private static String linkList = "";

    public static SwitchAccountManager getInstance() {
        return instance;
    }

    public QualetorSdkCallback getCallback() {
        return callback;
    }

    public boolean isChange() {
        return isChange;
    }

    /**
     * Returns true at the first provider whose id contains "google" (which covers both google.com
     * and playgames.google.com) or "facebook". Returns false when no Firebase user is signed in,
     * when nothing matches, or when reading the provider data throws, since the catch below
     * swallows the error.
     */
    public boolean isBinding(){
        try {
            FirebaseUser firebaseUser = FlowFirebaseAuth.getInstance().getFirebaseUser();
            if(firebaseUser==null){
                return false;
            }
            List<? extends UserInfo> providerData = firebaseUser.getProviderData();
            // Each provider's fields are logged before it is tested, so providers after the first
            // match are never logged.
            for (int i = 0; i < providerData.size(); i++) {
                UserInfo info = providerData.get(i);
                String providerId = info.getProviderId();
                LogUtil.d(TAG + "isBinding Provider DisplayName:" + info.getDisplayName());
                LogUtil.d(TAG + "isBinding Provider Uid:" + info.getUid());
                LogUtil.d(TAG + "isBinding Provider Email:" + info.getEmail());
                LogUtil.d(TAG + "isBinding Provider PhotoUrl:" + info.getPhotoUrl());
                LogUtil.d(TAG + "isBinding Provider EmailVerified:" + info.isEmailVerified());
                LogUtil.d(TAG + "isBinding Provider ProviderId:" + providerId);
                if(providerId.contains("google")){
                    return true;
                }else if(providerId.contains("facebook")){
                    return true;
                }
            }
        }catch (Throwable e){

        }
        // Reached both when nothing matched and after a swallowed exception, so callers cannot
        // tell the two apart.
        return false;
    }
    /**
     * 获取已绑定的登录方式,如 fb,gp
     */
    public String getLinkedList(){
        // Each matching provider appends a comma plus its short code, and the leading comma is
        // removed at the end. For example, facebook.com followed by playgames.google.com gives
        // ",fb,gp", which becomes "fb,gp". Unlike isBinding, a plain google.com provider adds
        // nothing here. The result is "" when no user is signed in or nothing matches.
        StringBuilder builder = new StringBuilder();
        FirebaseUser firebaseUser = FlowFirebaseAuth.getInstance().getFirebaseUser();
        if(firebaseUser!= null) {
            List<? extends UserInfo> providerData = firebaseUser.getProviderData();
            for (int i = 0; i < providerData.size(); i++) {
                UserInfo info = providerData.get(i);
                LogUtil.d(TAG + "getLinkedList Provider DisplayName:" + info.getDisplayName());
                LogUtil.d(TAG + "getLinkedList Provider Uid:" + info.getUid());
                LogUtil.d(TAG + "getLinkedList Provider Email:" + info.getEmail());
                LogUtil.d(TAG + "getLinkedList Provider PhotoUrl:" + info.getPhotoUrl());
                LogUtil.d(TAG + "getLinkedList Provider EmailVerified:" + info.isEmailVerified());
                LogUtil.d(TAG + "getLinkedList Provider ProviderId:" + info.getProviderId());
                if(info.getProviderId().contains("facebook.com")){
                    builder.append(",fb");
                }
                if(info.getProviderId().contains("playgames.google.com")){
                    builder.append(",gp");
                }

            }
            // A non-empty builder always begins with a comma, so deleting index 0 removes only
            // that separator.
            if(!TextUtils.isEmpty(builder)) {
                builder = builder.deleteCharAt(0);
            }
        }

        return builder.toString();
    }

    /**
     * Builds the comma list of linkable login types from the remote config value, falling back to
     * FlowLoginManager's login param when the config value is empty, and drops every "guest" item.
     * For example, "guest,fb,gp" builds ",fb,gp", which is trimmed and cached as "fb,gp".
     */
    public String getLinkList(){
        if(linkList.isEmpty()){
            StringBuilder builder = new StringBuilder();
            StringBuilder loginList = new StringBuilder(FlowFirebaseRemoteConfig.getInstance().getLoginTypes());
            if(TextUtils.isEmpty(loginList.toString())){
                //使用默认值 fb guest facebook.com
                StringBuilder defaultList = new StringBuilder(FlowLoginManager.getInstance().getLoginParam());
                if(TextUtils.isEmpty(defaultList.toString())) {
                   // This default is returned without being stored in linkList, so every call
                   // while both sources are empty reads them again.
                   return "fb";
                }else{
                    String[] split = defaultList.toString().split(",");
                    for(int i=0;i<split.length;i++){
                        String item = split[i];
                        // The empty branch skips an item only on an exact match, so " guest" with
                        // a space, or "Guest", is kept.
                        if(item.equals("guest")){

                        }else {
                            builder.append(",");
                            builder.append(item);
                        }
                    }
                }
            }else{
                String[] split = loginList.toString().split(",");
                for(int i=0;i<split.length;i++){
                    String item = split[i];
                    if(item.equals("guest")){

                    }else {
                        builder.append(",");
                        builder.append(item);
                    }
                }
            }
            // Guarded because deleteCharAt(0) on an empty builder throws; when every item was
            // "guest", linkList stays "" and the next call recomputes it.
            if(builder.length() > 0) {
                linkList = builder.deleteCharAt(0).toString();
            }
        }
        return linkList;
    }


    /**
     * Every early failure reports code 0 through callback.onFinished and returns. Success is
     * reported later, from linkFinish or from the account-switch login path inside the provider
     * methods.
     */
    public void linkAccount(Activity activity, String linkType, boolean isChange, QualetorSdkCallback callback) {
        this.isChange = isChange;
        this.callback = callback;
        // Both the SDK login flag and a Firebase user are required; either one missing gives the
        // same "Please login first" result.
        if(!FlowHwSdkManager.getInstance().isLoginSuccess()){
            LogUtil.d(TAG+"linkAccount 尚未登录");
            callback.onFinished(0, MyCommon.failCallback("Please login first"));
            return;
        }
        FirebaseUser firebaseUser = FlowFirebaseAuth.getInstance().getFirebaseUser();
        if(firebaseUser==null){
            LogUtil.d(TAG+"linkAccount FirebaseUser 为空");
            callback.onFinished(0, MyCommon.failCallback("Please login first"));
            return;
        }
        List<? extends UserInfo> providerData = firebaseUser.getProviderData();
        // This local list hides the static linkList field. It holds the short codes already on the
        // user, found with the same "google"/"facebook" substring tests as isBinding.
        List<String> linkList = new ArrayList<>();
        for (int i = 0; i < providerData.size(); i++) {
            UserInfo info = providerData.get(i);
            String providerId = info.getProviderId();
            LogUtil.d(TAG + "linkAccount Provider DisplayName:" + info.getDisplayName());
            LogUtil.d(TAG + "linkAccount Provider Uid:" + info.getUid());
            LogUtil.d(TAG + "linkAccount Provider Email:" + info.getEmail());
            LogUtil.d(TAG + "linkAccount Provider PhotoUrl:" + info.getPhotoUrl());
            LogUtil.d(TAG + "linkAccount Provider EmailVerified:" + info.isEmailVerified());
            LogUtil.d(TAG + "linkAccount Provider ProviderId:" + providerId);
            if(providerId.contains("google")){
                linkList.add("gp");
            }else if(providerId.contains("facebook")){
                linkList.add("fb");
            }
        }
        // A type that is already linked is rejected with "no need to link" before any sign-in UI
        // opens.
        if(linkList.contains(linkType)){
            callback.onFinished(0, MyCommon.failCallback("no need to link"));
            return;
        }
        // Only "gp" and "fb" are handled. A null linkType throws NullPointerException at this
        // String switch.
        switch (linkType){
            case "gp":
                LogUtil.d(TAG + "linkAccount link google start");
                linkGoogleAccount(activity,isChange, callback);
                break;
            case "fb":
                LogUtil.d(TAG + "linkAccount link facebook start");
                linkFbAccount(activity,isChange,  callback);
                break;
            // Any other non-null type ends here with a failure callback whose message says the
            // bind failed because the type is unknown.
            default:
                LogUtil.d(TAG + "linkAccount 绑定失败,没有该绑定类型,type:"+linkType);
                callback.onFinished(0, MyCommon.failCallback("linkAccount 绑定失败,没有该绑定类型"));
        }
    }

    /**
     * Runs in two stages: fbLink obtains a Facebook access token, then linkFacebook attaches that
     * token to the current Firebase user. A failure in the first stage always ends with a failure
     * callback. A failure in the second branches on isChange and on whether the exception is
     * FirebaseAuthUserCollisionException, which means the Facebook account already belongs to
     * another Firebase user.
     */
    private void linkFbAccount(final Activity activity, final boolean isChange, final QualetorSdkCallback callback) {
        FlowFacebookModel.getInstance().fbLink(activity, new QualetorSdkFbLoginCallback() {
            @Override
            public void onSuccess(int code, AccessToken accessToken) {
                LogUtil.d(TAG + "linkFbAccount link fb login Success");
                FlowFacebookModel.getInstance().linkFacebook(activity,accessToken, new QualetorFirebaseAuthCallback() {
                    @Override
                    public void onSuccess(FirebaseUser firebaseUser) {
                        LogUtil.d(TAG + "linkFbAccount link fb  Success");
                        linkFinish(activity,"fb",firebaseUser,callback);
                    }

                    @Override
                    public void onFail(Exception exception) {
                        LogUtil.d(TAG + "linkFbAccount link fb  fail exception:" + exception.toString());
                        // With isChange, a collision is taken as a switch to the account that owns
                        // the Facebook login. The code signs out of Facebook, runs fbLink again
                        // for a fresh token, signs out of Google, and signs in to Firebase with
                        // that token. facebookLogin then receives the caller's callback to finish
                        // the login.
                        if(isChange){
                            if(exception instanceof FirebaseAuthUserCollisionException){
                                FlowFacebookModel.getInstance().logout();
                                FlowFacebookModel.getInstance().fbLink(activity,new QualetorSdkFbLoginCallback() {
                                    @Override
                                    public void onSuccess(int code, AccessToken accessToken) {
                                        GoogleLoginModel.getInstance().logout();
                                        FlowFirebaseAuth.getInstance().firebaseAuthWithFb(activity, accessToken, new QualetorFirebaseAuthCallback() {
                                            @Override
                                            public void onSuccess(FirebaseUser firebaseUser) {
                                               FlowFacebookModel.getInstance().facebookLogin(activity,firebaseUser,callback);
                                            }

                                            @Override
                                            public void onFail(Exception exception) {
                                                LogUtil.e(TAG + "linkFbAccount isChange firebaseAuthWithFb", exception);
                                                callback.onFinished(0, MyCommon.failCallback("link fail exception:" + exception));
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFail(Exception e) {
                                        LogUtil.e(TAG + "linkFbAccount isChange firebaseAuthWithFb", exception);
                                        callback.onFinished(0, MyCommon.failCallback("link fail exception:" + exception));
                                    }

                                });
                            }else {
                                callback.onFinished(0, MyCommon.failCallback("link fail exception:" + exception));
                            }
                        }else {
                            // Without isChange, a collision is reported as a failure whose message
                            // says the account being bound is already bound to another account.
                            if(exception instanceof FirebaseAuthUserCollisionException){
                                callback.onFinished(0, MyCommon.failCallback("要绑定的账号已绑定过其他账号"));
                            }else {
                                callback.onFinished(0, MyCommon.failCallback("link fail exception:" + exception));
                            }
                        }
                    }
                });
            }

            @Override
            public void onFail(Exception e) {
                LogUtil.d(TAG + "linkFbAccount link fb fail exception:" + e.toString());
                callback.onFinished(0, MyCommon.failCallback("linkFbAccount 绑定失败 e:" + e.toString()));
            }
        });
    }

    /**
     * Mirrors linkFbAccount: loginGoogle obtains a GoogleSignInAccount, then linkGoogle attaches
     * it to the current Firebase user, and success goes to linkFinish with "gp". With isChange, a
     * collision makes the code sign out of Google, sign in again, sign out of Facebook, and sign
     * in to Firebase through firebaseAuthWithPlayGames. googleLogin then receives the caller's
     * callback to finish the login.
     */
    private void linkGoogleAccount(final Activity activity, boolean isChange, final QualetorSdkCallback callback) {
        GoogleLoginModel.getInstance().loginGoogle(activity, new QualetorSdkGpLoginCallback() {
            @Override
            public void onSuccess(int code, GoogleSignInAccount account) {
                GoogleLoginModel.getInstance().linkGoogle(activity, account, new QualetorFirebaseAuthCallback() {
                    @Override
                    public void onSuccess(FirebaseUser firebaseUser) {
                        LogUtil.d(TAG + "link Google  Success");
                        linkFinish(activity,"gp",firebaseUser,callback);
                    }

                    @Override
                    public void onFail(Exception exception) {
                        LogUtil.d(TAG + "link Google  fail exception:" + exception.toString());
                        if(isChange){
                            if(exception instanceof FirebaseAuthUserCollisionException){
                                GoogleLoginModel.getInstance().logout();
                                GoogleLoginModel.getInstance().loginGoogle(activity, new QualetorSdkGpLoginCallback() {
                                    @Override
                                    public void onSuccess(int code, GoogleSignInAccount googleSignInAccount) {
                                        FlowFacebookModel.getInstance().logout();
                                        FlowFirebaseAuth.getInstance().firebaseAuthWithPlayGames(activity, googleSignInAccount, new QualetorFirebaseAuthCallback() {
                                            @Override
                                            public void onSuccess(FirebaseUser firebaseUser) {
                                               GoogleLoginModel.getInstance().googleLogin(activity,firebaseUser,callback);
                                            }

                                            @Override
                                            public void onFail(Exception exception) {
                                                LogUtil.e(TAG + "linkGoogleAccount isChange firebaseAuthWithPlayGames", exception);
                                                callback.onFinished(0, MyCommon.failCallback("link fail exception:" + exception));
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFail(Exception e) {
                                        LogUtil.e(TAG + "linkGoogleAccount isChange firebaseAuthWithPlayGames", exception);
                                        callback.onFinished(0, MyCommon.failCallback("link fail exception:" + e));
                                    }

                                });
                            }else {
                                callback.onFinished(0, MyCommon.failCallback("link fail exception:" + exception));
                            }
                        }else {
                            // Without isChange, a collision gives the same already-bound failure
                            // message as the Facebook path; any other error gives a generic
                            // failure.
                            if(exception instanceof FirebaseAuthUserCollisionException){
                                callback.onFinished(0, MyCommon.failCallback("要绑定的账号已绑定过其他账号"));
                            }else {
                                callback.onFinished(0, MyCommon.failCallback("link fail exception:" + exception));
                            }
                        }
                    }
                });
            }

            @Override
            public void onFail(Exception e) {
                // Failure of the Google sign-in step itself, before any Firebase call, always ends
                // with a failure callback.
                LogUtil.d(TAG + "link google login fail exception:" + e.toString());
                callback.onFinished(0, MyCommon.failCallback("绑定失败 e:" + e.toString()));
            }
        });
    }

    /**
     * Requires a signed-in Firebase user, because getCurrentUser() returns null otherwise and the
     * chained unlink call would then throw. The result is only logged and no callback is made. The
     * listener is scoped to the activity, so it is dropped if the activity stops before the task
     * completes.
     */
    public void unLink(Activity activity, String providerId) {
        FlowFirebaseAuth.getInstance().getFirebaseAuth().getCurrentUser().unlink(providerId).addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    LogUtil.d(TAG + "unLink Success");
                } else {
                    LogUtil.d(TAG + "unLink fail");
                    Exception exception = task.getException();
                    LogUtil.d(TAG + "unLink fail exception:" + exception);
                }

            }
        });
    }

    /**
     * Walks the provider data of the freshly linked user. The "firebase" entry supplies the
     * current profile name and photo, but these locals only hold values for iterations after that
     * entry, so the profile refresh below compares against them only when the firebase entry comes
     * first in the list. The success callback is sent after the loop, and then userInfoByLink runs
     * with the Firebase name and photo.
     */
    private void linkFinish(final Activity activity, String linkType, FirebaseUser firebaseUser, QualetorSdkCallback callback) {
        //绑定成功
        List<? extends UserInfo> providerData = firebaseUser.getProviderData();
        String firebaseDisplayName="";
        String firebasePhotoUrl="";
        for (int i = 0; i < providerData.size(); i++) {
            UserInfo info = providerData.get(i);
            String providerId = info.getProviderId();
            final Uri photoUrl = info.getPhotoUrl();
            final String displayName = info.getDisplayName();
            final String uid = info.getUid();
            // Stays "" when the provider has no photo, so analytics and updatePhotoUrl always
            // receive a string and never null.
            String finalPhotoUrl = "";
            if(photoUrl !=null) {
                finalPhotoUrl = photoUrl.toString();
            }
            LogUtil.d(TAG + "linkFinish Provider DisplayName:" + info.getDisplayName());
            LogUtil.d(TAG + "linkFinish Provider Uid:" + info.getUid());
            LogUtil.d(TAG + "linkFinish Provider Email:" + info.getEmail());
            LogUtil.d(TAG + "linkFinish Provider PhotoUrl:" + info.getPhotoUrl());
            LogUtil.d(TAG + "linkFinish Provider EmailVerified:" + info.isEmailVerified());
            LogUtil.d(TAG + "linkFinish Provider ProviderId:" + providerId);
            LogUtil.d(TAG + "linkFinish Provider phonenum:" + info.getPhoneNumber());
            if(providerId.contains("firebase")){
                firebasePhotoUrl=finalPhotoUrl;
                firebaseDisplayName = displayName;
            }
            // Only the provider matching linkType sends the analytics link event and may refresh
            // the profile. Every other linked provider is only logged.
            if (providerId.contains("playgames.google.com") && linkType.equals("gp")) {
                FlowAnalytics.getInstance().link("gp", finalPhotoUrl, displayName, uid, info.getEmail(), info.getPhoneNumber());
                //切换后刷新displayName
                updateDisplayName(firebaseUser,displayName,firebaseDisplayName);
                // The photo is replaced only when the Firebase profile has none yet. The check
                // also treats the stored text "null" as missing, which covers a Uri whose
                // toString() gave "null".
                if(TextUtils.isEmpty(firebasePhotoUrl) || firebasePhotoUrl.equals("null")) {
                    //切换后刷新photoUrl
                    updatePhotoUrl(firebaseUser, finalPhotoUrl);
                }
            }
            if (providerId.contains("facebook") && linkType.equals("fb")) {
                FlowAnalytics.getInstance().link("fb", finalPhotoUrl, displayName, uid, info.getEmail(), info.getPhoneNumber());
                //切换后刷新displayName
                updateDisplayName(firebaseUser,displayName,firebaseDisplayName);
                // Same rule as the Google branch: the Facebook photo is applied only when the
                // Firebase profile has no usable photo.
                if(TextUtils.isEmpty(firebasePhotoUrl) || firebasePhotoUrl.equals("null")) {
                    //切换后刷新photoUrl
                    updatePhotoUrl(firebaseUser, finalPhotoUrl);
                }
            }
        }
        // Success reaches the caller before the server request in userInfoByLink starts, so the
        // caller's result never waits for that request and is not changed by it.
        LogUtil.d(TAG + "link Finish");
        // Swallows a JSON error or an exception thrown by the caller's callback, so the server
        // request below still runs.
        try {
            JSONObject result = new JSONObject();
            result.put("ret", 1);
            result.put("msg", "link success");
            callback.onFinished(1, result);
        } catch (Throwable e) {

        }
        // idToken is always passed as an empty string from this path.
        userInfoByLink(activity,linkType,"",firebaseDisplayName,firebasePhotoUrl);
    }

    /**
     * Token handling depends on the server reply. ret must be 1, and content.data, after
     * EncryptUtils decoding, must split on "_^" into at least two segments. The second segment is
     * split on commas. Its field 0 must equal the unixTime sent in this request and its field 1
     * must be "1" for the token to be saved; any other values show the exit fragment. For example,
     * a request sent with unixTime 1000 needs fields "1000" and "1". A parse exception is caught
     * below, so in that case neither the token is saved nor the exit fragment is shown.
     */
    private void userInfoByLink(final Activity activity,String type,String idToken, final String nickName, final String headUrl) {
        // This value is sent with the request and later compared with field 0 of the decoded
        // reply, so the check only passes if the server echoes this exact request.
        long unixTime = TimeUtil.unixTime();
        final String pjId = FlowFirebaseAnalytics.getInstance().getProjectId();
        SdkApi.getInstance().getUserInfo(activity, idToken, type, pjId, unixTime, new OkHttpInterface.CallBack() {
            @Override
            public void onSuccess(int status, Call call, Response response, Object data) {
                // A null or empty body ends the callback quietly, with no token saved and no exit
                // fragment shown.
                if (data == null) {
                    LogUtil.d(TAG + "userInfoByLink data is null");
                    return;
                }
                String content = String.valueOf(data);
                if (TextUtils.isEmpty(content)) {
                    LogUtil.d(TAG + "userInfoByLink data is empty");
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    int ret = jsonObject.optInt("ret");
                    String msg = jsonObject.optString("msg");
                    // A ret other than 1 is only logged with the server's msg; the stored token is
                    // left as it is.
                    if (ret != 1) {
                        LogUtil.e(TAG + "userInfoByLink_fail", new Throwable(msg));
                    } else {
                        JSONObject object = jsonObject.optJSONObject("content");
                        // A reply without a content object returns before the token check, so
                        // nothing changes locally.
                        if (object == null) {
                            LogUtil.d(TAG + "userInfoByLink content is null");
                            return;
                        }
                        String token = object.optString("token");
                        String encData = object.optString("data");

                        String newEncData = EncryptUtils.getEncryptUtils().decode(encData);
                        // The regex escapes the caret, so the data splits on the literal
                        // two-character separator "_^".
                        String[] split = newEncData.split("_\\^");
                        String[] newData2 = split[1].split(",");
                        //更新排行榜用户信息
                        try {
                            // The leaderboard URL is built from the HTTP prefix, the app's API
                            // region and the SDK domain, and is used only on the Facebook path
                            // below.
                            String update_leaderBoard_userinfo_url = SdkUrlApi.HTTP + FlowHwSdkManager.getInstance().getFlowAppApiRegion() + SdkUrlApi.SDK_DOMAIN + "/proxygo/sdk/leaderboard/user";
                            // Only a Facebook link refreshes leaderboard user info, using the
                            // friend list. That request is asynchronous, so updateUserInfo may run
                            // after the token check below has already finished.
                            if(type.equals("fb")){
                                AccessToken accessToken = FlowFacebookModel.getInstance().getAccessToken();
                                FlowFacebookModel.getInstance().getFbFriendList(accessToken, new QualetorSdkCallback() {
                                    @Override
                                    public void onFinished(int mainCode, JSONObject object) {
                                        if(mainCode ==1) {
                                            String fakeNickName = "";
                                            // For a Firebase name with the prefix, the text after
                                            // the first comma becomes the leaderboard name; the
                                            // limit of 2 keeps any later commas. For example,
                                            // "FLOW!APP,Alex,B" gives "Alex,B". A name without the
                                            // prefix sends "".
                                            if(!TextUtils.isEmpty(nickName) && nickName.startsWith("FLOW!APP")) {
                                                String[] split = nickName.split(",", 2);
                                                fakeNickName = split[1];
                                            }
                                            // Sends the friend array from the "list" key together
                                            // with the photo, the URL, the project id and the
                                            // current leaderboard score.
                                            FlowLoginManager.getInstance().updateUserInfo(fakeNickName,headUrl,object.optJSONArray("list"),update_leaderBoard_userinfo_url,pjId, FlowLeaderboardScore.getInstance().getScore());
                                        }
                                    }
                                });
                            }

                        }catch (Throwable e){
                            // A leaderboard error is logged here so that it does not block the
                            // token check that follows.
                            LogUtil.printErrMsg(TAG+"-userInfoByLink",e);
                        }
                        //比较处理,如果是同一个用户,更新token,如果不是同一个用户,则退出提示框
                        if (newData2[0].equals(""+unixTime) && newData2[1].equals("1")) {
                            //保存token到本地
                            SpUtil.getInstance().saveSp(activity, "login_token", "login_token", token);
                        } else {
                            //弹出退出按钮
                            FlowLoginManager.getInstance().showExitFragment(activity);
                        }
                    }
                } catch (Throwable e) {
                    LogUtil.printErrMsg(TAG + "-userInfoByLink", e);
                }

            }

            @Override
            public void onFailure(int status, Call call, String e) {
                // A network failure is only logged; neither the token nor the UI changes.
                LogUtil.printErrMsg(TAG + "-userInfoByLink", new Throwable(e));
            }
        });
    }

    /**
     * Splits the current Firebase name on commas. With two or more parts, the second part is
     * treated as an existing name and no update runs. Otherwise the provider name is appended. For
     * example, "X," splits to ["X"] because trailing empty strings are dropped, so the name
     * becomes "X,Alex" for provider name "Alex". "X,Bob" gives "Bob" and is left unchanged. An
     * empty Firebase name just becomes the provider name.
     */
    private void updateDisplayName(FirebaseUser firebaseUser,String displayName,String firebaseDisplayName) {
        try{
            LogUtil.d(TAG + "updateDisplayName start");
            String replaceName = "";
            String[] split = firebaseDisplayName.split(",");
            // Both tests reduce to fewer than two parts; in that case replaceName stays "" and the
            // update below runs.
            if (split.length == 1 || split.length < 2) {

            } else {
                replaceName = split[1];
            }
            if (TextUtils.isEmpty(replaceName)) {
                String finalDisplayName = firebaseDisplayName+displayName;
                LogUtil.d(TAG + "start updateDisplayName displayName:"+ finalDisplayName);
                UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder().setDisplayName(finalDisplayName).build();
                // The profile update is asynchronous and its outcome is only logged, so linkFinish
                // never waits for it or learns whether it failed.
                firebaseUser.updateProfile(profileUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            LogUtil.d(TAG + "Success");
                        } else {
                            Exception exception = task.getException();
                            if(exception!=null) {
                                LogUtil.e(TAG + "_link_update_displayName_exception", exception);
                            }else {
                                LogUtil.e(TAG + "_link_update_displayName_exception:", new Throwable("link_update_displayName_exception"));
                            }
                        }
                    }
                });
            }

        }catch (Throwable e){
            // Catches errors raised before the asynchronous update starts, such as a null
            // firebaseDisplayName from a Firebase entry without a name, so linkFinish continues.
            LogUtil.e(TAG + "_link_update_displayName_exception", e);
        }
    }

    /**
     * Sets the Firebase profile photo to the parsed URL string. The asynchronous result is only
     * logged, and any exception raised while building the request is caught below so that
     * linkFinish keeps going.
     */
    private void updatePhotoUrl(FirebaseUser firebaseUser, String photoUrl) {
        try {
            UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder().setPhotoUri(Uri.parse(photoUrl)).build();
            LogUtil.d(TAG + "start updatePhotoUrl PhotoUrl:"+ photoUrl);
            firebaseUser.updateProfile(profileUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        LogUtil.d(TAG + "Success");
                    } else {
                        Exception exception = task.getException();
                        if(exception!=null) {
                            LogUtil.e(TAG + "_link_update_photo_exception", exception);
                        }else {
                            LogUtil.e(TAG + "_link_update_photo_exception:", new Throwable("link_update_photo_exception"));
                        }

                    }
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG + "_link_update_photo_exception", e);
        }
    }
}
