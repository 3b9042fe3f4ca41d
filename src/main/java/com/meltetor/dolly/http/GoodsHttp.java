/*
 * Sends form-encoded POST requests to five endpoints and reports each result as a GoodsMessage on
 * the default EventBus. Each callback first parses the body as a raw ResultModel to read state.
 * When state is 1 and data is expected, it parses the body again with the full generic type.
 * Unlike the other request classes, a JsonParseException here is dropped without logging and
 * simply leads to the error branch. Subscribers separate outcomes by msg; goods_error and
 * goods_address_error are each shared by two methods.
 */
package com.meltetor.dolly.http;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.meltetor.dolly.Message.GoodsMessage;
import com.meltetor.dolly.model.AddressModel;
import com.meltetor.dolly.model.GoodsModel;
import com.meltetor.dolly.model.ResultModel;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

public class GoodsHttp {

    /**
     * start and limit are forwarded as strings unchanged. On state 1, the message carries the List
     * of GoodsModel, with the reply's cont as count.
     */
    public void goods_list_post(String start, String limit){
        String url = "http://api.dolly.example:8989/index.php/zww/IntegralGoods/get_list";
        RequestCall requestCall = OkHttpUtils.post()
                .url(url)
                .addParams("start", start)
                .addParams("limit", limit)
                .build();
        // execute runs asynchronously. onError covers transport failures, and onResponse receives
        // the raw body.
        requestCall.execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                GoodsMessage<List<GoodsModel>> goodsMessage = new GoodsMessage<List<GoodsModel>>();
                // goods_error is posted for transport failures and non-success replies of both
                // goods_list_post and goods_detail_post.
                goodsMessage.msg = "goods_error";
                EventBus.getDefault().post(goodsMessage);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.v("TAG", "==" + response);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>(){}.getType();
                // resultModel has no initial value, so the catch must assign null for Java's
                // definite-assignment rule to allow the check below.
                ResultModel resultModel;
                try {
                    resultModel = gson.fromJson(response,type);
                } catch (JsonParseException e) {
                    // Dropped without a log; a malformed body just leads to goods_error.
                    resultModel = null;
                }
                GoodsMessage<List<GoodsModel>> goodsMessage = new GoodsMessage<List<GoodsModel>>();
                // Only state 1 is success. State 0 or a failed parse goes to goods_error with data
                // unset.
                if (resultModel != null && resultModel.state==1){
                    // Second parse with the full type, so data is a List of GoodsModel instead of
                    // Gson's generic maps.
                    Type listType = new TypeToken<ResultModel<List<GoodsModel>>>(){}.getType();
                    ResultModel<List<GoodsModel>> goodsResultModel = gson.fromJson(response,listType);
                    goodsMessage.data = goodsResultModel.data;
                    goodsMessage.count = goodsResultModel.cont;
                    goodsMessage.msg = "goods_list_success";
                    EventBus.getDefault().post(goodsMessage);
                }
                else {
                    goodsMessage.msg = "goods_error";
                    EventBus.getDefault().post(goodsMessage);
                }
            }
        });
    }

    /**
     * Fetches one GoodsModel for id. Inside the callbacks, id is the int request id, which hides
     * this parameter.
     */
    public void goods_detail_post(String id){
        String url = "http://api.dolly.example:8989/index.php/zww/IntegralGoods/goods_info";
        RequestCall requestCall = OkHttpUtils.post()
                .url(url)
                .addParams("id", id)
                .build();
        requestCall.execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                GoodsMessage<GoodsModel> goodsMessage = new GoodsMessage<GoodsModel>();
                goodsMessage.msg = "goods_error";
                EventBus.getDefault().post(goodsMessage);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.v("TAG", "==" + response);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>(){}.getType();
                ResultModel resultModel;
                try {
                    resultModel = gson.fromJson(response,type);
                } catch (JsonParseException e) {
                    // Null on a parse error, so the state check below routes the reply to
                    // goods_error.
                    resultModel = null;
                }
                GoodsMessage<GoodsModel> goodsMessage = new GoodsMessage<GoodsModel>();
                if (resultModel != null && resultModel.state==1){
                    // The token targets a single GoodsModel, so data in the reply must be an
                    // object for this parse to succeed.
                    Type listType = new TypeToken<ResultModel<GoodsModel>>(){}.getType();
                    ResultModel<GoodsModel> goodsResultModel = gson.fromJson(response,listType);
                    goodsMessage.data = goodsResultModel.data;
                    // The tag goods_detail_success lets subscribers tell this reply from the list
                    // one, since both fail with goods_error.
                    goodsMessage.msg = "goods_detail_success";
                    EventBus.getDefault().post(goodsMessage);
                }
                else {
                    goodsMessage.msg = "goods_error";
                    EventBus.getDefault().post(goodsMessage);
                }
            }
        });
    }

    /**
     * Fetches the address for uid and posts it as an AddressModel tagged goods_address_success.
     */
    public void goods_default_address_post(String uid){
        String url = "http://api.dolly.example:8989/index.php/zww/IntegralGoods/get_user_address";
        RequestCall requestCall = OkHttpUtils.post()
                .url(url)
                .addParams("uid", uid)
                .build();
        requestCall.execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                GoodsMessage<AddressModel> goodsMessage = new GoodsMessage<AddressModel>();
                // goods_address_error is also posted by goods_jifen_post for transport failures
                // and unreadable replies.
                goodsMessage.msg = "goods_address_error";
                EventBus.getDefault().post(goodsMessage);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.v("TAG", "==" + response);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>(){}.getType();
                ResultModel resultModel;
                try {
                    resultModel = gson.fromJson(response,type);
                } catch (JsonParseException e) {
                    resultModel = null;
                }
                GoodsMessage<AddressModel> goodsMessage = new GoodsMessage<AddressModel>();
                if (resultModel != null && resultModel.state==1){
                    Type listType = new TypeToken<ResultModel<AddressModel>>(){}.getType();
                    ResultModel<AddressModel> goodsResultModel = gson.fromJson(response,listType);
                    goodsMessage.data = goodsResultModel.data;
                    goodsMessage.msg = "goods_address_success";
                    EventBus.getDefault().post(goodsMessage);
                }
                else {
                    goodsMessage.msg = "goods_address_error";
                    EventBus.getDefault().post(goodsMessage);
                }
            }
        });
    }


    /**
     * Sends uid, aid and gid. No data is kept from the reply; only state chooses the tag.
     */
    public void goods_jifen_post(String uid, String aid, String gid){
        String url = "http://api.dolly.example:8989/index.php/zww/IntegralGoods/good_convert";
        RequestCall requestCall = OkHttpUtils.post()
                .url(url)
                .addParams("uid", uid)
                .addParams("aid", aid)
                .addParams("gid", gid)
                .build();
        requestCall.execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                // Raw GoodsMessage because no data is attached. Its failure tag is the address
                // one, goods_address_error.
                GoodsMessage goodsMessage = new GoodsMessage();
                goodsMessage.msg = "goods_address_error";
                EventBus.getDefault().post(goodsMessage);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.v("TAG", "==" + response);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>(){}.getType();
                ResultModel resultModel;
                try {
                    resultModel = gson.fromJson(response,type);
                } catch (JsonParseException e) {
                    resultModel = null;
                }
                GoodsMessage goodsMessage = new GoodsMessage();
                // State 1 gives goods_jifen_success and state 0 gives goods_jifen_error. Any other
                // state, for example 2, or a body that fails to parse falls back to
                // goods_address_error.
                if (resultModel != null && resultModel.state==1){
                    goodsMessage.msg = "goods_jifen_success";
                }
                else if (resultModel != null && resultModel.state==0){
                   goodsMessage.msg = "goods_jifen_error";
                }
                else {
                    goodsMessage.msg = "goods_address_error";
                }
                // One post after the branches, so every reply yields one message.
                EventBus.getDefault().post(goodsMessage);
            }
        });
    }

    /**
     * Calls an endpoint under room rather than IntegralGoods and parses a GoodsModel from it. Its
     * tags, goods_wawa_success and goods_wawa_error, are used by no other method.
     */
    public void goods_wawa_post(String id){
        String url = "http://api.dolly.example:8989/index.php/zww/room/wawa_info";
        RequestCall requestCall = OkHttpUtils.post()
                .url(url)
                .addParams("id", id)
                .build();
        // Inside these callbacks, id is the int request id, which hides the String parameter of
        // the same name.
        requestCall.execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                GoodsMessage<GoodsModel> goodsMessage = new GoodsMessage<GoodsModel>();
                // Transport failures and non-success replies share goods_wawa_error.
                goodsMessage.msg = "goods_wawa_error";
                EventBus.getDefault().post(goodsMessage);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.v("TAG", "assss==" + response);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>(){}.getType();
                ResultModel resultModel;
                try {
                    resultModel = gson.fromJson(response,type);
                } catch (JsonParseException e) {
                    resultModel = null;
                }
                GoodsMessage<GoodsModel> goodsMessage = new GoodsMessage<GoodsModel>();
                if (resultModel != null && resultModel.state==1){
                    // Typed parse, so data is a GoodsModel, the same shape as in
                    // goods_detail_post.
                    Type listType = new TypeToken<ResultModel<GoodsModel>>(){}.getType();
                    ResultModel<GoodsModel> goodsResultModel = gson.fromJson(response,listType);
                    goodsMessage.data = goodsResultModel.data;
                    goodsMessage.msg = "goods_wawa_success";
                    EventBus.getDefault().post(goodsMessage);
                }
                else {
                    goodsMessage.msg = "goods_wawa_error";
                    EventBus.getDefault().post(goodsMessage);
                }
            }
        });
    }



}
