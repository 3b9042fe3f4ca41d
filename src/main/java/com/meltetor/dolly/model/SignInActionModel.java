package com.meltetor.dolly.model;

/**
 * Read-only result of a sign-in action, holding price, contins and sum as plain ints.
 */
public class SignInActionModel {
    private int price;
    private int contins;
    private int sum;

    public int getPrice() {
        return price;
    }

    public int getContins() {
        return contins;
    }

    public int getSum() {
        return sum;
    }
}
