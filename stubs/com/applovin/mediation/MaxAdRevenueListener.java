// Stand-in for AppLovin MAX (ad service): the paid impression event.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
