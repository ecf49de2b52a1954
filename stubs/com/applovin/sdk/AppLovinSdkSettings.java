// Stand-in for AppLovin MAX (ad service): SDK settings; the stand-in has none to keep.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkSettings {

    public AppLovinSdkSettings(Context context) {
    }
}
