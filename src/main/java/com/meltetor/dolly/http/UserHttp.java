/*
 * Fetches one user's profile. user_info_post sends uid in a form POST, and the reply is posted as
 * a UserMessage on the EventBus rather than returned. The body is read once as a raw ResultModel
 * to check state. Only when state is 1 is it read again as ResultModel<UserModel>, so data holds a
 * typed UserModel.
 */
package com.meltetor.dolly.http;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.meltetor.dolly.Message.UserMessage;
import com.meltetor.dolly.model.ResultModel;
import com.meltetor.dolly.model.UserModel;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.lang.reflect.Type;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

public class UserHttp {

    /**
     * 用户信息
     */
    public void user_info_post(String uid) {
        RequestCall requestCall = OkHttpUtils.post()
                .url("http://api.clawgame.example:8989/index.php/zww/user/user_info.html")
                .addParams("uid", uid)
                .build();
        requestCall.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // Transport failures and rejected replies both post "user_error", so subscribers
                // handle a single failure case.
                e.printStackTrace();
                UserMessage userMessage = new UserMessage();
                userMessage.msg = "user_error";
                EventBus.getDefault().post(userMessage);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.v("TAG", "==" + response);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>() {
                }.getType();
                ResultModel resultModel = null;
                try {
                    // A malformed body leaves resultModel null and falls to the error branch.
                    resultModel = gson.fromJson(response, type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                UserMessage<UserModel> userMessage = new UserMessage();
                // Any state other than 1 counts as failure and posts no data.
                if (resultModel != null && resultModel.state == 1) {
                    Type type1 = new TypeToken<ResultModel<UserModel>>() {
                    }.getType();
                    ResultModel<UserModel> resultModel1 = gson.fromJson(response, type1);
                    userMessage.data = resultModel1.data;
                    userMessage.msg = "user_success";
                    EventBus.getDefault().post(userMessage);
                } else {
                    userMessage.msg = "user_error";
                    EventBus.getDefault().post(userMessage);
                }
            }
        });
    }
}
