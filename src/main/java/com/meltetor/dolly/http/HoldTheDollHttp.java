/*
 * Sends the claw-machine game requests (entering a room, joining and leaving the queue, paying
 * coins for a turn, ending a game and setting a strong grip) to the server as form POSTs. Every
 * method builds an OkHttpUtils request, starts it asynchronously and returns void, so callers
 * learn the outcome only from a HoldTheDollMessage posted on the default EventBus. That message's
 * msg string names the outcome. Only dolly_show_post, line_up_post, deduct_post and
 * deduct_next_post parse the JSON reply and read its state. The others only log the reply, so they
 * post no event.
 */
package com.meltetor.dolly.http;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.meltetor.dolly.Message.HoldTheDollMessage;
import com.meltetor.dolly.model.HoldDollyModel;
import com.meltetor.dolly.model.ResultModel;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.lang.reflect.Type;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

/**
 * Func: 我要抓模块接口
 */
public class HoldTheDollHttp {
    /**
     * Log tag used by most of the callbacks below.
     */
    private static final String TAG = "HoldTheDollHttp";

    /**
     * 我要抓 进入房间接口
     * uid 用户id
     * roomid 房间号
     * id 娃娃id
     */
    public void dolly_show_post(String uid, String roomid, String id) {
        // Builds a POST with user id, room number and doll id as form fields; nothing goes over
        // the network until execute is called.
        RequestCall task = OkHttpUtils
                .post()
                .url("http://dolly-api.example:8989/index.php/zww/Instruct/addroom.html")
                .addParams("uid", uid)
                .addParams("roomid", roomid)
                .addParams("id", id)
                .build();
        // Returns at once; the reply arrives later in one of the two callbacks, and each of them
        // posts exactly one HoldTheDollMessage.
        task.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                e.printStackTrace();
                HoldTheDollMessage model = new HoldTheDollMessage();
                model.msg = "holdthedoll_error";
                EventBus.getDefault().post(model);
            }

