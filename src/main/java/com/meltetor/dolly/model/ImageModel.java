package com.meltetor.dolly.model;

/**
 * Read-only record of an image entry with type, appto, url, title and image. Any field left unset
 * stays 0 or null.
 */
public class ImageModel {
    private int type;
    private int appto;
    private String url;
    private String title;
    private String image;

    public int getType() {
        return type;
    }

    public int getAppto() {
        return appto;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }
}
