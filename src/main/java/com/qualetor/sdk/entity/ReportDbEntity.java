/*
 * Holds one row read back from queue_app or queue_sdk: id from _id, plus its data and type
 * strings.
 */
package com.qualetor.sdk.entity;

public class ReportDbEntity {
    public int id = 0;
    public String data = "";
    public String type = "";

    @Override
    public String toString() {
        return "ReportDbEntity{" +
                "id=" + id +
                ", data='" + data + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