            @Override
            public void onResponse(String str, int i) {
                Log.v(TAG, "==" + str);
                // First pass parses into the raw ResultModel only to read state; with no type
                // argument, Gson would leave data as a generic map, not a HoldDollyModel.
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>() {
                }.getType();
                // Stays null if the body is not valid JSON (the exception is caught) or if Gson
                // returns null for an empty body.
                ResultModel mResultBean = null;
                try {
                    mResultBean = gson.fromJson(str, type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                HoldTheDollMessage model = new HoldTheDollMessage();
                // A null result maps to -1, so a failed parse falls into the error branch; for
                // example, {"state":0} and an unparseable body both post "holdthedoll_error".
                switch (mResultBean != null ? mResultBean.state : -1) {
                    case 1:
                        // Second pass with the full generic type so that data is built as a
                        // HoldDollyModel, which the cast on the next lines relies on.
                        type = new TypeToken<ResultModel<HoldDollyModel>>() {
                        }.getType();
                        mResultBean = gson.fromJson(str, type);
                        model.data = (HoldDollyModel) mResultBean.data;
                        model.msg = "holdthedoll_success";
                        EventBus.getDefault().post(model);
                        break;
                    // Any state other than 1 counts as failure.
                    default:
                        model.msg = "holdthedoll_error";
                        EventBus.getDefault().post(model);
                        break;
                }
            }

        });
    }

    /**
     * 我要抓 用户排队上头像接口
     * uid 用户id
     * roomid 房间号
     * id 娃娃id
     */
    public void line_up_post(String uid, String roomid, String id) {
        // Asks the server to add this user to the room's queue; takes the same three fields as
        // entering the room.
        RequestCall task = OkHttpUtils
                .post()
                .url("http://dolly-api.example:8989/index.php/zww/Instruct/addqueue.html")
                .addParams("uid", uid)
                .addParams("roomid", roomid)
                .addParams("id", id)
                .build();
        task.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                e.printStackTrace();
                Log.v(TAG, "===服务器异常...===");
            }

            @Override
            public void onResponse(String str, int i) {
                Log.v(TAG, "加入排队判断==" + str);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>() {
                }.getType();

                ResultModel mResultBean = null;
                try {
                    mResultBean = gson.fromJson(str, type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                // An unparseable reply ends the callback without posting anything.
                if (mResultBean == null) {
                    return;
                }
                HoldTheDollMessage model = new HoldTheDollMessage();

                // State 1, 2 and 3 each map to their own tag so subscribers can tell a queue
                // success from the two kinds of refusal.
                switch (mResultBean.state) {
                    case 1:
                        model.msg = "query_success";
                        break;
                    case 2:
                        model.msg = "query_error";
                        break;
                    case 3:
                        model.msg = "query_socket_error";
                        break;
                }
                // Posted after the switch, so every parsed reply produces one event.
                EventBus.getDefault().post(model);
            }
        });
    }

    /**
     * 我要抓 去除排队接口
     * uid 用户id
     * roomid 房间号
     */
    public void remove_line_up_post(String uid, String roomid) {
        // Removes the user from the room's queue; only user id and room number are sent.
        RequestCall task = OkHttpUtils
                .post()
                .url("http://dolly-api.example:8989/index.php/zww/Instruct/down_query.html")
                .addParams("uid", uid)
                .addParams("roomid", roomid)
                .build();
        task.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                e.printStackTrace();
                Log.v(TAG, "===服务器异常...===");
            }

            @Override
            public void onResponse(String str, int i) {
                // The reply is only logged; it is not parsed and no event is posted.
                Log.v("TAG", "去除次用户排队成功==" + str);
            }
        });
    }


    /**
     * 我要抓 扣币接口
     * uid 用户id
     * roomid 房间号
     * id 娃娃id
     */
    public void deduct_post(String uid, String roomid, String id) {
        // Starts a paid turn; success or refusal is told by state 1 or 2.
        RequestCall task = OkHttpUtils
                .post()
                .url("http://dolly-api.example:8989/index.php/zww/Instruct/start_game.html")
                .addParams("uid", uid)
                .addParams("roomid", roomid)
                .addParams("id", id)
                .build();
        task.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                e.printStackTrace();
                Log.v(TAG, "服务器异常...");
            }

            @Override
            public void onResponse(String str, int i) {
                Log.v(TAG, "==" + str);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>() {
                }.getType();
                ResultModel mResultBean = null;
                try {
                    mResultBean = gson.fromJson(str, type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                if (mResultBean == null) {
                    return;
                }
                HoldTheDollMessage model = new HoldTheDollMessage();
                // State 1 becomes "deduct_success" and state 2 becomes "deduct_error".
                switch (mResultBean.state) {
                    case 1:
                        model.msg = "deduct_success";
                        break;
                    case 2:
                        model.msg = "deduct_error";
                        break;
                }
                EventBus.getDefault().post(model);
            }

        });
    }

    /**
     * 我要抓 下一位抓取者扣币接口
     * uid 用户id
     * roomid 房间号
     * id 娃娃id
     */
    public void deduct_next_post(String uid, String roomid, String  id) {
        // Same endpoint and fields as deduct_post; only the posted tags differ, which lets a
        // subscriber tell this reply apart from the first player's deduction.
        RequestCall task = OkHttpUtils
                .post()
                .url("http://dolly-api.example:8989/index.php/zww/Instruct/start_game.html")
                .addParams("uid", uid)
                .addParams("roomid", roomid)
                .addParams("id", id)
                .build();
        task.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                e.printStackTrace();
                Log.v(TAG, "服务器异常...");
            }

            @Override
            public void onResponse(String str, int i) {
                Log.v(TAG, "==" + str);
                Gson gson = new Gson();
                Type type = new TypeToken<ResultModel>() {
                }.getType();
                ResultModel mResultBean = null;
                try {
                    mResultBean = gson.fromJson(str, type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                if (mResultBean == null) {
                    return;
                }
                HoldTheDollMessage model = new HoldTheDollMessage();
                switch (mResultBean.state) {
                    case 1:
                        model.msg = "deduct_next_success";
                        break;
                    case 2:
                        model.msg = "deduct_next_error";
                        break;
                }
                EventBus.getDefault().post(model);
            }

        });
    }


    /**
     * 我要抓 游戏结束接口
     * roomid 房间号
     * uid 用户id
     */
    public void end_of_the_game_post(String roomid, String uid) {
        // Ends the game for this user in this room; fields are sent in room-then-user order as in
        // the signature.
        RequestCall task = OkHttpUtils
                .post()
                .url("http://dolly-api.example:8989/index.php/zww/Instruct/over_game.html")
                .addParams("roomid", roomid)
                .addParams("uid", uid)
                .build();
        task.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                e.printStackTrace();
                Log.v(TAG, "服务器异常...");
            }

            @Override
            public void onResponse(String str, int i) {
                // Reply only logged, no event posted.
                Log.v("TAG", "结束游戏成功==" + str);
            }
        });
    }


    /**
     * 我要抓 设置强抓力接口
     * id 娃娃id
     * roomid 房间id
     */

    public void strong_post(String roomid, String id) {
        // Sets the strong grip for a doll in a room; no user id is sent.
        RequestCall task = OkHttpUtils
                .post()
                .url("http://dolly-api.example:8989/index.php/zww/Room/set_force.html")
                .addParams("roomid", roomid)
                .addParams("id", id)
                .build();
        task.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                e.printStackTrace();
                Log.v(TAG, "服务器异常...");
            }

            @Override
            public void onResponse(String str, int i) {
                // The result is only logged, so callers cannot see whether the setting took
                // effect.
                Log.v(TAG, "设置强抓力返回结果==" + str);
            }

        });
    }


}
