// Stand-in for AppLovin MAX (ad service): the waterfall tried for a load; the stand-in's has one
// network, itself.
package com.applovin.mediation;

public class MaxAdWaterfallInfo {

    private final String adUnitId;
    private final long latencyMillis;

    public MaxAdWaterfallInfo(String adUnitId, long latencyMillis) {
        this.adUnitId = adUnitId;
        this.latencyMillis = latencyMillis;
    }

    @Override
    public String toString() {
        return "MaxAdWaterfallInfo{adUnitId=" + adUnitId + ", networks=[StandIn], latencyMillis=" + latencyMillis + "}";
    }
}
