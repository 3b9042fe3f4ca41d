/*
 * Receives WeChat pay results: handleIntent dispatches the intent to onResp, then the activity
 * finishes. Success shows a long toast and posts pay_notice_success on EventBus. Any other code
 * shows a short failure toast and posts nothing.
 */
package com.meltetor.dolly.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.meltetor.dolly.Message.OrderMessage;
import com.meltetor.dolly.util.Constants;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

// 微信支付回调: 成功时通知 PayActivity (pay_notice_success)
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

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
        // Other response types, such as login results, are ignored here.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                Toast.makeText(this, "支付成功!", Toast.LENGTH_LONG).show();
                OrderMessage message = new OrderMessage();
                message.msg = "pay_notice_success";
                EventBus.getDefault().post(message);
            } else {
                Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
