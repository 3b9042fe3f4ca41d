/*
 * Loads the home page data over form POSTs and reports each outcome as a HomeMessage on the
 * default EventBus. The five list methods send the same request to the same index endpoint with
 * label, start, limit, uid and a fixed versions value of "1". They differ only in the prefix of
 * the msg tag ("one_" through "five_"), so a subscriber can tell which of the five callers a reply
 * belongs to. Each reply is parsed twice: once untyped to read state, then again with the full
 * generic type so that data becomes a typed list. title_post fetches the label list in the same
 * way.
 */
package com.meltetor.dolly.http;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.meltetor.dolly.Message.HomeMessage;
import com.meltetor.dolly.model.HomeModel;
import com.meltetor.dolly.model.ResultModel;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

/**
 * Func: 首页 数据接口
 */
public class HomePageHttp {

    /**
     * 首页 第一页数据及直播间信息接口
     * label 分类标签
     * start 起始页
     * limit 每次加载页面的个数
     * uid 用户ID
     */
    public void oneHttp(String label, final String start, String limit, String uid) {

        // Builds the list request; versions is always "1" in every list method here, while the
        // other four fields come from the caller.
        RequestCall task = OkHttpUtils
                .post()
                .url("http://dolly-api.example:8989/index.php/zww/index/index.html")
                .addParams("label", label)
                .addParams("start", start)
                .addParams("limit", limit)
                .addParams("versions", "1")
                .addParams("uid",uid)
                .build();

        // Asynchronous; this method returns before the reply, and the result comes back only
        // through the posted HomeMessage.
        task.execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int i) {
                e.printStackTrace();
                HomeMessage model = new HomeMessage();
                model.msg = "one_error";
                EventBus.getDefault().post(model);
            }

