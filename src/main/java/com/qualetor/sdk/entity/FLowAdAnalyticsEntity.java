/*
 * Carries the fields of one ad analytics event as private strings plus an optional string map,
 * each read and written through a plain getter and setter with no checks, so setters accept null.
 */
package com.qualetor.sdk.entity;

import java.util.HashMap;

public class FLowAdAnalyticsEntity {
    private String di = "";
    private String appid = "";
    private String union = "";
    private String code = "";
    private String event = "";
    /**
     * map starts as null, so getMap returns null until setMap is called.
     */
    private HashMap<String, String> map = null;
    private String uid = "";
    /**
     * abcid and abrid default to "0", while the other string fields default to the empty string.
     */
    private String abcid = "0";
    private String abrid = "0";

    public String getDi() {
        return di;
    }

    public void setDi(String di) {
        this.di = di;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getUnion() {
        return union;
    }

    public void setUnion(String union) {
        this.union = union;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public HashMap<String, String> getMap() {
        return map;
    }

    public void setMap(HashMap<String, String> map) {
        this.map = map;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAbcid() {
        return abcid;
    }

    public void setAbcid(String abcid) {
        this.abcid = abcid;
    }

    public String getAbrid() {
        return abrid;
    }

    public void setAbrid(String abrid) {
        this.abrid = abrid;
    }

    @Override
    public String toString() {
        // Prints every field; a null map appears as map=null, otherwise as the HashMap's own
        // key=value listing.
        return "FLowAdAnalyticsEntity{" +
                "di='" + di + '\'' +
                ", appid='" + appid + '\'' +
                ", union='" + union + '\'' +
                ", code='" + code + '\'' +
                ", event='" + event + '\'' +
                ", map=" + map +
                ", uid='" + uid + '\'' +
                ", abcid='" + abcid + '\'' +
                ", abrid='" + abrid + '\'' +
                '}';
    }
}
