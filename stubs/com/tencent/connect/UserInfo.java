/*
 * Stand-in for the QQ sign-in SDK (see com.tencent.tauth.Tencent): the signed-in user's profile,
 * answered on the main thread for the token's openid, as the sign-in service would.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken mToken;

    public UserInfo(Context context, QQToken token) {
        mToken = token;
    }

    public void getUserInfo(final IUiListener listener) {
        // The profile is built from the openid; the SDK asks QQ's servers.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mToken.getAccessToken() == null) {
                listener.onError(new UiError(100030, "token invalid", "no signed-in user"));
                return;
            }
            try {
                String openId = mToken.getOpenId();
                listener.onComplete(new JSONObject().put("ret", 0)
                        .put("nickname", "QQ" + openId.substring(Math.max(0, openId.length() - 6)))
                        .put("figureurl_qq_2", "http://qzapp.qlogo.cn/qzapp/" + mToken.getAppId() + "/" + openId + "/100"));
            } catch (JSONException e) {
                listener.onError(new UiError(-4, "invalid answer", e.getMessage()));
            }
        });
    }
}
