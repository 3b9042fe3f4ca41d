package com.meltetor.dolly.model;

/**
 * Read-only pair of int flags, is_now and is_sign, exposed through getters.
 */
public class SigninDetailModel {
    private int is_now;
    private int is_sign;

    public int getIs_now() {
        return is_now;
    }

    public int getIs_sign() {
        return is_sign;
    }
}
