/*
 * Shows a purchase screen with two sale packages and six pay options, all filled in from the
 * server's reply. On creation it reads the stored uid, asks TopHttp for the offer data and finds
 * its views. The reply comes back as a TopMessage on EventBus. A success stores the TopModel in
 * `model` and writes its prices and coin amounts into the text views. Tapping any card opens
 * TopActivityActivity with the uid plus the money and gold of the matching entry, but only once
 * `model` has been set.
 */
package com.meltetor.dolly.fragment.afragment.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltetor.dolly.R;
import com.meltetor.dolly.fragment.cfragment.activity.TopActivityActivity;
import com.meltetor.dolly.http.TopHttp;
import com.meltetor.dolly.model.TopModel;
import com.meltetor.dolly.util.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;

public class CatchTopActivity extends Activity implements View.OnClickListener {

    private final static String TAG = "CatchTopActivity";

    private TopHttp topHttp;
    /**
     * Read from shared preferences, with "" when none is stored. It is sent with the offer request
     * and forwarded to every purchase screen.
     */
    private String uid;
    /**
     * Null until the first success event arrives, and onClick checks for that, so taps made before
     * the data loads do nothing.
     */
    private TopModel model;

    /**
     * rl1 and rl2 map to sale entries 0 and 1; rl_money_1 to rl_money_6 map to pay entries 0 to 5.
     */
    private RelativeLayout rl1, rl2, rl_money_1, rl_money_2,
            rl_money_3, rl_money_4, rl_money_5, rl_money_6;

