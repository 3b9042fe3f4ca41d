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
import java.util.List;

// 抓中记录: 谁在什么时候抓中了这个娃娃 (参数 id = 娃娃id)
public class OneFragment extends Fragment {
    private static final String TAG = "OneFragment";
    private View view;
    private final List<RecordModel> records = new ArrayList<>();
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
            case "catch_success": // 刚抓中, 记录已更新
                records.clear();
                if (message.data != null) {
                    records.addAll((List<RecordModel>) message.data);
                }
                myAdapter.notifyDataSetChanged();
                break;
            case "list_catch_erroe":
                Log.v(TAG, "服务器异常...");
                break;
            default:
                break;
        }
    }

    class MyAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        MyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public RecordModel getItem(int position) {
            return records.get(position);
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
            RecordModel record = records.get(position);
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(String.valueOf(record.getNickname()));
            ((TextView) convertView.findViewById(R.id.tv_time)).setText(String.valueOf(record.getCreatetime()));
            Glide.with(getContext()).load(record.getCover()).crossFade().error(R.drawable.icon_stub)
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
