/*
 * Manages AppLovin MAX interstitial ads by ad unit id, keeping at most one load-tracking entity
 * per unit in a shared static map. A preload or a show creates the entity and starts a load. The
 * listener built in doLoadInterstitialAd then moves the entity through its load states, shows the
 * ad once it loads if a show was requested, reports each step to analytics and finishes the
 * caller's callback with a JSON result. The entry is removed once its ad is hidden or fails to
 * load or display, so the next request for that unit starts a fresh load.
 */
package com.qualetor.sdk.ad.model.admodel;

import android.app.Activity;

import com.Encrypt1;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.ad.model.AppLovinModel;
import com.qualetor.sdk.analytics.AnalyticsUtils;
import com.qualetor.sdk.commom.EncryptUtils;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.TimeUtil;
import com.qualetor.sdk.entity.FlowApplovinInterstitialAdEntity;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;
import com.qualetor.sdk.ui.UIManager;

import java.util.HashMap;

import org.json.JSONObject;

public class FlowSdkInterstitialAd {

    private static final String TAG = "[FlowSdkInterstitialAd]";

    /**
     * Eagerly created single instance. The map the class works on is static, so this instance only
     * gives callers a shared handle.
     */
    private static FlowSdkInterstitialAd instance = new FlowSdkInterstitialAd();

    /**
     * Maps each unit id to its current entity. An entry exists from the moment a load starts until
     * the ad is hidden or a load or display fails. Its presence is what makes preload skip a unit
     * and what makes show reuse the entity.
     */
    private static HashMap<String, FlowApplovinInterstitialAdEntity> interstitialAdEntityHashMap = new HashMap<>();

    public static FlowSdkInterstitialAd getInstance() {
        return instance;
    }

    /**
     * Starts a load only when no entity is tracked for the unit, so a second preload does nothing
     * while a load is pending or an ad is cached.
     */
    public void preloadInterstitialAd(Activity context, String pname, String unitId) {
        if (interstitialAdEntityHashMap.containsKey(unitId)) {
            LogUtil.d(TAG + "已经加载过该广告 广告id:" + unitId + ", 无需再次加载");
            return;
        }
        LogUtil.d(TAG + "start PreLoad Inter", "msg:unId:" + unitId);
        doLoadInterstitialAd(context, pname, unitId);
    }


    /**
     * Shows the cached ad for the unit when it is ready, or else arranges for it to be shown when
     * the load completes. The callback gets code 1 after the ad is hidden, or code 0 on a load or
     * display failure.
     */
    public void showInterstitialAd(Activity context, String pname, String unitId, HashMap<String, Object> extParams, QualetorSdkCallback callback) {
        // The optional "ext" value is stored on the entity and echoed back in the result JSON. A
        // missing map or key leaves it empty.
        String ext = "";
        try {
            if (extParams != null) {
                Object extObj = extParams.get("ext");
                if (extObj != null) {
                    ext = extObj.toString();
                }
            }
        } catch (Throwable e) {
        }
        if (interstitialAdEntityHashMap.containsKey(unitId)) {
            FlowApplovinInterstitialAdEntity adEntity = interstitialAdEntityHashMap.get(unitId);
            if (adEntity == null) {
                return;
            }
            // The latest caller wins: callback, ext and pname overwrite the shared entity's
            // values, so a pending load reports to the most recent show request.
            adEntity.setCallback(callback);
            adEntity.setExt(ext);
            adEntity.setPname(pname);
            // A loaded ad that is no longer ready is dropped and loaded again for this show.
            if (adEntity.getState() == AppLovinModel.LoadState.LOAD_SUCCESS) {
                MaxInterstitialAd maxInterstitialAd = adEntity.getMaxInterstitialAd();
                if (maxInterstitialAd != null && maxInterstitialAd.isReady()) {
                    LogUtil.d(TAG + "showInterstitialAd start", "msg: pname" + pname + ", uniId:" + unitId);
                    maxInterstitialAd.showAd(pname, adEntity.getCustomData());
                } else {
                    // Removing the entry first makes the recursive call fall into the no-entity
                    // branch below, which starts a new load flagged to show. Without the removal,
                    // the call would recurse on the same unready entity.
                    interstitialAdEntityHashMap.remove(unitId);
                    showInterstitialAd(context, pname, unitId, extParams, callback);
                }
            } else if (adEntity.getState() == AppLovinModel.LoadState.LOAD_INIT) {
                //没有加载完毕
                adEntity.setShow(true);
            } else {
                // Reached for any state other than success or init. The state itself goes out as
                // "ret", together with the stored message, under result code 0.
                try {
                    JSONObject json = new JSONObject();
                    json.put("ret", adEntity.getState());
                    json.put("msg", adEntity.getMsg());
                    adEntity.getCallback().onFinished(0, json);
                } catch (Throwable e) {
                }
            }
        } else {
            // No entity yet, so a load starts and is flagged for showing, which makes onAdLoaded
            // show the ad immediately. The caller's details are set on the returned entity, which
            // the listener closes over.
            FlowApplovinInterstitialAdEntity adEntity = doLoadInterstitialAd(context, pname, unitId);
            adEntity.setShow(true);
            adEntity.setCallback(callback);
            adEntity.setPname(pname);
            adEntity.setExt(ext);
        }
    }


