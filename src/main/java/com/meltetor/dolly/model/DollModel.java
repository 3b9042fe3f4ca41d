/*
 * Holds one doll record filled by Gson from JSON keys matching the field names. gold is an int,
 * and createtime stays the raw string from the server.
 */
package com.meltetor.dolly.model;

public class DollModel {
    private long gid;
    private String name;
    private String createtime;
    private String cover;
    private int gold;

    public long getGid() {
        return gid;
    }

    public String getName() {
        return name;
    }

    public String getCreatetime() {
        return createtime;
    }

    public String getCover() {
        return cover;
    }

    public int getGold() {
        return gold;
    }
}
