/*
 * Lists the goods named by the "listgid" ids passed in the intent, shows their gold total and item
 * count, and lets the user confirm exchanging them. onCreate reads uid and the ids, and initView
 * registers with EventBus and requests the exchange list through DollHttp. DollMessage replies
 * handled in onEvent fill the shared dollModels list and the footer texts. Confirming sends the
 * same ids to the server; on success the list, ids and footer are reset and a "notice_success"
 * DollMessage is posted for other subscribers.
 */
package com.meltetor.dolly.fragment.bfragment.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.meltetor.dolly.Message.DollMessage;
import com.meltetor.dolly.R;
import com.meltetor.dolly.SystemBarTintManager;
import com.meltetor.dolly.http.DollHttp;
import com.meltetor.dolly.model.DollModel;
import com.meltetor.dolly.model.GoldCoinsModel;
import com.meltetor.dolly.util.SpUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 金币兑换
 */
public class GoldCoinsActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "GoldCoinsActivity";
    private List<DollModel> dollModels;
    private DollHttp dollHttp;
    private MyAdapter myAdapter;
    private GoldCoinsModel goldCoinsModel;
    private ListView listview;
    private ImageView img_back, img;
    /**
     * Ids are sent in ArrayList.toString form, so ids "3" and "8" go out as "[3, 8]"; onClick
     * checks for null or empty before confirming.
     */
    private ArrayList<String> gids;
    private String uid;
    /**
     * Both live in the footer view, not in the activity layout.
     */
    private TextView tv_money, tv_count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 19) {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.home_tab_bg);
        }
        setContentView(R.layout.activity_gold_coins);
        uid = SpUtil.getString(getApplicationContext(), "uid", "");
        gids = getIntent().getStringArrayListExtra("listgid");
        initView();
    }

    private void initView() {
        // Registered before the request below so the reply can reach onEvent.
        EventBus.getDefault().register(this);
        dollHttp = new DollHttp();
        dollModels = new ArrayList<>();
        dollHttp.gold_coins_post(uid, gids.toString());
        img_back = (ImageView) findViewById(R.id.img_back);
        img = (ImageView) findViewById(R.id.img);
        img_back.setOnClickListener(this);
        img.setOnClickListener(this);
        listview = (ListView) findViewById(R.id.listview);
        // The footer is added before setAdapter, which ListView requires on versions before API
        // 19.
        View footview = LayoutInflater.from(getApplicationContext()).inflate(R.layout.exchange_list_foot_view, null);
        listview.addFooterView(footview);
        tv_money = (TextView) footview.findViewById(R.id.tv_money);
        tv_count = (TextView) footview.findViewById(R.id.tv_count);
        // Gets the same list instance that onEvent clears and refills.
        myAdapter = new MyAdapter(dollModels, getApplicationContext());
        listview.setAdapter(myAdapter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DollMessage message) {
        switch (message.msg) {
            case "gold_coins_success":  //金币兑换列表加载成功
                // A null model leaves the list empty and the footer texts unchanged.
                goldCoinsModel = (GoldCoinsModel) message.data;
                dollModels.clear();

                if (goldCoinsModel != null) {
                    dollModels.addAll(goldCoinsModel.getGoods());
                    tv_money.setText(String.valueOf(goldCoinsModel.getGold_sum()));
                    // A count of 3 gives "共 3 件商品 可兑换：".
                    tv_count.setText("共 " + String.valueOf(goldCoinsModel.getCount()) + " 件商品 可兑换：");
                }
                myAdapter.notifyDataSetChanged();
                break;
            case "gold_coins_error":    //服务器异常
                Log.v(TAG, "服务器异常...");
                break;
            case "confirm_the_change_success":  //金币兑换成功
                // After a successful exchange the list, ids and footer go back to empty and zero,
                // so another tap on confirm shows the toast instead of sending the ids again.
                dollModels.clear();
                myAdapter.notifyDataSetChanged();
                gids.clear();
                tv_money.setText(String.valueOf(0));
                tv_count.setText("共 " + String.valueOf(0) + " 件商品 可兑换：");
                // This activity also receives the posted DollMessage, but "notice_success" falls
                // to the default branch and does nothing here.
                DollMessage messagt = new DollMessage();
                messagt.msg = "notice_success";
                EventBus.getDefault().post(messagt);
                break;
            default:
                break;
        }
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back: //返回键
                finish();
                break;
            case R.id.img:  //确认兑换
                // Null and empty both count as nothing to exchange.
                if (gids == null || gids.size() == 0) {
                    Toast.makeText(getApplicationContext(), "亲，您没有订单哦!", Toast.LENGTH_SHORT).show();
                } else {
                    dollHttp.confirm_the_change_post(uid, gids.toString());
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initView so EventBus stops delivering to the destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }

    class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<DollModel> dollModels;

        public MyAdapter(List<DollModel> dollModels, Context context) {
            this.dollModels = dollModels;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dollModels.size();
        }

        @Override
        public DollModel getItem(int i) {
            return dollModels.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the goods' gid as the row id.
            return dollModels.get(i).getGid();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Inflates only when no recycled view is offered, keeping the holder in the view's
            // tag.
            if (view == null) {
                view = inflater.inflate(R.layout.gold_coins_item, null);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Each call rebinds the holder so a recycled row never shows the previous item's data.
            viewHolder.setDollModel(dollModels.get(position));
            viewHolder.bindview();
            return view;
        }
    }

    class ViewHolder {
        private ImageView img_user;
        private TextView tv_name;
        private TextView tv_time;
        private DollModel dollModel;

        public ViewHolder(View view) {
            img_user = (ImageView) view.findViewById(R.id.img_user);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
        }

        public void setDollModel(DollModel dollModel) {
            this.dollModel = dollModel;


        }

        public void bindview() {
            // Glide loads the cover into img_user with a cross-fade and shows icon_stub if loading
            // fails.
            Glide.with(getApplicationContext()).load(dollModel.getCover()).crossFade().error(R.drawable.icon_stub).into(img_user);
            tv_name.setText("物品名称：" + dollModel.getName());
            tv_time.setText("抓获时间：" + dollModel.getCreatetime());

        }
    }


}
