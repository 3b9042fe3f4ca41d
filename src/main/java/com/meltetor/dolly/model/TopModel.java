package com.meltetor.dolly.model;

import java.util.List;

/**
 * Groups one UserModel with two PayOneModel lists, sale and pay, each returned as the stored
 * reference.
 */
public class TopModel {
    private UserModel user;
    private List<PayOneModel> sale;
    private List<PayOneModel> pay;

    public UserModel getUser() {
        return user;
    }

    public List<PayOneModel> getSale() {
        return sale;
    }

    public List<PayOneModel> getPay() {
        return pay;
    }
}
