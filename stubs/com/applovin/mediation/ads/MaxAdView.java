// Stand-in for AppLovin MAX (ad service): banner / MREC view. A load puts a plain placeholder
// ("Ad" on a solid colour) in the view; the impression (displayed, revenue) is counted when the
// loaded view is attached to a window. The stand-in does not auto-refresh.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

public class MaxAdView extends FrameLayout {

    private final String adUnitId;
    private final MaxAdFormat format;
    private String placement;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    /** Loaded and not yet seen. */
    private MaxAd pendingAd;

    public MaxAdView(String adUnitId, Activity activity) {
        this(adUnitId, MaxAdFormat.BANNER, activity);
    }

    public MaxAdView(String adUnitId, MaxAdFormat format, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    /**
     * The value is dropped, unlike MAX, which keeps the custom data with the ad.
     */
    public void setCustomData(String customData) {
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        StandInNetwork.postLoad(new Runnable() {
            @Override
            public void run() {
                MaxError error = StandInNetwork.loadError(getContext(), adUnitId);
                if (error != null) {
                    listener.onAdLoadFailed(adUnitId, error);
                    return;
                }
                if (getChildCount() == 0) {
                    TextView placeholder = new TextView(getContext());
                    placeholder.setText("Ad");
                    placeholder.setTextColor(Color.WHITE);
                    placeholder.setGravity(Gravity.CENTER);
                    placeholder.setBackgroundColor(0xFF4A6FA5);
                    addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
                pendingAd = new MaxAd(format, adUnitId, placement);
                listener.onAdLoaded(pendingAd);
                if (isAttachedToWindow()) {
                    impression();
                }
            }
        });
    }

    /**
     * There is no refresh timer, so this and stopAutoRefresh do nothing, whereas a real MaxAdView
     * reloads its banner on a timer until it is stopped.
     */
    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    /** The view is done with: nothing is loading or refreshing in the stand-in to stop. */
    public void destroy() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        impression();
    }

    private void impression() {
        if (pendingAd == null) {
            return;
        }
        final MaxAd ad = pendingAd;
        pendingAd = null;
        StandInNetwork.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdDisplayed(ad);
                if (revenueListener != null) {
                    revenueListener.onAdRevenuePaid(ad);
                }
            }
        });
    }
}
