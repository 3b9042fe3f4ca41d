/* Stand-in for the QQ sign-in SDK (see com.tencent.tauth.Tencent): the signed-in user's token. */
package com.tencent.connect.auth;

public class QQToken {
    private final String mAppId;
    private String mOpenId;
    private String mAccessToken;
    private long mExpireTimeMillis;

    public QQToken(String appId) {
        mAppId = appId;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public String getAccessToken() {
        return mAccessToken != null && System.currentTimeMillis() < mExpireTimeMillis ? mAccessToken : null;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        mAccessToken = accessToken;
        mExpireTimeMillis = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
    }
}
