/*
 * Loads, shows and removes AppLovin MAX MREC ad views, with one entity per ad unit ID kept in a
 * static map that the single instance shares. A preload or a show on an unknown unit creates an
 * entity in LOAD_INIT state and starts a MaxAdView load, and the listener then moves the entity to
 * LOAD_SUCCESS or LOAD_FAIL. The showed flag joins the two paths: a show that arrives during the
 * load sets it, and onAdLoaded then attaches the view, while a show after the load attaches it at
 * once. Failed loads or displays and closes drop the entry so that the next call loads again, and
 * results go back to QualetorSdkCallback as JSON with ret 1 or 0.
 */
package com.qualetor.sdk.ad.model.admodel;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.ad.model.AppLovinModel;
import com.qualetor.sdk.analytics.AnalyticsUtils;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.entity.FlowApplovinMRECsEntity;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * @description: 信息流类SDK
 */
public class FlowSdkMRECsAd {

    private static final String TAG = "[FlowSdkMRECsAd]";
    private static FlowSdkMRECsAd instance;

    static {
        // Created eagerly in the static initializer, so getInstance never returns null.
        instance = new FlowSdkMRECsAd();
    }

    //AD缓存
    private static HashMap<String, FlowApplovinMRECsEntity> flowApplovinMRECsEntityHashMap = new HashMap<>();

    public static FlowSdkMRECsAd getInstance() {
        return instance;
    }

    /**
     * @Description:创建广告实体类
     */
    private FlowApplovinMRECsEntity createFlowApplovinMRECsEntity(String unitId, String key) {
        // Registers a new LOAD_INIT entry under key, replacing any entry already held there; the
        // only caller passes the unit ID as the key.
        FlowApplovinMRECsEntity flowAdEntity = new FlowApplovinMRECsEntity();
        //唯一ID
        flowAdEntity.setId(QualetorApplication.getStartTime() + "_" + AppLovinModel.getAdAtomicId());
        flowAdEntity.setUnitId(unitId);
        flowAdEntity.setState(AppLovinModel.LoadState.LOAD_INIT);
        // The custom data comes from the id and is later set on the MaxAdView and sent with
        // revenue events.
        flowAdEntity.setCustomData(MyCommon.getMaxCustomData(flowAdEntity.getId()));
        flowApplovinMRECsEntityHashMap.put(key, flowAdEntity);
        return flowAdEntity;
    }

    /**
     * Loads only when the unit has no entry, so a unit that is loading or loaded is left as it is,
     * and a unit whose load failed is loaded again because failures remove the entry. The showed
     * flag stays false, so nothing is attached until showMRECsAd.
     */
    public void preLoadMRECsAd(final Activity activity, final String pname, final String unitId, final int width, final int height, final int x, final int y) {
        if (flowApplovinMRECsEntityHashMap.containsKey(unitId)) {
            LogUtil.d(TAG + "已经加载过 无须重复加载");
            return;
        }
        LogUtil.d(TAG + "preLoadMRECsAd start", "msg:uniId=" + unitId + ",width=" + width + ",height=" + height + ",x=" + x + "" + ",y=" + y);
        doLoadMRECsAd(activity, pname, unitId, width, height, x, y);
    }

