/*
 * Groups a list of DollModel records with two int values, gold_sum and count; the list is returned
 * as Gson built it.
 */
package com.meltetor.dolly.model;

import java.util.List;

public class GoldCoinsModel {
    private List<DollModel> goods;
    private int gold_sum;
    private int count;

    public List<DollModel> getGoods() {
        return goods;
    }

    public int getGold_sum() {
        return gold_sum;
    }

    public int getCount() {
        return count;
    }
}
