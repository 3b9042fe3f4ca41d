/*
 * Wraps a set of form-encoded POST endpoints keyed by uid, some of which also send a gids string.
 * Each result is posted as a DollMessage on the default EventBus instead of being returned. Each
 * callback first parses the body as a raw ResultModel to read state. For endpoints that return
 * data, it then parses the body again with the full generic type, so data holds DollModel or
 * GoldCoinsModel objects. Subscribers tell outcomes apart only by msg, and several methods share
 * one failure tag. No state is kept between calls: each callback builds its own Gson and message.
 */
package com.meltetor.dolly.http;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.meltetor.dolly.Message.DollMessage;
import com.meltetor.dolly.model.DollModel;
import com.meltetor.dolly.model.GoldCoinsModel;
import com.meltetor.dolly.model.ResultModel;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

public class DollHttp {

    /**
     * Requests the list for uid and, on state 1, posts it as a List of DollModel tagged
     * to_doll_success. tobepaid_post calls the same endpoint with an extra status parameter.
     */
    public void  to_receive_post(String uid){
        String url = "http://api.dolly.example:8989/index.php/zww/childorder/get_list.html";
        RequestCall requestCall = OkHttpUtils.post()
                .url(url)
                .addParams("uid", uid)
                .build();
        // execute runs the request asynchronously. It calls onError for transport failures and
        // onResponse with the body as a string.
        requestCall.execute(new StringCallback()
        {

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                DollMessage<List<DollModel>> dollMessage = new DollMessage<List<DollModel>>();
                // to_doll_error is also the failure tag of order_post, tobepaid_post,
                // clean_order_post and is_order_post, so a subscriber cannot tell from it which
                // request failed.
                dollMessage.msg = "to_doll_error";
                EventBus.getDefault().post(dollMessage);

            }

            @Override
            public void onResponse(String response, int id) {
                // Logged with its own prefix, unlike most methods here, which log with ==.
                Log.v("TAG", "=待领取=" + response);
                Gson gson = new Gson();
                // This raw parse is only for state. A null or malformed body leaves resultModel
                // null, and the reply falls to the error branch.
                Type type = new TypeToken<ResultModel>(){}.getType();
                ResultModel resultModel = null;
                try {
                    resultModel = gson.fromJson(response,type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                DollMessage<List<DollModel>> dollMessage = new DollMessage<List<DollModel>>();
                if (resultModel != null && resultModel.state==1){
                    // Second parse with the full type, so data is a List of DollModel rather than
                    // Gson's generic maps.
                    Type listType = new TypeToken<ResultModel<List<DollModel>>>(){}.getType();
                    ResultModel<List<DollModel>> dollResultModel = gson.fromJson(response,listType);
                    dollMessage.data = dollResultModel.data;
                    dollMessage.msg = "to_doll_success";
                    EventBus.getDefault().post(dollMessage);
                }
                else {
                    dollMessage.msg = "to_doll_error";
                    EventBus.getDefault().post(dollMessage);
                }
            }
        });
    }


    /**
     * Submits uid and gids and keeps no data from the reply; only state decides which tag is
     * posted.
     */
    public void  order_post(String uid,String gids){
        String url = "http://api.dolly.example:8989/index.php/zww/childorder/set_grab.html";
        RequestCall requestCall = OkHttpUtils.post()
                .url(url)
                .addParams("uid", uid)
                .addParams("gids", gids)
                .build();
        requestCall.execute(new StringCallback()
        {

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                DollMessage<List<DollModel>> dollMessage = new DollMessage<List<DollModel>>();
                // A transport failure reuses the generic to_doll_error rather than order_error,
                // which is kept for state 0.
                dollMessage.msg = "to_doll_error";
                EventBus.getDefault().post(dollMessage);

            }

            @Override
            public void onResponse(String response, int id) {
                Log.v("TAG", "==" + response);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>(){}.getType();
                ResultModel resultModel = null;
                try {
                    resultModel = gson.fromJson(response,type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                // Left raw because no branch attaches data.
                DollMessage dollMessage = new DollMessage();
                // Three outcomes. State 1 gives order_success and state 0 gives order_error.
                // Anything else, such as state 2 or a body that fails to parse, gives
                // to_doll_error, so subscribers can separate state 0 from other failures.
                if (resultModel != null && resultModel.state==1){
                    dollMessage.msg = "order_success";
                }
                else if (resultModel != null && resultModel.state==0){
                    dollMessage.msg = "order_error";
                }
                else {
                    dollMessage.msg = "to_doll_error";
                }
                // Posted once after the branches, so every reply, parsed or not, yields exactly
                // one message.
                EventBus.getDefault().post(dollMessage);
            }
        });
    }

    /**
     * Sends uid and gids and, on state 1, posts a single GoldCoinsModel as data rather than a
     * list.
     */
    public void  gold_coins_post(String uid,String gids){
        String url = "http://api.dolly.example:8989/index.php/zww/childorder/converts_info.html";
        RequestCall requestCall = OkHttpUtils.post()
                .url(url)
                .addParams("uid", uid)
                .addParams("gids", gids)
                .build();
        requestCall.execute(new StringCallback()
        {

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                // Typed as GoldCoinsModel to match the success message, though data stays unset
                // here.
                DollMessage<GoldCoinsModel> dollMessage = new DollMessage<GoldCoinsModel>();
                // Shared with exchange_post and confirm_the_change_post, so this tag alone does
                // not say which of the three failed.
                dollMessage.msg = "gold_coins_error";
                EventBus.getDefault().post(dollMessage);

            }

            @Override
            public void onResponse(String response, int id) {
                Log.v("TAG", "==" + response);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>(){}.getType();
                ResultModel resultModel = null;
                try {
                    resultModel = gson.fromJson(response,type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                DollMessage<GoldCoinsModel> dollMessage = new DollMessage<GoldCoinsModel>();
                if (resultModel != null && resultModel.state==1){
                    // Because the token is ResultModel<GoldCoinsModel>, the data field of the
                    // reply has to be a JSON object for this parse to succeed.
                    Type listType = new TypeToken<ResultModel<GoldCoinsModel>>(){}.getType();
                    ResultModel<GoldCoinsModel> dollResultModel = gson.fromJson(response,listType);
                    dollMessage.data = dollResultModel.data;
                    dollMessage.msg = "gold_coins_success";
                    EventBus.getDefault().post(dollMessage);
                }
                else {
                    dollMessage.msg = "gold_coins_error";
                    EventBus.getDefault().post(dollMessage);
                }
            }
        });
    }

    /**
     * Same endpoint as to_receive_post, with status fixed at "2". Success is tagged
     * tobepaid_success so subscribers can tell the two lists apart, while both post to_doll_error
     * on failure.
     */
    public void  tobepaid_post(String uid){
        String url = "http://api.dolly.example:8989/index.php/zww/childorder/get_list.html";
        RequestCall requestCall = OkHttpUtils.post()
                .url(url)
                .addParams("uid", uid)
                .addParams("status", "2")
                .build();
        requestCall.execute(new StringCallback()
        {

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                DollMessage<List<DollModel>> dollMessage = new DollMessage<List<DollModel>>();
                dollMessage.msg = "to_doll_error";
                EventBus.getDefault().post(dollMessage);

            }

            @Override
            public void onResponse(String response, int id) {
                Log.v("TAG", "==" + response);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>(){}.getType();
                ResultModel resultModel = null;
                try {
                    resultModel = gson.fromJson(response,type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                DollMessage<List<DollModel>> dollMessage = new DollMessage<List<DollModel>>();
                if (resultModel != null && resultModel.state==1){
                    // Typed parse with the same List of DollModel shape as to_receive_post.
                    Type listType = new TypeToken<ResultModel<List<DollModel>>>(){}.getType();
                    ResultModel<List<DollModel>> dollResultModel = gson.fromJson(response,listType);
                    dollMessage.data = dollResultModel.data;
                    dollMessage.msg = "tobepaid_success";
                    EventBus.getDefault().post(dollMessage);
                }
                else {
                    dollMessage.msg = "to_doll_error";
                    EventBus.getDefault().post(dollMessage);
                }
            }
        });
    }


    /**
     * Sends uid and gids. Unlike order_post, only state 1 is singled out, so any other state and
     * any failure post to_doll_error.
     */
    public void  clean_order_post(String uid,String gids){
        String url = "http://api.dolly.example:8989/index.php/zww/childorder/unset_grab.html";
        RequestCall requestCall = OkHttpUtils.post()
                .url(url)
                .addParams("uid", uid)
                .addParams("gids", gids)
                .build();
        requestCall.execute(new StringCallback()
        {

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                DollMessage<List<DollModel>> dollMessage = new DollMessage<List<DollModel>>();
                // A transport failure and a non-success reply are reported the same way here.
                dollMessage.msg = "to_doll_error";
                EventBus.getDefault().post(dollMessage);

            }

            @Override
            public void onResponse(String response, int id) {
                Log.v("TAG", "==" + response);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>(){}.getType();
                ResultModel resultModel = null;
                try {
                    resultModel = gson.fromJson(response,type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                // Success and failure messages are built in separate branches, and neither carries
                // data.
                if (resultModel != null && resultModel.state==1){
                    DollMessage dollMessage = new DollMessage();
                    dollMessage.msg = "clean_order_success";
                    EventBus.getDefault().post(dollMessage);
                }
                else {
                    DollMessage dollMessage = new DollMessage();
                    dollMessage.msg = "to_doll_error";
                    EventBus.getDefault().post(dollMessage);
                }
            }
        });
    }

    /**
     * Lists DollModel entries for uid. Failures reuse gold_coins_error, the tag also posted by
     * gold_coins_post and confirm_the_change_post.
     */
    public void  exchange_post(String uid){
        String url = "http://api.dolly.example:8989/index.php/zww/childorder/converts_list.html";
        RequestCall requestCall = OkHttpUtils.post()
                .url(url)
                .addParams("uid", uid)
                .build();
        requestCall.execute(new StringCallback()
        {

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                DollMessage<List<DollModel>> dollMessage = new DollMessage<List<DollModel>>();
                // Transport failures are reported with gold_coins_error too, not a tag of their
                // own.
                dollMessage.msg = "gold_coins_error";
                EventBus.getDefault().post(dollMessage);

            }

            @Override
            public void onResponse(String response, int id) {
                // Logged with its own prefix, as in to_receive_post.
                Log.v("TAG", "=已兑换=" + response);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>(){}.getType();
                ResultModel resultModel = null;
                try {
                    resultModel = gson.fromJson(response,type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                DollMessage<List<DollModel>> dollMessage = new DollMessage<List<DollModel>>();
                if (resultModel != null && resultModel.state==1){
                    // Typed parse for the list that is posted with exchange_success.
                    Type listType = new TypeToken<ResultModel<List<DollModel>>>(){}.getType();
                    ResultModel<List<DollModel>> dollResultModel = gson.fromJson(response,listType);
                    dollMessage.data = dollResultModel.data;
                    dollMessage.msg = "exchange_success";
                    EventBus.getDefault().post(dollMessage);
                }
                else {
                    dollMessage.msg = "gold_coins_error";
                    EventBus.getDefault().post(dollMessage);
                }
            }
        });
    }


    /**
     * Sends uid and gids. State 1 posts confirm_the_change_success with no data, and any other
     * outcome posts gold_coins_error.
     */
    public void  confirm_the_change_post(String uid,String gids){
        String url = "http://api.dolly.example:8989/index.php/zww/childorder/converts.html";
        RequestCall requestCall = OkHttpUtils.post()
                .url(url)
                .addParams("uid", uid)
                .addParams("gids", gids)
                .build();
        requestCall.execute(new StringCallback()
        {

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                DollMessage<List<DollModel>> dollMessage = new DollMessage<List<DollModel>>();
                dollMessage.msg = "gold_coins_error";
                EventBus.getDefault().post(dollMessage);

            }

            @Override
            public void onResponse(String response, int id) {
                Log.v("TAG", "==" + response);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>(){}.getType();
                ResultModel resultModel = null;
                try {
                    resultModel = gson.fromJson(response,type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                if (resultModel != null && resultModel.state==1){
                    DollMessage dollMessage = new DollMessage();
                    dollMessage.msg = "confirm_the_change_success";
                    EventBus.getDefault().post(dollMessage);
                }
                else {
                    DollMessage dollMessage = new DollMessage();
                    dollMessage.msg = "gold_coins_error";
                    EventBus.getDefault().post(dollMessage);
                }

            }
        });
    }

    /**
     * Sends uid and gids to a check endpoint, and the reply's state picks one of three tags.
     */
    public void  is_order_post(String uid,String gids){
        String url = "http://api.dolly.example:8989/index.php/zww/childorder/grab_isexceed.html";
        RequestCall requestCall = OkHttpUtils.post()
                .url(url)
                .addParams("uid", uid)
                .addParams("gids", gids)
                .build();
        requestCall.execute(new StringCallback()
        {

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                DollMessage<List<DollModel>> dollMessage = new DollMessage<List<DollModel>>();
                // A transport failure gives to_doll_error, the same tag as state 0 or an
                // unreadable reply.
                dollMessage.msg = "to_doll_error";
                EventBus.getDefault().post(dollMessage);

            }

            @Override
            public void onResponse(String response, int id) {
                Log.v("TAG", "==" + response);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>(){}.getType();
                ResultModel resultModel = null;
                try {
                    resultModel = gson.fromJson(response,type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                DollMessage dollMessage = new DollMessage();
                // The non-success state singled out here is 2, not 0 as in order_post. State 1
                // gives is_order_success and state 2 gives is_order_error. State 0, any other
                // value or an unparseable body gives to_doll_error.
                if (resultModel != null && resultModel.state==1){
                    dollMessage.msg = "is_order_success";
                }
                else if (resultModel != null && resultModel.state==2){
                    dollMessage.msg = "is_order_error";
                }
                else {
                    dollMessage.msg = "to_doll_error";
                }
                // One post after the branches covers all three tags.
                EventBus.getDefault().post(dollMessage);
            }
        });


    }

}
