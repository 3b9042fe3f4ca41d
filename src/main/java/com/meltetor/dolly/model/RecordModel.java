/*
 * The class has getters only. createtime stays a raw string and is not parsed or reformatted here,
 * so any ordering by time must be done by the caller.
 */
package com.meltetor.dolly.model;

// 抓中记录 (Room/grab_list, Room/grad_recode): who caught the doll, when
public class RecordModel {
    private String uid;
    private String nickname;
    private String cover;
    private String createtime;

    public String getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getCover() {
        return cover;
    }

    public String getCreatetime() {
        return createtime;
    }
}
