package com.qualetor.sdk.entity;

/**
 * Cached price of a product: num is the price as text ("0.99"), currency its code ("USD").
 */
public class FlowProductInfo {
    private String pId = "";
    private String num = "";
    private String currency = "";

    public void setpId(String pId) {
        this.pId = pId;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
