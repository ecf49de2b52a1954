/*
 * Loads and shows rewarded video ads through AppLovin MAX, keeping one entity per ad unit id in a
 * static map that holds load state, a pending-show flag, the caller's callback, pname and ext.
 * Both preloadRewardAd and showRewardAd go through doLoadRewardAd, which creates and registers the
 * entity, attaches revenue and ad listeners, starts the load and arms a 60 second timeout. The
 * listener callbacks then move the entity's state, upload analytics events and answer the stored
 * callback. A map entry blocks a new load for its unit until a listener or the timeout removes it
 * after a finish, failure or time out. A show request on an entry that is still loading only marks
 * it, so onAdLoaded shows the ad when it arrives.
 */
package com.qualetor.sdk.ad.model.admodel;

import android.app.Activity;
import android.os.Handler;

import com.Encrypt1;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.ad.model.AppLovinModel;
import com.qualetor.sdk.analytics.AnalyticsUtils;
import com.qualetor.sdk.api.QualetorDefCallback;
import com.qualetor.sdk.commom.EncryptUtils;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.TimeUtil;
import com.qualetor.sdk.entity.FlowApplovinRewardAdEntity;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;
import com.qualetor.sdk.ui.UIManager;

import java.util.HashMap;

import org.json.JSONObject;

public class FlowSdkRewardAd {

    private static final String TAG = "[FlowSdkRewardAd]";

    /**
     * Created by the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that builds the object; the load timeout runs on that thread, and the class must first be
     * touched on a thread with a Looper or the static instance cannot be built.
     */
    private Handler handler;

    /**
     * Eager singleton; the constructor is still public, and every instance shares the same static
     * entity map.
     */
    private static FlowSdkRewardAd instance = new FlowSdkRewardAd();

    public static FlowSdkRewardAd getInstance(){
        return instance;
    }

    public FlowSdkRewardAd() {
        handler = new Handler();
    }

    /**
     * 预加载结果记录,按广告位id保存
     */
    private static HashMap<String, FlowApplovinRewardAdEntity> flowApplovinRewardAdEntityHashMap = new HashMap<>();

    /**
     * 激励广告预加载
     *
     * @param cx(必填) 上下文
     * @param unitId(必填) 广告位id
     * @param pname (必填)入口位
     * @param qualetorDefCallback (选填)回调
     */
    public void preloadRewardAd(final Activity cx, String unitId, String pname, QualetorDefCallback qualetorDefCallback) {
        // Any entry for the unit, whether loading, loaded or failed but not yet removed, makes
        // preload a no-op, and the callback passed here is then not stored.
        if(flowApplovinRewardAdEntityHashMap.containsKey(unitId)){
            LogUtil.d(TAG+"已经加载过该广告 广告id:"+unitId+", 无需再次加载");
            return;
        }
        LogUtil.d(TAG + "preloadRewardAd start", "msg:untId=" + unitId);
        // doLoadRewardAd has already put the entity into the map, so a showRewardAd call made
        // right after finds it in LOAD_INIT and only marks it for show.
        FlowApplovinRewardAdEntity rewardAdEntity = doLoadRewardAd(cx, unitId, pname);
        if(qualetorDefCallback!=null){
            rewardAdEntity.setCallback(qualetorDefCallback);
        }
        // The flag is set after the load has started; if a show call turns it on before onAdLoaded
        // runs, the loaded ad is shown instead of being reported as a preload result.
        rewardAdEntity.setShow(false);
    }

