/*
 * Shows a coin top-up screen built from data fetched for the stored uid. The first onCreateView
 * inflates and caches the layout, registers on the EventBus and asks TopHttp for the package data.
 * The answer comes back as a TopMessage event; on success it is stored in model and written into
 * the text views. Tapping any of the eight package rows opens TopActivityActivity with uid, money
 * and gold taken from the matching sale or pay entry, but only once model is set. onHiddenChanged
 * repeats the request while model is still null, and onDestroy ends the bus registration.
 */
package com.meltetor.dolly.fragment.cfragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltetor.dolly.App;
import com.meltetor.dolly.Message.TopMessage;
import com.meltetor.dolly.R;
import com.meltetor.dolly.fragment.cfragment.activity.TopActivityActivity;
import com.meltetor.dolly.http.TopHttp;
import com.meltetor.dolly.model.TopModel;
import com.meltetor.dolly.util.SpUtil;
import com.meltetor.dolly.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "CFragment";
    /**
     * Inflated layout kept for the life of the fragment instance, so later onCreateView calls
     * return the same view without inflating, binding or registering again.
     */
    private View view;
    private TextView tv_number, tv_type, tv_type_1, tv_type_2, tv_money, tv_money_one, tv_money_two, tv_money2;
    private TextView tv_gold_coins_1, tv_gold_coins_2, tv_gold_coins_3, tv_gold_coins_4, tv_gold_coins_5, tv_gold_coins_6;
    private TextView tv_money_send_1, tv_money_send_2, tv_money_send_3, tv_money_send_4, tv_money_send_5, tv_money_send_6;
    private TextView tv_money_actual1, tv_money_actual2, tv_money_actual3, tv_money_actual4, tv_money_actual5, tv_money_actual6;
    private RelativeLayout rl1, rl2;
    private RelativeLayout rl_money_1, rl_money_2, rl_money_3, rl_money_4, rl_money_5, rl_money_6;
    private TopHttp topHttp;
    /**
     * User id read from SpUtil under "uid", with "" as the default when none is stored.
     */
    private String uid;
    /**
     * Null until a "top_show_success" event arrives; onClick and onHiddenChanged both treat null
     * as "not loaded yet".
     */
    private TopModel model;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The reload runs when hidden is true and nothing has been loaded; an empty uid skips the
        // request.
        if (hidden) {
            if (model == null) {
                uid = SpUtil.getString(App.getContext(), "uid", "");
                if (uid != null && !uid.equals("")) {
                    topHttp.top_show_post(uid);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Because the view is cached, this block, including the register call, runs once per
        // instance; EventBus rejects a second registration of the same subscriber.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_c, container, false);
            EventBus.getDefault().register(this);
            topHttp = new TopHttp();
            uid = SpUtil.getString(getContext(), "uid", "");
            // Unlike onHiddenChanged, this request is sent without checking uid for empty.
            topHttp.top_show_post(uid);
            initView();
        }
        return view;
    }

    /**
     * Binds two sale rows (rl1, rl2) and six pay rows (rl_money_1 to rl_money_6) to this
     * fragment's onClick, then looks up the text views that initData fills.
     */
    private void initView() {
        rl1 = (RelativeLayout) view.findViewById(R.id.rl1);
        rl2 = (RelativeLayout) view.findViewById(R.id.rl2);
        rl_money_1 = (RelativeLayout) view.findViewById(R.id.rl_money_1);
        rl_money_2 = (RelativeLayout) view.findViewById(R.id.rl_money_2);
        rl_money_3 = (RelativeLayout) view.findViewById(R.id.rl_money_3);
        rl_money_4 = (RelativeLayout) view.findViewById(R.id.rl_money_4);
        rl_money_5 = (RelativeLayout) view.findViewById(R.id.rl_money_5);
        rl_money_6 = (RelativeLayout) view.findViewById(R.id.rl_money_6);
        rl1.setOnClickListener(this);
        rl2.setOnClickListener(this);
        rl_money_1.setOnClickListener(this);
        rl_money_2.setOnClickListener(this);
        rl_money_3.setOnClickListener(this);
        rl_money_4.setOnClickListener(this);
        rl_money_5.setOnClickListener(this);
        rl_money_6.setOnClickListener(this);
        tv_number = (TextView) view.findViewById(R.id.tv_number);
        tv_type = (TextView) view.findViewById(R.id.tv_type);
        tv_type_1 = (TextView) view.findViewById(R.id.tv_type_1);
        tv_type_2 = (TextView) view.findViewById(R.id.tv_type_2);
        tv_money = (TextView) view.findViewById(R.id.tv_money);
        tv_money2 = (TextView) view.findViewById(R.id.tv_money2);
        tv_money_one = (TextView) view.findViewById(R.id.tv_money_one);
        tv_money_two = (TextView) view.findViewById(R.id.tv_money_two);
        tv_gold_coins_1 = (TextView) view.findViewById(R.id.tv_gold_coins_1);
        tv_gold_coins_2 = (TextView) view.findViewById(R.id.tv_gold_coins_2);
        tv_gold_coins_3 = (TextView) view.findViewById(R.id.tv_gold_coins_3);
        tv_gold_coins_4 = (TextView) view.findViewById(R.id.tv_gold_coins_4);
        tv_gold_coins_5 = (TextView) view.findViewById(R.id.tv_gold_coins_5);
        tv_gold_coins_6 = (TextView) view.findViewById(R.id.tv_gold_coins_6);
        tv_money_send_1 = (TextView) view.findViewById(R.id.tv_money_send_1);
        tv_money_send_2 = (TextView) view.findViewById(R.id.tv_money_send_2);
        tv_money_send_3 = (TextView) view.findViewById(R.id.tv_money_send_3);
        tv_money_send_4 = (TextView) view.findViewById(R.id.tv_money_send_4);
        tv_money_send_5 = (TextView) view.findViewById(R.id.tv_money_send_5);
        tv_money_send_6 = (TextView) view.findViewById(R.id.tv_money_send_6);
        tv_money_actual1 = (TextView) view.findViewById(R.id.tv_money_actual1);
        tv_money_actual2 = (TextView) view.findViewById(R.id.tv_money_actual2);
        tv_money_actual3 = (TextView) view.findViewById(R.id.tv_money_actual3);
        tv_money_actual4 = (TextView) view.findViewById(R.id.tv_money_actual4);
        tv_money_actual5 = (TextView) view.findViewById(R.id.tv_money_actual5);
        tv_money_actual6 = (TextView) view.findViewById(R.id.tv_money_actual6);
    }

    @Override
    public void onClick(View v) {
        // The intent always carries uid; the amount extras are added per row below.
        Intent intent = new Intent(getContext(), TopActivityActivity.class);
        intent.putExtra("uid", uid);
        // While the data is not loaded, every row tap shows a loading toast and starts nothing.
        if (model == null) {
            ToastUtils.showSingleToast(getContext(), "数据加载中...");
        } else {
            // The row id picks the list and index: rl1 and rl2 map to sale entries 0 and 1, and
            // rl_money_n maps to pay entry n-1. For example, tapping rl_money_3 sends
            // getPay().get(2)'s money as "money" and its sum as "gold".
            switch (v.getId()) {
                case R.id.rl1://特价套餐
                    intent.putExtra("money", model.getSale().get(0).getMoney());
                    intent.putExtra("gold", model.getSale().get(0).getSum());
                    startActivity(intent);
                    break;
                case R.id.rl2://特价套餐
                    intent.putExtra("money", model.getSale().get(1).getMoney());
                    intent.putExtra("gold", model.getSale().get(1).getSum());
                    startActivity(intent);
                    break;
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

    /**
     * Delivered on the main thread, so the handler can write to the views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TopMessage msgEntity) {
        switch (msgEntity.msg) {
            case "top_show_success":
                // Type 1 relabels the header and the two sale rows; any other type keeps the texts
                // from the layout.
                if (msgEntity.type == 1) {
                    tv_type.setText("特价套餐");
                    tv_type_1.setText("特价套餐一");
                    tv_type_2.setText("特价套餐二");
                }
                // The model is stored before initData, which reads every value from it; the
                // payload is cast without a check, so a non-TopModel object would throw
                // ClassCastException.
                model = (TopModel) msgEntity.data;
                initData();
                break;
            // Errors are only logged. model keeps its value, so before a first success taps still
            // show the loading toast and onHiddenChanged can retry.
            case "top_error":
                Log.v(TAG, "服务器异常...");
                break;
        }
    }

    /**
     * Fills the screen from model and needs at least 2 sale and 6 pay entries, otherwise get
     * throws IndexOutOfBoundsException. Each pay row shows "buy+give", "送{give}金币" and "￥money".
     * For example, an entry with buy 100, give 20 and money 10 shows "100+20", "送20金币" and "￥10".
     */
    private void initData() {
        // The user's price is shown as plain text through String.valueOf.
        tv_number.setText(String.valueOf(model.getUser().getPrice()));
        // Sale rows show only price and the "buy+give" pair, not a separate gift line.
        tv_money.setText("￥" + model.getSale().get(0).getMoney());
        tv_money2.setText(model.getSale().get(0).getBuy() + "+" + model.getSale().get(0).getGive());
        tv_money_one.setText("￥" + model.getSale().get(1).getMoney());
        tv_money_two.setText(model.getSale().get(1).getBuy() + "+" + model.getSale().get(1).getGive());
        tv_gold_coins_1.setText(model.getPay().get(0).getBuy() + "+" + model.getPay().get(0).getGive());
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
        // Pairs with the register call in the first onCreateView. Since the view is cached, events
        // arriving between onDestroyView and onDestroy still update the kept views.
        EventBus.getDefault().unregister(this);
    }
}
