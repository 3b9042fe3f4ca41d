package com.meltetor.dolly.model;

import java.util.List;

/**
 * Read-only list of SigninDetailModel entries in sinfo, plus the int conts.
 */
public class SigninModel {
    private List<SigninDetailModel> sinfo;
    private int conts;

    public List<SigninDetailModel> getSinfo() {
        return sinfo;
    }

    public int getConts() {
        return conts;
    }
}
