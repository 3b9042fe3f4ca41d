/*
 * Wraps three sign-in endpoints: sign-in info, doing the sign-in, and opening the treasure chest.
 * Each is a form POST carrying only uid. Nothing is returned; each callback builds a SignInMessage
 * and posts it on the EventBus, so callers learn results by subscribing. A response is parsed
 * first as a raw ResultModel to read state. For the two calls that carry data, an accepted
 * response is parsed again with a typed token so data becomes SigninModel or SignInActionModel.
 */
package com.meltetor.dolly.http;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.meltetor.dolly.Message.SignInMessage;
import com.meltetor.dolly.model.ResultModel;
import com.meltetor.dolly.model.SignInActionModel;
import com.meltetor.dolly.model.SigninModel;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.lang.reflect.Type;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

//签到
public class SignInHttp {

    /**
     * 签到信息
     */
    public void signin_post(String uid) {
        RequestCall requestCall = OkHttpUtils.post()
                .url("http://api.clawgame.example:8989/index.php/zww/user/usersign_info.html")
                .addParams("uid", uid)
                .build();
        // The call is asynchronous, so this method returns before any message is posted.
        requestCall.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // Any transport failure becomes the same "signin_error" message, with no detail of
                // the cause.
                e.printStackTrace();
                SignInMessage signInMessage = new SignInMessage();
                signInMessage.msg = "signin_error";
                EventBus.getDefault().post(signInMessage);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.v("TAG", "==" + response);
                Gson gson = new Gson();
                // This raw parse is used only to read state; its data is never passed on.
                Type type = new TypeToken<ResultModel>() {
                }.getType();
                // Stays null when the body fails to parse, which sends the reply down the error
                // branch.
                ResultModel resultModel = null;
                try {
                    resultModel = gson.fromJson(response, type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                SignInMessage<SigninModel> signInMessage = new SignInMessage();
                // Only state 1 counts as success. Any other state, or a body that failed to parse,
                // posts "signin_error".
                if (resultModel != null && resultModel.state == 1) {
                    // Reparsing with the full generic type lets Gson build data as a SigninModel
                    // rather than an untyped value.
                    Type type1 = new TypeToken<ResultModel<SigninModel>>() {
                    }.getType();
                    ResultModel<SigninModel> resultModel1 = gson.fromJson(response, type1);
                    signInMessage.data = resultModel1.data;
                    signInMessage.msg = "signin_success";
                    EventBus.getDefault().post(signInMessage);
                } else {
                    signInMessage.msg = "signin_error";
                    EventBus.getDefault().post(signInMessage);
                }
            }
        });
    }

    /**
     * 签到
     */
    public void signin_action_post(String uid) {
        RequestCall requestCall = OkHttpUtils.post()
                .url("http://api.clawgame.example:8989/index.php/zww/user/usersign_do.html")
                .addParams("uid", uid)
                .build();
        requestCall.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                SignInMessage signInMessage = new SignInMessage();
                // Failures here post the same msg as signin_post failures.
                signInMessage.msg = "signin_error";
                EventBus.getDefault().post(signInMessage);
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
                SignInMessage<SignInActionModel> signInMessage = new SignInMessage();
                if (resultModel != null && resultModel.state == 1) {
                    Type type1 = new TypeToken<ResultModel<SignInActionModel>>() {
                    }.getType();
                    ResultModel<SignInActionModel> resultModel1 = gson.fromJson(response, type1);
                    signInMessage.data = resultModel1.data;
                    // A completed sign-in has its own msg, so subscribers can tell it apart from a
                    // loaded info reply.
                    signInMessage.msg = "signin_action_success";
                    EventBus.getDefault().post(signInMessage);
                } else {
                    signInMessage.msg = "signin_error";
                    EventBus.getDefault().post(signInMessage);
                }
            }
        });
    }

    /**
     * 宝箱
     */
    public void treasureChest_post(String uid) {
        RequestCall requestCall = OkHttpUtils.post()
                .url("http://api.clawgame.example:8989/index.php/zww/user/usersign.html")
                .addParams("uid", uid)
                .build();
        requestCall.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                SignInMessage signInMessage = new SignInMessage();
                // Chest transport failures use a third msg, distinct from both chest reply
                // outcomes.
                signInMessage.msg = "treasure_chest_error";
                EventBus.getDefault().post(signInMessage);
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
                // No data is attached for the chest; only msg differs between outcomes.
                SignInMessage signInMessage = new SignInMessage();
                if (resultModel != null && resultModel.state == 1) {
                    signInMessage.msg = "treasure_chest_success";
                } else {
                    signInMessage.msg = "treasure_chest_no_success";
                }
                // Exactly one message is posted per reply, whichever branch ran.
                EventBus.getDefault().post(signInMessage);
            }
        });
    }
}
