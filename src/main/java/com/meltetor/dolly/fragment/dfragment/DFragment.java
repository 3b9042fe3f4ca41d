/*
 * Shows the user's 金币 and 积分 on the 我的 tab and opens the related screens. Balances are requested
 * through SettingHttp and arrive as SettingMessage events on the main thread, and treasure-chest
 * SignInMessages trigger a new request. The view is inflated once and reused; bus registration,
 * the uid read and the first load all happen with that first inflation. Every entry opens the
 * login screen instead when no uid is stored.
 */
package com.meltetor.dolly.fragment.dfragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltetor.dolly.CodeActivity;
import com.meltetor.dolly.LandingActivity;
import com.meltetor.dolly.Message.SettingMessage;
import com.meltetor.dolly.Message.SignInMessage;
import com.meltetor.dolly.R;
import com.meltetor.dolly.fragment.afragment.activity.SignInActivity;
import com.meltetor.dolly.fragment.cfragment.activity.PaidActivity;
import com.meltetor.dolly.fragment.dfragment.activity.InviteFriendsCodeActivity;
import com.meltetor.dolly.fragment.dfragment.activity.OrderActivity;
import com.meltetor.dolly.http.SettingHttp;
import com.meltetor.dolly.util.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// 我的: 金币, 积分 and the entries to 签到, 邀请码, 订单, 好友代付, 邀请好友
public class DFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "DFragment";
    /**
     * Kept across onCreateView calls so the layout, listeners and bus registration are set up only
     * once.
     */
    private View view;
    private TextView tv_money, tv_jifen;
    private SettingHttp settingHttp;
    /**
     * Read from SpUtil only on first inflation; an empty string means no stored user.
     */
    private String uid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_d, container, false);
            EventBus.getDefault().register(this);
            uid = SpUtil.getString(getContext(), "uid", "");
            settingHttp = new SettingHttp();
            loadMoney();
            initView();
        }
        return view;
    }

    // 金币, 积分 from the server: at start, back from 签到 / 邀请码, and when the tab shows again
    private void loadMoney() {
        // These are two independent requests whose replies can arrive in either order. Each reply
        // updates only its own TextView.
        settingHttp.money_post(uid, "0", "10");
        settingHttp.jinfen_post(uid, "0", "10");
    }

    /**
     * Runs when the fragment is shown or hidden; only becoming visible reloads, so the balances
     * refresh each time it is shown again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadMoney();
        }
    }

    private void initView() {
        tv_money = (TextView) view.findViewById(R.id.tv_money);
        tv_jifen = (TextView) view.findViewById(R.id.tv_jifen);
        int[] ids = {R.id.tv_signin, R.id.tv_code, R.id.tv_order, R.id.tv_paid, R.id.tv_invite};
        for (int id : ids) {
            view.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        Class<?> target;
        switch (v.getId()) {
            case R.id.tv_signin:
                target = SignInActivity.class;
                break;
            case R.id.tv_code:
                target = CodeActivity.class;
                break;
            case R.id.tv_order:
                target = OrderActivity.class;
                break;
            case R.id.tv_paid:
                target = PaidActivity.class;
                break;
            default:
                // Only the five ids in initView get this listener, so the default branch is
                // reached by tv_invite.
                target = InviteFriendsCodeActivity.class;
                break;
        }
        // The login check overrides whatever target was chosen, so all five entries need a stored
        // uid.
        if (uid == null || uid.equals("")) {
            target = LandingActivity.class;
        }
        startActivity(new Intent(getContext(), target));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SettingMessage message) {
        switch (message.msg) {
            case "money_success":
                tv_money.setText("金币：" + message.price);
                break;
            case "jifen_success":
                tv_jifen.setText("积分：" + message.goal);
                break;
            case "money_error":
            case "jifen_error":
                // Failures are only logged; the labels keep their last values.
                Log.v(TAG, "服务器异常...");
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SignInMessage message) {
        switch (message.msg) {
            // Both chest outcomes reload the balances, so the figures are refreshed whether or not
            // the chest succeeded.
            case SignInMessage.TREASURE_CHEST_SUCCESS:
            case SignInMessage.TREASURE_CHEST_NO_SUCCESS:
                loadMoney();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
