/*
 * Declares the operations an SDK implementation exposes to its caller: forwarding of Activity
 * lifecycle and intent events, init and exit, login, account linking and user info, social
 * invites, remote key-value storage, review requests, A/B config, charging, leaderboards and event
 * reporting. Most calls report back asynchronously through QualetorDefCallback or
 * QualetorDefLoginCallback, and a few return a value directly. The nested AdAction interface
 * groups the reward, interstitial, native and banner ad operations.
 */
package com.qualetor.sdk.statistics.interf;

import android.app.Activity;
import android.content.Intent;

import com.qualetor.sdk.api.QualetorDefCallback;
import com.qualetor.sdk.api.QualetorDefLoginCallback;

import java.util.HashMap;
import java.util.List;

public interface QualetorHwSdkStatus {
    /**
     * The lifecycle methods follow Activity callbacks, with the Activity passed first; of these,
     * only onBackPressed and onResume also take a callback.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onNewIntent(Activity activity, Intent intent);

    void onBackPressed(Activity activity, QualetorDefCallback callback);

    void onCreate(Activity activity);

    void onStart(Activity activity);

    void onResume(Activity activity, QualetorDefCallback callback);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onRestart(Activity activity);

    void onDestroy(Activity activity);

    void onWindowFocusChanged(Activity activity, boolean hasFocus);


    void init(Activity activity, String appCode, HashMap<String, Object> options, QualetorDefCallback callback);

    void exit(Activity activity, QualetorDefCallback callback);

    void requestReview(Activity activity, QualetorDefCallback callback);

    void updateUserInfo(Activity activity, String type, QualetorDefCallback callback);

    void remoteDataSave(String key, String value, QualetorDefCallback callback);

    void remoteDataRead(String key, QualetorDefCallback callback);

    void socialInvite(Activity activity, String platform, String title, String des, QualetorDefCallback callback);

    void socialInviteFrom(QualetorDefCallback callback);

    void socialInviteReward(QualetorDefCallback callback);

    void socialInviteCount(String type, QualetorDefCallback callback);

    String getUserInfo();

    void getTime(QualetorDefCallback callback);

    void abtestConfig(Activity activity, QualetorDefCallback callback);

    void logout(Activity activity, QualetorDefCallback callback);

    void login(Activity activity, QualetorDefLoginCallback callback);

    void showUser();//进入个人中心

    void showPrivate();//进入隐私页面

    void pushEvent(Activity activity, String name, boolean norReport, HashMap<String, Object> param);//上报事件

    String getLinkedList();

    void link(Activity activity, String type, boolean login, QualetorDefCallback callback);

    String getLinkList();

    void customLogin(Activity activity, String control, QualetorDefLoginCallback callback);//将H5的控制内容配置给Jar来进行处理

    void customLoginToken(Activity activity, QualetorDefLoginCallback callback);

    int socialFromType();

    int getCutoutHeight(Activity activity, int topHeight);

    void chargeProducts(List<String> products, QualetorDefCallback callback);

    void charge(Activity activity, HashMap<String, Object> testPay);

    void chargeCode(QualetorDefCallback callback);

    void chargeFinish(String type);

    void shopRecovery();

    /**
     * These three leaderboard methods share their names with FlowLeaderboardScore's. There, the
     * type must be country, global or friend, and leaderboardQuery for a type fails until
     * leaderboardQueryInit has run for it.
     */
    void leaderboardScore(int score);//设置分数

    //初始化排行榜文档查询结构
    void leaderboardQueryInit(String type, int size, String option);//初始化排行榜查询属性

    void leaderboardQuery(String type, boolean order, QualetorDefCallback callback);//查询排行榜数据

    /**
     * 广告相关接口
     */
    interface AdAction {
        /**
         * 激励广告预加载
         */
        void rewardAdPreload(Activity activity, String placement);

        /**
         * Unlike the single-placement overload above, this overload of rewardAdPreload takes a
         * placements string and a callback.
         */
        void rewardAdPreload(Activity activity, String placements, QualetorDefCallback callback);

        void rewardAdShow(Activity activity, String placement, String battleId, HashMap<String, Object> sendData, QualetorDefCallback callback);

        /**
         * 插屏广告预加载
         */
        void fullVideoAdPreload(Activity activity, String placements);

        void fullVideoAdShow(Activity activity, String placement, String battleId, HashMap<String, Object> sendData, QualetorDefCallback callback);

        void nativeAdPreload(Activity activity, String placements, int nativeAdType, int nativeCount);

        void nativeAdShow(Activity activity, String adId, String placement, int nativeType, int top, int left, int mWidth, QualetorDefCallback callback);

        void nativeAdClose(Activity activity, String viewId, String adId);

        /**
         * Takes a list of banner descriptions, each given as a string-keyed map.
         */
        void pageBannerShow(Activity activity, List<HashMap<String, Object>> bannerList);
    }
}
