/*
 * Mall tab showing a user summary header and a paged grid of goods with pull-to-refresh and
 * load-more. The first onCreateView inflates and caches the layout, registers with EventBus,
 * requests user info and calls virtulHttp. virtulHttp requests the first page of ten goods, then
 * after a fixed delay signals the network Handler, which either shows the grid or shows an empty
 * or error state. UserMessage events fill the header; GoodsMessage events fill goodsModels and
 * record the total count, which onLoadMore uses to decide whether to request another page of ten.
 */
package com.meltetor.dolly.fragment.mallfragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.meltetor.dolly.Message.GoodsMessage;
import com.meltetor.dolly.Message.UserMessage;
import com.meltetor.dolly.R;
import com.meltetor.dolly.http.GoodsHttp;
import com.meltetor.dolly.http.UserHttp;
import com.meltetor.dolly.model.GoodsModel;
import com.meltetor.dolly.model.UserModel;
import com.meltetor.dolly.util.SpUtil;
import com.meltetor.dolly.view.EmptyLayout;
import com.meltetor.dolly.view.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MallFragment extends Fragment implements PullToRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * The root view is cached and returned on later onCreateView calls, so initview, the EventBus
     * registration and the first load happen once per fragment instance.
     */
    private View view;
    private ImageView img_user, img_order;
    private PullToRefreshLayout pullToRefreshLayout;
    private GridView all_gradview;
    private String uid;
    private List<GoodsModel> goodsModels;
    private MyAdapter myAdapter;
    private UserHttp userHttp;
    private GoodsHttp goodsHttp;
    private EmptyLayout empty_view;
    /**
     * The total number of goods reported by the last goods_list_success message. onLoadMore
     * compares its offset against this value.
     */
    private int count;
    private TextView tv_one, tv_two, tv_three, tv_four;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_mall, container, false);
            initview();
            virtulHttp();
        }
        return view;
    }

    private void initview() {
        // Registration happens only on the first onCreateView because of the view null check. The
        // matching unregister is in the fragment's onDestroy, not in onDestroyView.
        EventBus.getDefault().register(this);
        uid = SpUtil.getString(getContext(), "uid", "");
        goodsModels = new ArrayList<>();
        userHttp = new UserHttp();
        goodsHttp = new GoodsHttp();
        userHttp.user_info_post(uid);
        img_user = (ImageView) view.findViewById(R.id.img_user);
        img_order = (ImageView) view.findViewById(R.id.img_order);
        img_order.setOnClickListener(this);
        tv_one = (TextView) view.findViewById(R.id.tv_one);
        tv_two = (TextView) view.findViewById(R.id.tv_two);
        tv_three = (TextView) view.findViewById(R.id.tv_three);
        tv_four = (TextView) view.findViewById(R.id.tv_four);
        pullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.refresh_view);
        pullToRefreshLayout.setOnRefreshListener(this);
        all_gradview = (GridView) view.findViewById(R.id.all_gradview);
        empty_view = (EmptyLayout) view.findViewById(R.id.empty_view);
        // Tapping the empty or error layout runs the whole first-page load again.
        empty_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                virtulHttp();
            }
        });
    }


    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     * Messages sent from virtulHttp's worker thread are therefore handled on that thread, where
     * the views can be changed.
     */
    Handler network = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            initData();
        }

        // The branch depends on whether myAdapter was created, which virtulHttp does only when a
        // connection was seen. With an adapter, the grid is shown. Without one and with no goods,
        // connectivity is checked again to choose NODATA or NETWORK_ERROR. Without an adapter but
        // with goods present, nothing changes.
        private void initData() {
            if (myAdapter != null) {
                all_gradview.setAdapter(myAdapter);
                empty_view.setErrorType(EmptyLayout.HIDE_LAYOUT);
                pullToRefreshLayout.setVisibility(View.VISIBLE);
            } else {
                if (goodsModels.size() == 0) {
                    if (EmptyLayout.isConnectivity(getContext())) {
                        pullToRefreshLayout.setVisibility(View.GONE);
                        empty_view.setErrorType(EmptyLayout.NODATA);
                    } else {
                        pullToRefreshLayout.setVisibility(View.GONE);
                        empty_view.setErrorType(EmptyLayout.NETWORK_ERROR);
                    }
                }
            }
        }
    };

    private void virtulHttp() {
        // The loading state is shown right away on the calling thread, before the worker thread
        // starts.
        empty_view.setErrorType(EmptyLayout.NETWORK_LOADING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each load builds a fresh list and an adapter over that same instance. Later
                    // goods events then fill the list this adapter draws.
                    goodsModels = new ArrayList<>();
                    if (EmptyLayout.isConnectivity(getContext())) {
                        myAdapter = new MyAdapter(goodsModels, getContext());
                    }
                    // The first page is requested with offset "0" and page size "10", both as
                    // strings.
                    goodsHttp.goods_list_post("0", "10");
                    // The handler is signalled after a fixed 1.5 s wait, not when the response
                    // arrives. A response that comes later still reaches the grid through
                    // notifyDataSetChanged in onEventGoods.
                    Thread.sleep(1500);
                    network.sendEmptyMessage(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_order:
                // The uid is read again at click time, so a login that happened after the fragment
                // was created is seen. A null or empty uid gets a login toast instead of opening
                // the order screen.
                uid = SpUtil.getString(getContext(), "uid", "");
                if (uid == null || uid.equals("")) {
                    Toast.makeText(getContext(), "请登录", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(getContext(), IntegralOrderActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN) //在ui线程执行
    public void onEvent(UserMessage message) {
        switch (message.msg) {
            case "user_error":
                Log.v("TAG", "服务器异常...");
                break;
            case "user_success":
                UserModel userModel = (UserModel) message.data;
                initUser(userModel);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN) //在ui线程执行
    public void onEventGoods(GoodsMessage message) {
        switch (message.msg) {
            case "goods_error":
                Log.v("TAG", "服务器异常...");
                break;
            case "goods_list_success":
                if (start == 0) goodsModels.clear(); // a later page (onLoadMore) adds to the list
                goodsModels.addAll((Collection<? extends GoodsModel>) message.data);
                // Each success message overwrites the total, so the latest page's count is the one
                // onLoadMore compares against.
                count = message.count;
                // The adapter can be null when no connection was seen at load time; the list is
                // filled anyway.
                if (myAdapter != null) myAdapter.notifyDataSetChanged();
                break;
        }


    }

    //显示用户信息
    private void initUser(UserModel userModel) {
        // Fills the header from the user model: the avatar is loaded as a bitmap with a stub shown
        // on error, and the four text views show nickname, ID, points and coins.
        Glide.with(getContext())
                .load(userModel.getCover())
                .asBitmap()
                .error(R.drawable.icon_stub)
                .into(img_user);
        tv_one.setText("昵称：" + userModel.getNickname());
        tv_two.setText("ID：" + userModel.getUid());
        tv_three.setText("积分：" + userModel.getGoal());
        tv_four.setText("金币：" + String.valueOf(userModel.getPrice()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                pullToRefreshLayout.refreshFinish(0);
            }
        }.sendEmptyMessageDelayed(0, 2500);

    }

    /**
     * Offset of the most recently requested page, starting at 0. onEventGoods clears the list only
     * while this is 0.
     */
    private int start = 0;

    @Override
    public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The offset moves forward by 10 on every pull, even when no request follows. For
                // example, with count 25 the pulls give offsets 10 and 20, both under 25 and both
                // requested; the next pull gives 30, which is not under 25, so nothing is
                // requested.
                start = start + 10;
                if (start < count) {
                    goodsHttp.goods_list_post(String.valueOf(start), "10");
                }
                // The load-more animation is finished whether or not a request was sent.
                pullToRefreshLayout.loadmoreFinish(0);
            }
        }.sendEmptyMessageDelayed(0, 2500);

    }

    /**
     * Grid adapter over the goods list it is given; virtulHttp passes the same instance that
     * onEventGoods fills.
     */
    class MyAdapter extends BaseAdapter {

        private List<GoodsModel> goodsModels;
        private LayoutInflater inflater;

        public MyAdapter(List<GoodsModel> goodsModels, Context context) {
            this.goodsModels = goodsModels;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return goodsModels.size();
        }

        @Override
        public GoodsModel getItem(int position) {
            return goodsModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from each goods item's own id.
            return goodsModels.get(position).getId();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHodel viewHodel;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.goods_list_item, null);
                viewHodel = new ViewHodel(convertView);
                convertView.setTag(viewHodel);
            } else {
                viewHodel = (ViewHodel) convertView.getTag();
            }
            // The click listener is rebuilt on every bind so that the captured position matches
            // the row being shown. It opens GoodDetailActivity with that item's id under the
            // "goodid" extra.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), GoodDetailActivity.class);
                    intent.putExtra("goodid", goodsModels.get(position).getId());
                    startActivity(intent);
                }
            });
            viewHodel.setGoodsModel(goodsModels.get(position));
            viewHodel.bindView();
            return convertView;
        }
    }

    /**
     * Caches the image and two text views of one grid cell. setGoodsModel must be called before
     * bindView.
     */
    class ViewHodel {
        private ImageView img;
        private TextView tv_one, tv_two;
        private GoodsModel goodsModel;

        public ViewHodel(View view) {
            img = (ImageView) view.findViewById(R.id.img);
            tv_one = (TextView) view.findViewById(R.id.tv_one);
            tv_two = (TextView) view.findViewById(R.id.tv_two);
        }

        public void setGoodsModel(GoodsModel goodsModel) {
            this.goodsModel = goodsModel;
        }

        public void bindView() {
            Glide.with(getContext())
                    .load(goodsModel.getCover())
                    .crossFade()
                    .error(R.drawable.icon_stub)
                    .into(img);
            // The name and price are shown through String.valueOf, with no label prefix.
            tv_one.setText(String.valueOf(goodsModel.getName()));
            tv_two.setText(String.valueOf(goodsModel.getPrice()));
        }
    }
}
