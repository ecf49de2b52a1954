/*
 * Mutable record for one interstitial request that keeps the MAX ad object, the game's callback
 * and the report fields (custom data, pname, ext, msg, timing) in a single object. It validates
 * nothing, and every field is read and written only through its plain accessors.
 */
package com.qualetor.sdk.entity;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;

/**
 * One interstitial ad request: MAX unit, load state, the game's callback and what the ad reported.
 */
public class FlowApplovinInterstitialAdEntity {
    /**
     * String fields start as "" rather than null, so a read before any set returns empty text.
     */
    private String id = "";
    private String uniId = "";
    /**
     * Starts at 0; the values it takes are chosen by callers and not defined in this class.
     */
    private int state = 0;
    private String customData = "";
    /**
     * Null until setCallback is called, so code reading it must handle null.
     */
    private QualetorSdkCallback callback;
    private boolean show = false;
    private String pname = "";
    private String ext = "";
    private String msg = "";
    /**
     * Null until setMaxInterstitialAd is called.
     */
    private MaxInterstitialAd maxInterstitialAd;
    /**
     * Both times start at 0 and are only stored here; the class neither compares them nor checks
     * their order.
     */
    private long startTime = 0;
    private long entTime = 0;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUniId() {
        return uniId;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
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

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public String getPname() {
        return pname;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public MaxInterstitialAd getMaxInterstitialAd() {
        return maxInterstitialAd;
    }

    public void setMaxInterstitialAd(MaxInterstitialAd maxInterstitialAd) {
        this.maxInterstitialAd = maxInterstitialAd;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEntTime() {
        return entTime;
    }

    public void setEntTime(long entTime) {
        this.entTime = entTime;
    }
}
