// Stand-in for AppLovin MAX (ad service): what the stand-in's ads share. Every callback is posted
// to the main thread, never run inside the call that caused it; a load fails only when the device
// has no network, as a real ad request would, and answers after the network's delay, which a run
// can set as applovin.load_delay_ms (a slow network; none by default).
package com.applovin.mediation.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;

final class StandInNetwork {

    private StandInNetwork() {
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void postLoad(Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, Long.getLong("applovin.load_delay_ms", 0));
    }

    /** Null when the ad can be filled, else the error for the load. */
    static MaxError loadError(Context context, String adUnitId) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return null;
        }
        return new MaxError(-1009, "No network connection", new MaxAdWaterfallInfo(adUnitId, 0));
    }
}
