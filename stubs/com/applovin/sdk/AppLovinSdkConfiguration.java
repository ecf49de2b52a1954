// Stand-in for AppLovin MAX (ad service): the configuration handed to the initialization listener.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {

    private final String countryCode;

    AppLovinSdkConfiguration(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
