/*
 * Mutable holder for one banner slot that pairs its ids and MAX ad view with the showed and first
 * flags; it checks nothing, so whoever loads the banner sets and reads each field.
 */
package com.qualetor.sdk.entity;

import com.applovin.mediation.ads.MaxAdView;

/**
 * One banner ad view; first stays true until its first load is reported.
 */
public class FlowApplovinBannerAdEntity {
    /**
     * String fields start as "" rather than null, so a read before any set gives empty text.
     */
    private String id = "";
    private String unitId = "";
    private int state = 0;
    private String key = "";
    private String msg = "";
    private boolean showed = false;
    /**
     * Null until setAdView is called, so getAdView returns null before that.
     */
    private MaxAdView adView;
    /**
     * Starts true and changes only through setFirst; the class never flips it itself.
     */
    private boolean first = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isShowed() {
        return showed;
    }

    public void setShowed(boolean showed) {
        this.showed = showed;
    }

    public MaxAdView getAdView() {
        return adView;
    }

    public void setAdView(MaxAdView adView) {
        this.adView = adView;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }
}