    /**
     * Creates and registers the entity, builds a MAX interstitial for the unit, and attaches
     * revenue and lifecycle listeners that all read and update that one entity. It then starts the
     * load and returns the entity right after loadAd, so the caller can mark it for showing.
     */
    private FlowApplovinInterstitialAdEntity doLoadInterstitialAd(Activity activity, String pname, String unitId) {
        FlowApplovinInterstitialAdEntity adEntity = createAdEntity(unitId);
        final MaxInterstitialAd interstitialAd = new MaxInterstitialAd(unitId, activity);
        // Records the "request" analytics event before the load starts. "3" is the ad type code
        // this class passes in every event and result.
        AnalyticsUtils.getInstance().uploadEvent(adEntity.getId(), adEntity.getUniId(), "request", "", "", adEntity.getPname(), "3", "", "", "", "", "", "0");
        // Each paid-revenue callback forwards the network, placement, revenue, precision and
        // format, together with the entity's custom data, unit id and entity id.
        interstitialAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                MaxAdFormat maxAdFormat = ad.getFormat();
                String adformat = "";
                if (maxAdFormat != null) {
                    adformat = maxAdFormat.getDisplayName();
                }
                AnalyticsUtils.getInstance().revenueEvent(adEntity.getCustomData(), "3", adEntity.getPname(), ad.getNetworkName(), ad.getNetworkPlacement(), ad.getRevenue(), adEntity.getUniId(), adEntity.getId(), adformat, ad.getRevenuePrecision());
            }
        });

        MaxAdListener interstitialListener = new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                MaxAdFormat maxAdFormat = ad.getFormat();
                String adformat = "";
                if (maxAdFormat != null) {
                    adformat = maxAdFormat.getDisplayName();
                }
                // The "stuff" event marks a successful load and carries the network, placement,
                // revenue and format.
                AnalyticsUtils.getInstance().uploadEvent(adEntity.getId(), adEntity.getUniId(), "stuff", "", "", adEntity.getPname(), "3", ad.getNetworkName(), ad.getNetworkPlacement(), "" + ad.getRevenue(), "", adformat, "0");
                //广告加载成功 进行缓存
                adEntity.setMaxInterstitialAd(interstitialAd);
                // Until this point the state is LOAD_INIT, which makes showInterstitialAd only set
                // the show flag instead of showing.
                adEntity.setState(AppLovinModel.LoadState.LOAD_SUCCESS);
                MaxInterstitialAd cacheInterstitialAd = adEntity.getMaxInterstitialAd();
                // Shows at once only if a show was requested during loading. A plain preload
                // leaves the ad cached in the map for a later show.
                if (adEntity.isShow() && cacheInterstitialAd.isReady()) {
                    LogUtil.d(TAG + "showInterstitialAd start", "msg: pname" + adEntity.getPname() + ", uniId:" + adEntity.getUniId());
                    adEntity.getMaxInterstitialAd().showAd(adEntity.getPname(), adEntity.getCustomData());
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                AnalyticsUtils.getInstance().uploadEvent(adEntity.getId(), adEntity.getUniId(), "err", "stuff", error.getMessage(), adEntity.getPname(), "3", "", "", "", "", "", "0");
                // Maps the MAX error code to a localized message, which is stored on the entity
                // and sent to the callback.
                int errorCode = error.getCode();
                String errorMessage = getLoadErrorText(errorCode);
                adEntity.setState(AppLovinModel.LoadState.LOAD_FAIL);
                adEntity.setMsg(errorMessage);
                // A failed preload reports to no caller; only a pending show request gets the
                // code-0 result.
                if (adEntity.isShow()) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("ret", 0);
                        json.put("msg", errorMessage);
                        json.put("adtype", "3");
                        json.put("ext", adEntity.getExt());
                        QualetorSdkCallback callback = adEntity.getCallback();
                        if (callback != null) {
                            callback.onFinished(0, json);
                        }
                    } catch (Throwable e) {
                    }
                }
                // Dropping the failed entity lets the next preload or show start a new load.
                interstitialAdEntityHashMap.remove(adEntity.getUniId());
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                // Closes the shared loading dialog once the ad is on screen.
                MyCommon.closeLoadingDialog();
                MaxAdFormat maxAdFormat = ad.getFormat();
                String adformat = "";
                if (maxAdFormat != null) {
                    adformat = maxAdFormat.getDisplayName();
                }
                AnalyticsUtils.getInstance().uploadEvent(adEntity.getId(), adEntity.getUniId(), "view", "", "", adEntity.getPname(), "3", ad.getNetworkName(), ad.getNetworkPlacement(), "" + ad.getRevenue(), "", adformat, "0");
                // Start time for the play duration computed in onAdHidden.
                adEntity.setStartTime(TimeUtil.unixTime());
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                try {
                    Encrypt1 encrypt1 = new Encrypt1();
                    JSONObject json = new JSONObject();
                    json.put("ret", 1);
                    json.put("msg", "");
                    json.put("adtype", "3");
                    json.put("ext", adEntity.getExt());
                    // rst2 is the encoding of "3&" followed by ext; for ext "abc" the input is
                    // "3&abc".
                    String rst2 = EncryptUtils.getEncryptUtils().encode("3" + "&" + adEntity.getExt());
                    json.put("rst2", rst2);
                    QualetorSdkCallback callback = adEntity.getCallback();
                    // The entry is removed before the callback runs, so a show requested from
                    // inside the callback starts a fresh load instead of reusing this spent ad.
                    interstitialAdEntityHashMap.remove(adEntity.getUniId());
                    if (callback != null) {
                        callback.onFinished(1, json);
                    }
                } catch (Throwable e) {
                }
                String adformat = "";
                MaxAdFormat maxAdFormat = ad.getFormat();
                if (maxAdFormat != null) {
                    adformat = maxAdFormat.getDisplayName();
                }
                try {
                    adEntity.setEntTime(TimeUtil.unixTime());

                    // The duration sent with "play" is the difference of the two TimeUtil.unixTime
                    // readings; a start of 1000 and an end of 1030 give "30".
                    AnalyticsUtils.getInstance().uploadEvent(adEntity.getId(), adEntity.getUniId(), "play", "", "", adEntity.getPname(), "3", ad.getNetworkName(), ad.getNetworkPlacement(), "" + ad.getRevenue(), "" + (adEntity.getEntTime() - adEntity.getStartTime()), adformat, "0");
                } catch (Throwable e) {
                }

            }

            @Override
            public void onAdClicked(MaxAd ad) {
                MaxAdFormat maxAdFormat = ad.getFormat();
                String adformat = "";
                if (maxAdFormat != null) {
                    adformat = maxAdFormat.getDisplayName();
                }
                AnalyticsUtils.getInstance().uploadEvent(adEntity.getId(), adEntity.getUniId(), "click", "", "", adEntity.getPname(), "3", ad.getNetworkName(), ad.getNetworkPlacement(), "" + ad.getRevenue(), "", adformat, "0");
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                AnalyticsUtils.getInstance().uploadEvent(adEntity.getId(), adEntity.getUniId(), "err", "view", error.getMessage(), adEntity.getPname(), "3", ad.getNetworkName(), ad.getNetworkPlacement(), "" + ad.getRevenue(), "", "", "0");
                // A display failure reports code 0 whether or not the show flag was set. The entry
                // is then removed, so a later request loads again.
                adEntity.setState(AppLovinModel.LoadState.LOAD_FAIL);
                adEntity.setMsg(error.getMessage());
                try {
                    JSONObject json = new JSONObject();
                    json.put("ret", 0);
                    json.put("msg", adEntity.getMsg());
                    json.put("adtype", "3");
                    json.put("ext", adEntity.getExt());
                    QualetorSdkCallback callback = adEntity.getCallback();
                    if (callback != null) {
                        callback.onFinished(0, json);
                    }
                } catch (Throwable e) {
                }
                interstitialAdEntityHashMap.remove(adEntity.getUniId());
            }
        };
        interstitialAd.setListener(interstitialListener);
        interstitialAd.loadAd();
        return adEntity;
    }


    /**
     * Builds a new entity in LOAD_INIT and registers it. The put replaces any existing entry for
     * the unit, which is why preload checks containsKey first and show removes the old entry
     * before reloading.
     */
    private FlowApplovinInterstitialAdEntity createAdEntity(String unitId) {
        FlowApplovinInterstitialAdEntity adEntity = new FlowApplovinInterstitialAdEntity();
        // The id joins the application start time and an atomic counter with "_"; a start time of
        // 1000 and a counter of 5 give "1000_5". The custom data is then derived from this id.
        adEntity.setId(QualetorApplication.getStartTime() + "_" + AppLovinModel.getAdAtomicId());
        adEntity.setUniId(unitId);
        adEntity.setState(AppLovinModel.LoadState.LOAD_INIT);
        adEntity.setCustomData(MyCommon.getMaxCustomData(adEntity.getId()));
        interstitialAdEntityHashMap.put(unitId, adEntity);
        return adEntity;
    }

    /**
     * Logs the MAX error kind and returns a UI text by key. Code 204 uses msg2 and -1000 uses
     * msg1. Codes -1001 and -1009 use msg4. Codes -1 and -5001, and any other code, use msg3.
     */
    private String getLoadErrorText(int errorCode) {
        String msg ;
        switch (errorCode) {
            case 204:
                LogUtil.d(TAG + "NO_FILL 没有合适的广告,请不要频繁播放广告并稍后再重试");
                msg = UIManager.getText("flow_os_load_ad_fail_msg2");
                break;
            case -1:
                LogUtil.d(TAG + " UNSPECIFIED 广告加载失败,请稍后重试");
                msg = UIManager.getText("flow_os_load_ad_fail_msg3");
                break;
            case -5001:
                LogUtil.d(TAG + "AD_LOAD_FAILED 广告加载失败,请稍后重试");
                msg = UIManager.getText("flow_os_load_ad_fail_msg3");
                break;
            case -1000:
                LogUtil.d(TAG + "NETWORK_ERROR 广告加载失败,请尝试切换网络再重试");
                msg = UIManager.getText("flow_os_load_ad_fail_msg1");
                break;
            case -1001:
                LogUtil.d(TAG + " NETWORK_TIMEOUT 广告加载超时,请尝试切换网络再重试");
                msg = UIManager.getText("flow_os_load_ad_fail_msg4");
                break;
            case -1009:
                LogUtil.d(TAG + "NO_NETWORK 广告加载失败,请检查手机联网状态,联网后再重试");
                msg = UIManager.getText("flow_os_load_ad_fail_msg4");
                break;
            default:
                LogUtil.d(TAG + "default 广告加载失败,请稍后重试");
                msg = UIManager.getText("flow_os_load_ad_fail_msg3");
        }
        return msg;
    }
}
