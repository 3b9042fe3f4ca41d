/*
 * Read-only record of one home-list entry. It has getters only, so any field that is never filled
 * keeps the Java default of 0 or null.
 */
package com.meltetor.dolly.model;

public class HomeModel {
    private long id;
    private String name;
    private int money;
    private String roomid;
    private String cover;
    private int status;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getMoney() {
        return money;
    }

    public String getRoomid() {
        return roomid;
    }

    public String getCover() {
        return cover;
    }

    public int getStatus() {
        return status;
    }
}
