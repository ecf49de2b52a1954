/*
 * Reports the kind of the active network as a short label by reading ConnectivityManager's active
 * NetworkInfo and mapping its type to a fixed string, with the catch turning any failure into
 * "unknown".
 */
package com.qualetor.sdk.commom;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * "wifi", "mobile", "ethernet", "other" or "none"; "unknown" when it cannot be read (for
     * example without ACCESS_NETWORK_STATE).
     */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // A null info means there is no default network, and a network that is still
            // connecting is reported as "none" as well.
            if (info == null || !info.isConnected()) {
                return "none";
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return "wifi";
                case ConnectivityManager.TYPE_MOBILE:
                    return "mobile";
                case ConnectivityManager.TYPE_ETHERNET:
                    return "ethernet";
                // Types not listed above, such as Bluetooth or VPN, fall through to this label.
                default:
                    return "other";
            }
        } catch (Throwable e) {
            return "unknown";
        }
    }
}
