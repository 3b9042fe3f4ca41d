/*
 * Holds one image_url string; GoodsModel keeps a list of these.
 */
package com.meltetor.dolly.model;

public class GoodDetailModel {
    private String image_url;

    public String getImage_url() {
        return image_url;
    }
}
