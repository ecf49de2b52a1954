// Stand-in for AppLovin MAX (ad service): what the interstitial and rewarded ads share. A load
// makes the ad ready; a show plays it once: displayed, revenue, then onAdHidden, and the ad is no
// longer ready.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;

abstract class MaxFullscreenAd {

    private final String adUnitId;
    private final MaxAdFormat format;
    private final Activity activity;
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format, Activity activity) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.activity = activity;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        StandInNetwork.postLoad(new Runnable() {
            @Override
            public void run() {
                MaxError error = StandInNetwork.loadError(activity, adUnitId);
                if (error != null) {
                    ready = false;
                    listener.onAdLoadFailed(adUnitId, error);
                    return;
                }
                ready = true;
                listener.onAdLoaded(new MaxAd(format, adUnitId, null));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd(String placement, String customData) {
        final MaxAd ad = new MaxAd(format, adUnitId, placement);
        final boolean wasReady = ready;
        ready = false;
        StandInNetwork.post(new Runnable() {
            @Override
            public void run() {
                if (!wasReady) {
                    listener.onAdDisplayFailed(ad, new MaxError(-1, "Ad not ready", new MaxAdWaterfallInfo(adUnitId, 0)));
                    return;
                }
                // Displayed, revenue and hidden all fire in one main-thread task with nothing
                // shown on screen, whereas a real show opens a full-screen ad and onAdHidden waits
                // until the user closes it.
                listener.onAdDisplayed(ad);
                if (revenueListener != null) {
                    revenueListener.onAdRevenuePaid(ad);
                }
                played(ad);
                listener.onAdHidden(ad);
            }
        });
    }

    /** Runs between the revenue and onAdHidden. */
    void played(MaxAd ad) {
    }
}
