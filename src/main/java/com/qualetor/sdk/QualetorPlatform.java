/*
 * Public facade of the SDK: a lazily created singleton that forwards each call to
 * FlowHwSdkManager.getInstance(), adding only thread handling and some exception catching. init,
 * customLogin, login, logout and pushEvent run the manager call on the main thread. They call it
 * directly when already there; otherwise they post it with activity.runOnUiThread and return
 * before the work runs. All other methods call the manager on the caller's thread. doInit,
 * showPrivate, showUser and the two permission methods catch Throwable, and only doInit reports
 * it, through the callback.
 */
package com.qualetor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.qualetor.sdk.api.QualetorDefCallback;
import com.qualetor.sdk.api.QualetorDefLoginCallback;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.manager.FlowHwSdkManager;
import com.qualetor.sdk.statistics.interf.QualetorHwSdkStatus;

import java.util.HashMap;
import java.util.List;

public class QualetorPlatform implements QualetorHwSdkStatus, QualetorHwSdkStatus.AdAction {
    private static final String TAG = QualetorPlatform.class.getSimpleName();


    /**
     * Holder idiom: the JVM builds instance when getInstance first touches this class, and class
     * initialisation is thread-safe, so no lock is needed.
     */
    private static class QualetorPlatformHolder {
        private static final QualetorPlatform instance = new QualetorPlatform();
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private QualetorPlatform() {

    }


    public final static QualetorPlatform getInstance() {
        return QualetorPlatformHolder.instance;
    }


