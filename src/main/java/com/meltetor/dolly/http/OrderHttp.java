/*
 * Sends the order and address requests to the claw-game server and turns each reply into an
 * OrderMessage posted on the default EventBus, so callers get no return value and must subscribe
 * to learn the result. Every method builds a form POST with OkHttpUtils, runs it asynchronously
 * and handles the reply in a StringCallback. A reply is first parsed as a bare ResultModel to read
 * its state, and only on success is it parsed again into the typed payload that fills data.
 * Subscribers tell outcomes apart only by the msg string, and several methods share the same error
 * string.
 */
package com.meltetor.dolly.http;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.meltetor.dolly.Message.OrderMessage;
import com.meltetor.dolly.model.AddressModel;
import com.meltetor.dolly.model.OrderOneModel;
import com.meltetor.dolly.model.PayManeyMondel;
import com.meltetor.dolly.model.PayModel;
import com.meltetor.dolly.model.ResultModel;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

//订单模块的全部网络请求数据
public class OrderHttp {

    //支付订单
    public void order_list_post(String uid, final String gids) {
        // Asks the server for the order details of the given goods before payment; gids is sent as
        // one form value exactly as given.
        RequestCall requestCall = OkHttpUtils.post()
                .url("http://api.clawgame.example:8989/index.php/zww/childorder/order_info.html")
                .addParams("uid", uid)
                .addParams("gids", gids)
                .build();
        // execute queues the call and returns at once, so the outcome reaches callers only through
        // the EventBus posts in the two callbacks below.
        requestCall.execute(new StringCallback() {
            // Any failure OkHttpUtils reports here posts a message with no data, using the same
            // order_error text as a rejected reply, so subscribers cannot tell a failed request
            // from a refused one.
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                OrderMessage orderMessage = new OrderMessage();
                orderMessage.msg = "order_error";
                EventBus.getDefault().post(orderMessage);
            }

            @Override
            public void onResponse(String response, int id) {
                // Logs the whole raw reply at verbose level under the generic tag TAG.
                Log.v("TAG", "==" + response);

                Gson gson = new Gson();
                // The raw TypeToken lets Gson read the envelope fields such as state without
                // fixing the payload type yet.
                Type type = new TypeToken<ResultModel>() {
                }.getType();
                ResultModel resultModel = null;
                // A body that fails to parse is caught here and leaves resultModel null, which
                // then falls into the error branch instead of ending the callback.
                try {
                    resultModel = gson.fromJson(response, type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                // The message is created before the branch so both outcomes post the same
                // instance; on the error path its data stays unset.
                OrderMessage<PayModel> orderMessage = new OrderMessage();
                // Only state 1 counts as success. For example, {"state":1,"data":{...}} is parsed
                // a second time below so data arrives as a PayModel, while {"state":0} or an
                // unparseable body posts order_error.
                if (resultModel != null && resultModel.state == 1) {
                    Type type1 = new TypeToken<ResultModel<PayModel>>() {
                    }.getType();
                    // This second parse reads the same text again with the PayModel type and runs
                    // only after the first parse has succeeded and reported state 1.
                    ResultModel<PayModel> resultModel1 = gson.fromJson(response, type1);
                    orderMessage.data = resultModel1.data;
                    orderMessage.msg = "order_success";
                    EventBus.getDefault().post(orderMessage);
                } else {
                    orderMessage.msg = "order_error";
                    EventBus.getDefault().post(orderMessage);
                }
            }
        });
    }

    /**
     * 获取地址列表
     */
    public void address_list_post(String uid) {
        // Fetches the saved addresses of uid; on success the list is posted as data with msg
        // address_list_success.
        RequestCall requestCall = OkHttpUtils.post()
                .url("http://api.clawgame.example:8989/index.php/zww/user/get_address.html")
                .addParams("uid", uid)
                .build();
        requestCall.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                OrderMessage orderMessage = new OrderMessage();
                // address_error is also the failure text of delete_address_post and
                // default_address_post, so a subscriber reacting to it cannot tell which of the
                // three address calls failed.
                orderMessage.msg = "address_error";
                EventBus.getDefault().post(orderMessage);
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
                OrderMessage<List<AddressModel>> orderMessage = new OrderMessage();
                // Only for state 1 is the reply parsed again as a List of AddressModel; Gson fills
                // the list in the order of the JSON array.
                if (resultModel != null && resultModel.state == 1) {
                    Type type1 = new TypeToken<ResultModel<List<AddressModel>>>() {
                    }.getType();
                    ResultModel<List<AddressModel>> resultModel1 = gson.fromJson(response, type1);
                    orderMessage.data = resultModel1.data;
                    orderMessage.msg = "address_list_success";
                    EventBus.getDefault().post(orderMessage);
                } else {
                    orderMessage.msg = "address_error";
                    EventBus.getDefault().post(orderMessage);
                }
            }
        });
    }

    /**
     * 删除地址
     */
    public void delete_address_post(String uid, String aid) {
        // Removes address aid of user uid. The reply's payload is never read: its state alone
        // chooses between delete_success and address_error, and the message carries no data.
        RequestCall requestCall = OkHttpUtils.post()
                .url("http://api.clawgame.example:8989/index.php/zww/user/del_address.html")
                .addParams("uid", uid)
                .addParams("aid", aid)
                .build();
        requestCall.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                OrderMessage orderMessage = new OrderMessage();
                orderMessage.msg = "address_error";
                EventBus.getDefault().post(orderMessage);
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
                // There is no second typed parse here, because only the outcome is posted.
                if (resultModel != null && resultModel.state == 1) {
                    OrderMessage orderMessage = new OrderMessage();
                    orderMessage.msg = "delete_success";
                    EventBus.getDefault().post(orderMessage);
                } else {
                    OrderMessage orderMessage = new OrderMessage();
                    orderMessage.msg = "address_error";
                    EventBus.getDefault().post(orderMessage);
                }
            }
        });
    }

    /**
     * 设置默认地址
     */

    public void default_address_post(String uid, String aid) {
        // Marks address aid as the default for uid, with the same state-only handling as
        // delete_address_post; state 1 posts default_address_success.
        RequestCall requestCall = OkHttpUtils.post()
                .url("http://api.clawgame.example:8989/index.php/zww/user/set_address.html")
                .addParams("uid", uid)
                .addParams("aid", aid)
                .build();
        requestCall.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                OrderMessage orderMessage = new OrderMessage();
                orderMessage.msg = "address_error";
                EventBus.getDefault().post(orderMessage);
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
                if (resultModel != null && resultModel.state == 1) {
                    OrderMessage orderMessage = new OrderMessage();
                    orderMessage.msg = "default_address_success";
                    EventBus.getDefault().post(orderMessage);
                } else {
                    OrderMessage orderMessage = new OrderMessage();
                    orderMessage.msg = "address_error";
                    EventBus.getDefault().post(orderMessage);
                }
            }
        });
    }

    /**
     * 添加地址
     */
    public void save_address_post(String uid, String province, String city, String area, String phone, String name, String detail) {
        // Creates a new address from seven form fields, each sent as given; nothing here checks
        // for empty or missing values.
        RequestCall requestCall = OkHttpUtils.post()
                .url("http://api.clawgame.example:8989/index.php/zww/user/add_address.html")
                .addParams("uid", uid)
                .addParams("province", province)
                .addParams("city", city)
                .addParams("area", area)
                .addParams("phone", phone)
                .addParams("name", name)
                .addParams("detail", detail)
                .build();
        requestCall.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                OrderMessage orderMessage = new OrderMessage();
                // Network failures and rejected replies both post save_address_error, which
                // edit_address_post also uses for its failures.
                orderMessage.msg = "save_address_error";
                EventBus.getDefault().post(orderMessage);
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
                // As with deletion, only state is read, and the success message carries no data.
                if (resultModel != null && resultModel.state == 1) {
                    OrderMessage orderMessage = new OrderMessage();
                    orderMessage.msg = "save_address_success";
                    EventBus.getDefault().post(orderMessage);
                } else {
                    OrderMessage orderMessage = new OrderMessage();
                    orderMessage.msg = "save_address_error";
                    EventBus.getDefault().post(orderMessage);
                }
            }
        });
    }

    /**
     * 地址修改保存
     */
    public void edit_address_post(String uid, String aid, String province, String city, String area, String phone, String name, String detail) {
        // Sends the same form as save_address_post plus aid, the address to overwrite. Success is
        // posted as notice_save_address_success, which differs from the save text, while failures
        // share save_address_error.
        RequestCall requestCall = OkHttpUtils.post()
                .url("http://api.clawgame.example:8989/index.php/zww/user/edit_address.html")
                .addParams("uid", uid)
                .addParams("aid", aid)
                .addParams("province", province)
                .addParams("city", city)
                .addParams("area", area)
                .addParams("phone", phone)
                .addParams("name", name)
                .addParams("detail", detail)
                .build();
        requestCall.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                OrderMessage orderMessage = new OrderMessage();
                orderMessage.msg = "save_address_error";
                EventBus.getDefault().post(orderMessage);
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
                if (resultModel != null && resultModel.state == 1) {
                    OrderMessage orderMessage = new OrderMessage();
                    orderMessage.msg = "notice_save_address_success";
                    EventBus.getDefault().post(orderMessage);
                } else {
                    OrderMessage orderMessage = new OrderMessage();
                    orderMessage.msg = "save_address_error";
                    EventBus.getDefault().post(orderMessage);
                }
            }
        });
    }

    /**
     * 不同状态列表
     * status	状态
     */
    public void to_order_post(String uid, final String status) {
        // Loads the user's orders filtered by status; status is final because the callback reads
        // it after the reply arrives to pick the success text.
        RequestCall requestCall = OkHttpUtils.post()
                .url("http://api.clawgame.example:8989/index.php/zww/user/order_list.html")
                .addParams("uid", uid)
                .addParams("status", status)
                .build();
        requestCall.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // cargo_order_error is also what pay_post posts on failure, so a subscriber to
                // this text receives failures from both calls.
                e.printStackTrace();
                OrderMessage orderMessage = new OrderMessage();
                orderMessage.msg = "cargo_order_error";
                EventBus.getDefault().post(orderMessage);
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
                OrderMessage<List<OrderOneModel>> orderMessage = new OrderMessage();
                if (resultModel != null && resultModel.state == 1) {
                    Type type1 = new TypeToken<ResultModel<List<OrderOneModel>>>() {
                    }.getType();
                    ResultModel<List<OrderOneModel>> resultModel1 = gson.fromJson(response, type1);
                    orderMessage.data = resultModel1.data;
                    // The status string chooses the success text: "1" gives cargo_order_success
                    // and "2" gives cargo_order_to_success. For any other status msg is not
                    // assigned here, yet the message is still posted with the list as data.
                    if (status.equals("1")) {
                        orderMessage.msg = "cargo_order_success";
                    } else if (status.equals("2")) {
                        orderMessage.msg = "cargo_order_to_success";
                    }
                    EventBus.getDefault().post(orderMessage);
                } else {
                    orderMessage.msg = "cargo_order_error";
                    EventBus.getDefault().post(orderMessage);
                }
            }
        });
    }

    /**
     * 支付
     * gids	商品ID
     * aid	地址ID
     * paytype	支付类型
     */
    public void pay_post(String uid, String gids, String aid, String paytype) {
        // Starts payment for goods gids shipped to address aid with the chosen paytype; the
        // reply's state, not paytype, selects which message is posted.
        RequestCall requestCall = OkHttpUtils.post()
                .url("http://api.clawgame.example:8989/index.php/zww/pay/pay.html")
                .addParams("uid", uid)
                .addParams("gids", gids)
                .addParams("aid", aid)
                .addParams("paytype", paytype)
                .build();
        requestCall.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                OrderMessage orderMessage = new OrderMessage();
                orderMessage.msg = "cargo_order_error";
                EventBus.getDefault().post(orderMessage);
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
                // Every branch fills this one message, and a single post after the branch sends
                // it, unlike the other methods, which post inside each branch.
                OrderMessage<PayManeyMondel> orderMessage = new OrderMessage();
                // State mapping: 1 gives pay_weixin_success, 2 gives pay_zhifubao_success and 4
                // gives pay_other_success, each carrying typed PayManeyMondel data. State 3 gives
                // PAY_NO_SUCCESS, and null or any other state gives cargo_order_error.
                if (resultModel != null && resultModel.state == 1) {
                    Type type1 = new TypeToken<ResultModel<PayManeyMondel>>() {
                    }.getType();
                    ResultModel<PayManeyMondel> resultModel1 = gson.fromJson(response, type1);
                    orderMessage.data = resultModel1.data;
                    orderMessage.msg = "pay_weixin_success";
                } else if (resultModel != null && resultModel.state == 2) {
                    Type type1 = new TypeToken<ResultModel<PayManeyMondel>>() {
                    }.getType();
                    ResultModel<PayManeyMondel> resultModel1 = gson.fromJson(response, type1);
                    orderMessage.data = resultModel1.data;
                    orderMessage.msg = "pay_zhifubao_success";
                } else if (resultModel != null && resultModel.state == 3) {
                    // State 3 is the only non-error outcome whose payload is not parsed, so data
                    // stays unset on that message.
                    orderMessage.msg = "PAY_NO_SUCCESS";
                } else if (resultModel != null && resultModel.state == 4) {
                    Type type1 = new TypeToken<ResultModel<PayManeyMondel>>() {
                    }.getType();
                    ResultModel<PayManeyMondel> resultModel1 = gson.fromJson(response, type1);
                    orderMessage.data = resultModel1.data;
                    orderMessage.msg = "pay_other_success";
                } else {
                    orderMessage.msg = "cargo_order_error";
                }
                EventBus.getDefault().post(orderMessage);
            }
        });
    }
}
