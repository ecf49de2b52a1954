// Stand-in for AppLovin MAX (ad service): a loaded ad. The stand-in itself is the network that
// fills it, and it pays nothing.
package com.applovin.mediation;

public class MaxAd {

    private final MaxAdFormat format;
    private final String adUnitId;
    private final String placement;

    public MaxAd(MaxAdFormat format, String adUnitId, String placement) {
        this.format = format;
        this.adUnitId = adUnitId;
        this.placement = placement;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getNetworkName() {
        return "StandIn";
    }

    public String getNetworkPlacement() {
        return adUnitId;
    }

    public String getPlacement() {
        return placement;
    }

    public double getRevenue() {
        return 0;
    }

    public String getRevenuePrecision() {
        return "exact";
    }

    @Override
    public String toString() {
        return "MaxAd{format=" + format.getDisplayName() + ", adUnitId=" + adUnitId + ", placement=" + placement + "}";
    }
}