    @Override
    public void init(final Activity activity, final String appv, final HashMap<String, Object> kvMap, final QualetorDefCallback assistcb) {
        // True only on the main thread, whose Looper is the main Looper. Any other thread, with or
        // without a Looper, takes the posting branch.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doInit(activity, appv, kvMap, assistcb);
        } else {
            // activity is checked only on the posting branch. A null one ends with onFinished(0,
            // failCallback(...)) on the calling thread, while on the main thread a null activity
            // goes to the manager as is.
            if (activity == null) {
                assistcb.onFinished(0, MyCommon.failCallback("activity is null"));
                return;
            }

            // Posted from a background thread, the Runnable runs later, so the result must be
            // taken from assistcb, not from init returning.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doInit(activity, appv, kvMap, assistcb);
                }
            });
        }
    }

    /**
     * Any Throwable from the manager is reported to assistcb with code 0.
     */
    private void doInit(final Activity activity, final String appv, final HashMap<String, Object> kvMap, final QualetorDefCallback assistcb) {
        try {
            FlowHwSdkManager.getInstance().init(activity, appv, kvMap, assistcb);
        } catch (Throwable ex) {
            // ex.getMessage() may be null and is passed on unchanged.
            assistcb.onFinished(0, MyCommon.failCallback(ex.getMessage()));
        }
    }

    @Override
    public void customLogin(final Activity activity, final String loginType, final QualetorDefLoginCallback loginCb) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // No try block here, unlike doInit: an exception from the manager reaches the caller,
            // or is thrown on the main thread when posted.
            FlowHwSdkManager.getInstance().customLogin(activity, loginType, loginCb);
        } else {
            if (activity == null) {
                loginCb.onLoginFinished(0, MyCommon.failCallback("activity is null"));
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FlowHwSdkManager.getInstance().customLogin(activity, loginType, loginCb);
                }
            });
        }
    }

    @Override
    public void login(final Activity activity, final QualetorDefLoginCallback loginCb) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // Same path as customLogin, including the null-activity reply to loginCb with code 0.
            FlowHwSdkManager.getInstance().login(activity, loginCb);
        } else {
            if (activity == null) {
                loginCb.onLoginFinished(0, MyCommon.failCallback("activity is null"));
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FlowHwSdkManager.getInstance().login(activity, loginCb);
                }
            });
        }
    }

    @Override
    public void logout(final Activity activity, final QualetorDefCallback logoutcb) {
        // Unlike init and login, activity is not checked. Off the main thread, a null activity
        // makes the runOnUiThread call throw NullPointerException.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            FlowHwSdkManager.getInstance().logout(activity, logoutcb);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FlowHwSdkManager.getInstance().logout(activity, logoutcb);
                }
            });
        }
    }

    @Override
    public void pushEvent(final Activity activity, final String eventName, final boolean media, final HashMap<String, Object> eventMap) {
        // eventMap is captured by reference, so the manager sees changes the caller makes before a
        // posted Runnable runs.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            FlowHwSdkManager.getInstance().pushEvent(activity, eventName, media, eventMap);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FlowHwSdkManager.getInstance().pushEvent(activity, eventName, media, eventMap);
                }
            });
        }
    }

    @Override
    public void shopRecovery() {
        // From here on, calls run on the caller's thread with no thread switch and no exception
        // handling, unless noted.
        FlowHwSdkManager.getInstance().shopRecovery();
    }

    @Override
    public void chargeFinish(String orderJson) {
        FlowHwSdkManager.getInstance().chargeFinish(orderJson);
    }

    @Override
    public void charge(Activity activity, HashMap<String, Object> chargeJson) {
        FlowHwSdkManager.getInstance().charge(activity, chargeJson);
    }

    @Deprecated
    @Override
    public void chargeCode(QualetorDefCallback chargecb) {
        // Still forwards to the manager despite @Deprecated.
        FlowHwSdkManager.getInstance().chargeCode(chargecb);
    }

    @Override
    public void abtestConfig(Activity activity, QualetorDefCallback assistcb) {
        FlowHwSdkManager.getInstance().abtestConfig(activity, assistcb);
    }

    @Override
    public void customLoginToken(Activity activity, final QualetorDefLoginCallback loginCb) {
        FlowHwSdkManager.getInstance().customLoginToken(activity, loginCb);
    }

    @Override
    public String getLinkList() {
        // Returns whatever string the manager returns, null included.
        return FlowHwSdkManager.getInstance().getLinkList();
    }

    @Override
    public String getLinkedList() {
        return FlowHwSdkManager.getInstance().getLinkedList();
    }

    @Override
    public void link(Activity activity, String linkType, boolean keepold, final QualetorDefCallback linkcb) {
        FlowHwSdkManager.getInstance().link(activity, linkType, keepold, linkcb);
    }

    @Override
    public void remoteDataSave(String key, String value, QualetorDefCallback linkcb) {
        FlowHwSdkManager.getInstance().remoteDataSave(key, value, linkcb);
    }

    @Override
    public void remoteDataRead(String key, QualetorDefCallback linkcb) {
        FlowHwSdkManager.getInstance().remoteDataRead(key, linkcb);
    }

    @Override
    public void requestReview(Activity activity, QualetorDefCallback linkcb) {
        FlowHwSdkManager.getInstance().requestReview(activity, linkcb);
    }

    @Override
    public void exit(Activity activity, QualetorDefCallback linkcb) {
        FlowHwSdkManager.getInstance().exit(activity, linkcb);
    }

    @Override
    public void socialInvite(Activity activity, String paras, String ext1, String ext2, QualetorDefCallback linkcb) {
        FlowHwSdkManager.getInstance().socialInvite(activity,paras,ext1,ext2,linkcb);
    }

    @Override
    public String getUserInfo() {
        return FlowHwSdkManager.getInstance().getUserInfo();
    }

    @Override
    public void updateUserInfo(Activity act, String paras, QualetorDefCallback linkcb) {
        FlowHwSdkManager.getInstance().updateUserInfo(act, paras, linkcb);
    }

    @Override
    public void leaderboardQueryInit(String board, int count, String data) {
        // Arguments pass through unchanged; no range check on count is made here.
        FlowHwSdkManager.getInstance().leaderboardQueryInit(board, count, data);
    }

    @Override
    public void leaderboardQuery(String board, boolean ratio, QualetorDefCallback linkcb) {
        FlowHwSdkManager.getInstance().leaderboardQuery(board, ratio, linkcb);
    }

    @Override
    public void leaderboardScore(int score) {
        FlowHwSdkManager.getInstance().leaderboardScore(score);
    }

    @Override
    public int getCutoutHeight(Activity act, int level) {
        // The manager's value is returned unchanged.
        return FlowHwSdkManager.getInstance().getCutoutHeight(act, level);
    }

    @Override
    public int socialFromType() {
        return FlowHwSdkManager.getInstance().socialFromType();
    }

    @Override
    public void socialInviteReward(QualetorDefCallback linkcb) {
        FlowHwSdkManager.getInstance().socialInviteReward(linkcb);
    }

    @Override
    public void socialInviteCount(String friend, QualetorDefCallback linkcb) {
        FlowHwSdkManager.getInstance().socialInviteCount(friend, linkcb);
    }

    @Override
    public void socialInviteFrom(QualetorDefCallback linkcb) {
        FlowHwSdkManager.getInstance().socialInviteFrom(linkcb);
    }

    @Override
    public void getTime(QualetorDefCallback linkcb) {
        FlowHwSdkManager.getInstance().getTime(linkcb);
    }

    @Override
    public void chargeProducts(List<String> products, QualetorDefCallback linkcb) {
        FlowHwSdkManager.getInstance().chargeProducts(products, linkcb);
    }

    @Override
    public void showPrivate() {
        try {
            // Throwable is swallowed with no log or callback, so a failure here is invisible to
            // the caller; showUser below does the same.
            FlowHwSdkManager.getInstance().showPrivate();
        } catch (Throwable ex) {

        }
    }

    @Override
    public void showUser() {
        try {
            FlowHwSdkManager.getInstance().showUser();
        } catch (Throwable ex) {

        }
    }

    //--------------------------------Activity Callback-----------------------------
    @Override
    public void onCreate(Activity activity) {
        // Lifecycle calls are forwarded as is, on the caller's thread, with any exception reaching
        // the caller.
        FlowHwSdkManager.getInstance().onCreate(activity);
    }

    @Override
    public void onStart(Activity activity) {
        FlowHwSdkManager.getInstance().onStart(activity);
    }

    @Override
    public void onResume(Activity activity, QualetorDefCallback onResumeBack) {
        FlowHwSdkManager.getInstance().onResume(activity, onResumeBack);
    }

    @Override
    public void onRestart(Activity activity) {
        FlowHwSdkManager.getInstance().onRestart(activity);
    }

    @Override
    public void onPause(Activity activity) {
        FlowHwSdkManager.getInstance().onPause(activity);
    }

    @Override
    public void onStop(Activity activity) {
        FlowHwSdkManager.getInstance().onStop(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        FlowHwSdkManager.getInstance().onDestroy(activity);
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        FlowHwSdkManager.getInstance().onNewIntent(activity, intent);
    }

    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        FlowHwSdkManager.getInstance().onWindowFocusChanged(activity, hasFocus);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        FlowHwSdkManager.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed(Activity activity, QualetorDefCallback backPressBack) {
        FlowHwSdkManager.getInstance().onBackPressed(activity, backPressBack);
    }

    /**
     * Unlike the lifecycle methods above, both permission methods catch and discard every
     * Throwable.
     */
    public void onRequestRunPermission(Activity activity, List<String> permissions, QualetorDefCallback backPressBack) {
        try {
            FlowHwSdkManager.getInstance().onRequestRunPermission(activity, permissions, backPressBack);
        } catch (Throwable ex) {

        }
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        try {
            FlowHwSdkManager.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        } catch (Throwable ex) {

        }
    }


    //--------------------------------广告接口-----------------------------
    @Override
    public void fullVideoAdPreload(Activity activity, String style) {
        // The ad calls below forward their arguments unchanged on the caller's thread.
        FlowHwSdkManager.getInstance().fullVideoAdPreload(activity, style);
    }

    @Override
    public void fullVideoAdShow(Activity activity, String style, String showFrom, HashMap<String, Object> paras, final QualetorDefCallback linkcb) {
        FlowHwSdkManager.getInstance().fullVideoAdShow(activity, style, showFrom, paras, linkcb);
    }


    @Override
    public void rewardAdPreload(Activity activity, String style) {
        FlowHwSdkManager.getInstance().rewardAdPreload(activity, style);
    }


    /**
     * Overload that also passes linkcb; the two-argument form passes none.
     */
    @Override
    public void rewardAdPreload(Activity activity, String style, QualetorDefCallback linkcb) {
        FlowHwSdkManager.getInstance().rewardAdPreload(activity, style, linkcb);
    }


    @Override
    public void rewardAdShow(Activity activity, String style, String showFrom, HashMap<String, Object> paras, final QualetorDefCallback linkcb) {
        FlowHwSdkManager.getInstance().rewardAdShow(activity, style, showFrom, paras, linkcb);
    }

    @Override
    public void pageBannerShow(Activity activity, List<HashMap<String, Object>> list) {
        // The list of banner maps is passed by reference, not copied.
        FlowHwSdkManager.getInstance().pageBannerShow(activity, list);
    }


    @Override
    public void nativeAdPreload(Activity activity, String style, int width, int height) {
        FlowHwSdkManager.getInstance().nativeAdPreload(activity, style, width, height);
    }

    @Override
    public void nativeAdShow(Activity activity, String style, String showFrom, int width, int height, int xpos, int ypos, QualetorDefCallback linkcb) {
        // Size and position are forwarded as given; no bounds are checked here.
        FlowHwSdkManager.getInstance().nativeAdShow(activity, style, showFrom, width, height, xpos, ypos, linkcb);
    }

    @Override
    public void nativeAdClose(Activity activity, String style, String showFrom) {
        // Closes by style and showFrom, the same pair nativeAdShow receives.
        FlowHwSdkManager.getInstance().nativeAdClose(activity, style, showFrom);
    }


}
