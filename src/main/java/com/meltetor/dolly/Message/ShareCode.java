package com.meltetor.dolly.Message;

// 邀请码
public class ShareCode {
    private String url;
    private String image;

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }
}
