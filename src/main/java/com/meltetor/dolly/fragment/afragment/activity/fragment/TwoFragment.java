package com.meltetor.dolly.fragment.afragment.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.meltetor.dolly.Message.CatchMessage;
import com.meltetor.dolly.R;
import com.meltetor.dolly.http.CatchHttp;
import com.meltetor.dolly.model.RecordModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// 排行榜: 这个娃娃的抓中记录按玩家计数, 抓中最多的在前 (参数 id = 娃娃id)
public class TwoFragment extends Fragment {
    private static final String TAG = "TwoFragment";
    private View view;
    private final List<RecordModel> players = new ArrayList<>();
    private final List<Integer> counts = new ArrayList<>();
    private MyAdapter myAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            EventBus.getDefault().register(this);
            view = inflater.inflate(R.layout.fragment_catch_list, container, false);
            myAdapter = new MyAdapter(getContext());
            ((ListView) view.findViewById(R.id.listview)).setAdapter(myAdapter);
            new CatchHttp().list_catch(getArguments().getString("id"));
        }
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CatchMessage message) {
        switch (message.msg) {
            case "list_catch_success":
            case "catch_success":
                rank(message.data == null ? new ArrayList<RecordModel>() : (List<RecordModel>) message.data);
                myAdapter.notifyDataSetChanged();
                break;
            case "list_catch_erroe":
                Log.v(TAG, "服务器异常...");
                break;
            default:
                break;
        }
    }

    private void rank(List<RecordModel> records) {
        Map<String, RecordModel> player = new LinkedHashMap<>();
        Map<String, Integer> count = new LinkedHashMap<>();
        for (RecordModel r : records) {
            String key = r.getUid() != null ? r.getUid() : r.getNickname();
            player.put(key, r);
            count.put(key, count.containsKey(key) ? count.get(key) + 1 : 1);
        }
        List<String> keys = new ArrayList<>(count.keySet());
        final Map<String, Integer> c = count;
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return c.get(b) - c.get(a);
            }
        });
        players.clear();
        counts.clear();
        for (String k : keys) {
            players.add(player.get(k));
            counts.add(count.get(k));
        }
    }

    class MyAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        MyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return players.size();
        }

        @Override
        public RecordModel getItem(int position) {
            return players.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.catch_list_item, null);
            }
            RecordModel player = players.get(position);
            ((TextView) convertView.findViewById(R.id.tv_name)).setText((position + 1) + ". " + player.getNickname());
            ((TextView) convertView.findViewById(R.id.tv_time)).setText("抓中" + counts.get(position) + "次");
            Glide.with(getContext()).load(player.getCover()).crossFade().error(R.drawable.icon_stub)
                    .into((ImageView) convertView.findViewById(R.id.img_user));
            return convertView;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
