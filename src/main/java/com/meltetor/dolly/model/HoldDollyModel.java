/*
 * Holds a list of Gameuser entries plus a single gameuser. total and query are parsed as ints,
 * while uid and count stay strings. All fields are read-only once Gson fills them.
 */
package com.meltetor.dolly.model;

import java.util.List;

public class HoldDollyModel {
    private List<Gameuser> users;
    private Gameuser gameuser;
    private int total;
    private int query;
    private String uid;
    private String count;

    public List<Gameuser> getUsers() {
        return users;
    }

    public Gameuser getGameuser() {
        return gameuser;
    }

    public int getTotal() {
        return total;
    }

    public int getQuery() {
        return query;
    }

    public String getUid() {
        return uid;
    }

    public String getCount() {
        return count;
    }
}
