/*
 * Wraps the Facebook SDK for the app in a single eagerly created instance that handles login,
 * account linking, fetching the friend list, and sharing photos, Messenger links and game
 * requests. init registers one login callback on callbackManager, and results reach it only when
 * the host activity forwards them through onActivityResult. Share, Messenger and game-request
 * dialogs use a second manager that is created on first use and fed by onShareActivityResult. A
 * successful Facebook login goes one of two ways. If fbLink started it, the token goes straight
 * back to the link callback. Otherwise the token is exchanged for a Firebase user, whose uid is
 * prefixed and turned into a session token, saved to shared preferences and passed to the caller
 * before a server user-info request runs. All fields are shared by every caller of the one
 * instance, so starting a new login replaces the callback stored by an earlier one.
 */
package com.qualetor.sdk.login.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.Encrypt1;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.gamingservices.GameRequestDialog;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseUserMetadata;
import com.google.firebase.auth.UserInfo;
import com.qualetor.sdk.analytics.AnalyticsModel.FlowAnalytics;
import com.qualetor.sdk.analytics.AnalyticsModel.FlowFirebaseAnalytics;
import com.qualetor.sdk.analytics.AnalyticsUtils;
import com.qualetor.sdk.commom.DeviceInfo;
import com.qualetor.sdk.commom.EncryptUtils;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.SpUtil;
import com.qualetor.sdk.commom.TimeUtil;
import com.qualetor.sdk.login.manager.FlowLoginManager;
import com.qualetor.sdk.manager.FlowHwSdkManager;
import com.qualetor.sdk.netword.IntenetUtil;
import com.qualetor.sdk.statistics.interf.QualetorFirebaseAuthCallback;
import com.qualetor.sdk.statistics.interf.QualetorLoginCallback;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;
import com.qualetor.sdk.statistics.interf.QualetorSdkFbLoginCallback;

import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps login and share state across asynchronous Facebook callbacks. Every entry point works on
 * the instance returned by getInstance, so the fields below carry over from one call to the next.
 */
public class FlowFacebookModel {
    private static final String TAG = "[FlowFacebookModel]";
    private static FlowFacebookModel instance = new FlowFacebookModel();
    /**
     * Created by init. It is the only manager that the LoginManager callback is registered on, and
     * it stays null until init runs, in which case onActivityResult forwards nothing.
     */
    private CallbackManager callbackManager;
    /**
     * Created by the first shareImage, fbMessenger or invitationFriends call and reused after
     * that. Every share dialog registers on it, and only onShareActivityResult delivers results to
     * it.
     */
    private CallbackManager shareLinkCallbackManager;
    /**
     * Set by fbLogin and never cleared. It receives the cancel and error results of the plain
     * login path, plus the local and server results built in the private facebookLogin.
     */
    private QualetorLoginCallback loginCallback = null;
    /**
     * Set by fbLink and read only by the login callback branches that run while isLink is true.
     */
    private QualetorSdkFbLoginCallback fbLoginCallback = null;
    /**
     * Set by init and overwritten by fbLink. firebaseAuthWithFb and the private facebookLogin use
     * it as their context.
     */
    private Activity mActivity;
    /**
     * True from fbLink until the next login success, cancel or error, or until starting the login
     * throws. While true, it sends the login result to fbLoginCallback instead of to Firebase
     * sign-in.
     */
    private boolean isLink = false;
    /**
     * Set to true by each share entry point and to false by fbLogin and fbLink. This class reads
     * it only through isShare().
     */
    private boolean isShare = false;
    /**
     * Null until a friend request returns at least one friend. After that it holds the user's own
     * Facebook id first, followed by the friend ids.
     */
    private JSONArray fbFriendList = null;

    public boolean isShare() {
        return this.isShare;
    }

    public static FlowFacebookModel getInstance() {
        return instance;
    }

