package com.meltetor.dolly;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.meltetor.dolly.Message.LoadMessage;
import com.meltetor.dolly.fragment.afragment.AFragment;
import com.meltetor.dolly.fragment.bfragment.BFragment;
import com.meltetor.dolly.fragment.cfragment.CFragment;
import com.meltetor.dolly.fragment.dfragment.DFragment;
import com.meltetor.dolly.fragment.mallfragment.MallFragment;
import com.meltetor.dolly.util.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// 主页面: 底部标签切换各Fragment (hide/show)
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private final int[] tabIds = {R.id.tab_a, R.id.tab_b, R.id.tab_c, R.id.tab_mall, R.id.tab_d};
    private final TextView[] tabs = new TextView[tabIds.length];
    private int current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EventBus.getDefault().register(this);
        for (int i = 0; i < tabIds.length; i++) {
            tabs[i] = (TextView) findViewById(tabIds[i]);
            tabs[i].setOnClickListener(this);
        }
        select(0, false);
        if (SpUtil.getString(getApplicationContext(), "uid", "").equals("")) {
            startActivity(new Intent(this, LandingActivity.class));
        }
    }

    private Fragment newTab(int index) {
        switch (index) {
            case 0:
                return new AFragment();
            case 1:
                return new BFragment();
            case 2:
                return new CFragment();
            case 3:
                return new MallFragment();
            default:
                return new DFragment();
        }
    }

    // reload: 重新创建Fragment, 让它们读到新登录的uid
    private void select(int index, boolean reload) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < tabIds.length; i++) {
            Fragment fragment = fm.findFragmentByTag("tab" + i);
            if (fragment != null && reload) {
                ft.remove(fragment);
                fragment = null;
            }
            if (i == index) {
                if (fragment == null) {
                    ft.add(R.id.fl_content, newTab(i), "tab" + i);
                } else {
                    ft.show(fragment);
                }
            } else if (fragment != null) {
                ft.hide(fragment);
            }
            tabs[i].setTextColor(Color.parseColor(i == index ? "#ff9292" : "#999999"));
        }
        // may come while LandingActivity is on top (this activity stopped)
        ft.commitNowAllowingStateLoss();
        current = index;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabIds.length; i++) {
            if (v.getId() == tabIds[i]) {
                select(i, false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoadMessage message) {
        switch (message.msg) {
            case "load_success":
                select(current, true);
                break;
            case "tiaozuang_zero":
                select(0, false);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
