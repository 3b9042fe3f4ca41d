/*
 * Shows a user's orders on two swipeable pages, each with a list of orders whose rows nest a list
 * of that order's goods. initView fires two OrderHttp requests for the stored uid, then builds the
 * pager and both order lists. Replies arrive later as OrderMessage events on the main thread,
 * where onEvent refills the matching list in place and notifies its adapter. Both tab labels and
 * pager swipes move between the pages, and both restyle the tabs. The activity is on the EventBus
 * from onCreate until onDestroy, and both lists exist once onCreate returns.
 */
package com.meltetor.dolly.fragment.dfragment.activity;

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
import com.meltetor.dolly.Message.OrderMessage;
import com.meltetor.dolly.R;
import com.meltetor.dolly.SystemBarTintManager;
import com.meltetor.dolly.http.OrderHttp;
import com.meltetor.dolly.model.DollModel;
import com.meltetor.dolly.model.OrderOneModel;
import com.meltetor.dolly.util.SpUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrderActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Log tag for this screen; only the server-error branch of onEvent logs with it.
     */
    private static final String TAG = "OrderActivity";
    private ImageView img_back;
    private TextView tv_one, tv_two;
    private ViewPager viewpager_d;
    private View view1, view2;
    /**
     * The two prebuilt pages. An index in this list is the pager position: 0 is the left page and
     * 1 is the right page.
     */
    private List<View> viewList;
    private MyAdapter myAdapter;
    private MyAdapterLeft myAdapterLeft;
    private MyAdapterRegist myAdapterRight;
    private ListView listview_left, listview_right;

    /**
     * Read from shared preferences, defaulting to an empty string if nothing was saved, and sent
     * with both order requests.
     */
    private String uid;
    private OrderHttp orderHttp;
    /**
     * Backing list for the left page, handed to MyAdapterLeft by reference, so onEvent must change
     * it in place rather than replace it.
     */
    private List<OrderOneModel> orderOneModels;
    /**
     * Same role for the right page with MyAdapterRegist, but created in initTwo rather than
     * initView.
     */
    private List<OrderOneModel> orderTwoModels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_TRANSLUCENT_STATUS only exists from API 19, so the status bar is made translucent
        // and tinted only there.
        if (Build.VERSION.SDK_INT >= 19) {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.home_tab_bg);//通知栏所需颜色
        }
        setContentView(R.layout.activity_order);
        // Must be loaded before initView, because the requests sent there read it.
        uid = SpUtil.getString(getApplicationContext(), "uid", "");
        // Registration comes before the requests are sent so their replies can reach onEvent, and
        // it is undone in onDestroy.
        EventBus.getDefault().register(this);
        initView();
    }

    private void initView() {
        orderHttp = new OrderHttp();
        // The two calls differ only in the second argument; their results come back through
        // onEvent, not as return values.
        orderHttp.to_order_post(uid, "1");
        orderHttp.to_order_post(uid, "2");
        // Created after the requests are fired, so onEvent depends on replies arriving only after
        // onCreate has finished.
        orderOneModels = new ArrayList<>();
        img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setOnClickListener(this); //返回键
        tv_one = (TextView) findViewById(R.id.tv_one);
        tv_two = (TextView) findViewById(R.id.tv_two);
        tv_one.setOnClickListener(this);
        tv_two.setOnClickListener(this);
        //viewpager init
        viewpager_d = (ViewPager) findViewById(R.id.viewpager_d);
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        // Inflated with no parent, because the pager adds each page to its own container in
        // instantiateItem.
        view1 = inflater.inflate(R.layout.order_d_left, null);
        view2 = inflater.inflate(R.layout.order_d_right, null);
        viewList = new ArrayList<>();
        viewList.add(view1);
        viewList.add(view2);
        myAdapter = new MyAdapter();
        //bind
        viewpager_d.setAdapter(myAdapter);
        // Both list setups look up their ListView inside the inflated pages, so they must run
        // after view1 and view2 exist.
        initOne();
        initTwo();
    }

    private void initOne() {
        listview_left = (ListView) view1.findViewById(R.id.listview_left);
        //listview bind
        myAdapterLeft = new MyAdapterLeft(orderOneModels, getApplicationContext());
        listview_left.setAdapter(myAdapterLeft);
    }

    private void initTwo() {
        orderTwoModels = new ArrayList<>();
        listview_right = (ListView) view2.findViewById(R.id.listview_right);
        myAdapterRight = new MyAdapterRegist(orderTwoModels,getApplicationContext());
        listview_right.setAdapter(myAdapterRight);
    }
    //http back
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderMessage message) {
        switch (message.msg) {
            case "cargo_order_error":
                Log.v(TAG, "服务器异常...");
                break;
            case "cargo_order_success":
                orderOneModels.clear();
                orderOneModels.addAll((List<OrderOneModel>) message.data);
                myAdapterLeft.notifyDataSetChanged();
                break;
            case "cargo_order_to_success":
                orderTwoModels.clear();
                orderTwoModels.addAll((List<OrderOneModel>) message.data);
                myAdapterRight.notifyDataSetChanged();
                break;
        }

    }


    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Sets or clears only this one bit and leaves the other window flags alone; the change
        // takes effect when the params are passed back through setAttributes.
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
        // A tab click switches the page and restyles both tabs at once. setPrimaryItem applies the
        // same styles when the user swipes instead.
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.tv_one:
                viewpager_d.setCurrentItem(0); //切换到第一页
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


    /**
     * Serves the two prebuilt pages. instantiateItem returns the page view itself as the key, so
     * isViewFromObject is a plain identity check.
     */
    class MyAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the page from the pager and keeps it in viewList, so instantiateItem
            // can add the same view again later.
            container.removeView(viewList.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            container.addView(viewList.get(position));
            return viewList.get(position);
        }

        /**
         * The pager calls this whenever it settles on a primary page, so the tab highlight follows
         * swipes. With two pages, only positions 0 and 1 reach the switch.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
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
     * One row per order on the left page. It reads the activity's list directly, so
     * notifyDataSetChanged in onEvent is enough to show new data.
     */
    class MyAdapterLeft extends BaseAdapter {
        private LayoutInflater inflater;
        private List<OrderOneModel> orderOneModels;
        public MyAdapterLeft(List<OrderOneModel> orderOneModels, Context context){
            this.orderOneModels = orderOneModels;
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return orderOneModels.size();
        }

        @Override
        public OrderOneModel getItem(int position) {
            return orderOneModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderLeft viewHolderLeft = null;
            // A new row is inflated once and its holder stored in the tag. A recycled row reuses
            // that holder and is rebound to the new position.
            if (convertView == null){
                convertView = inflater.inflate(R.layout.order_d_left_item,null);
                viewHolderLeft = new ViewHolderLeft(convertView);
                convertView.setTag(viewHolderLeft);
            } else {
                viewHolderLeft = (ViewHolderLeft) convertView.getTag();
            }
            viewHolderLeft.setOrderOneModel(orderOneModels.get(position));
            viewHolderLeft.bindView();
            //cancel order listener
            viewHolderLeft.tv_cancel_order.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(OrderActivity.this,"亲，不能取消订单噢!",Toast.LENGTH_SHORT).show();
                }
            });
            return convertView;
        }
    }

    /**
     * Same pattern as MyAdapterLeft, but it uses the right row layout and attaches no click
     * listener to tv_cancel_order.
     */
    class MyAdapterRegist extends BaseAdapter {
        private LayoutInflater inflater;
        private List<OrderOneModel> orderOneModels;
        public MyAdapterRegist(List<OrderOneModel> orderOneModels, Context context){
            this.orderOneModels = orderOneModels;
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return orderOneModels.size();
        }

        @Override
        public OrderOneModel getItem(int position) {
            return orderOneModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderRight viewHolderRight = null;
            if (convertView == null){
                convertView = inflater.inflate(R.layout.order_d_right_item,null);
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
     * Caches one left row's subviews. setOrderOneModel must come before bindView, because bindView
     * reads the stored model. tv_cancel_order is public so the adapter can attach its listener.
     */
    class ViewHolderLeft{
        private ListView listview_left_two;
        private TextView tv_money, tv_count;
        public TextView tv_cancel_order;

        private OrderOneModel orderOneModel;

        public ViewHolderLeft(View view){
            listview_left_two = (ListView) view.findViewById(R.id.listview_left_two);
            tv_money = (TextView) view.findViewById(R.id.tv_money);
            tv_count = (TextView) view.findViewById(R.id.tv_count);
            tv_cancel_order = (TextView) view.findViewById(R.id.tv_cancel_order);
        }

        public void setOrderOneModel(OrderOneModel orderOneModel){
            this.orderOneModel = orderOneModel;
        }

        public void bindView(){
            // For example, money 25 shows as "￥ 25", and number 3 gives "共3 件商品 运费：".
            tv_money.setText("￥ "+String.valueOf(orderOneModel.getMoney()));
            tv_count.setText("共"+String.valueOf(orderOneModel.getNumber())+" 件商品 运费：");
            //bind listview
            listview_left_two.setAdapter(new MyAdapterLeftTwo(orderOneModel.getGoods(),getApplicationContext()));

        }
    }

    class ViewHolderRight{
        private TextView tv_money, tv_count, tv_cancel_order;
        private ListView listview_right_two;
        private OrderOneModel orderOneModel;
        public ViewHolderRight(View view){
            listview_right_two = (ListView) view.findViewById(R.id.listview_right_two);
            tv_money = (TextView) view.findViewById(R.id.tv_money);
            tv_count = (TextView) view.findViewById(R.id.tv_count);
            tv_cancel_order = (TextView) view.findViewById(R.id.tv_cancel_order);
        }
        public void setOrderOneModel(OrderOneModel orderOneModel){
            this.orderOneModel = orderOneModel;
        }
        public void bindView(){

            // On this page the view shows the track and the track number joined by a full-width
            // colon, for example "A：123".
            tv_cancel_order.setText(orderOneModel.getTrack()+"："+orderOneModel.getTrack_number());
            tv_money.setText("￥ "+String.valueOf(orderOneModel.getMoney()));
            tv_count.setText("共"+String.valueOf(orderOneModel.getNumber())+" 件商品 运费：");

            // The right page reuses the same goods adapter as the left page.
            listview_right_two.setAdapter(new MyAdapterLeftTwo(orderOneModel.getGoods(),getApplicationContext()));

        }
    }

    /**
     * Lists the goods of one order. ViewHolderLeft and ViewHolderRight both create it with the
     * order's goods list.
     */
    class MyAdapterLeftTwo extends BaseAdapter{
        private List<DollModel> dollModels;
        private LayoutInflater inflater;

        public MyAdapterLeftTwo(List<DollModel> dollModels, Context context){
            this.dollModels = dollModels;
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return dollModels.size();
        }

        @Override
        public DollModel getItem(int position) {
            return dollModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHodelTwo viewHodelTwo = null;
            // Same holder-in-tag recycling as the order rows.
            if (convertView == null){
                convertView = inflater.inflate(R.layout.listview_left_two_item,null);
                viewHodelTwo = new ViewHodelTwo(convertView);
                convertView.setTag(viewHodelTwo);
            } else {
                viewHodelTwo = (ViewHodelTwo) convertView.getTag();
            }
            viewHodelTwo.setDollModel(dollModels.get(position));
            viewHodelTwo.bindView();

            return convertView;
        }
    }

    /**
     * Caches one goods row's image and text views. setDollModel must be called before bindView.
     */
    class ViewHodelTwo{
        private ImageView img_1;
        private TextView tv_name, tv_time;
        private DollModel dollModel;

        public ViewHodelTwo(View view){
            img_1 = (ImageView) view.findViewById(R.id.img_1);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
        }
        public void setDollModel(DollModel dollModel){
            this.dollModel = dollModel;
        }
        public void bindView(){
            //img bind
            Glide.with(getApplicationContext()).load(dollModel.getCover()).crossFade().error(R.drawable.icon_stub).into(img_1);
            tv_name.setText("物品名称："+dollModel.getName());
            // Prefixes the goods name and the creation time with fixed labels.
            tv_time.setText("抓获名称："+dollModel.getCreatetime());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the bus from holding the finished activity or sending it further
        // order replies.
        EventBus.getDefault().unregister(this);
    }
}
