/*
 * Fetches the user's order list for points goods and reports the result as an IntegraIMessage on
 * the default EventBus. The status argument both selects the list on the server and picks the
 * success tag, so one subscriber can fill two views from the same call.
 */
package com.meltetor.dolly.http;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.meltetor.dolly.Message.IntegraIMessage;
import com.meltetor.dolly.model.IntegralModel;
import com.meltetor.dolly.model.ResultModel;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

/**
 * Func: 获取订单信息接口
 */
public class IntegraIHttp {

    /**
     * 获取订单信息接口
     * uid
     * status 1是待兑换，2是已兑换
     */
    public void goods_order_post(String uid, final String status) {
        // POST with uid and status; status 1 is waiting to be exchanged and 2 is already
        // exchanged, per the method comment.
        RequestCall task = OkHttpUtils
                .post()
                .url("http://dolly-api.example:8989/index.php/zww/IntegralGoods/goods_order_list")
                .addParams("uid", uid).addParams("status", status)
                .build();
        // Asynchronous; network errors and non-success replies both post "goods_order_error".
        task.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                e.printStackTrace();
                IntegraIMessage model = new IntegraIMessage();
                model.msg = "goods_order_error";
                EventBus.getDefault().post(model);
            }

            @Override
            public void onResponse(String str, int i) {
                Log.v("TAG", "==" + str);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>() {
                }.getType();
                ResultModel mResultBean = null;
                try {
                    mResultBean = gson.fromJson(str, type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                IntegraIMessage model = new IntegraIMessage();
                // A null parse becomes -1, so it posts the error tag like any state other than 1.
                switch (mResultBean != null ? mResultBean.state : -1) {
                    case 1:
                        // Typed second parse so data holds IntegralModel elements for the cast
                        // that follows.
                        type = new TypeToken<ResultModel<List<IntegralModel>>>() {
                        }.getType();
                        mResultBean = gson.fromJson(str, type);
                        model.data = (List<IntegralModel>) mResultBean.data;
                        // status is final so the callback can read it; "1" gives the left tag and
                        // "2" gives the right tag.
                        if (status.equals("1")) {
                            model.msg = "goods_order_left_success";
                        } else if (status.equals("2")) {
                            model.msg = "goods_order_right_success";
                        }
                        EventBus.getDefault().post(model);
                        break;
                    default:
                        model.msg = "goods_order_error";
                        EventBus.getDefault().post(model);
                        break;
                }
            }

        });
    }


}
