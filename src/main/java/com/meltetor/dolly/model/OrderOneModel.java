package com.meltetor.dolly.model;

import java.util.List;

/**
 * Read-only order record: money is a String rather than a number, and number is an int. getGoods
 * returns the stored list object itself, not a copy.
 */
public class OrderOneModel {
    private String money;
    private int number;
    private List<DollModel> goods;
    private String track;
    private String track_number;

    public String getMoney() {
        return money;
    }

    public int getNumber() {
        return number;
    }

    public List<DollModel> getGoods() {
        return goods;
    }

    public String getTrack() {
        return track;
    }

    public String getTrack_number() {
        return track_number;
    }
}
