/*
 * Talks to the recharge endpoints. top_show_post loads the recharge screen's data, and
 * top_entrance_post asks the server to open a payment for a package. Both are asynchronous form
 * POSTs whose outcome is posted as a TopMessage on the EventBus instead of returned. Each response
 * is first parsed as a raw ResultModel to read state. When that state is accepted, it is parsed
 * again with a typed token so data becomes TopModel or PayManeyMondel.
 */
package com.meltetor.dolly.http;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.meltetor.dolly.Message.TopMessage;
import com.meltetor.dolly.model.PayManeyMondel;
import com.meltetor.dolly.model.ResultModel;
import com.meltetor.dolly.model.TopModel;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.lang.reflect.Type;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

//充值
public class TopHttp {

    /**
     * 充值显示信息
     */
    public void top_show_post(String uid) {
        RequestCall requestCall = OkHttpUtils.post()
                .url("http://api.clawgame.example:8989/index.php/zww/pay/payinfo.html")
                .addParams("uid", uid)
                .build();
        requestCall.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                TopMessage topMessage = new TopMessage();
                // Transport failures and rejected replies share "top_error".
                topMessage.msg = "top_error";
                EventBus.getDefault().post(topMessage);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.v("TAG", "==" + response);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>() {
                }.getType();
                ResultModel resultModel = null;
                try {
                    resultModel = gson.fromJson(response, type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                TopMessage<TopModel> topMessage = new TopMessage();
                // Only state 1 is accepted here, unlike the payment call below, which also accepts
                // 2.
                if (resultModel != null && resultModel.state == 1) {
                    Type type1 = new TypeToken<ResultModel<TopModel>>() {
                    }.getType();
                    ResultModel<TopModel> resultModel1 = gson.fromJson(response, type1);
                    topMessage.data = resultModel1.data;
                    // type is copied from the reply alongside data for subscribers.
                    topMessage.type = resultModel1.type;
                    topMessage.msg = "top_show_success";
                    EventBus.getDefault().post(topMessage);
                } else {
                    topMessage.msg = "top_error";
                    EventBus.getDefault().post(topMessage);
                }
            }
        });
    }

    /**
     * 充值入口
     * money	套餐金额
     * paytype	支付类型 (wxpay / alipay)
     */
    public void top_entrance_post(String uid, String money, String paytype) {
        // money and paytype are sent exactly as given; TopActivityActivity passes "wxpay" or
        // "alipay".
        RequestCall requestCall = OkHttpUtils.post()
                .url("http://api.clawgame.example:8989/index.php/zww/pay/recharge.html")
                .addParams("uid", uid)
                .addParams("money", money)
                .addParams("paytype", paytype)
                .build();
        requestCall.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                TopMessage topMessage = new TopMessage();
                // This is distinct from "top_other", so a transport failure differs from a
                // rejected reply, though TopActivityActivity shows both the same way.
                topMessage.msg = "top_entrance_error";
                EventBus.getDefault().post(topMessage);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.v("TAG", "==" + response);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>() {
                }.getType();
                ResultModel resultModel = null;
                try {
                    resultModel = gson.fromJson(response, type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                TopMessage<PayManeyMondel> topMessage = new TopMessage();
                // Both accepted states carry payment data, which the subscriber reads differently
                // per msg. Anything else, for example state 0 or a body that failed to parse,
                // posts "top_other" with no data.
                if (resultModel != null && (resultModel.state == 1 || resultModel.state == 2)) {
                    Type type1 = new TypeToken<ResultModel<PayManeyMondel>>() {
                    }.getType();
                    ResultModel<PayManeyMondel> resultModel1 = gson.fromJson(response, type1);
                    topMessage.data = resultModel1.data;
                    // 1: 微信支付参数, 2: 支付宝 orderStr
                    topMessage.msg = resultModel.state == 1 ? "top_wx_entrance_success" : "top_entrance_success";
                } else {
                    topMessage.msg = "top_other";
                }
                // One message is posted per reply in every branch.
                EventBus.getDefault().post(topMessage);
            }
        });
    }
}