            @Override
            public void onResponse(String str, int i) {
                Log.v("TAG", "==" + str);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>() {
                }.getType();
                // Stays null when the body cannot be parsed, and the switch below turns that into
                // -1.
                ResultModel mResultBean = null;
                try {
                    mResultBean = gson.fromJson(str, type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                HomeMessage model = new HomeMessage();
                // Only state 1 is success; for example, {"state":0} or a null parse (seen as -1)
                // posts "one_error".
                switch (mResultBean != null ? mResultBean.state : -1) {
                    case 1:
                        // Reparse with ResultModel<List<HomeModel>> so the list elements are
                        // HomeModel objects; the untyped first pass would leave them as generic
                        // maps, and the cast below depends on the typed pass.
                        type = new TypeToken<ResultModel<List<HomeModel>>>() {
                        }.getType();
                        mResultBean = gson.fromJson(str, type);
                        model.data = (List<HomeModel>) mResultBean.data;
                        // start is final so this inner callback can read it; "0" yields
                        // "one_success" and any other value, such as "10", yields
                        // "one_page_success", letting the subscriber tell a first load from a
                        // later page.
                        if (start.equals("0")) {
                            model.msg = "one_success";
                        } else {
                            model.msg = "one_page_success";
                        }
                        // Copies the result's cont field onto the message along with the list.
                        model.cont = mResultBean.cont;
                        EventBus.getDefault().post(model);
                        break;
                    default:
                        model.msg = "one_error";
                        EventBus.getDefault().post(model);
                        break;
                }
            }

        });
    }

    /**
     * 首页 第二页数据及直播间信息接口
     * label 分类标签
     * start 起始页
     * limit 每次加载页面的个数
     * uid 用户ID
     */
    public void twoHttp(String label, final String start, String limit, String uid) {
        // Same request as oneHttp; only the "two_" tags below differ.
        RequestCall task = OkHttpUtils
                .post()
                .url("http://dolly-api.example:8989/index.php/zww/index/index.html")
                .addParams("label", label)
                .addParams("start", start)
                .addParams("limit", limit)
                .addParams("versions", "1")
                .addParams("uid",uid)
                .build();
        task.execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int i) {
                e.printStackTrace();
                HomeMessage model = new HomeMessage();
                model.msg = "two_error";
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
                HomeMessage model = new HomeMessage();
                // Only state 1 is success; anything else, including a failed parse, posts
                // "two_error".
                switch (mResultBean != null ? mResultBean.state : -1) {
                    case 1:
                        type = new TypeToken<ResultModel<List<HomeModel>>>() {
                        }.getType();
                        mResultBean = gson.fromJson(str, type);
                        model.data = (List<HomeModel>) mResultBean.data;
                        // "0" means first page ("two_success"); any other start gives
                        // "two_page_success".
                        if (start.equals("0")) {
                            model.msg = "two_success";
                        } else {
                            model.msg = "two_page_success";
                        }
                        model.cont = mResultBean.cont;
                        EventBus.getDefault().post(model);
                        break;
                    default:
                        model.msg = "two_error";
                        EventBus.getDefault().post(model);
                        break;
                }
            }

        });
    }

    /**
     * 首页 第三页数据及直播间信息接口
     * label 分类标签，
     * start 起始页，
     * limit 每次加载页面的个数
     * uid 用户ID
     */
    public void threeHttp(String label, final String start, String limit, String uid) {
        // Same request as oneHttp; only the "three_" tags differ.
        RequestCall task = OkHttpUtils
                .post()
                .url("http://dolly-api.example:8989/index.php/zww/index/index.html")
                .addParams("label", label)
                .addParams("start", start)
                .addParams("limit", limit)
                .addParams("versions", "1")
                .addParams("uid",uid)
                .build();
        task.execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int i) {
                e.printStackTrace();
                HomeMessage model = new HomeMessage();
                model.msg = "three_error";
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
                HomeMessage model = new HomeMessage();
                // Only state 1 is success; anything else, including a failed parse, posts
                // "three_error".
                switch (mResultBean != null ? mResultBean.state : -1) {
                    case 1:
                        type = new TypeToken<ResultModel<List<HomeModel>>>() {
                        }.getType();
                        mResultBean = gson.fromJson(str, type);
                        model.data = (List<HomeModel>) mResultBean.data;
                        // "0" means first page ("three_success"); other starts give
                        // "three_page_success".
                        if (start.equals("0")) {
                            model.msg = "three_success";
                        } else {
                            model.msg = "three_page_success";
                        }
                        model.cont = mResultBean.cont;
                        EventBus.getDefault().post(model);
                        break;
                    default:
                        model.msg = "three_error";
                        EventBus.getDefault().post(model);
                        break;
                }
            }

        });
    }

    /**
     * 首页 第四页数据及直播间信息接口
     * label 分类标签，
     * start 起始页，
     * limit 每次加载页面的个数
     * uid 用户ID
     */
    public void fourHttp(String label, final String start, String limit, String uid) {
        // Same request as oneHttp; only the "four_" tags differ.
        RequestCall task = OkHttpUtils
                .post()
                .url("http://dolly-api.example:8989/index.php/zww/index/index.html")
                .addParams("label", label)
                .addParams("start", start)
                .addParams("limit", limit)
                .addParams("versions", "1")
                .addParams("uid",uid)
                .build();
        task.execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int i) {
                e.printStackTrace();
                HomeMessage model = new HomeMessage();
                model.msg = "four_error";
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
                HomeMessage model = new HomeMessage();
                // Only state 1 is success; otherwise "four_error" is posted.
                switch (mResultBean != null ? mResultBean.state : -1) {
                    case 1:
                        type = new TypeToken<ResultModel<List<HomeModel>>>() {
                        }.getType();
                        mResultBean = gson.fromJson(str, type);
                        model.data = (List<HomeModel>) mResultBean.data;
                        // "0" gives "four_success"; any other start gives "four_page_success".
                        if (start.equals("0")) {
                            model.msg = "four_success";
                        } else {
                            model.msg = "four_page_success";
                        }
                        model.cont = mResultBean.cont;
                        EventBus.getDefault().post(model);
                        break;
                    default:
                        model.msg = "four_error";
                        EventBus.getDefault().post(model);
                        break;
                }
            }

        });
    }

    /**
     * 首页 第五页数据及直播间信息接口
     * label 分类标签，
     * start 起始页，
     * limit 每次加载页面的个数
     * uid 用户ID
     */
    public void fiveHttp(String label, final String start, String limit, String uid) {

        // Same request as oneHttp; only the "five_" tags differ.
        RequestCall task = OkHttpUtils
                .post()
                .url("http://dolly-api.example:8989/index.php/zww/index/index.html")
                .addParams("label", label)
                .addParams("start", start)
                .addParams("limit", limit)
                .addParams("versions", "1")
                .addParams("uid",uid)
                .build();
        task.execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int i) {
                e.printStackTrace();
                HomeMessage model = new HomeMessage();
                model.msg = "five_error";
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
                HomeMessage model = new HomeMessage();
                // Only state 1 is success; otherwise "five_error" is posted.
                switch (mResultBean != null ? mResultBean.state : -1) {
                    case 1:
                        type = new TypeToken<ResultModel<List<HomeModel>>>() {
                        }.getType();
                        mResultBean = gson.fromJson(str, type);
                        model.data = (List<HomeModel>) mResultBean.data;
                        // "0" gives "five_success"; any other start gives "five_page_success".
                        if (start.equals("0")) {
                            model.msg = "five_success";
                        } else {
                            model.msg = "five_page_success";
                        }
                        model.cont = mResultBean.cont;
                        EventBus.getDefault().post(model);
                        break;
                    default:
                        model.msg = "five_error";
                        EventBus.getDefault().post(model);
                        break;
                }
            }

        });
    }

    /**
     * 首页 标题栏数据
     */
    public void title_post() {
        // Fetches the labels for the home title bar; the POST carries no parameters.
        RequestCall task = OkHttpUtils
                .post()
                .url("http://dolly-api.example:8989/index.php/zww/index/label.html")
                .build();

        task.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                e.printStackTrace();
                HomeMessage model = new HomeMessage();
                model.msg = "title_error";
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
                HomeMessage model = new HomeMessage();
                // Uses the same null-to-minus-one guard as the list methods, so only a parsed
                // reply with state 1 succeeds.
                switch (mResultBean != null ? mResultBean.state : -1) {
                    case 1:
                        // Reparse with data typed as a list of strings, so the cast to
                        // List<String> below holds real strings.
                        type = new TypeToken<ResultModel<List<String>>>() {
                        }.getType();
                        mResultBean = gson.fromJson(str, type);
                        // Unlike the list methods, no cont value is copied here.
                        model.data = (List<String>) mResultBean.data;
                        model.msg = "title_success";
                        EventBus.getDefault().post(model);
                        break;
                    default:
                        model.msg = "title_error";
                        EventBus.getDefault().post(model);
                        break;
                }
            }

        });
    }
}
