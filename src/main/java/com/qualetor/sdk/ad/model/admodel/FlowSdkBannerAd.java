/*
 * Keeps one MAX banner view for each banner slot across calls and matches it to the list of slots
 * the current page asks for. Each call first records its list in currentParamsList, then waits for
 * SDK initialization by reposting itself every 3 s. For each slot it either shows the cached view
 * again, or creates, configures and loads a new MaxAdView whose listener attaches it once loaded.
 * Entries the list does not name are hidden and their auto refresh stopped, but they are not
 * destroyed. The static map and currentParamsList are shared by all calls and listeners. Android
 * allows views to be changed only on the UI thread, and every retry here is posted to the main
 * looper.
 */
package com.qualetor.sdk.ad.model.admodel;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import com.qualetor.sdk.entity.FlowApplovinBannerAdEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FlowSdkBannerAd {
    private static final String TAG = "[FlowSdkBannerAd]";
    private static FlowSdkBannerAd instance = new FlowSdkBannerAd();
    /**
     * Keyed by pname_unionId_index. An entry exists from its first request until a load or display
     * failure removes it. Hidden entries stay, so they can be shown again without a new load.
     */
    private static HashMap<String, FlowApplovinBannerAdEntity> flowApplovinBannerAdEntityHashMap = new HashMap<>();
    /** The list of the latest call, that is the current page's banners. */
    private static List<HashMap<String, Object>> currentParamsList;

    public static FlowSdkBannerAd getInstance() {
        return instance;
    }

    /** Takes the view off the window it is on, if any. */
    private static void detach(MaxAdView adView) {
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
    }

    /**
     * Every call, including the reposted ones, first overwrites currentParamsList. That is what
     * lets a pending failure retry notice that a newer page list has arrived.
     */
    public void pageBannerAdShow(final Activity activity, final List<HashMap<String, Object>> paramsList){
        currentParamsList = paramsList;
        if(!AppLovinModel.getInstance().isInit()){
            // Retries with the same arguments every 3 s on the main looper until AppLovinModel
            // reports that initialization is done.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    pageBannerAdShow(activity, paramsList);
                }
            }, 3000);
            return;
        }
        LogUtil.d(TAG + "pageBannerAdShow", "pageBannerAdShow start");
        Set<String> validKeys = new HashSet<>();
        // Banners are added directly to the window's root view and placed with margins, so x and y
        // act as left and top offsets inside it.
        final ViewGroup mRootView =  (ViewGroup) activity.getWindow().getDecorView().getRootView();
        // A null or empty list counts as a page with no banners. The entries stay in the map, so a
        // later list that names the same keys shows them again without a new load.
        if (paramsList == null || paramsList.isEmpty()){
            // no banners on this page: hide all
            for(String key:flowApplovinBannerAdEntityHashMap.keySet()){
                FlowApplovinBannerAdEntity flowApplovinBannerAdEntity =  flowApplovinBannerAdEntityHashMap.get(key);
                if(flowApplovinBannerAdEntity != null){
                    flowApplovinBannerAdEntity.setShowed(false);
                    final MaxAdView adView = flowApplovinBannerAdEntity.getAdView();
                    if(adView != null){
                        adView.setVisibility(View.GONE);
                        adView.stopAutoRefresh();
                    }
                }
            }
            return;
        }
        try{

            for (int i = 0; i < paramsList.size(); i++) {
                final HashMap params = paramsList.get(i);
                // Each entry must hold uniondId, pname, width, height, x, y and index, and the int
                // casts need boxed Integers. A missing key or wrong type throws and ends the loop
                // through the catch below, which skips the later entries and the hiding pass.
                final String unionId = params.get("uniondId").toString();
                final int panelWidth  =  (int) params.get("width");
                final int panelHeight  =  (int) params.get("height");
                final String pname = params.get("pname").toString();
                final int x  = (int) params.get("x");
                final int y  = (int) params.get("y");
                final int index  = (int) params.get("index");
                // Example: pname "home", unit "abc" and index 0 give "home_abc_0". The index keeps
                // the same unit in two slots of one page as separate entries.
                final String key = pname + "_" + unionId + "_" + index;
                validKeys.add(key);
                if(flowApplovinBannerAdEntityHashMap.containsKey(key)){
                    FlowApplovinBannerAdEntity flowApplovinBannerAdEntity =  flowApplovinBannerAdEntityHashMap.get(key);
                    if(flowApplovinBannerAdEntity != null){
                        flowApplovinBannerAdEntity.setShowed(true);
                        // The view is stored only after its first successful load. While a load is
                        // pending it is null, and the load attaches it when it finishes.
                        final MaxAdView adView = flowApplovinBannerAdEntity.getAdView();
                        if(adView!=null){
                            // Only a view hidden by an earlier pass has its refresh restarted. A
                            // view that is already visible keeps its running refresh.
                            if(adView.getVisibility() == View.GONE){
                                adView.setVisibility(View.VISIBLE);
                                adView.startAutoRefresh();
                            }
                            // A view that is not shown, for example one that is detached or still on
                            // an earlier activity's window, is moved to this root view.
                            if (!adView.isShown()){
                                detach(adView);
                                mRootView.addView(adView);
                            }
                        }
                    }
                }else {
                    // The entry goes into the map before its load starts. A repeat call for the
                    // same key while the load is pending therefore takes the branch above and
                    // finds a null view, instead of starting a second load.
                    final FlowApplovinBannerAdEntity myBannerAd = new FlowApplovinBannerAdEntity();
                    // The id is the start time, an underscore and the next counter value. It tags
                    // every analytics event for this banner and is turned back into custom data in
                    // the revenue listener.
                    myBannerAd.setId(QualetorApplication.getStartTime() + "_" + AppLovinModel.getAdAtomicId());
                    myBannerAd.setState(AppLovinModel.LoadState.LOAD_INIT);
                    myBannerAd.setUnitId(unionId);
                    myBannerAd.setKey(key);
                    myBannerAd.setMsg("");
                    myBannerAd.setShowed(true);
                    flowApplovinBannerAdEntityHashMap.put(key, myBannerAd);
                    // Sends a request event, with the same "4" argument that every other banner
                    // event in this class uses.
                    AnalyticsUtils.getInstance().uploadEvent(myBannerAd.getId(), myBannerAd.getUnitId(),
                            "request", "", "", pname, "4",
                            "", "", "", "", "", "0");
                    final MaxAdView adView = new MaxAdView(unionId, activity);
                    // Slot size and margins come from the params. These first layout params use
                    // the requested y, and onAdLoaded may later push the top margin down.
                    final FrameLayout.LayoutParams mBannerLayoutParams = new FrameLayout.LayoutParams(panelWidth, panelHeight);
                    LogUtil.d(TAG + "bannerAdView FrameLayout adWidth:" + panelWidth + "adHeight:" + panelHeight);
                    mBannerLayoutParams.setMargins(x, y, 0, 0);
                    adView.setLayoutParams(mBannerLayoutParams);
                    adView.setBackgroundColor(Color.TRANSPARENT);
                    adView.setCustomData(MyCommon.getMaxCustomData(myBannerAd.getId()));
                    adView.setPlacement(pname);
                    adView.setRevenueListener(new MaxAdRevenueListener() {
                        @Override
                        public void onAdRevenuePaid(MaxAd ad) {
                            String maxCustomData = MyCommon.getMaxCustomData(myBannerAd.getId());
                            MaxAdFormat format = ad.getFormat();
                            String adFormat = format != null ? format.getDisplayName() : "";
                            AnalyticsUtils.getInstance().revenueEvent(maxCustomData, "4", pname, ad.getNetworkName(), ad.getNetworkPlacement(), ad.getRevenue(),myBannerAd.getUnitId(), myBannerAd.getId(), adFormat, ad.getRevenuePrecision());
                        }
                    });
                    adView.setListener(new MaxAdViewAdListener() {
                        @Override
                        public void onAdExpanded(MaxAd ad) {
                            LogUtil.d(TAG + "onAdExpanded", "");
                        }

                        @Override
                        public void onAdCollapsed(MaxAd ad) {
                            LogUtil.d(TAG + "onAdCollapsed", "");
                        }

                        @Override
                        public void onAdLoaded(final MaxAd ad) {
                            MaxAdFormat format = ad.getFormat();
                            String adFormat = format != null ? format.getDisplayName() : "";
                            AnalyticsUtils.getInstance().uploadEvent(myBannerAd.getId(), myBannerAd.getUnitId(),
                                    "stuff", "", "", pname, "4",
                                    ad.getNetworkName(), ad.getNetworkPlacement(), "" + ad.getRevenue(), "", adFormat, "0");
                            // Storing the view here makes it visible to the reshow branch and to
                            // both hiding loops. Until then, those paths skip this entry.
                            myBannerAd.setAdView(adView);
                            myBannerAd.setState(AppLovinModel.LoadState.LOAD_SUCCESS);
                            if (myBannerAd.isFirst()) {
                                myBannerAd.setFirst(false);
                                AnalyticsUtils.getInstance().uploadEvent(myBannerAd.getId(), myBannerAd.getUnitId(),
                                        "view", "", "", pname, "4",
                                        ad.getNetworkName(), ad.getNetworkPlacement(), "" + ad.getRevenue(), "", adFormat, "0");
                            }
                            // The view is attached only if this entry is still marked as shown.
                            // The empty-list path and the hiding pass clear that mark when the
                            // page no longer wants this banner.
                            if (myBannerAd.isShowed()) {
                                MaxAdView bannerAdView = myBannerAd.getAdView();
                                try{
                                    // The child at index 1 is used as the creative's view. If the
                                    // view has fewer children, childView is null and the exception
                                    // is swallowed, which skips only the height adjustment.
                                    final View childView = bannerAdView.getChildAt(1);
                                    ViewTreeObserver viewTreeObserver = childView.getViewTreeObserver();
                                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            try{
                                                // Removes itself first, so the adjustment runs on
                                                // one layout pass only.
                                                childView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                int height = childView.getHeight();
                                                // keep the banner bottom-aligned when the creative is shorter than the slot
                                                if (panelHeight > height && y != 0) {
                                                    FrameLayout.LayoutParams mBannerLayoutParams = new FrameLayout.LayoutParams(panelWidth, panelHeight);
                                                    // Example: slot height 250, y 100 and creative
                                                    // height 50 move the top margin from 100 to 300,
                                                    // down by the 200 px gap, while the layout height
                                                    // stays 250.
                                                    mBannerLayoutParams.setMargins(x, y + (panelHeight - height), 0, 0);
                                                    bannerAdView.setLayoutParams(mBannerLayoutParams);
                                                }
                                            }catch (Throwable e1){

                                            }

                                        }
                                    });
                                }catch (Throwable e){

                                }

                                // A view hidden while it was loading is shown again. A view never
                                // attached is added to the root view captured by the call that
                                // created it. In both cases auto refresh starts.
                                if(bannerAdView!=null){
                                    if(bannerAdView.getVisibility() == View.GONE){
                                        bannerAdView.setVisibility(View.VISIBLE);
                                        bannerAdView.startAutoRefresh();
                                    }else if (!bannerAdView.isShown()){
                                        mRootView.addView(bannerAdView);
                                        bannerAdView.startAutoRefresh();
                                    }
                                }
                            }

                        }

                        @Override
                        public void onAdDisplayed(MaxAd ad) {
                            LogUtil.d(TAG + "pageBannerAdShow onAdDisplayed ", "msg:adRevenue:" + ad.getRevenue() + ",NetworkName:" + ad.getNetworkName() + ",Placement:" + ad.getPlacement() + ",NetworkPlacement:" + ad.getNetworkPlacement());
                        }

                        @Override
                        public void onAdHidden(MaxAd ad) {
                            LogUtil.d(TAG + "onAdHidden", "msg:");
                        }

                        @Override
                        public void onAdClicked(MaxAd ad) {
                            MaxAdFormat format = ad.getFormat();
                            String adFormat = format != null ? format.getDisplayName() : "";
                            AnalyticsUtils.getInstance().uploadEvent(myBannerAd.getId(), myBannerAd.getUnitId(),
                                    "click", "", "", pname, "4",
                                    ad.getNetworkName(), ad.getNetworkPlacement(), "" + ad.getRevenue(), "", adFormat, "0");
                        }

                        @Override
                        public void onAdLoadFailed(String adUnitId, MaxError error) {
                            myBannerAd.setState(AppLovinModel.LoadState.LOAD_FAIL);
                            myBannerAd.setMsg(error.getMessage());
                            // Removing the entry and its view makes the retry create a fresh view.
                            // The retry runs after 5 s with the original paramsList, unless the
                            // page has changed since then.
                            flowApplovinBannerAdEntityHashMap.remove(myBannerAd.getKey());
                            // Stopped and detached in case an earlier successful load had already
                            // attached this view, so the discarded view neither refreshes nor
                            // stays on screen.
                            adView.stopAutoRefresh();
                            detach(adView);
                            AnalyticsUtils.getInstance().uploadEvent(myBannerAd.getId(), myBannerAd.getUnitId(),
                                    "err", "request", error.getMessage(), pname, "4",
                                    "", "", "", "", "", "0");
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LogUtil.d(TAG + "banner 加载失败 5s后重试");
                                    // The captured paramsList is compared by reference with
                                    // currentParamsList, so any newer call cancels this retry,
                                    // even one whose list has equal contents.
                                    if (paramsList == currentParamsList) {
                                        pageBannerAdShow(activity, paramsList);
                                    }
                                }
                            }, 5000);
                        }

                        @Override
                        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                            myBannerAd.setState(AppLovinModel.LoadState.LOAD_FAIL);
                            myBannerAd.setMsg(error.getMessage());
                            // A display failure drops the entry and its view but does not schedule
                            // a retry. The next pageBannerAdShow call for this key creates a new view.
                            flowApplovinBannerAdEntityHashMap.remove(myBannerAd.getKey());
                            // Same cleanup as a load failure: the removed entry's view stops
                            // refreshing and leaves the window.
                            adView.stopAutoRefresh();
                            detach(adView);
                            AnalyticsUtils.getInstance().uploadEvent(myBannerAd.getId(), myBannerAd.getUnitId(),
                                    "err", "view", error.getMessage(), pname, "4",
                                    ad.getNetworkName(), ad.getNetworkPlacement(), "" + ad.getRevenue(), "", "", "0");
                        }
                    });
                    adView.loadAd();
                }

            }

            // hide banners not requested by this page
            for( String showedKey:flowApplovinBannerAdEntityHashMap.keySet()){
                // Runs over the whole map, including keys created by calls for earlier pages, so
                // only keys in this call's list stay shown. Clearing isShowed also stops a pending
                // load from attaching its view when it finishes.
                if(!validKeys.contains(showedKey)){
                    FlowApplovinBannerAdEntity flowApplovinBannerAdEntity =  flowApplovinBannerAdEntityHashMap.get(showedKey);
                    if(flowApplovinBannerAdEntity != null){
                        flowApplovinBannerAdEntity.setShowed(false);
                        final MaxAdView adView = flowApplovinBannerAdEntity.getAdView();
                        if(adView != null){
                            // GONE is used rather than removal, so the view stays attached and
                            // showing it again only means changing its visibility and restarting
                            // refresh.
                            adView.setVisibility(View.GONE);
                            adView.stopAutoRefresh();
                        }
                    }

                }
            }
        }catch (Throwable e){
            LogUtil.e(TAG + "pageBannerAdShow", "catch crash err", e);
        }

    }
}
