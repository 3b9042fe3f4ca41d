/*
 * Holds one item as Gson parses it. price stays a String exactly as sent, and images is a list of
 * GoodDetailModel entries, each with its own image_url.
 */
package com.meltetor.dolly.model;

import java.util.List;

public class GoodsModel {
    private long id;
    private String name;
    private String cover;
    private String price;
    private String intro;
    private List<GoodDetailModel> images;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCover() {
        return cover;
    }

    public String getPrice() {
        return price;
    }

    public String getIntro() {
        return intro;
    }

    public List<GoodDetailModel> getImages() {
        return images;
    }
}
