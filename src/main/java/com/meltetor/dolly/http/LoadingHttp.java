/*
 * Handles login: a form POST of third-party login details to the app server, plus two GET calls to
 * WeChat's OAuth endpoints for an access token and then user info. Every method reports through a
 * LoadMessage posted on the default EventBus and tells outcomes apart by its msg tag.
 * post_weixin_userinfo takes an access token and openid, which the token call's reply is mapped
 * onto a LoadMessage to carry; callers chain the calls by reacting to these events.
 */
package com.meltetor.dolly.http;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.meltetor.dolly.Message.LoadMessage;
import com.meltetor.dolly.model.LoadModel;
import com.meltetor.dolly.model.ResultModel;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.lang.reflect.Type;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

/**
 * Func: 登录相关接口
 */
public class LoadingHttp {
    /**
     * 登陆接口
     */
    public void load_post(String typetwo, String openid, String cover, String nickname, String cid, String im) {
        // typetwo is sent under the field name "type" and is also used below to pick the success
        // tag.
        RequestCall task = OkHttpUtils
                .post()
                .url("http://dolly-api.example:8989/index.php/zww/user/login.html")
                .addParams("type", typetwo)
                .addParams("openid", openid)
                .addParams("cover", cover)
                .addParams("nickname", nickname)
                .addParams("cid", cid)
                .addParams("im", im)
                .build();

        // Asynchronous; network failure, an unparseable reply and any state other than 1 all post
        // "load_error".
        task.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                e.printStackTrace();
                LoadMessage model = new LoadMessage();
                model.msg = "load_error";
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
                LoadMessage model = new LoadMessage();

                // A null parse collapses to -1 and falls into the error branch.
                switch (mResultBean != null ? mResultBean.state : -1) {
                    case 1:
                        // Second parse with ResultModel<LoadModel> so data is built as a LoadModel
                        // before the cast.
                        type = new TypeToken<ResultModel<LoadModel>>() {
                        }.getType();
                        mResultBean = gson.fromJson(str, type);
                        model.data = (LoadModel) mResultBean.data;
                        // "wx" gives "load_wx_success" and "qq" gives "load_qq_success", so the
                        // subscriber knows which login path finished.
                        if (typetwo.equals("wx")) {
                            model.msg = "load_wx_success";
                        } else if (typetwo.equals("qq")) {
                            model.msg = "load_qq_success";
                        }
                        EventBus.getDefault().post(model);
                        break;
                    default:
                        model.msg = "load_error";
                        EventBus.getDefault().post(model);
                        break;
                }
            }

        });
    }

    /**
     * 微信登录获取Token
     */
    public void wx_token_post(String appid, String secret, String code, String grant_type) {

        // GET to WeChat's OAuth token endpoint; the four arguments are passed through unchanged as
        // query parameters.
        RequestCall task = OkHttpUtils
                .get()
                .url("https://api.weixin.qq.com/sns/oauth2/access_token")
                .addParams("appid", appid)
                .addParams("secret", secret)
                .addParams("code", code)
                .addParams("grant_type", grant_type)
                .build();

        task.execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int i) {
                // Network failure posts "load_wx_error" without printing the exception.
                LoadMessage model = new LoadMessage();
                model.msg = "load_wx_error";
                EventBus.getDefault().post(model);
            }

            @Override
            public void onResponse(String str, int i) {
                // the response carries the access token, so its body is not logged
                Log.v("TAGGG", "===s==");
                //解析微信登录接口返回的结果数据
                Gson gson = new Gson();
                JsonObject json = null;
                try {
                    // Parses into a generic JsonObject first, so the presence of a key can be
                    // checked before mapping onto LoadMessage.
                    json = gson.fromJson(str, JsonObject.class);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                // A reply without access_token is taken as failure, so an error reply from WeChat
                // ends here with "load_wx_error" and is never mapped onto LoadMessage.
                if (json == null || !json.has("access_token")) {
                    LoadMessage error = new LoadMessage();
                    error.msg = "load_wx_error";
                    EventBus.getDefault().post(error);
                    return;
                }
                // The whole body is mapped onto LoadMessage fields, which then carry the token
                // data to the subscriber under "load_token_success".
                Type type = new TypeToken<LoadMessage>() {
                }.getType();
                LoadMessage wxloading = gson.fromJson(str, type);
                wxloading.msg = "load_token_success";
                EventBus.getDefault().post(wxloading);

            }

        });
    }

    /**
     * 微信登录获取用户信息
     */
    public void post_weixin_userinfo(String access_token, String openid) {
        RequestCall task = OkHttpUtils
                .get()
                .url("https://api.weixin.qq.com/sns/userinfo")
                .addParams("access_token", access_token)
                .addParams("openid", openid)
                .build();

        task.execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int i) {
                LoadMessage model = new LoadMessage();
                model.msg = "load_error";
                EventBus.getDefault().post(model);
            }

            @Override
            public void onResponse(String str, int i) {
                //解析微信登录接口返回的结果数据
                Gson gson = new Gson();
                // Maps the user-info reply straight onto LoadMessage; a parse failure leaves it
                // null.
                Type type = new TypeToken<LoadMessage>() {
                }.getType();
                LoadMessage wxloading = null;
                try {
                    wxloading = gson.fromJson(str, type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                // A missing openid is treated as failure, so a reply that parses but holds no user
                // data still posts "load_error".
                if (wxloading == null || wxloading.openid == null) {
                    LoadMessage error = new LoadMessage();
                    error.msg = "load_error";
                    EventBus.getDefault().post(error);
                    return;
                }
                wxloading.msg = "weixin_userinfo_success";
                EventBus.getDefault().post(wxloading);
            }

        });
    }

}
