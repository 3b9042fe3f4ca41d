/*
 * Holds a user's cover and nickname, read-only once Gson fills the fields.
 */
package com.meltetor.dolly.model;

public class Gameuser {
    private String cover;
    private String nickname;

    public String getCover() {
        return cover;
    }

    public String getNickname() {
        return nickname;
    }
}