    private TextView tv_number, tv_type, tv_type_1, tv_type_2,
            tv_money, tv_money2, tv_money_one, tv_money_two,
            tv_gold_coins_1, tv_gold_coins_2, tv_gold_coins_3,
            tv_gold_coins_4, tv_gold_coins_5, tv_gold_coins_6,
            tv_money_actual1, tv_money_actual2, tv_money_actual3,
            tv_money_actual4, tv_money_actual5, tv_money_actual6,
            tv_money_send_1, tv_money_send_2, tv_money_send_3,
            tv_money_send_4, tv_money_send_5, tv_money_send_6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_c);
        // Registration comes before the request so that a reply posted to the bus finds this
        // subscriber.
        EventBus.getDefault().register(this);
        topHttp = new TopHttp();
        uid = SpUtil.getString(getApplicationContext(), "uid", "");
        topHttp.top_show_post(uid);
        // The handlers use the views found here. With MAIN thread mode, an event posted from
        // another thread is queued until the main thread is free, which is after onCreate returns.
        initView();
    }

    private void initView() {
        rl1 = (RelativeLayout) findViewById(R.id.rl1);
        rl2 = (RelativeLayout) findViewById(R.id.rl2);
        rl_money_1 = (RelativeLayout) findViewById(R.id.rl_money_1);
        rl_money_2 = (RelativeLayout) findViewById(R.id.rl_money_2);
        rl_money_3 = (RelativeLayout) findViewById(R.id.rl_money_3);
        rl_money_4 = (RelativeLayout) findViewById(R.id.rl_money_4);
        rl_money_5 = (RelativeLayout) findViewById(R.id.rl_money_5);
        rl_money_6 = (RelativeLayout) findViewById(R.id.rl_money_6);
        // Every card shares this activity as its listener, and onClick tells them apart by view
        // id.
        rl1.setOnClickListener(this);
        rl2.setOnClickListener(this);
        rl_money_1.setOnClickListener(this);
        rl_money_2.setOnClickListener(this);
        rl_money_3.setOnClickListener(this);
        rl_money_4.setOnClickListener(this);
        rl_money_5.setOnClickListener(this);
        rl_money_6.setOnClickListener(this);
        tv_number = (TextView) findViewById(R.id.tv_number);
        tv_type = (TextView) findViewById(R.id.tv_type);
        tv_type_1 = (TextView) findViewById(R.id.tv_type_1);
        tv_type_2 = (TextView) findViewById(R.id.tv_type_2);
        tv_money = (TextView) findViewById(R.id.tv_money);
        tv_money2 = (TextView) findViewById(R.id.tv_money2);
        tv_money_one = (TextView) findViewById(R.id.tv_money_one);
        tv_money_two = (TextView) findViewById(R.id.tv_money_two);
        tv_gold_coins_1 = (TextView) findViewById(R.id.tv_gold_coins_1);
        tv_gold_coins_2 = (TextView) findViewById(R.id.tv_gold_coins_2);
        tv_gold_coins_3 = (TextView) findViewById(R.id.tv_gold_coins_3);
        tv_gold_coins_4 = (TextView) findViewById(R.id.tv_gold_coins_4);
        tv_gold_coins_5 = (TextView) findViewById(R.id.tv_gold_coins_5);
        tv_gold_coins_6 = (TextView) findViewById(R.id.tv_gold_coins_6);
        tv_money_send_1 = (TextView) findViewById(R.id.tv_money_send_1);
        tv_money_send_2 = (TextView) findViewById(R.id.tv_money_send_2);
        tv_money_send_3 = (TextView) findViewById(R.id.tv_money_send_3);
        tv_money_send_4 = (TextView) findViewById(R.id.tv_money_send_4);
        tv_money_send_5 = (TextView) findViewById(R.id.tv_money_send_5);
        tv_money_send_6 = (TextView) findViewById(R.id.tv_money_send_6);
        tv_money_actual1 = (TextView) findViewById(R.id.tv_money_actual1);
        tv_money_actual2 = (TextView) findViewById(R.id.tv_money_actual2);
        tv_money_actual3 = (TextView) findViewById(R.id.tv_money_actual3);
        tv_money_actual4 = (TextView) findViewById(R.id.tv_money_actual4);
        tv_money_actual5 = (TextView) findViewById(R.id.tv_money_actual5);
        tv_money_actual6 = (TextView) findViewById(R.id.tv_money_actual6);
    }

    @Override
    public void onClick(View v) {
        // The intent and its uid extra are built before the model check, but the activity is
        // started only from inside a matched case.
        Intent intent = new Intent(getApplicationContext(), TopActivityActivity.class);
        intent.putExtra("uid", uid);
        if (model != null) {
            switch (v.getId()) {
                case R.id.rl1:
                    // The gold extra is taken from getSum, not from the buy and give values shown
                    // on the card.
                    intent.putExtra("money", model.getSale().get(0).getMoney());
                    intent.putExtra("gold", model.getSale().get(0).getSum());
                    startActivity(intent);
                    break;
                case R.id.rl2:
                    intent.putExtra("money", model.getSale().get(1).getMoney());
                    intent.putExtra("gold", model.getSale().get(1).getSum());
                    startActivity(intent);
                    break;
                // For example, tapping rl_money_3 forwards the money and sum of pay entry 2.
                case R.id.rl_money_1:
                    intent.putExtra("money", model.getPay().get(0).getMoney());
                    intent.putExtra("gold", model.getPay().get(0).getSum());
                    startActivity(intent);
                    break;
                case R.id.rl_money_2:
                    intent.putExtra("money", model.getPay().get(1).getMoney());
                    intent.putExtra("gold", model.getPay().get(1).getSum());
                    startActivity(intent);
                    break;
                case R.id.rl_money_3:
                    intent.putExtra("money", model.getPay().get(2).getMoney());
                    intent.putExtra("gold", model.getPay().get(2).getSum());
                    startActivity(intent);
                    break;
                case R.id.rl_money_4:
                    intent.putExtra("money", model.getPay().get(3).getMoney());
                    intent.putExtra("gold", model.getPay().get(3).getSum());
                    startActivity(intent);
                    break;
                case R.id.rl_money_5:
                    intent.putExtra("money", model.getPay().get(4).getMoney());
                    intent.putExtra("gold", model.getPay().get(4).getSum());
                    startActivity(intent);
                    break;
                case R.id.rl_money_6:
                    intent.putExtra("money", model.getPay().get(5).getMoney());
                    intent.putExtra("gold", model.getPay().get(5).getSum());
                    startActivity(intent);
                    break;
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(com.meltetor.dolly.Message.TopMessage message) {
        switch (message.msg) {
            case "top_show_success":
                // A type of 1 replaces the three heading texts; any other type leaves the text
                // from the layout.
                if (message.type == 1) {
                    tv_type.setText("特价套餐");
                    tv_type_1.setText("特价套餐一");
                    tv_type_2.setText("特价套餐二");
                }
                // Each success replaces the stored model, so later taps forward the newest values.
                model = ((TopModel) message.data);
                initData();
                break;
            case "top_error":
                // An error is only logged. The model keeps its previous value, or stays null, so
                // the cards stay inert until a success arrives.
                Log.v(TAG, "服务器异常...");
                break;
        }
    }

    private void initData() {
        // Reads sale indexes 0 to 1 and pay indexes 0 to 5, so the reply is expected to hold at
        // least two sale entries and six pay entries.
        tv_number.setText(String.valueOf(model.getUser().getPrice()));
        tv_money.setText("￥" + model.getSale().get(0).getMoney());
        // The card shows buy and give joined by a plus; buy 100 and give 20 display as "100+20".
        tv_money2.setText(model.getSale().get(0).getBuy() + "+" + model.getSale().get(0).getGive());
        tv_money_one.setText("￥" + model.getSale().get(1).getMoney());
        tv_money_two.setText(model.getSale().get(1).getBuy() + "+" + model.getSale().get(1).getGive());
        tv_gold_coins_1.setText(model.getPay().get(0).getBuy() + "+" + model.getPay().get(0).getGive());
        // Each pay row shows three things from one entry: the give amount inside the coin text,
        // the combined buy+give amount, and the money after the currency sign.
        tv_money_send_1.setText("送" + model.getPay().get(0).getGive() + "金币");
        tv_money_actual1.setText("￥" + model.getPay().get(0).getMoney());
        tv_gold_coins_2.setText(model.getPay().get(1).getBuy() + "+" + model.getPay().get(1).getGive());
        tv_money_send_2.setText("送" + model.getPay().get(1).getGive() + "金币");
        tv_money_actual2.setText("￥" + model.getPay().get(1).getMoney());
        tv_gold_coins_3.setText(model.getPay().get(2).getBuy() + "+" + model.getPay().get(2).getGive());
        tv_money_send_3.setText("送" + model.getPay().get(2).getGive() + "金币");
        tv_money_actual3.setText("￥" + model.getPay().get(2).getMoney());
        tv_gold_coins_4.setText(model.getPay().get(3).getBuy() + "+" + model.getPay().get(3).getGive());
        tv_money_send_4.setText("送" + model.getPay().get(3).getGive() + "金币");
        tv_money_actual4.setText("￥" + model.getPay().get(3).getMoney());
        tv_gold_coins_5.setText(model.getPay().get(4).getBuy() + "+" + model.getPay().get(4).getGive());
        tv_money_send_5.setText("送" + model.getPay().get(4).getGive() + "金币");
        tv_money_actual5.setText("￥" + model.getPay().get(4).getMoney());
        tv_gold_coins_6.setText(model.getPay().get(5).getBuy() + "+" + model.getPay().get(5).getGive());
        tv_money_send_6.setText("送" + model.getPay().get(5).getGive() + "金币");
        tv_money_actual6.setText("￥" + model.getPay().get(5).getMoney());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so the bus stops delivering events to this
        // activity once it is destroyed.
        EventBus.getDefault().unregister(this);
    }
}
