// Stand-in for AppLovin MAX (ad service): privacy settings; the stand-in serves no personalised
// ads, so consent changes nothing.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }
}
