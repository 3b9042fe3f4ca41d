package com.meltetor.dolly.fragment.afragment.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.meltetor.dolly.Message.GoodsMessage;
import com.meltetor.dolly.R;
import com.meltetor.dolly.http.GoodsHttp;
import com.meltetor.dolly.model.GoodDetailModel;
import com.meltetor.dolly.model.GoodsModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// 娃娃详情: 名称, 介绍, 图片 (room/wawa_info; 参数 id = 娃娃id)
public class ThreeFragment extends Fragment {
    private static final String TAG = "ThreeFragment";
    private View view;
    private TextView tv_name, tv_info;
    private LinearLayout ll_images;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            EventBus.getDefault().register(this);
            view = inflater.inflate(R.layout.fragment_doll_detail, container, false);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_info = (TextView) view.findViewById(R.id.tv_info);
            ll_images = (LinearLayout) view.findViewById(R.id.ll_images);
            new GoodsHttp().goods_wawa_post(getArguments().getString("id"));
        }
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GoodsMessage message) {
        switch (message.msg) {
            case "goods_wawa_success":
                GoodsModel model = (GoodsModel) message.data;
                tv_name.setText(String.valueOf(model.getName()));
                tv_info.setText(String.valueOf(model.getIntro()));
                ll_images.removeAllViews();
                if (model.getImages() != null) {
                    for (GoodDetailModel image : model.getImages()) {
                        ImageView img = new ImageView(getContext());
                        img.setAdjustViewBounds(true);
                        ll_images.addView(img, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        Glide.with(getContext()).load(image.getImage_url()).crossFade().error(R.drawable.icon_stub).into(img);
                    }
                }
                break;
            case "goods_wawa_error":
                Log.v(TAG, "服务器异常...");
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
