package com.meltetor.dolly.model;

/**
 * Read-only package entry: money as a String, with sum, buy and give held as separate ints.
 */
public class PayOneModel {
    private String money;
    private int sum;
    private int buy;
    private int give;

    public String getMoney() {
        return money;
    }

    public int getSum() {
        return sum;
    }

    public int getBuy() {
        return buy;
    }

    public int getGive() {
        return give;
    }
}
