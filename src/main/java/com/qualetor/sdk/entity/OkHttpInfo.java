/*
 * Groups a time value, a retry count, query and header maps, a ret code and a type string, each
 * with a default and a plain getter and setter.
 */
package com.qualetor.sdk.entity;

import java.util.HashMap;

public class OkHttpInfo {

    private long time = 15;
    private int retryNum = 0;
    /**
     * queryMap starts as an empty map, but setQueryMap can replace it with null; headerData starts
     * as null.
     */
    private HashMap<String, String> queryMap = new HashMap<String, String>();

    private HashMap<String, Object> headerData = null;
    /**
     * ret starts at -999 and type at "text" until their setters run.
     */
    private int ret = -999;
    private String type = "text";

    public long getTime() {
        return time;
    }

    public HashMap<String, String> getQueryMap() {
        return queryMap;
    }

    public void setQueryMap(HashMap<String, String> queryMap) {
        this.queryMap = queryMap;
    }

    public int getRetryNum() {
        return retryNum;
    }

    public HashMap<String, Object> getHeaderData() {
        return headerData;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setRetryNum(int retryNum) {
        this.retryNum = retryNum;
    }

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public void setHeaderData(HashMap<String, Object> headerData) {
        this.headerData = headerData;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
