/*
 * Requests paged account history from the server, one call for gold balance details and one for
 * points details, and posts each outcome as a SettingMessage on the default EventBus. Both use the
 * same two-step parse: a bare ResultModel to check state, then on state 1 a typed parse into a
 * list of MoneyModel, whose envelope totals are copied onto the message. The start offset decides
 * whether success is reported as a first page or a later one, so subscribers can tell them apart.
 */
package com.meltetor.dolly.http;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.meltetor.dolly.Message.SettingMessage;
import com.meltetor.dolly.model.MoneyModel;
import com.meltetor.dolly.model.ResultModel;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

public class SettingHttp {

    /**
     * 收支明细
     */
    public void money_post(String uid, final String start, String limt) {
        // start and limt are sent as strings exactly as given; start is final because the callback
        // compares it after the reply arrives.
        RequestCall requestCall = OkHttpUtils.post()
                .url("http://api.clawgame.example:8989/index.php/zww/user/gold_detail.html")
                .addParams("uid", uid)
                .addParams("start", start)
                .addParams("limt", limt)
                .build();
        requestCall.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                SettingMessage settingMessage = new SettingMessage();
                // Failures and rejected replies both post money_error, with no list and no totals.
                settingMessage.msg = "money_error";
                EventBus.getDefault().post(settingMessage);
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
                SettingMessage<List<MoneyModel>> settingMessage = new SettingMessage();
                if (resultModel != null && resultModel.state == 1) {
                    Type type1 = new TypeToken<ResultModel<List<MoneyModel>>>() {
                    }.getType();
                    ResultModel<List<MoneyModel>> resultModel1 = gson.fromJson(response, type1);
                    settingMessage.data = resultModel1.data;
                    // price, goal and cont come from the top level of the reply envelope, not from
                    // the individual MoneyModel items.
                    settingMessage.price = resultModel1.price;
                    settingMessage.goal = resultModel1.goal;
                    settingMessage.cont = resultModel1.cont;
                    // Only the exact string "0" counts as the first page: start "0" posts
                    // money_success, while "10" or even "00" posts money_page_success.
                    if (start.equals("0")) {
                        settingMessage.msg = "money_success";
                    } else {
                        settingMessage.msg = "money_page_success";
                    }
                    EventBus.getDefault().post(settingMessage);
                } else {
                    settingMessage.msg = "money_error";
                    EventBus.getDefault().post(settingMessage);
                }
            }
        });
    }

    /**
     * 积分明细
     */

    public void jinfen_post(String uid, final String start, String limt) {
        // Uses the same paging contract as money_post against the points endpoint; the success
        // texts are jifen_success and jifen_page_success.
        RequestCall requestCall = OkHttpUtils.post()
                .url("http://api.clawgame.example:8989/index.php/zww/user/goal_detail")
                .addParams("uid", uid)
                .addParams("start", start)
                .addParams("limt", limt)
                .build();
        requestCall.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                SettingMessage settingMessage = new SettingMessage();
                // Network failures and rejected replies both post jifen_error without data.
                settingMessage.msg = "jifen_error";
                EventBus.getDefault().post(settingMessage);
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
                SettingMessage<List<MoneyModel>> settingMessage = new SettingMessage();
                if (resultModel != null && resultModel.state == 1) {
                    Type type1 = new TypeToken<ResultModel<List<MoneyModel>>>() {
                    }.getType();
                    ResultModel<List<MoneyModel>> resultModel1 = gson.fromJson(response, type1);
                    settingMessage.data = resultModel1.data;
                    // Only goal and cont are copied here, so price is never set on points
                    // messages.
                    settingMessage.goal = resultModel1.goal;
                    settingMessage.cont = resultModel1.cont;
                    // As in money_post, only the exact string "0" marks the first page.
                    if (start.equals("0")) {
                        settingMessage.msg = "jifen_success";
                    } else {
                        settingMessage.msg = "jifen_page_success";
                    }
                    EventBus.getDefault().post(settingMessage);
                } else {
                    settingMessage.msg = "jifen_error";
                    EventBus.getDefault().post(settingMessage);
                }
            }
        });
    }

}
