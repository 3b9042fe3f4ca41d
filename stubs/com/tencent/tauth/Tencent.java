/*
 * Stand-in for the QQ sign-in SDK (com.tencent.tauth), a sign-in service that is not rebuilt here.
 * login() asks the QQ app for an authorisation as the SDK does, with startActivityForResult and
 * request code 11101; the QQ app's answer comes back through onActivityResultData: RESULT_OK with
 * the JSON answer (openid, access_token, expires_in) under "key_response", or RESULT_CANCELED.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final String ACTION_LOGIN = "com.tencent.open.agent.AgentActivity";
    public static final String KEY_RESPONSE = "key_response";

    private final QQToken mToken;

    private Tencent(String appId) {
        mToken = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isSessionValid() {
        return mToken.getAccessToken() != null && mToken.getOpenId() != null;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_LOGIN).putExtra("scope", scope).putExtra("client_id", mToken.getAppId());
        activity.startActivityForResult(intent, REQUEST_LOGIN);
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN || listener == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(KEY_RESPONSE) == null) {
            listener.onCancel();
            return true;
        }
        try {
            listener.onComplete(new JSONObject(data.getStringExtra(KEY_RESPONSE)));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "invalid answer", e.getMessage()));
        }
        return true;
    }

    public void setOpenId(String openId) {
        mToken.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        mToken.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return mToken;
    }

    public void logout(Context context) {
        mToken.setAccessToken(null, "0");
        mToken.setOpenId(null);
    }
}
