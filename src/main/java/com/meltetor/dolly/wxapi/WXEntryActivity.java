/*
 * Invisible callback activity with no layout of its own. handleIntent hands the incoming intent to
 * the WeChat SDK, which calls back onReq or onResp, and then the activity finishes. A successful
 * login passes the one-time code, with the app id and secret, to LoadingHttp; any other login
 * result posts load_wx_error on EventBus.
 */
package com.meltetor.dolly.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.meltetor.dolly.Message.LoadMessage;
import com.meltetor.dolly.http.LoadingHttp;
import com.meltetor.dolly.util.Constants;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

// 微信登录回调: code 换 access_token (LandingActivity 等 load_token_success)
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, Constants.WEIXIN_APPID, false).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (!(resp instanceof SendAuth.Resp)) {
            return; // 分享的回调
        }
        // Only ERR_OK counts as success; a cancel or a denial both become load_wx_error.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            new LoadingHttp().wx_token_post(Constants.WEIXIN_APPID, Constants.WEIXIN_SECRET, ((SendAuth.Resp) resp).code, "authorization_code");
        } else {
            LoadMessage message = new LoadMessage();
            message.msg = "load_wx_error";
            EventBus.getDefault().post(message);
        }
    }
}
