/*
 * Groups the share image, banner and invite-code requests, and posts each outcome as an
 * ImageMessage on the default EventBus, so every subscriber to that type receives all four kinds
 * and must filter by msg. Three of the calls parse the reply twice, first as a bare ResultModel
 * for state and then, on state 1, into their typed payload; share_receive_post reads only state.
 * The failure texts overlap: both invite-code calls post share_code_error on a network failure.
 */
package com.meltetor.dolly.http;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.meltetor.dolly.Message.ImageMessage;
import com.meltetor.dolly.Message.ShareCode;
import com.meltetor.dolly.model.ImageModel;
import com.meltetor.dolly.model.ResultModel;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

public class ShareHttp {

    public void post_share(String uid) {
        // Asks for the share image of uid. On success data is a single ImageModel, while
        // imageBanner posts a list of them under the same message type, so msg is what tells the
        // two payloads apart.
        RequestCall requestCall = OkHttpUtils.post()
                .url("http://api.clawgame.example:8989/index.php/zww/user/get_share_image.html")
                .addParams("uid", uid)
                .build();
        requestCall.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                ImageMessage imageMessage = new ImageMessage();
                // This failure text is spelled share_erroe, and the else branch below uses the
                // same spelling, so both failure paths match one string.
                imageMessage.msg = "share_erroe";
                EventBus.getDefault().post(imageMessage);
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
                ImageMessage<ImageModel> imageMessage = new ImageMessage();
                if (resultModel != null && resultModel.state == 1) {
                    // The typed parse turns data into one ImageModel, and it runs only for state
                    // 1.
                    Type type1 = new TypeToken<ResultModel<ImageModel>>() {
                    }.getType();
                    ResultModel<ImageModel> resultModel1 = gson.fromJson(response, type1);
                    imageMessage.data = resultModel1.data;
                    imageMessage.msg = "share_success";
                    EventBus.getDefault().post(imageMessage);
                } else {
                    imageMessage.msg = "share_erroe";
                    EventBus.getDefault().post(imageMessage);
                }
            }
        });
    }
    /**
     * 轮播图
     */

    public void imageBanner() {
        // Loads the banner images with no form parameters; success posts banner_success with the
        // list as data, and any failure posts banner_error.
        RequestCall requestCall = OkHttpUtils.post()
                .url("http://api.clawgame.example:8989/index.php/zww/index/banner.html")
                .build();
        requestCall.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                ImageMessage imageMessage = new ImageMessage();
                imageMessage.msg = "banner_error";
                EventBus.getDefault().post(imageMessage);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.v("TAG", "=bananr=" + response);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>() {
                }.getType();
                ResultModel resultModel = null;
                try {
                    resultModel = gson.fromJson(response, type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                ImageMessage<List<ImageModel>> imageMessage = new ImageMessage();
                if (resultModel != null && resultModel.state == 1) {
                    // The payload is parsed here as a List of ImageModel rather than the single
                    // object that post_share expects.
                    Type type1 = new TypeToken<ResultModel<List<ImageModel>>>() {
                    }.getType();
                    ResultModel<List<ImageModel>> resultModel1 = gson.fromJson(response, type1);
                    imageMessage.data = resultModel1.data;
                    imageMessage.msg = "banner_success";
                    EventBus.getDefault().post(imageMessage);
                } else {
                    imageMessage.msg = "banner_error";
                    EventBus.getDefault().post(imageMessage);
                }
            }
        });
    }

    /**
     * 获取邀请码
     */
    public void share_code_post(String uid) {
        // Fetches the invite code of uid; on state 1 the payload is parsed as ShareCode and posted
        // with share_code_success.
        RequestCall requestCall = OkHttpUtils.post()
                .url("http://api.clawgame.example:8989/index.php/zww/user/user_invite.html")
                .addParams("uid", uid)
                .build();
        requestCall.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                ImageMessage imageMessage = new ImageMessage();
                // share_code_error is also the network-failure text of share_receive_post, so the
                // two invite-code calls share it.
                imageMessage.msg = "share_code_error";
                EventBus.getDefault().post(imageMessage);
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
                ImageMessage<ShareCode> imageMessage = new ImageMessage();
                if (resultModel != null && resultModel.state == 1) {
                    // The generic ShareCode type exists only at compile time; this typed second
                    // parse is what makes data a ShareCode object at runtime.
                    Type type1 = new TypeToken<ResultModel<ShareCode>>() {
                    }.getType();
                    ResultModel<ShareCode> resultModel1 = gson.fromJson(response, type1);
                    imageMessage.data = resultModel1.data;
                    imageMessage.msg = "share_code_success";
                    EventBus.getDefault().post(imageMessage);
                } else {
                    imageMessage.msg = "share_code_error";
                    EventBus.getDefault().post(imageMessage);
                }
            }
        });
    }

    /**
     * 填写邀请码
     */
    public void share_receive_post(String uid, String invite) {
        // Submits invite code invite for uid. The payload is never parsed, and only state decides
        // the message.
        RequestCall requestCall = OkHttpUtils.post()
                .url("http://api.clawgame.example:8989/index.php/zww/user/setTnvite.html")
                .addParams("uid", uid)
                .addParams("invite", invite)
                .build();
        requestCall.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                ImageMessage imageMessage = new ImageMessage();
                imageMessage.msg = "share_code_error";
                EventBus.getDefault().post(imageMessage);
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
                ImageMessage imageMessage = new ImageMessage();
                // Three outcomes: state 1 posts share_code_receive_success, and state 0 posts
                // share_code_receive_erroe. A null result or any other state posts
                // share_code_error, the same text as a network failure or a failed
                // share_code_post.
                if (resultModel != null && resultModel.state == 1) {
                    imageMessage.msg = "share_code_receive_success";
                } else if (resultModel != null && resultModel.state == 0) {
                    imageMessage.msg = "share_code_receive_erroe";
                } else {
                    imageMessage.msg = "share_code_error";
                }
                // A single post after the branch sends the chosen message, which never carries
                // data.
                EventBus.getDefault().post(imageMessage);
            }
        });
    }

}
