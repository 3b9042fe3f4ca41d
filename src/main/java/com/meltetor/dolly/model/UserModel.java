package com.meltetor.dolly.model;

/**
 * Read-only user record: uid, nickname and cover are strings, and price, goal and grab_sum are
 * ints. Getters only, so unset fields stay null or 0.
 */
public class UserModel {
    private String uid;
    private String nickname;
    private String cover;
    private int price;
    private int goal;
    private int grab_sum;

    public String getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getCover() {
        return cover;
    }

    public int getPrice() {
        return price;
    }

    public int getGoal() {
        return goal;
    }

    public int getGrab_sum() {
        return grab_sum;
    }
}