    /**
     * 创建广告对象
     */
    private FlowApplovinRewardAdEntity createAdEntity(String unitId){
        FlowApplovinRewardAdEntity rewardAdEntity = new FlowApplovinRewardAdEntity();
        // The id joins the app start time and an atomic counter, so start time T and counter value
        // 7 give "T_7"; the same id feeds the custom data, every analytics event and the encoded
        // rst2 field.
        rewardAdEntity.setId(QualetorApplication.getStartTime() + "_" + AppLovinModel.getAdAtomicId());
        rewardAdEntity.setUnitId(unitId);
        rewardAdEntity.setState(AppLovinModel.LoadState.LOAD_INIT);
        rewardAdEntity.setCustomData(MyCommon.getMaxCustomData(rewardAdEntity.getId()));
        // Registering here replaces any earlier entity for the same unit; the old entity's
        // listeners keep their own reference to it.
        flowApplovinRewardAdEntityHashMap.put(unitId, rewardAdEntity);
        return rewardAdEntity;
    }

    /**
     * 激励广告展示
     *
     * @param cx(必填) 上下文
     * @param unitId(必填) 广告位id
     * @param pname (必填)入口位
     * @param extMap (选填)扩展参数,取其中的ext
     * @param qualetorSdkCallback (必填)回调,用于返回激励广告播放结果
     */
    public void showRewardAd(final Activity cx, String unitId, String pname, HashMap<String, Object> extMap,
                              QualetorSdkCallback qualetorSdkCallback) {
        // Only the "ext" key is read, as the value's toString; a missing map or key, or any
        // exception, leaves ext as the empty string.
        String jsonExt = "";
        try {
            if(extMap!=null){
                Object objExt = extMap.get("ext");
                if(objExt!=null){
                    jsonExt = objExt.toString();
                }
            }
        }catch (Throwable ignored){}

        FlowApplovinRewardAdEntity rewardAdEntity = null;
        // An existing entry is handled by its state, while a unit with no entry starts a fresh
        // load that is already marked for show.
        if (flowApplovinRewardAdEntityHashMap.containsKey(unitId)) {
            rewardAdEntity = flowApplovinRewardAdEntityHashMap.get(unitId);
            if (rewardAdEntity == null) {
                return;
            }
            //更新最新的状态
            rewardAdEntity.setCallback(qualetorSdkCallback);
            rewardAdEntity.setPname(pname);
            rewardAdEntity.setExt(jsonExt);

            if (rewardAdEntity.getState() == AppLovinModel.LoadState.LOAD_SUCCESS) {
                final MaxRewardedAd rewardedAd = rewardAdEntity.getRewardedAd();
                if (rewardedAd != null) {
                    // The result of showAd arrives later through onAdDisplayed and onAdHidden, or
                    // through onAdDisplayFailed.
                    if(rewardedAd.isReady()){
                        LogUtil.d(TAG + "show reward start", "msg:pname=" + rewardAdEntity.getPname() + ",unitId=" + unitId);
                        rewardedAd.showAd(pname, rewardAdEntity.getCustomData());
                    }else{
                        // Dropping the entry first makes the recursive call take the no-entry
                        // branch and start a new load marked for show, so it recurses only once.
                        flowApplovinRewardAdEntityHashMap.remove(unitId);
                        this.showRewardAd(cx,unitId,pname,extMap,qualetorSdkCallback);
                    }
                }
            } else if(rewardAdEntity.getState() == AppLovinModel.LoadState.LOAD_INIT) {
                // Still loading: onAdLoaded will show the ad, while onAdLoadFailed or the timeout
                // will answer the callback stored just above.
                rewardAdEntity.setShow(true);
            }else{
                // Any other state, such as a failure whose entry has not yet been removed, answers
                // at once with code 0, the raw state as ret and the stored error text as msg.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ret", rewardAdEntity.getState());
                    jsonObject.put("msg", rewardAdEntity.getMsg());
                    rewardAdEntity.getCallback().onFinished(0, jsonObject);
                }catch (Throwable ignored){
                }
            }
        } else {
            // The entity's fields are filled after doLoadRewardAd returns; the listeners read them
            // only when they fire.
            rewardAdEntity = doLoadRewardAd(cx, unitId, pname);
            rewardAdEntity.setShow(true);
            rewardAdEntity.setPname(pname);
            rewardAdEntity.setCallback(qualetorSdkCallback);
            rewardAdEntity.setExt(jsonExt);
        }
    }

    /**
     * Builds and registers the entity, takes the MAX rewarded ad for the unit, uploads a "request"
     * event, binds both listeners to this entity and ad, starts the load and posts the timeout.
     * Every listener that checks for LOAD_FAIL treats a failed entity as finished.
     */
    private FlowApplovinRewardAdEntity doLoadRewardAd(final Activity cx, String unitId, final String pname) {
        final FlowApplovinRewardAdEntity rewardAdEntity = createAdEntity(unitId);

        final MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance(unitId, cx);
        AnalyticsUtils.getInstance().uploadEvent(rewardAdEntity.getId(), rewardAdEntity.getUnitId(), "request", "", "", pname,
                "6", "", "", "", "", "", "0");
        // Each load sets new listeners on the ad, so callbacks reach the entity created by this
        // call.
        rewardedAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                // Revenue paid after the entity has failed is logged and not reported.
                if (rewardAdEntity.getState() == AppLovinModel.LoadState.LOAD_FAIL) {
                    LogUtil.d(TAG+"已销毁了");
                    return;
                }
                String adFormat = "";
                MaxAdFormat format = ad.getFormat();
                if(format!=null){
                    adFormat = format.getDisplayName();
                }

                // The revenue event carries the custom data, pname, network name and placement,
                // revenue amount, unit id, entity id, format name and revenue precision.
                AnalyticsUtils.getInstance().revenueEvent(rewardAdEntity.getCustomData(), "6", rewardAdEntity.getPname(),
                        ad.getNetworkName(),ad.getNetworkPlacement(), ad.getRevenue(), rewardAdEntity.getUnitId(),
                        rewardAdEntity.getId(),adFormat, ad.getRevenuePrecision());
            }
        });
        rewardedAd.setListener(new MaxRewardedAdListener() {
            @Override
            public void onRewardedVideoStarted(MaxAd ad) {
                if (rewardAdEntity == null||rewardAdEntity.getState() == AppLovinModel.LoadState.LOAD_FAIL) {
                    LogUtil.d(TAG+"已销毁了");
                    return;
                }
                LogUtil.d(TAG + "doLoadRewardAd onRewardedVideoStarted adRevenue:" + ad.getRevenue() + ",NetworkName:" + ad.getNetworkName() + ",Placement:" + ad.getPlacement()
                        + ",NetworkPlacement:" + ad.getNetworkPlacement());
            }

            @Override
            public void onRewardedVideoCompleted(MaxAd ad) {
                if (rewardAdEntity.getState() == AppLovinModel.LoadState.LOAD_FAIL) {
                    LogUtil.d(TAG+"已销毁了");
                    return;
                }
                LogUtil.d(TAG + "doLoadRewardAd onRewardedVideoCompleted adRevenue:" + ad.getRevenue() + ",NetworkName:" + ad.getNetworkName() + ",Placement:" + ad.getPlacement()
                        + ",NetworkPlacement:" + ad.getNetworkPlacement());
            }

            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                if (rewardAdEntity.getState() == AppLovinModel.LoadState.LOAD_FAIL) {
                    LogUtil.d(TAG+"已销毁了");
                    return;
                }
                LogUtil.d(TAG + "doLoadRewardAd onUserRewarded adRevenue:" + ad.getRevenue() + ",NetworkName:" + ad.getNetworkName() + ",Placement:" + ad.getPlacement()
                        + ",NetworkPlacement:" + ad.getNetworkPlacement());
                // Read in onAdHidden to choose ret 1 with rst2 over ret 0, and "1" over "0" in the
                // play event.
                rewardAdEntity.setReward(true);
            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                String adFormat = "";
                MaxAdFormat format = ad.getFormat();
                if(format!=null){
                    adFormat = format.getDisplayName();
                }

                // A "stuff" event records the load with its network, placement, revenue and
                // format.
                AnalyticsUtils.getInstance().uploadEvent(rewardAdEntity.getId(), rewardAdEntity.getUnitId(), "stuff", "",
                        "", pname, "6", ad.getNetworkName(), ad.getNetworkPlacement(),
                        ad.getRevenue() + "", "", adFormat, "0");
                // The ad is stored before the state moves to LOAD_SUCCESS, so showRewardAd in that
                // state always finds an ad.
                rewardAdEntity.setRewardedAd(rewardedAd);
                // An entity the 60 s timeout has already failed stays failed.
                if (rewardAdEntity.getState() != AppLovinModel.LoadState.LOAD_FAIL) {
                    rewardAdEntity.setState(AppLovinModel.LoadState.LOAD_SUCCESS);
                }
                // Reached when the entity had already failed before the load arrived, as after the
                // timeout; the timeout set the callback to null, so the fail answer below goes out
                // only if a callback is still present.
                if (rewardAdEntity.getState() == AppLovinModel.LoadState.LOAD_FAIL) {
                    LogUtil.d(TAG+"对象已经销毁");
                    MyCommon.closeLoadingDialog();
                    rewardAdEntity.setRewardedAd(rewardedAd);
                    rewardAdEntity.setState(AppLovinModel.LoadState.LOAD_FAIL);
                    flowApplovinRewardAdEntityHashMap.remove(rewardAdEntity.getUnitId());

                    QualetorSdkCallback qualetorSdkCallback = rewardAdEntity.getCallback();
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ret", 0);
                        jsonObject.put("msg", "fail");
                        jsonObject.put("adtype", "6");
                        if (qualetorSdkCallback != null) {
                            qualetorSdkCallback.onFinished(0, jsonObject);
                        }
                    } catch (Throwable ignored) {
                    }
                } else {
                    // A show was requested, either directly or while loading. If the ad is not
                    // ready, the entry is dropped and showRewardAd runs again with the same unit id,
                    // pname, callback and ext. ext is wrapped back into a map because showRewardAd
                    // reads it from the "ext" key.
                    if (rewardAdEntity.isShow()) {
                        // Shown with the pname and custom data stored on the entity, which a show
                        // call made during loading may have updated.
                        if(rewardedAd.isReady()){
                            LogUtil.d(TAG + "show reward start", "msg:pname=" + rewardAdEntity.getPname() + ",unitId=" + rewardAdEntity.getUnitId());
                            rewardedAd.showAd(rewardAdEntity.getPname(), rewardAdEntity.getCustomData());
                        }else{
                            LogUtil.d(TAG + "onAdLoaded notReady");
                            // With no Activity there is no retry, and no answer is sent.
                            if (cx != null) {
                                flowApplovinRewardAdEntityHashMap.remove(rewardAdEntity.getUnitId());
                                HashMap<String, Object> extMap = new HashMap<String, Object>() {
                                    {
                                        put("ext", rewardAdEntity.getExt());
                                    }
                                };
                                showRewardAd(cx, rewardAdEntity.getUnitId(), rewardAdEntity.getPname(), extMap
                                        , rewardAdEntity.getCallback());
                            }
                        }

                    } else {
                        // Preload path: the entry stays in the map in LOAD_SUCCESS for a later
                        // showRewardAd. The first onFinished argument is LOAD_SUCCESS whether or
                        // not the ad is ready, so callers must read ret to tell the two apart.
                        MyCommon.closeLoadingDialog();
                        try {
                            JSONObject jsonObject = new JSONObject();
                            if(rewardedAd.isReady()){
                                jsonObject.put("ret", AppLovinModel.LoadState.LOAD_SUCCESS);
                                jsonObject.put("msg", "succ");
                            }else{
                                jsonObject.put("ret", AppLovinModel.LoadState.LOAD_FAIL);
                                jsonObject.put("msg", "fail");
                            }
                            jsonObject.put("adtype", "6");
                            jsonObject.put("unionId", rewardAdEntity.getUnitId());
                            QualetorSdkCallback callback = rewardAdEntity.getCallback();
                            if (callback != null) {
                                callback.onFinished(AppLovinModel.LoadState.LOAD_SUCCESS, jsonObject);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                // The loading dialog closes once the ad is on screen.
                MyCommon.closeLoadingDialog();
                String adFormat = "";
                MaxAdFormat format = ad.getFormat();
                if(format!=null){
                    adFormat = format.getDisplayName();
                }

                AnalyticsUtils.getInstance().uploadEvent(rewardAdEntity.getId(), rewardAdEntity.getUnitId(), "view", "", "",
                        rewardAdEntity.getPname(), "6", ad.getNetworkName(), ad.getNetworkPlacement(),
                        ad.getRevenue() + "", "", adFormat, "0");
                // Start time for the play duration; with a start of 100 and an end of 130 in
                // TimeUtil.unixTime units, onAdHidden uploads "30".
                rewardAdEntity.setStartTime(TimeUtil.unixTime());
                if (rewardAdEntity == null||rewardAdEntity.getState() == AppLovinModel.LoadState.LOAD_FAIL) {
                    LogUtil.d(TAG+"已销毁了");
                    return;
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                // The end time is set before the play event is built, since its duration is end
                // time minus start time.
                rewardAdEntity.setEntTime(TimeUtil.unixTime());
                try{
                    String adFormat = "";
                    MaxAdFormat format = ad.getFormat();
                    if(format!=null){
                        adFormat = format.getDisplayName();
                    }

                    AnalyticsUtils.getInstance().uploadEvent(rewardAdEntity.getId(), rewardAdEntity.getUnitId(), "play", "", "",
                            rewardAdEntity.getPname(), "6", ad.getNetworkName(), ad.getNetworkPlacement(),
                            ad.getRevenue() + "", (rewardAdEntity.getEntTime() - rewardAdEntity.getStartTime()) + "", adFormat, (rewardAdEntity.isReward() ? "1" : "0"));
                }catch (Throwable ignored){
                }

                // A failed entity only has its entry removed here; its callback is not answered a
                // second time.
                if (rewardAdEntity.getState() == AppLovinModel.LoadState.LOAD_FAIL) {
                    LogUtil.d(TAG+"已销毁了");
                    flowApplovinRewardAdEntityHashMap.remove(rewardAdEntity.getUnitId());
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("msg", "play ad finish");
                    jsonObject.put("adtype", "6");
                    jsonObject.put("ext", rewardAdEntity.getExt());
                    new Encrypt1();
                    // Rewarded: ret 1 and rst2 set to the encoding of "6&", ext, "&" and the id,
                    // so ext "abc" with id "T_7" encodes "6&abc&T_7". Without a reward, ret is 0
                    // and rst2 is absent.
                    if (rewardAdEntity.isReward()) {
                        jsonObject.put("ret", 1);
                        jsonObject.put("rst2",EncryptUtils.getEncryptUtils().encode("6&" + rewardAdEntity.getExt()+"&" + rewardAdEntity.getId()));
                    } else {
                        jsonObject.put("ret", 0);
                    }
                    QualetorSdkCallback callback = rewardAdEntity.getCallback();
                    // The entry is removed before the callback, so a showRewardAd made inside it
                    // starts a new load instead of finding this finished entity.
                    flowApplovinRewardAdEntityHashMap.remove(rewardAdEntity.getUnitId());
                    if (callback != null) {
                        // onFinished gets code 1 whether or not the user was rewarded; ret carries
                        // the outcome.
                        callback.onFinished(1, jsonObject);
                    }
                } catch (Throwable ignored) {
                }
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                String adFormat = "";
                MaxAdFormat format = ad.getFormat();
                if(format!=null){
                    adFormat = format.getDisplayName();
                }
                AnalyticsUtils.getInstance().uploadEvent(rewardAdEntity.getId(), rewardAdEntity.getUnitId(), "click", "", "",
                        rewardAdEntity.getPname(), "6", ad.getNetworkName(), ad.getNetworkPlacement(),
                        ad.getRevenue() + "", "", adFormat, "0");
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                int adLoadErrorCode = error.getCode();
                LogUtil.d(TAG+"onAdLoadFailed:" + adLoadErrorCode);
                // The MAX error code becomes a localized message through getLoadErrorText.
                String errorInfo = getLoadErrorText(adLoadErrorCode);
                AnalyticsUtils.getInstance().uploadEvent(rewardAdEntity.getId(), rewardAdEntity.getUnitId(), "err", "request", error.getMessage(), pname, "6",
                        "", "", "", "", "", "0");
                LogUtil.d(TAG + "doLoadRewardAd onAdLoadFailed error:" + error.getMessage() + ",adUnitId:" + adUnitId + ",Waterfall" + error.getWaterfall().toString());
                // An entity already failed, as by the timeout, has been answered, so it returns
                // without a second answer.
                if (rewardAdEntity == null||rewardAdEntity.getState() == AppLovinModel.LoadState.LOAD_FAIL) {
                    LogUtil.d(TAG+"已销毁了");
                    return;
                }
                // State and message are stored before the callback, and the entry is removed only
                // afterward, so a show call made inside the callback takes the failure branch and
                // receives this message.
                rewardAdEntity.setState(AppLovinModel.LoadState.LOAD_FAIL);
                rewardAdEntity.setMsg(errorInfo);
                boolean isShow = rewardAdEntity.isShow();
                try {
                    // A pending show gets ret 0 with the localized text and ext; a preload gets
                    // ret LOAD_FAIL, msg "fail" and the unit id under unionId. Both use code 0.
                    if(isShow){
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ret", 0);
                        jsonObject.put("msg", errorInfo);
                        jsonObject.put("adtype", "6");
                        jsonObject.put("ext", rewardAdEntity.getExt());
                        QualetorSdkCallback qualetorSdkCallback = rewardAdEntity.getCallback();
                        if(qualetorSdkCallback!=null){
                            qualetorSdkCallback.onFinished(0, jsonObject);
                        }
                    }else{
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ret", AppLovinModel.LoadState.LOAD_FAIL);
                        jsonObject.put("msg", "fail");
                        jsonObject.put("adtype", "6");
                        jsonObject.put("unionId", rewardAdEntity.getUnitId());
                        QualetorSdkCallback callback = rewardAdEntity.getCallback();
                        if (callback != null) {
                            callback.onFinished(0, jsonObject);
                        }
                    }
                } catch (Throwable ignored) {
                }
                // Removing the entry lets the next preload or show for this unit start a new load.
                flowApplovinRewardAdEntityHashMap.remove(rewardAdEntity.getUnitId());
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                AnalyticsUtils.getInstance().uploadEvent(rewardAdEntity.getId(), rewardAdEntity.getUnitId(), "err", "view", error.getMessage(),
                        rewardAdEntity.getPname(), "6",
                        ad.getNetworkName(),ad.getNetworkPlacement(),
                        ad.getRevenue() + "", "", "", "0");
                LogUtil.d(TAG + "doLoadRewardAd onAdDisplayFailed error:" + error.getMessage() + ",ad:"
                        + ad.toString());
                if (rewardAdEntity == null||rewardAdEntity.getState() == AppLovinModel.LoadState.LOAD_FAIL) {
                    LogUtil.d(TAG+"广告已销毁");
                    return;
                }
                // Marking the entity failed makes later callbacks for it, such as onAdHidden, only
                // remove the entry.
                rewardAdEntity.setState(AppLovinModel.LoadState.LOAD_FAIL);
                rewardAdEntity.setMsg(error.getMessage());
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ret", 0);
                    jsonObject.put("msg", rewardAdEntity.getMsg());
                    jsonObject.put("adtype", "6");
                    jsonObject.put("ext", rewardAdEntity.getExt());
                    QualetorSdkCallback callback = rewardAdEntity.getCallback();
                    if (callback != null) {
                        callback.onFinished(0, jsonObject);
                    }
                } catch (Throwable ignored) {
                }
                flowApplovinRewardAdEntityHashMap.remove(rewardAdEntity.getUnitId());
            }
        });
        rewardedAd.loadAd();
        // The timeout fires after 60 * 1000 = 60000 ms on the handler's thread. It is never
        // cancelled; it just returns once any callback has moved the state away from LOAD_INIT.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(rewardAdEntity==null){
                    return;
                }
                // An ad loaded at 5 s is already LOAD_SUCCESS, so this run does nothing.
                if (rewardAdEntity.getState() != AppLovinModel.LoadState.LOAD_INIT) {
                    return;
                }
                LogUtil.e(TAG + "激励广告加载超时", new Exception("msg：reward_entity：" + rewardAdEntity.getUnitId() + ",pname:" + rewardAdEntity.getPname()));
                AnalyticsUtils.getInstance().uploadEvent(rewardAdEntity.getId(), rewardAdEntity.getUnitId(), "err", "request", "激励广告加载超时60s", pname, "6",
                        "", "", "", "", "", "0");
                QualetorSdkCallback callback = rewardAdEntity.getCallback();
                // Failing the entity first makes a late onAdLoaded, onAdLoadFailed or display
                // callback see LOAD_FAIL.
                rewardAdEntity.setState(AppLovinModel.LoadState.LOAD_FAIL);
                // The time out is the show's one answer: a late load answers nothing more.
                rewardAdEntity.setCallback(null);
                try {
                    if (callback != null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ret", 0);
                        jsonObject.put("msg", "time out");
                        jsonObject.put("adtype", "6");
                        jsonObject.put("ext", rewardAdEntity.getExt());
                        callback.onFinished(0, jsonObject);
                    }
                    // Dropping the entry lets the next request for this unit load again.
                    flowApplovinRewardAdEntityHashMap.remove(rewardAdEntity.getUnitId());
                } catch (Throwable throwable) {
                }
                // The loading dialog is closed whether or not a callback was present.
                MyCommon.closeLoadingDialog();
            }
        }, 60 * 1000);
        return rewardAdEntity;
    }


    // 将加载失败的错误码转换为提示文案
    private String getLoadErrorText(int adLoadErrorCode) {
        // Maps MAX load error codes to UIManager text keys: -1000 gives msg1, 204 gives msg2,
        // -1009 and -1001 both give msg4, and -5001, -1 and any other code give msg3.
        String info = "";
        switch (adLoadErrorCode) {
            case -1009:
                LogUtil.d(TAG + "NO_NETWORK 广告加载失败,请检查手机联网状态,联网后再重试");
                info = UIManager.getText("flow_os_load_ad_fail_msg4");
                break;
            case 204:
                LogUtil.d(TAG + "NO_FILL 没有合适的广告,请不要频繁播放广告并稍后再重试");
                info = UIManager.getText("flow_os_load_ad_fail_msg2");
                break;
            case -5001:
                LogUtil.d(TAG + "AD_LOAD_FAILED 广告加载失败,请稍后重试");
                info = UIManager.getText("flow_os_load_ad_fail_msg3");
                break;
            case -1:
                LogUtil.d(TAG + " UNSPECIFIED 广告加载失败,请稍后重试");
                info = UIManager.getText("flow_os_load_ad_fail_msg3");
                break;
            case -1000:
                LogUtil.d(TAG + "NETWORK_ERROR 广告加载失败,请尝试切换网络再重试");
                info = UIManager.getText("flow_os_load_ad_fail_msg1");
                break;
            case -1001:
                LogUtil.d(TAG + " NETWORK_TIMEOUT 广告加载超时,请尝试切换网络再重试");
                info = UIManager.getText("flow_os_load_ad_fail_msg4");
                break;
            default:
                LogUtil.d(TAG+"default 广告加载失败,请稍后重试");
                info = UIManager.getText("flow_os_load_ad_fail_msg3");
        }
        return info;
    }

}