    /**
     * Must run before fbLogin or fbLink, because the login result callback is registered only
     * here. Each call creates a fresh callbackManager, and onActivityResult uses the latest one.
     */
    public void init(final Activity activity) {
        this.mActivity = activity;
        this.callbackManager = CallbackManager.Factory.create();
        // Any throwable during registration is caught and dropped. callbackManager is then set,
        // but login results will not reach the callback below.
        try {
            LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
                public void onSuccess(LoginResult loginResult) {
                    Profile.getCurrentProfile();
                    AccessToken facebookAccessToken = loginResult.getAccessToken();
                    // The flag is cleared before notifying, so the next login result goes back to
                    // the Firebase sign-in path.
                    if (FlowFacebookModel.this.isLink) {
                        FlowFacebookModel.this.isLink = false;
                        FlowFacebookModel.this.fbLoginCallback.onSuccess(1, facebookAccessToken);
                    } else
                        FlowFacebookModel.this.firebaseAuthWithFb(facebookAccessToken);
                }

                // In link mode the cancel is reported through fbLoginCallback as an exception.
                // Otherwise the login callback gets code 0 with a failure object, or nothing
                // happens if fbLogin never set a callback.
                public void onCancel() {
                    if (FlowFacebookModel.this.isLink) {
                        FlowFacebookModel.this.isLink = false;
                        FlowFacebookModel.this.fbLoginCallback.onFail(new Exception("cancel login"));
                    } else if (FlowFacebookModel.this.loginCallback != null)
                        FlowFacebookModel.this.loginCallback.onLoginFinished(0, MyCommon.failCallback("login cancel"));
                }

                // Errors are logged first and then routed the same way as a cancel, carrying the
                // SDK error message in the non-link case.
                public void onError(FacebookException error) {
                    LogUtil.e("[FlowFacebookModel]fb callback  err", error);
                    if (FlowFacebookModel.this.isLink) {
                        FlowFacebookModel.this.isLink = false;
                        FlowFacebookModel.this.fbLoginCallback.onFail(error);
                    } else if (FlowFacebookModel.this.loginCallback != null) {
                        FlowFacebookModel.this.loginCallback.onLoginFinished(0, MyCommon.failCallback(error.getMessage()));
                    }
                }
            });
        } catch (Throwable throwable) {
        }
    }

    public AccessToken getAccessToken() {
        return AccessToken.getCurrentAccessToken();
    }

    public JSONArray getFbFriendList() {
        return this.fbFriendList;
    }

    /**
     * Reports code 1 with {"list": [...]}, or code 0 with null data. Code 0 is sent when there is
     * no token, when the friends setting is not "1", when the response is null or empty, or when
     * building the list throws. Example: a response with friends whose ids are A and B, plus one
     * entry with no id, gives the list [own id, A, B].
     */
    public void getFbFriendList(AccessToken accessToken, QualetorSdkCallback callback) {
        if (accessToken == null) {
            callback.onFinished(0, null);
            return;
        }
        // The request runs only under the same "1" setting that makes fbLogin and fbLink ask for
        // the user_friends permission.
        if (!FlowHwSdkManager.getInstance().getFlowAppParamEntity().getFbUserFriendsParam().equals("1")) {
            callback.onFinished(0, null);
            return;
        }
        LogUtil.d("[FlowFacebookModel]getFbFriendList start");
        // This callback runs after executeAsync completes, so the caller's callback is invoked
        // later, and fbFriendList is changed only here.
        GraphRequest request = GraphRequest.newMyFriendsRequest(accessToken, (jsonArray, response) -> {
            LogUtil.d("[FlowFacebookModel]testRequest getFbFriendList jsonArray:" + jsonArray);
            if (jsonArray == null) {
                callback.onFinished(0, null);
                return;
            }
            if (jsonArray.length() <= 0) {
                callback.onFinished(0, null);
                return;
            }
            try {
                JSONObject jsonObject;
                // Each successful response replaces the earlier list, so getFbFriendList() returns
                // only the most recent result.
                this.fbFriendList = new JSONArray();
                String userId = accessToken.getUserId();
                // The logged-in user's own id goes at index 0, ahead of all friend ids.
                this.fbFriendList.put(userId);
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null) {
                        String fbId = jsonObject.optString("id");
                        // Entries that are not objects, or that have an empty id, are skipped. The
                        // list can therefore be shorter than the response length plus one.
                        if (!TextUtils.isEmpty(fbId))
                            this.fbFriendList.put(fbId);
                    }
                }
                callback.onFinished(1, (new JSONObject()).put("list", this.fbFriendList));
            } catch (Throwable throwable) {
                LogUtil.e("[FlowFacebookModel]getFbFriendList onCompleted err", throwable);
                callback.onFinished(0, null);
            }
        });
        Bundle parameters = new Bundle();
        // Asks for at most 50 friends. This single request is the only page fetched.
        parameters.putString("limit", "50");
        parameters.putString("fields", "id,name,picture,link,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * On Android 7.0 and later, builds a content URI through the FileProvider whose authority is
     * the package name plus ".fileprovider". FileProvider requires that authority to be declared
     * in the manifest and throws for paths outside its configured roots, and here that throw
     * becomes a null return. Older versions return a plain file URI.
     */
    public static Uri getUri(Context context, String filePath) {
        File file = new File(filePath);
        Uri pictureUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                pictureUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            } catch (Exception e) {
                LogUtil.printErrMsg("[FlowFacebookModel]getUri", e);
                return null;
            }
        } else {
            pictureUri = Uri.fromFile(file);
        }
        return pictureUri;
    }

    /**
     * Each element of pathArr is read as an object with an img_url field, and entries with an
     * empty img_url are skipped. With a null or empty array no dialog opens, though isShare is
     * still set to true. The share outcome is only logged and never returned to the caller.
     */
    public void shareImage(Activity activity, JSONArray pathArr) {
        this.isShare = true;
        if (pathArr != null && pathArr.length() > 0) {
            ShareMediaContent.Builder photoBuilder = new ShareMediaContent.Builder();
            for (int i = 0; i < pathArr.length(); i++) {
                SharePhoto photo;
                JSONObject obj = pathArr.optJSONObject(i);
                String img_url = obj.optString("img_url");
                if (!TextUtils.isEmpty(img_url)) {
                    // Each photo is built from the remote URL string, not from a local file, and
                    // gets a fixed caption.
                    photo = (new SharePhoto.Builder()).setImageUrl(Uri.parse(img_url)).setCaption("testCaption").build();
                    photoBuilder.addMedium(photo);
                }
            }
            ShareMediaContent content = photoBuilder.build();
            ShareDialog shareDialog = new ShareDialog(activity);
            // All share dialogs share this manager, so it is created only when still null.
            if (this.shareLinkCallbackManager == null)
                this.shareLinkCallbackManager = CallbackManager.Factory.create();
            shareDialog.registerCallback(this.shareLinkCallbackManager, new FacebookCallback<Sharer.Result>() {
                public void onSuccess(Sharer.Result result) {
                    LogUtil.d("[FlowFacebookModel]shareLink onSuccess");
                }

                public void onCancel() {
                    LogUtil.d("[FlowFacebookModel]shareLink onCancel");
                }

                public void onError(FacebookException error) {
                    LogUtil.e("[FlowFacebookModel]shareLink onError", error);
                }
            });
            // If the SDK says this content cannot be shown in automatic mode, the method returns
            // without any message or callback.
            if (shareDialog.canShow(content, ShareDialog.Mode.AUTOMATIC)) {
                shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
            }
        }
    }

    /**
     * Shares a link through Messenger and reports to callback. Success gives code 1 with ret 1 and
     * msg success, and also records an "fb" invite event. Cancel, error, or Messenger being unable
     * to show the link each give code 0 with a failure object.
     */
    public void fbMessenger(Activity activity, String linkContentDescription, String linkUrl, QualetorSdkCallback callback) {
        this.isShare = true;
        try {
            // Uri.parse does not check the URL here. Whether the content is valid shows up later,
            // through canShow or the dialog's error callback.
            ShareLinkContent linkContent = (new ShareLinkContent.Builder()).setContentUrl(Uri.parse(linkUrl)).setContentDescription(linkContentDescription).build();
            MessageDialog messageDialog = new MessageDialog(activity);
            if (this.shareLinkCallbackManager == null)
                this.shareLinkCallbackManager = CallbackManager.Factory.create();
            messageDialog.registerCallback(this.shareLinkCallbackManager, new FacebookCallback<Sharer.Result>() {
                public void onSuccess(Sharer.Result result) {
                    // The invite analytics event is recorded before the result object is built. If
                    // building the object throws, the event is already sent but callback is not
                    // called.
                    FlowAnalytics.getInstance().inviteEvent("fb");
                    try {
                        JSONObject res = new JSONObject();
                        res.put("ret", 1);
                        res.put("msg", "success");
                        callback.onFinished(1, res);
                    } catch (Throwable throwable) {
                    }
                }

                public void onCancel() {
                    LogUtil.d("[FlowFacebookModel]fbMessenger onCancel");
                    callback.onFinished(0, MyCommon.failCallback("invite cancel"));
                }

                public void onError(FacebookException error) {
                    LogUtil.e("[FlowFacebookModel]fbMessenger onError e", error);
                    callback.onFinished(0, MyCommon.failCallback("invite err"));
                }
            });
            // If Messenger cannot show the content, the user sees a short toast and callback gets
            // code 0 with a failure message.
            if (messageDialog.canShow(linkContent)) {
                messageDialog.show(linkContent);
            } else {
                Throwable throwable = new Throwable("请先打开Messenger应用程序，或者Messenger安装。");
                LogUtil.e("fbMessenger err", throwable);
                Toast.makeText(activity, "Please open Messenger app first, or have Messenger installed.", Toast.LENGTH_SHORT).show();
                callback.onFinished(0, MyCommon.failCallback("请安装Messenger应用或者把Messenger更新到最新版本"));
            }
        } catch (Throwable throwable) {
            // Any throwable while building or showing the dialog is only logged. In that case
            // callback is never called.
            LogUtil.e("[FlowFacebookModel]fbMessenger err", "catch crash err", throwable);
        }
    }

    /**
     * Opens a game request dialog with an empty message. Its success, cancel and error outcomes
     * are only logged, and nothing is returned to the caller.
     */
    public void invitationFriends(Activity activity) {
        this.isShare = true;
        GameRequestDialog gameRequestDialog = new GameRequestDialog(activity);
        if (this.shareLinkCallbackManager == null)
            this.shareLinkCallbackManager = CallbackManager.Factory.create();
        gameRequestDialog.registerCallback(this.shareLinkCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            public void onSuccess(GameRequestDialog.Result result) {
                LogUtil.d("[FlowFacebookModel]invitationFriends onSuccess");
            }

            public void onCancel() {
                LogUtil.d("[FlowFacebookModel]invitationFriends onCancel");
            }

            public void onError(FacebookException error) {
                LogUtil.e("[FlowFacebookModel]invitationFriends onError", new Exception(error));
            }
        });
        GameRequestContent content = (new GameRequestContent.Builder()).setMessage("").build();
        gameRequestDialog.show(content);
    }

    /**
     * Switches on link mode, so the login callback registered in init passes the Facebook access
     * token to the given callback with code 1 instead of signing in to Firebase. user_friends is
     * requested only when the friends setting is "1". If starting the login throws, link mode is
     * reset and the callback's onFail receives the throwable wrapped in an Exception.
     */
    public void fbLink(Activity activity, QualetorSdkFbLoginCallback loginCallback) {
        try {
            this.isShare = false;
            this.isLink = true;
            this.fbLoginCallback = loginCallback;
            this.mActivity = activity;
            if (FlowHwSdkManager.getInstance().getFlowAppParamEntity().getFbUserFriendsParam().equals("1")) {
                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email", "user_friends"));
            } else {
                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
            }
        } catch (Throwable throwable) {
            this.isLink = false;
            loginCallback.onFail(new Exception(throwable));
        }
    }

    /**
     * Stores the callback used by the Firebase sign-in path. The requested permissions follow the
     * same "1" rule as fbLink. If starting the login throws, the error is only logged and the
     * callback is not told.
     */
    public void fbLogin(Activity activity, QualetorLoginCallback loginCallback) {
        try {
            this.isShare = false;
            this.loginCallback = loginCallback;
            if (!FlowHwSdkManager.getInstance().getFlowAppParamEntity().getFbUserFriendsParam().equals("1")) {
                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
            } else {
                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email", "user_friends"));
            }

        } catch (Throwable throwable) {
            LogUtil.e("[FlowFacebookModel]fbLogin err", throwable);
        }
    }

    /**
     * Starts the friend-list request with a callback that ignores its result, so the only effect
     * is to fill fbFriendList. In parallel, it exchanges the token for a Firebase user. On success
     * the private facebookLogin builds the result. On failure the login callback, if one is set,
     * gets code 0 with the exception message.
     */
    public void firebaseAuthWithFb(AccessToken accessToken) {
        getFbFriendList(accessToken, new QualetorSdkCallback() {
            public void onFinished(int result, JSONObject obj) {
            }
        });
        LogUtil.d("[FlowFacebookModel]firebaseAuthWithFacebook Start");
        FlowFirebaseAuth.getInstance().firebaseAuthWithFb(this.mActivity, accessToken, new QualetorFirebaseAuthCallback() {
            public void onSuccess(FirebaseUser firebaseUser) {
                FlowFacebookModel.this.facebookLogin(firebaseUser);
            }

            public void onFail(Exception e) {
                if (FlowFacebookModel.this.loginCallback != null) {
                    FlowFacebookModel.this.loginCallback.onLoginFinished(0, MyCommon.failCallback(e.getMessage()));
                    LogUtil.e("[FlowFacebookModel]firebaseAuthWithFb", e);
                }
            }
        });
    }

    public void linkFacebook(final Activity activity, final AccessToken token, final QualetorFirebaseAuthCallback fbCallBack) {
        // Passes the raw Facebook token string to firebaseLink and forwards success or failure to
        // fbCallBack unchanged.
        FlowFirebaseAuth.getInstance().firebaseLink(activity, "3", token.getToken(), new QualetorFirebaseAuthCallback() {
            public void onSuccess(FirebaseUser firebaseUser) {
                fbCallBack.onSuccess(firebaseUser);
            }

            public void onFail(Exception e) {
                fbCallBack.onFail(e);
            }
        });
    }

    /**
     * Builds a login result for a caller that already has a Firebase user, using the given
     * activity and callback instead of the stored ones. It differs from the private overload in
     * several ways. The result has ret 2, and the session token is stored under "token" rather
     * than "sid". It also adds country and api_region. It reports code 2 to the callback before
     * handing that same callback to getUserInfo.
     */
    public void facebookLogin(final Activity activity, final FirebaseUser user, final QualetorSdkCallback callback) {
        String displayName = user.getDisplayName();
        user.getEmail();
        Uri photoUrl = user.getPhotoUrl();
        try {
            String uid, sid, third_id = "";
            String photoUrlStr = "";
            List<? extends UserInfo> datalist = user.getProviderData();
            for (int i = 0; i < datalist.size(); i++) {
                UserInfo userInfo = datalist.get(i);
                String providerId = userInfo.getProviderId();
                LogUtil.d("[FlowFacebookModel]facebookLogin Provider DisplayName:" + userInfo.getDisplayName());
                LogUtil.d("[FlowFacebookModel]facebookLogin Provider Uid:" + userInfo.getUid());
                LogUtil.d("[FlowFacebookModel]facebookLogin Provider Email:" + userInfo.getEmail());
                LogUtil.d("[FlowFacebookModel]facebookLogin Provider PhotoUrl:" + userInfo.getPhotoUrl());
                LogUtil.d("[FlowFacebookModel]facebookLogin Provider EmailVerified:" + userInfo.isEmailVerified());
                LogUtil.d("[FlowFacebookModel]facebookLogin Provider ProviderId:" + userInfo.getProviderId());
                // Any provider other than firebase counts here, and each later match overwrites
                // the earlier one, so the last such provider's uid becomes third_id.
                if (!providerId.equals("firebase")) {
                    LogUtil.d("[FlowFacebookModel] third_id:" + userInfo.getUid());
                    third_id = userInfo.getUid();
                }
            }

            uid = user.getUid();
            // Example: the Firebase uid abc becomes f:abc, while a uid that already starts with f:
            // is kept, so the prefix never doubles. URL encoding escapes reserved characters
            // first, so a / becomes %2F.
            if (!uid.startsWith("f:"))
                uid = "f:" + URLEncoder.encode(uid, "utf-8");
            new Encrypt1();
            // The session token is x: followed by EncryptUtils' encoding of the uid, an ampersand
            // and the app id.
            sid = "x:" + EncryptUtils.getEncryptUtils().encode(uid + "&" + MyCommon.getAppID(activity));


            JSONObject resultData = new JSONObject();
            resultData.put("ret", 2);
            resultData.put("msg", "success");
            resultData.put("uid", uid);
            // This value is always replaced below, by a string or by an empty string.
            resultData.put("photoUrl", photoUrl);
            resultData.put("token", sid);
            // Saved under the same keys the private overload uses, so whichever login finishes
            // last sets the stored uid and token.
            SpUtil.getInstance().saveSp(activity, "login_uid", "login_uid", uid);
            SpUtil.getInstance().saveSp(activity, "login_token", "login_token", sid);
            FlowFirebaseAnalytics.getInstance().setUserId(uid);
            FlowLoginManager.getInstance().setUid(uid);
            FirebaseUserMetadata metadata = user.getMetadata();
            String flowAppData = "FLOW!APP@#fb,";

            // Display names carry app data after the FLOW!APP@# marker. An empty name is set on
            // the Firebase user as the marker plus "fb,". A name without the marker is rewritten
            // as that prefix followed by the name, while the returned displayName stays the plain
            // name. A marked name is parsed below.
            if (TextUtils.isEmpty(displayName)) {
                FlowLoginManager.getInstance().updateFirebaseDisplayName(user, "FLOW!APP@#fb,");
            } else if (displayName != null) {
                if (!displayName.contains("FLOW!APP@#")) {
                    StringBuilder flowAppDataSB = new StringBuilder(flowAppData);
                    flowAppDataSB.append(displayName);
                    FlowLoginManager.getInstance().updateFirebaseDisplayName(user, flowAppDataSB.toString());
                } else {
                    String apiRegion = null;
                    flowAppData = FlowLoginManager.getInstance().getDisplayFlowAppData(displayName);
                    // The app data is split on |, and a third field, when present, becomes the API
                    // region. Example: x|y|z sets the region to z, while x|y leaves the current
                    // region unchanged.
                    String[] array = flowAppData.split("\\|");
                    if (array.length > 2) {
                        apiRegion = array[2];
                        IntenetUtil.setApiRegion(apiRegion);
                    }
                    // The visible name is the text between the first and second commas. Example:
                    // FLOW!APP@#fb,Player gives Player. A marked name with no comma gives an empty
                    // name.
                    array = displayName.split(",");
                    if (array.length >= 2) {
                        displayName = array[1];
                    } else {
                        displayName = "";
                    }
                }
            }

            resultData.put("displayName", displayName);

            // A null URI, an empty string or the literal text null all become an empty photoUrl.
            // Only a real URL fills photoUrlStr, which is also the value the analytics events
            // receive.
            if (photoUrl == null) {
                resultData.put("photoUrl", "");
            } else if (TextUtils.isEmpty(photoUrl.toString()) || photoUrl.toString().equals("null")) {
                resultData.put("photoUrl", "");
            } else {
                photoUrlStr = photoUrl.toString();
                resultData.put("photoUrl", photoUrlStr);
            }

            // Without metadata, the result has no regtime and no analytics events are sent. With
            // metadata, an account created 100000 ms ago sends both a sign-up and a login event,
            // while one created 200000 ms ago sends only the login event.
            if (metadata != null) {
                long time = metadata.getCreationTimestamp();
                resultData.put("regtime", time);
                long newTime = System.currentTimeMillis();
                // accounts created within the last three minutes count as a sign-up
                if ((newTime - time) < 180000) {
                    LogUtil.d("[FlowFacebookModel]upload sign up start");
                    AnalyticsUtils.getInstance().signUpEvent("fb", third_id, time + "", photoUrlStr + "", displayName,
                            DeviceInfo.getDeviceLanguage());
                }
                AnalyticsUtils.getInstance().loginEvent("fb", third_id, displayName,
                        photoUrlStr + "", DeviceInfo.getDeviceLanguage(),
                        time + "");
            }
            // With no callback, the uid and token are still saved and analytics still sent, but no
            // result is returned and no server request is made.
            if (callback != null) {
                resultData.put("country", FlowLoginManager.getInstance().getCountry());
                resultData.put("api_region", IntenetUtil.getApiRegion());
                // The callback receives this local result first and is then handed to getUserInfo
                // along with the uid.
                callback.onFinished(2, resultData);

                TimeUtil.unixTime();
                final String finalUid = uid;
                // If fetching the token id does not return code 1, getUserInfo still runs with an
                // empty token, so the server request happens either way.
                FlowLoginManager.getInstance().getTokenId(user, new QualetorSdkCallback() {
                    @Override
                    public void onFinished(int code, JSONObject obj) {
                        long requestTime = TimeUtil.unixTime();

                        if (code == 1) {
                            // A successful token response carries the id in its token field, and
                            // optString returns an empty string if that field is missing.
                            String tokenId = obj.optString("token");
                            FlowLoginManager.getInstance().getUserInfo(activity, requestTime, "3",
                                    FlowFirebaseAnalytics.getInstance().getProjectId()
                                    , tokenId, finalUid, callback);
                        } else {
                            FlowLoginManager.getInstance().getUserInfo(activity, requestTime, "3",
                                    FlowFirebaseAnalytics.getInstance().getProjectId()
                                    , "", finalUid, callback);
                        }
                    }
                });

            }
        } catch (Throwable e) {
            // Any throwable above, such as an encoding or JSON failure, reports code 0 with its
            // message. A throw that happens after the code 2 result means the callback has already
            // been called once.
            if (callback != null) {
                callback.onFinished(0, MyCommon.failCallback(e.getMessage()));
            }
        }
    }

    /**
     * Completes the Firebase sign-in path started by firebaseAuthWithFb, using mActivity and the
     * stored loginCallback. Only a facebook.com provider uid is kept as the third id, and it is
     * also passed to setThirdUid. The result has ret 1 with the token under "sid".
     */
    private void facebookLogin(FirebaseUser user) {
        String displayName = user.getDisplayName();
        user.getEmail();
        Uri photoUrl = user.getPhotoUrl();
        try {
            String uid, sid, third_id = "";
            String photoUrlStr = "";
            List<? extends UserInfo> datalist = user.getProviderData();
            for (int i = 0; i < datalist.size(); i++) {
                UserInfo userInfo = datalist.get(i);
                String providerId = userInfo.getProviderId();
                LogUtil.d("[FlowFacebookModel]Provider DisplayName:" + userInfo.getDisplayName());
                LogUtil.d("[FlowFacebookModel]Provider Uid:" + userInfo.getUid());
                LogUtil.d("[FlowFacebookModel]Provider Email:" + userInfo.getEmail());
                LogUtil.d("[FlowFacebookModel]Provider PhotoUrl:" + userInfo.getPhotoUrl());
                LogUtil.d("[FlowFacebookModel]Provider EmailVerified:" + userInfo.isEmailVerified());
                LogUtil.d("[FlowFacebookModel]Provider ProviderId:" + userInfo.getProviderId());
                // Only facebook.com entries match this test. If several entries match, the last
                // one sets third_id and the third uid.
                if (!providerId.equals("firebase") && providerId.equals("facebook.com")) {
                    LogUtil.d("[FlowFacebookModel] third_id:" + userInfo.getUid());
                    third_id = userInfo.getUid();
                    FlowLoginManager.getInstance().setThirdUid(third_id);
                }
            }

            uid = user.getUid();
            if (!uid.startsWith("f:"))
                uid = "f:" + URLEncoder.encode(uid, "utf-8");
            new Encrypt1();
            // mActivity comes from init or fbLink, and it is the context used for the app id and
            // for saving preferences.
            sid = "x:" + EncryptUtils.getEncryptUtils().encode(uid + "&" + MyCommon.getAppID(mActivity));

            JSONObject resultData = new JSONObject();
            resultData.put("ret", 1);
            resultData.put("msg", "success");
            resultData.put("uid", uid);
            resultData.put("photoUrl", photoUrl);
            resultData.put("sid", sid);
            SpUtil.getInstance().saveSp(mActivity, "login_uid", "login_uid", uid);
            SpUtil.getInstance().saveSp(mActivity, "login_token", "login_token", sid);
            FlowFirebaseAnalytics.getInstance().setUserId(uid);
            FlowLoginManager.getInstance().setUid(uid);
            FirebaseUserMetadata metadata = user.getMetadata();
            String flowAppData = "FLOW!APP@#fb,";

            if (TextUtils.isEmpty(displayName)) {
                FlowLoginManager.getInstance().updateFirebaseDisplayName(user, "FLOW!APP@#fb,");
            } else if (displayName != null) {
                if (!displayName.contains("FLOW!APP@#")) {
                    StringBuilder flowAppDataSB = new StringBuilder(flowAppData);
                    flowAppDataSB.append(displayName);
                    FlowLoginManager.getInstance().updateFirebaseDisplayName(user, flowAppDataSB.toString());
                } else {
                    String apiRegion = null;
                    flowAppData = FlowLoginManager.getInstance().getDisplayFlowAppData(displayName);
                    String[] array = flowAppData.split("\\|");
                    if (array.length > 2) {
                        apiRegion = array[2];
                        IntenetUtil.setApiRegion(apiRegion);
                    }
                    array = displayName.split(",");
                    if (array.length >= 2) {
                        displayName = array[1];
                    } else {
                        displayName = "";
                    }
                }
            }

            resultData.put("displayName", displayName);

            if (photoUrl == null) {
                resultData.put("photoUrl", "");
            } else if (TextUtils.isEmpty(photoUrl.toString()) || photoUrl.toString().equals("null")) {
                resultData.put("photoUrl", "");
            } else {
                photoUrlStr = photoUrl.toString();
                resultData.put("photoUrl", photoUrlStr);
            }

            if (metadata != null) {
                long time = metadata.getCreationTimestamp();
                resultData.put("regtime", time);
                long newTime = System.currentTimeMillis();
                // accounts created within the last three minutes count as a sign-up
                if ((newTime - time) < 180000) {
                    LogUtil.d("[FlowFacebookModel]upload sign up start");
                    AnalyticsUtils.getInstance().signUpEvent("fb", third_id, time + "", photoUrlStr + "", displayName,
                            DeviceInfo.getDeviceLanguage());
                }
                AnalyticsUtils.getInstance().loginEvent("fb", third_id, displayName,
                        photoUrlStr + "", DeviceInfo.getDeviceLanguage(),
                        time + "");
            }
            if (loginCallback != null) {
                // In region mode no local result is sent here, so the only notification comes
                // through getUserInfo, which receives loginCallback. Otherwise the caller hears
                // once now with code 1 and again through getUserInfo.
                if (!FlowHwSdkManager.getInstance().isUseRegion()) {
                    loginCallback.onLoginFinished(1, resultData);
                }

                TimeUtil.unixTime();
                final String finalUid = uid;
                FlowLoginManager.getInstance().getTokenId(user, new QualetorSdkCallback() {
                    @Override
                    public void onFinished(int code, JSONObject obj) {
                        long requestTime = TimeUtil.unixTime();

                        if (code == 1) {
                            String tokenId = obj.optString("token");
                            FlowLoginManager.getInstance().getUserInfo(mActivity, requestTime, "3",
                                    FlowFirebaseAnalytics.getInstance().getProjectId()
                                    , tokenId, finalUid, loginCallback);
                        } else {
                            // A failed token fetch still leads to the server request, sent with an
                            // empty token.
                            FlowLoginManager.getInstance().getUserInfo(mActivity, requestTime, "3",
                                    FlowFirebaseAnalytics.getInstance().getProjectId()
                                    , "", finalUid, loginCallback);
                        }
                    }
                });

            }
        } catch (Throwable e) {
            // A failure reports code 0 with the throwable's message, but only when a login
            // callback is set.
            if (loginCallback != null) {
                loginCallback.onLoginFinished(0, MyCommon.failCallback(e.getMessage()));
            }
        }
    }

    /**
     * Asks for the id, name and link of the user behind the current access token. The response is
     * only logged, and nothing is stored or returned.
     */
    public void getFbUserInfo() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        AccessToken.getCurrentAccessToken().getPermissions();
        Profile.getCurrentProfile();

        GraphRequest request = GraphRequest.newMeRequest(accessToken, (object, response) -> {
            LogUtil.d("[FlowFacebookModel]getUserInfo:" + response.toString());
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,link");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void logout() {
        try {
            // Ends only the Facebook session. The uid and token saved in preferences and the
            // fields of this class are left as they are.
            LoginManager.getInstance().logOut();
        } catch (Throwable throwable) {
        }
    }

    /**
     * Must be called from the host activity's onActivityResult for login results to reach the
     * callback registered in init. Before init it does nothing, and any throwable is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (this.callbackManager != null) {
                LogUtil.d("[FlowFacebookModel]Login onActivityResult Start");
                this.callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Counterpart for the share, Messenger and game-request dialogs, and it does nothing until one
     * of them has created the manager. Unlike the login version, exceptions here reach the caller.
     */
    public void onShareActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.shareLinkCallbackManager != null) {
            LogUtil.d("[FlowFacebookModel]Share onActivityResult Start");
            this.shareLinkCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
