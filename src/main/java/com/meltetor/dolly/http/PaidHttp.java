/*
 * Requests the replace_pay list from the server with no form parameters and posts the outcome as a
 * PaidMessage on the default EventBus. The reply is parsed once as a bare ResultModel to read
 * state, then on state 1 again as a list of PayOneModel. Failures and any other state post
 * paid_error without data.
 */
package com.meltetor.dolly.http;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.meltetor.dolly.Message.PaidMessage;
import com.meltetor.dolly.model.PayOneModel;
import com.meltetor.dolly.model.ResultModel;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

public class PaidHttp {
    /**
     * Log tag for the raw replies of this class.
     */
    private final static String TAG = "PaidHttp";

    public void paid_show() {
        // The request carries no form fields at all, unlike the other request classes, which each
        // send uid.
        RequestCall requestCall = OkHttpUtils.post()
                .url("http://api.clawgame.example:8989/index.php/zww/pay/replace_pay.html")
                .build();
        requestCall.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                PaidMessage paidMessage = new PaidMessage();
                paidMessage.msg = "paid_error";
                EventBus.getDefault().post(paidMessage);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.v(TAG, "==" + response);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>() {
                }.getType();
                ResultModel resultModel = null;
                try {
                    // An unparseable body leaves resultModel null and is treated like any non-1
                    // state.
                    resultModel = gson.fromJson(response, type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                PaidMessage<List<PayOneModel>> paidMessage = new PaidMessage();
                if (resultModel != null && resultModel.state == 1) {
                    Type type1 = new TypeToken<ResultModel<List<PayOneModel>>>() {
                    }.getType();
                    ResultModel<List<PayOneModel>> resultModel1 = gson.fromJson(response, type1);
                    paidMessage.data = resultModel1.data;
                    // Besides data, the envelope's url field is copied onto the message, and only
                    // the typed second parse on success provides it.
                    paidMessage.url = resultModel1.url;
                    paidMessage.msg = "paid_success";
                    EventBus.getDefault().post(paidMessage);
                } else {
                    paidMessage.msg = "paid_error";
                    EventBus.getDefault().post(paidMessage);
                }
            }
        });
    }
}