    /**
     * @Description: 展示一个MREC广告
     */
    public void showMRECsAd(final Activity activity, final String pname, final String unitId, final int width, final int height, final int x, final int y, final QualetorSdkCallback callback) {
        if (flowApplovinMRECsEntityHashMap.containsKey(unitId)) {
            // For an existing entry, the callback and pname of this call replace the earlier ones,
            // so the latest show decides who is notified and which pname later click and revenue
            // events carry.
            FlowApplovinMRECsEntity flowApplovinMRECsEntity = flowApplovinMRECsEntityHashMap.get(unitId);
            flowApplovinMRECsEntity.setCallback(callback);
            flowApplovinMRECsEntity.setPname(pname);
            MaxAdView maxAdView = flowApplovinMRECsEntity.getAdView();
            // 广告仍在加载时尚无广告视图
            if (maxAdView != null) {
                maxAdView.setPlacement(pname);
                // Width and height set the view size, and x and y become its left and top margins
                // in the root view.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                params.setMargins(x, y, 0, 0);
                maxAdView.setLayoutParams(params);
                flowApplovinMRECsEntity.setAdView(maxAdView);
            }
            if (flowApplovinMRECsEntity.getState() == AppLovinModel.LoadState.LOAD_SUCCESS) {
                showMRECsAdView(activity, flowApplovinMRECsEntity);
            } else if (flowApplovinMRECsEntity.getState() == AppLovinModel.LoadState.LOAD_INIT) {
                // The ad is still loading, so it is only flagged; onAdLoaded sees the flag and
                // attaches the view when the ad arrives.
                flowApplovinMRECsEntity.setShowed(true);
            } else {
                // Any other state is answered at once with code 0, with the state value itself in
                // ret and the stored error message in msg; an exception here, including one from a
                // null callback, is swallowed.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ret", flowApplovinMRECsEntity.getState());
                    jsonObject.put("msg", flowApplovinMRECsEntity.getMsg());
                    flowApplovinMRECsEntity.getCallback().onFinished(0, jsonObject);
                } catch (Throwable throwable) {

                }
            }
        } else {
            // For an unknown unit, a load starts and the entry is marked shown, so onAdLoaded
            // attaches the view and sends the success callback.
            FlowApplovinMRECsEntity flowAdEntity = doLoadMRECsAd(activity, pname, unitId, width, height, x, y);
            flowAdEntity.setCallback(callback);
            flowAdEntity.setPname(pname);
            flowAdEntity.setShowed(true);
        }
    }

    /**
     * 关闭MREC广告
     */
    public void closeMRECsAd(Activity activity, String pname, String unitId) {
        LogUtil.d(TAG + "准备关闭信息流 key:" + unitId);
        if (flowApplovinMRECsEntityHashMap.containsKey(unitId)) {
            // The ad view is attached to this root view, so it is removed from the same parent.
            ViewGroup viewGroup = ((ViewGroup) activity.getWindow().getDecorView().getRootView());
            FlowApplovinMRECsEntity flowApplovinMRECsEntity = flowApplovinMRECsEntityHashMap.get(unitId);
            if (flowApplovinMRECsEntity != null) {
                MaxAdView adView = flowApplovinMRECsEntity.getAdView();
                // The view is only set in onAdLoaded, so an entry that is still loading is neither
                // removed nor detached here: it is no longer flagged shown, and its load is kept as
                // a preload.
                if (adView != null) {
                    // Refresh is stopped, then the view is detached and destroyed, and then the
                    // entry is dropped so that a later show or preload starts a fresh load.
                    adView.stopAutoRefresh();
                    viewGroup.removeView(adView);
                    adView.destroy();
                    flowApplovinMRECsEntityHashMap.remove(unitId);
                    LogUtil.d(TAG + "删除该信息流完毕 key:" + unitId);
                } else {
                    flowApplovinMRECsEntity.setShowed(false);
                }
            }

        }
    }

    /**
     * @Description: 加载MREC广告
     */
    private FlowApplovinMRECsEntity doLoadMRECsAd(final Activity activity, final String pname, final String unitId, final int width, final int height, final int x, final int y) {
        // The unit ID also serves as the map key, so every lookup in this class uses the unit ID.
        FlowApplovinMRECsEntity flowAdEntity = createFlowApplovinMRECsEntity(unitId, unitId);
        final MaxAdView adView = new MaxAdView(unitId, MaxAdFormat.MREC, activity);
        adView.setPlacement(pname);
        adView.setCustomData(flowAdEntity.getCustomData());
        // Reports the request before loadAd is called, under the entity id.
        AnalyticsUtils.getInstance().uploadEvent(flowAdEntity.getId(), unitId, "request", "", "", pname, "5", "", "", "", "", "", "0");
        adView.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                MaxAdFormat format = ad.getFormat();
                String formatStr = (format != null) ? format.getDisplayName() : "";
                // The pname is read from the entity when revenue is paid, so it reflects the
                // latest show rather than the pname given to the load.
                AnalyticsUtils.getInstance().revenueEvent(flowAdEntity.getCustomData(), "5", flowAdEntity.getPname(), ad.getNetworkName(), ad.getNetworkPlacement(), ad.getRevenue(), flowAdEntity.getUnitId(), flowAdEntity.getId(), formatStr, ad.getRevenuePrecision());
            }
        });
        adView.setListener(new MaxAdViewAdListener() {

            @Override
            public void onAdExpanded(final MaxAd ad) {
                LogUtil.d(TAG + "onAdExpanded", "msg:");
            }

            @Override
            public void onAdCollapsed(final MaxAd ad) {
                LogUtil.d(TAG + "onAdCollapsed", "msg:");
            }

            @Override
            public void onAdLoaded(final MaxAd ad) {
                MaxAdFormat format = ad.getFormat();
                String formatStr = (format != null) ? format.getDisplayName() : "";
                AnalyticsUtils.getInstance().uploadEvent(flowAdEntity.getId(), flowAdEntity.getUnitId(), "stuff", "", "", pname, "5", ad.getNetworkName(), ad.getNetworkPlacement(), ad.getRevenue() + "", "", formatStr, "0");
                // Auto refresh is stopped so the loaded creative stays in place until the ad is
                // closed.
                adView.stopAutoRefresh();
                // The view and the MaxAd are stored before the showed check because
                // showMRECsAdView reads both from the entity.
                flowAdEntity.setAdView(adView);
                flowAdEntity.setState(AppLovinModel.LoadState.LOAD_SUCCESS);
                flowAdEntity.setMaxAd(ad);
                if (flowAdEntity.isShowed()) {
                    showMRECsAdView(activity, flowAdEntity);
                }
            }

            @Override
            public void onAdDisplayed(final MaxAd ad) {
                LogUtil.d(TAG + "onAdDisplayed", "msg:");
            }

            @Override
            public void onAdHidden(final MaxAd ad) {
                LogUtil.d(TAG + "onAdHidden", "msg:");
            }

            @Override
            public void onAdClicked(final MaxAd ad) {
                MaxAdFormat format = ad.getFormat();
                String formatStr = (format != null) ? format.getDisplayName() : "";
                AnalyticsUtils.getInstance().uploadEvent(flowAdEntity.getId(), flowAdEntity.getUnitId(), "click", "", "", flowAdEntity.getPname(), "5", ad.getNetworkName(), ad.getNetworkPlacement(), ad.getRevenue() + "", "", formatStr, "0");
            }

            @Override
            public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                flowAdEntity.setState(AppLovinModel.LoadState.LOAD_FAIL);
                flowAdEntity.setMsg(error.getMessage());
                // A callback goes out only when a show is waiting; a pure preload fails silently
                // apart from the analytics event.
                if (flowAdEntity.isShowed()) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ret", 0);
                        jsonObject.put("msg", flowAdEntity.getMsg());
                        jsonObject.put("adtype", "5");
                        QualetorSdkCallback callback = flowAdEntity.getCallback();
                        if (callback != null) {
                            callback.onFinished(0, jsonObject);
                        }
                    } catch (Throwable throwable) {

                    }
                }
                // An exception while building the error report is swallowed, so the entry is still
                // removed below.
                try {
                    AnalyticsUtils.getInstance().uploadEvent(flowAdEntity.getId(), flowAdEntity.getUnitId(), "err", "request", error.getMessage() + ",Waterfall:" + error.getWaterfall().toString(), pname, "5", "", "", "", "", "", "0");
                } catch (Throwable throwable) {

                }
                // Removing the entry lets the next preload or show on this unit start a new load.
                flowApplovinMRECsEntityHashMap.remove(flowAdEntity.getUnitId());
            }

            @Override
            public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
                flowAdEntity.setState(AppLovinModel.LoadState.LOAD_FAIL);
                flowAdEntity.setMsg(error.getMessage());
                AnalyticsUtils.getInstance().uploadEvent(flowAdEntity.getId(), flowAdEntity.getUnitId(), "err", "view", error.getMessage() + ",Waterfall:" + error.getWaterfall().toString(), pname, "5", ad.getNetworkName(), ad.getNetworkPlacement(), ad.getRevenue() + "", "", "", "0");
                // The entry is removed before the callback; unlike a load failure, the callback is
                // sent whether or not a show was pending.
                flowApplovinMRECsEntityHashMap.remove(flowAdEntity.getUnitId());
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ret", 0);
                    jsonObject.put("msg", flowAdEntity.getMsg());
                    jsonObject.put("adtype", "5");
                    QualetorSdkCallback callback = flowAdEntity.getCallback();
                    if (callback != null) {
                        callback.onFinished(0, jsonObject);
                    }
                } catch (Throwable throwable) {

                }
            }
        });
        // Size and position are set before the load, so a view that onAdLoaded attaches already
        // has them; showMRECsAd may replace them.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.setMargins(x, y, 0, 0);
        adView.setLayoutParams(params);
        adView.loadAd();
        return flowAdEntity;
    }

    /**
     * 展示MREC广告
     */
    private void showMRECsAdView(Activity activity, FlowApplovinMRECsEntity flowApplovinMRECsEntity) {
        // This is the same root view that closeMRECsAd removes the ad view from.
        ViewGroup viewGroup = ((ViewGroup) activity.getWindow().getDecorView().getRootView());
        MaxAdView adView = flowApplovinMRECsEntity.getAdView();
        MaxAd maxAd = flowApplovinMRECsEntity.getMaxAd();
        // The view event is sent whenever a MaxAd is stored, even when no view is attached
        // afterwards.
        if (maxAd != null) {
            MaxAdFormat format = maxAd.getFormat();
            String formatStr = (format != null) ? format.getDisplayName() : "";
            AnalyticsUtils.getInstance().uploadEvent(flowApplovinMRECsEntity.getId(), flowApplovinMRECsEntity.getUnitId(), "view", "", "", flowApplovinMRECsEntity.getPname(), "5", maxAd.getNetworkName(), maxAd.getNetworkPlacement(), maxAd.getRevenue() + "", "", formatStr, "0");
        }
        if (adView == null) {
        } else {
            try {
                JSONObject jsonObject = new JSONObject();
                // The success callback with ret 1 is sent before the view is made visible or
                // added, so it still arrives if attaching throws.
                jsonObject.put("ret", 1);
                jsonObject.put("msg", "success");
                jsonObject.put("adtype", "5");
                QualetorSdkCallback callback = flowApplovinMRECsEntity.getCallback();
                if (callback != null) {
                    callback.onFinished(1, jsonObject);
                }
                adView.stopAutoRefresh();
                // A GONE view is only made visible again and is not added a second time.
                if (adView.getVisibility() == View.GONE) {
                    adView.setVisibility(View.VISIBLE);
                    adView.stopAutoRefresh();
                    return;
                }
                // isShown is false when the view is not attached or an ancestor is hidden; addView
                // throws for a view that already has a parent, and the catch swallows that.
                if (!adView.isShown()) {
                    viewGroup.addView(adView);
                }
            } catch (Throwable throwable) {

            }
        }
    }
}
