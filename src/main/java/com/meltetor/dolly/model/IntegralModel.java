package com.meltetor.dolly.model;

/**
 * Read-only record of one item. goal is an int, while goods image, name, createtime and
 * track_number stay plain strings and are never parsed here.
 */
public class IntegralModel {
    private int goal;
    private String goods_image;
    private String good_name;
    private String createtime;
    private String track_number;

    public int getGoal() {
        return goal;
    }

    public String getGoods_image() {
        return goods_image;
    }

    public String getGood_name() {
        return good_name;
    }

    public String getCreatetime() {
        return createtime;
    }

    public String getTrack_number() {
        return track_number;
    }
}
