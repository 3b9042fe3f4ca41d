/*
 * Read-only bundle of payment parameters, all held as strings, timestamp included: appid,
 * partnerid, prepayid, noncestr, timestamp, packages and sign, plus orderStr and url. Nothing here
 * builds or checks the sign; the class only returns what was stored.
 */
package com.meltetor.dolly.model;

public class PayManeyMondel {
    private String appid;
    private String partnerid;
    private String prepayid;
    private String noncestr;
    private String timestamp;
    private String packages;
    private String sign;
    private String orderStr;
    private String url;

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getPackages() {
        return packages;
    }

    public String getSign() {
        return sign;
    }

    public String getOrderStr() {
        return orderStr;
    }

    public String getUrl() {
        return url;
    }
}
