// Stand-in for AppsFlyer (attribution service): told how an event request went.
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int code, String error);
}
