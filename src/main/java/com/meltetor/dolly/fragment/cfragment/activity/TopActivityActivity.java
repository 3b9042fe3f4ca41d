/*
 * Starts a recharge for the package amount passed in. Tapping either pay button asks the server
 * for payment parameters via TopHttp, and the TopMessage reply decides which payment SDK takes
 * over. For a WeChat reply, the data becomes a PayReq handed to the WeChat app. For an Alipay
 * reply, the order string is paid with PayTask on a worker thread and the result is shown back on
 * the UI thread. money is only displayed and forwarded as received, never computed here.
 */
package com.meltetor.dolly.fragment.cfragment.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.meltetor.dolly.Message.TopMessage;
import com.meltetor.dolly.R;
import com.meltetor.dolly.http.TopHttp;
import com.meltetor.dolly.model.PayManeyMondel;
import com.meltetor.dolly.util.Constants;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 充值: extras uid, money (套餐金额), gold (金币数); 微信或支付宝支付
 */
public class TopActivityActivity extends Activity implements View.OnClickListener {
    private String uid, money;
    private TopHttp topHttp;
    /**
     * Created and registered with the WeChat app id in onCreate, so it is ready before any reply
     * reaches sendReq.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top);
        EventBus.getDefault().register(this);
        topHttp = new TopHttp();
        uid = getIntent().getStringExtra("uid");
        money = getIntent().getStringExtra("money");
        ((TextView) findViewById(R.id.tv_money)).setText("￥" + money);
        ((TextView) findViewById(R.id.tv_gold)).setText(getIntent().getIntExtra("gold", 0) + "金币");
        findViewById(R.id.tv_wx).setOnClickListener(this);
        findViewById(R.id.tv_zfb).setOnClickListener(this);
        api = WXAPIFactory.createWXAPI(this, Constants.WEIXIN_APPID, true);
        api.registerApp(Constants.WEIXIN_APPID);
    }

    @Override
    public void onClick(View v) {
        // Only the two pay buttons have this listener, so any id other than tv_wx means Alipay.
        topHttp.top_entrance_post(uid, money, v.getId() == R.id.tv_wx ? "wxpay" : "alipay");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TopMessage message) {
        switch (message.msg) {
            case "top_wx_entrance_success": // 微信支付, 结果到 WXPayEntryActivity
                // Each field of the server's prepay data is copied unchanged, so the request is
                // sent exactly as the server built and signed it.
                PayManeyMondel result = (PayManeyMondel) message.data;
                PayReq req = new PayReq();
                req.appId = result.getAppid();
                req.partnerId = result.getPartnerid();
                req.prepayId = result.getPrepayid();
                req.nonceStr = result.getNoncestr();
                req.timeStamp = result.getTimestamp();
                req.packageValue = result.getPackages();
                req.sign = result.getSign();
                api.sendReq(req);
                break;
            case "top_entrance_success": // 支付宝
                final String orderInfo = ((PayManeyMondel) message.data).getOrderStr();
                // payV2 blocks until the Alipay flow ends, so it runs off the main thread. Its
                // result map is then read back on the UI thread to show a toast.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Map<String, String> result = new PayTask(TopActivityActivity.this).payV2(orderInfo, true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only resultStatus "9000" is treated as success and closes the
                                // screen. Any other status shows the SDK's memo text and leaves
                                // the screen open for another try.
                                if ("9000".equals(result.get("resultStatus"))) {
                                    Toast.makeText(TopActivityActivity.this, "支付成功!", Toast.LENGTH_LONG).show();
                                    finish();
                                } else {
                                    Toast.makeText(TopActivityActivity.this, "" + result.get("memo"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }).start();
                break;
            case "top_entrance_error":
            // A transport failure and a reply with an unaccepted state look the same to the user.
            case "top_other":
                Toast.makeText(this, "充值失败", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
