package com.meltetor.dolly.fragment.afragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltetor.dolly.Message.HomeMessage;
import com.meltetor.dolly.R;
import com.meltetor.dolly.fragment.afragment.tab.ANoviceFragment;
import com.meltetor.dolly.fragment.afragment.tab.AllFragment;
import com.meltetor.dolly.fragment.afragment.tab.GoodFragment;
import com.meltetor.dolly.fragment.afragment.tab.HotFragment;
import com.meltetor.dolly.fragment.afragment.tab.TheLatestFragment;
import com.meltetor.dolly.http.HomePageHttp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

// 首页: 标题栏 (index/label) 的五个分类, 每个一页房间列表 (参数 "title" = 分类名)
public class AFragment extends Fragment {
    private static final String TAG = "AFragment";
    private View view;
    private TabLayout tab_home;
    private ViewPager viewpager_a;
    private final List<String> titles = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            EventBus.getDefault().register(this);
            view = inflater.inflate(R.layout.fragment_a, container, false);
            tab_home = (TabLayout) view.findViewById(R.id.tab_home);
            viewpager_a = (ViewPager) view.findViewById(R.id.viewpager_a);
            new HomePageHttp().title_post();
        }
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(HomeMessage message) {
        switch (message.msg) {
            case "title_success":
                titles.clear();
                List<String> labels = (List<String>) message.data;
                titles.addAll(labels.subList(0, Math.min(labels.size(), 5)));
                viewpager_a.setAdapter(new TitleAdapter());
                tab_home.setupWithViewPager(viewpager_a);
                break;
            case "title_error":
                Log.v(TAG, "服务器异常...");
                break;
            default:
                break;
        }
    }

    // 第 i 页: All(oneHttp) ANovice(twoHttp) TheLatest(threeHttp) Hot(fourHttp) Good(fiveHttp)
    class TitleAdapter extends FragmentPagerAdapter {
        TitleAdapter() {
            super(getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new AllFragment();
                    break;
                case 1:
                    fragment = new ANoviceFragment();
                    break;
                case 2:
                    fragment = new TheLatestFragment();
                    break;
                case 3:
                    fragment = new HotFragment();
                    break;
                default:
                    fragment = new GoodFragment();
                    break;
            }
            Bundle bundle = new Bundle();
            bundle.putString("title", titles.get(position));
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
