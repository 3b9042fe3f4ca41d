package com.meltetor.dolly.model;

import java.util.List;

/**
 * Read-only payment summary: money as a String, an int count, one AddressModel and a DollModel
 * list. The getters return the stored references directly.
 */
public class PayModel {
    private String money;
    private int count;
    private AddressModel address;
    private List<DollModel> goods;

    public String getMoney() {
        return money;
    }

    public int getCount() {
        return count;
    }

    public AddressModel getAddress() {
        return address;
    }

    public List<DollModel> getGoods() {
        return goods;
    }
}
