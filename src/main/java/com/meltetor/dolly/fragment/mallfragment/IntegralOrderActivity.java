/*
 * Shows the signed-in user's points-exchange orders as two lists on a two-page ViewPager. onCreate
 * tints the status bar, reads the stored uid, registers with EventBus and calls initView, which
 * sends two goods_order_post requests (types "1" and "2") and builds the pages and list adapters.
 * Responses arrive as IntegraIMessage events, and onEvent tells them apart by their message
 * string, refilling the matching list in place. The two title tabs and the pager stay in step
 * through onClick and MyAdapter.setPrimaryItem, and the activity unregisters from EventBus in
 * onDestroy.
 */
package com.meltetor.dolly.fragment.mallfragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import com.meltetor.dolly.Message.IntegraIMessage;
import com.meltetor.dolly.R;
import com.meltetor.dolly.SystemBarTintManager;
import com.meltetor.dolly.http.IntegraIHttp;
import com.meltetor.dolly.model.IntegralModel;
import com.meltetor.dolly.util.SpUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IntegralOrderActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "IntegralOrderActivity";
    private ImageView img_back;
    private TextView tv_one, tv_two;
    private ViewPager viewpager_d;
    /**
     * Holds the two pre-inflated pages in order: index 0 is the left order list and index 1 the
     * right one. MyAdapter reads only this list, so its size is the page count.
     */
    private List<View> viewList;
    private View view1, view2;
    private MyAdapter myAdapter;
    private ListView listview_left, listview_right;
    private String uid;
    private IntegraIHttp integraIHttp;
    /**
     * Each list is created once in initOne or initTwo, and the same instance is handed to its row
     * adapter. onEvent changes these lists in place, so reassigning either field would disconnect
     * it from the adapter that draws it.
     */
    private List<IntegralModel> orderOneModels, orderTwoModels;
    private MyAdapterLeft myAdapterLeft;
    private MyAdapterRegist myAdapterRight;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tint runs only on API 19 and up, where FLAG_TRANSLUCENT_STATUS exists; on older
        // devices the status bar is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(IntegralOrderActivity.this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.home_tab_bg);
        }

        setContentView(R.layout.activity_integral_order);
        // The uid falls back to an empty string when none is stored, and it is passed to the
        // requests unchanged.
        uid = SpUtil.getString(getApplicationContext(), "uid", "");
        // Registration comes before initView sends the requests, so this subscriber already exists
        // when any response event is posted.
        EventBus.getDefault().register(this);
        initView();
    }

    private void initView() {
        integraIHttp = new IntegraIHttp();
        // Both requests are sent before the lists exist; the responses are matched to a list by
        // message string in onEvent, not by the order of these calls.
        integraIHttp.goods_order_post(uid, "1");
        integraIHttp.goods_order_post(uid, "2");
        img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setOnClickListener(this);
        tv_one = (TextView) findViewById(R.id.tv_one);
        tv_two = (TextView) findViewById(R.id.tv_two);
        tv_one.setOnClickListener(this);
        tv_two.setOnClickListener(this);
        viewpager_d = (ViewPager) findViewById(R.id.viewpager_d);
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        view1 = inflater.inflate(R.layout.order_d_left, null);
        view2 = inflater.inflate(R.layout.order_d_right, null);
        viewList = new ArrayList<View>();
        viewList.add(view1);
        viewList.add(view2);
        myAdapter = new MyAdapter();
        viewpager_d.setAdapter(myAdapter);
        // initOne and initTwo must run after view1 and view2 are inflated, because they look up
        // the ListViews inside those pages.
        initOne();
        initTwo();
    }

    /**
     * Starts the left page with an empty list bound to MyAdapterLeft; rows appear only when a
     * "goods_order_left_success" event fills the list.
     */
    private void initOne() {
        orderOneModels = new ArrayList<>();
        listview_left = (ListView) view1.findViewById(R.id.listview_left);
        myAdapterLeft = new MyAdapterLeft(orderOneModels, getApplicationContext());
        listview_left.setAdapter(myAdapterLeft);
    }

    private void initTwo() {
        orderTwoModels = new ArrayList<>();
        listview_right = (ListView) view2.findViewById(R.id.listview_right);
        myAdapterRight = new MyAdapterRegist(orderTwoModels, getApplicationContext());
        listview_right.setAdapter(myAdapterRight);
    }

    @Subscribe(threadMode = ThreadMode.MAIN) //在ui线程执行
    public void onEvent(IntegraIMessage message) {
        // Any message string not listed here is ignored. An error event is only logged, so both
        // lists keep whatever they last showed.
        switch (message.msg) {
            case "goods_order_error":
                Log.v(TAG, "服务器异常...");
                break;
            case "goods_order_left_success":
                // Clearing before addAll replaces the contents, so a repeated success event does
                // not duplicate rows. Only the raw type Collection is checked by the cast; a data
                // object that is not a Collection throws ClassCastException here.
                orderOneModels.clear();
                orderOneModels.addAll((Collection<? extends IntegralModel>) message.data);
                myAdapterLeft.notifyDataSetChanged();
                break;
            case "goods_order_right_success":
                orderTwoModels.clear();
                orderTwoModels.addAll((Collection<? extends IntegralModel>) message.data);
                myAdapterRight.notifyDataSetChanged();
                break;
        }


    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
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
        // A tab click moves the pager and sets the tab backgrounds directly. setPrimaryItem
        // applies the same backgrounds, so swiping between pages gives the same result as
        // clicking.
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.tv_one:
                viewpager_d.setCurrentItem(0);
                tv_one.setBackgroundResource(R.drawable.b_left_title_bg);
                tv_two.setBackgroundResource(R.drawable.b_right_title_bg_white);
                break;
            case R.id.tv_two:
                viewpager_d.setCurrentItem(1);
                tv_one.setBackgroundResource(R.drawable.b_left_title_bg_white);
                tv_two.setBackgroundResource(R.drawable.b_right_title_bg);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This is paired with the register call in onCreate; without it the bus would keep a
        // reference to the finished activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * PagerAdapter over the two fixed views in viewList. Each page's view is also its key object,
     * which is why isViewFromObject compares identity and instantiateItem returns the view it
     * added.
     */
    class MyAdapter extends PagerAdapter {

        //返回ViewPager页面个数
        @Override
        public int getCount() {
            return viewList.size();
        }

        //判断ViewPager中的某个页面view与某个key是否关联
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        //销毁item
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view from the pager. The view stays in viewList, so
            // instantiateItem can add it back later without inflating it again.
            container.removeView(viewList.get(position));
        }

        //instantiateItem初始化ViewPager的pager和上面的findViewById类似
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewList.get(position));
            return viewList.get(position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // ViewPager calls this for the page that is current, including after a swipe.
            // Positions 0 and 1 set the tab backgrounds, and any other position changes nothing.
            super.setPrimaryItem(container, position, object);
            switch (position) {
                case 0:
                    tv_one.setBackgroundResource(R.drawable.b_left_title_bg);
                    tv_two.setBackgroundResource(R.drawable.b_right_title_bg_white);
                    break;
                case 1:
                    tv_one.setBackgroundResource(R.drawable.b_left_title_bg_white);
                    tv_two.setBackgroundResource(R.drawable.b_right_title_bg);
                    break;
            }


        }

    }

    /**
     * Row adapter for the left page. Its list field is the activity's orderOneModels instance, so
     * notifyDataSetChanged after onEvent redraws from the new contents.
     */
    class MyAdapterLeft extends BaseAdapter {

        private List<IntegralModel> orderOneModels;
        private LayoutInflater inflater;

        public MyAdapterLeft(List<IntegralModel> orderOneModels, Context context) {
            this.orderOneModels = orderOneModels;
            inflater = LayoutInflater.from(context);
        }


        @Override
        public int getCount() {
            return orderOneModels.size();
        }

        @Override
        public IntegralModel getItem(int position) {
            return orderOneModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderLeft viewHolderLeft;
            // Rows are recycled. A new row is inflated and its ViewHolderLeft is stored in the
            // tag; a reused row gets its holder back from the tag, so the child views are looked
            // up only once.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.order_jinfen_left, null);
                viewHolderLeft = new ViewHolderLeft(convertView);
                convertView.setTag(viewHolderLeft);
            } else {
                viewHolderLeft = (ViewHolderLeft) convertView.getTag();
            }
            viewHolderLeft.setOrderOneModel(orderOneModels.get(position));
            viewHolderLeft.bindView();
            // The listener is set again on every bind because the row may be recycled. It only
            // shows a short toast saying the order cannot be cancelled.
            viewHolderLeft.tv_cancel_order.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(IntegralOrderActivity.this,"亲，不能取消订单噢!",Toast.LENGTH_SHORT).show();
                }
            });
            return convertView;
        }
    }

    /**
     * Caches the child views of one left row. setOrderOneModel must be called before bindView,
     * since bindView reads the stored model.
     */
    class ViewHolderLeft {
        //钱 ， 名称，下单时间
        private TextView tv_money;
        public TextView tv_cancel_order;
        private TextView tv_name;
        private ImageView img_1;
        private IntegralModel orderOneModel;
        private TextView tv_time;

        public ViewHolderLeft(View view) {
            tv_money = (TextView) view.findViewById(R.id.tv_money);
            tv_cancel_order = (TextView) view.findViewById(R.id.tv_cancel_order);
            img_1 = (ImageView) view.findViewById(R.id.img_1);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
        }

        public void setOrderOneModel(IntegralModel orderOneModel) {
            this.orderOneModel = orderOneModel;
        }

        public void bindView() {
            // The points value from getGoal is shown after a currency-sign prefix. Glide loads the
            // goods image with a crossfade and shows icon_stub if the load fails.
            tv_money.setText("￥ " + orderOneModel.getGoal());
            Glide.with(getApplicationContext()).load(orderOneModel.getGoods_image())
                    .crossFade()
                    .error(R.drawable.icon_stub)
                    .into(img_1);
            tv_name.setText("物品名称：" + orderOneModel.getGood_name());
            tv_time.setText("兑换时间：" + orderOneModel.getCreatetime());
        }
    }

    /**
     * Row adapter for the right page. It follows the same recycle-and-bind pattern as
     * MyAdapterLeft, but it uses a different row layout and sets no click handler.
     */
    class MyAdapterRegist extends BaseAdapter {

        private List<IntegralModel> orderOneModels;
        private LayoutInflater inflater;

        public MyAdapterRegist(List<IntegralModel> orderOneModels, Context context) {
            this.orderOneModels = orderOneModels;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return orderOneModels.size();
        }

        @Override
        public IntegralModel getItem(int position) {
            return orderOneModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderRight viewHolderRight;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.order_jifen_right_item, null);
                viewHolderRight = new ViewHolderRight(convertView);
                convertView.setTag(viewHolderRight);
            } else {
                viewHolderRight = (ViewHolderRight) convertView.getTag();
            }
            viewHolderRight.setOrderOneModel(orderOneModels.get(position));
            viewHolderRight.bindView();
            return convertView;
        }
    }

    /**
     * Caches the child views of one right row. As in ViewHolderLeft, the model must be set before
     * bindView.
     */
    class ViewHolderRight {
        //钱 ， 名称，下单时间
        private TextView tv_money, tv_cancel_order;
        private TextView tv_name;
        private ImageView img_1;
        private IntegralModel orderOneModel;
        private TextView tv_time;

        public ViewHolderRight(View view) {
            tv_money = (TextView) view.findViewById(R.id.tv_money);
            tv_cancel_order = (TextView) view.findViewById(R.id.tv_cancel_order);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
            img_1 = (ImageView) view.findViewById(R.id.img_1);
        }

        public void setOrderOneModel(IntegralModel orderOneModel) {
            this.orderOneModel = orderOneModel;
        }

        public void bindView() {
            // In this row layout the tv_cancel_order view holds the tracking-number text rather
            // than a cancel action.
            tv_cancel_order.setText("物流号：" + orderOneModel.getTrack_number());
            // The goal value is shown as a bare number here, without the currency prefix the left
            // row adds.
            tv_money.setText(String.valueOf(orderOneModel.getGoal()));
            Glide.with(getApplicationContext()).load(orderOneModel.getGoods_image())
                    .crossFade()
                    .error(R.drawable.icon_stub)
                    .into(img_1);
            tv_name.setText("物品名称：" + orderOneModel.getGood_name());
            tv_time.setText("兑换时间：" + orderOneModel.getCreatetime());
        }
    }
}
