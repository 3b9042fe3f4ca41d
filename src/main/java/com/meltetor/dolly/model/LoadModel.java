package com.meltetor.dolly.model;

/**
 * Read-only uid, token and nickname. The class has getters only, so unset fields stay null.
 */
public class LoadModel {
    private String uid;
    private String token;
    private String nickname;

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public String getNickname() {
        return nickname;
    }
}
