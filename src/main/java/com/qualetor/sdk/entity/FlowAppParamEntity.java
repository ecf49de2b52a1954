/*
 * Holds four string parameters, each starting as an empty string and changed only through its
 * setter, with no checks on the value set.
 */
package com.qualetor.sdk.entity;

import java.io.Serializable;

/**
 * Implements Serializable and has only String fields, so an instance can be written through Java
 * object serialization.
 */
public class FlowAppParamEntity implements Serializable {
    private String paymentParam = "";
    private String loginParam = "";
    private String defApiRegionParam = "";
    private String fbUserFriendsParam = "";

    public String getPaymentParam() {
        return paymentParam;
    }

    public void setPaymentParam(String paymentParam) {
        this.paymentParam = paymentParam;
    }

    public String getLoginParam() {
        return loginParam;
    }

    public void setLoginParam(String loginParam) {
        this.loginParam = loginParam;
    }

    public String getDefApiRegionParam() {
        return defApiRegionParam;
    }

    public void setDefApiRegionParam(String defApiRegionParam) {
        this.defApiRegionParam = defApiRegionParam;
    }

    public String getFbUserFriendsParam() {
        return fbUserFriendsParam;
    }

    public void setFbUserFriendsParam(String fbUserFriendsParam) {
        this.fbUserFriendsParam = fbUserFriendsParam;
    }

    @Override
    public String toString() {
        // Lists all four fields in single quotes; a null passed to a setter prints as 'null'.
        return "FlowAppParamEntity{" +
                "paymentParam='" + paymentParam + '\'' +
                ", loginParam='" + loginParam + '\'' +
                ", defApiRegionParam='" + defApiRegionParam + '\'' +
                ", fbUserFriendsParam='" + fbUserFriendsParam + '\'' +
                '}';
    }
}
