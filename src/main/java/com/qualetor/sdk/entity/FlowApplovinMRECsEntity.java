/*
 * Mutable record for one MREC slot that keeps the MAX ad view, the loaded MaxAd, the game's
 * callback and the report fields in one object. It validates nothing, and each field changes only
 * through its setter.
 */
package com.qualetor.sdk.entity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.ads.MaxAdView;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;

/**
 * One MREC ad view: MAX unit, load state, the game's callback and the loaded ad.
 */
public class FlowApplovinMRECsEntity {
    /**
     * String fields start as "" rather than null, so a read before any set returns empty text.
     */
    private String id = "";
    private String unitId = "";
    /**
     * Starts at 0; its other values are chosen by callers and not defined here.
     */
    private int state = 0;
    private String customData = "";
    /**
     * Null until setCallback is called, so code reading it must handle null.
     */
    private QualetorSdkCallback callback;
    private String pname = "";
    private String msg = "";
    /**
     * The view and the loaded ad are set separately, so either can be null while the other is
     * already present.
     */
    private MaxAdView adView;
    private MaxAd maxAd;
    /**
     * Starts false and changes only through setShowed.
     */
    private boolean showed = false;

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

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public QualetorSdkCallback getCallback() {
        return callback;
    }

    public void setCallback(QualetorSdkCallback callback) {
        this.callback = callback;
    }

    public String getPname() {
        return pname;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public MaxAdView getAdView() {
        return adView;
    }

    public void setAdView(MaxAdView adView) {
        this.adView = adView;
    }

    public MaxAd getMaxAd() {
        return maxAd;
    }

    public void setMaxAd(MaxAd maxAd) {
        this.maxAd = maxAd;
    }

    public boolean isShowed() {
        return showed;
    }

    public void setShowed(boolean showed) {
        this.showed = showed;
    }
}
