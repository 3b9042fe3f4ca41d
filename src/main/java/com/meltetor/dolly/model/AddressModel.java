/*
 * Holds one saved address as Gson reads it; the private field names must match the JSON keys,
 * since Gson fills them by reflection. Only is_default has a setter, so the default flag is the
 * one value the app can change locally.
 */
package com.meltetor.dolly.model;

public class AddressModel {
    private long aid;
    private int is_default;
    private String get_name;
    private String get_phone;
    private String pca;
    private String detail;

    public long getAid() {
        return aid;
    }

    public int getIs_default() {
        return is_default;
    }

    public String getGet_name() {
        return get_name;
    }

    public String getGet_phone() {
        return get_phone;
    }

    public String getPca() {
        return pca;
    }

    public String getDetail() {
        return detail;
    }

    public void setIs_default(int is_default) {
        this.is_default = is_default;
    }
}
