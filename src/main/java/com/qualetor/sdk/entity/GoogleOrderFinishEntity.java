/*
 * Holds a public, mutable order_sn (empty by default) and type ("0" by default); toString prints
 * both.
 */
package com.qualetor.sdk.entity;

public class GoogleOrderFinishEntity {
    public String order_sn = "";
    public String type = "0";

    @Override
    public String toString() {
        return "GoogleOrderFinishEntity{" +
                "order_sn='" + order_sn + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
