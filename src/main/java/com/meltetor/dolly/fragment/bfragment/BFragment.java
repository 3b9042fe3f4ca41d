/*
 * Shows the user's profile header and three pages of caught items in a ViewPager, each page a
 * ListView backed by one of three shared DollModel lists. Each list is loaded by a request through
 * DollHttp, and the reply comes back later as an EventBus message that onEvent handles on the main
 * thread: it clears the list, refills it, and calls notifyDataSetChanged on the matching adapter.
 * Checked rows of the first two lists are stored as gid keys in map and maptwo; row taps and the
 * select-all controls change these maps, and the action buttons turn their key sets into string
 * lists that go to the server or to another activity. EventBus registration happens in initView
 * and is undone in onDestroy, so replies reach this fragment only while it exists.
 */
package com.meltetor.dolly.fragment.bfragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.meltetor.dolly.Message.DollMessage;
import com.meltetor.dolly.Message.LoadMessage;
import com.meltetor.dolly.Message.UserMessage;
import com.meltetor.dolly.R;
import com.meltetor.dolly.fragment.bfragment.activity.GoldCoinsActivity;
import com.meltetor.dolly.fragment.bfragment.activity.PayActivity;
import com.meltetor.dolly.http.DollHttp;
import com.meltetor.dolly.http.UserHttp;
import com.meltetor.dolly.model.DollModel;
import com.meltetor.dolly.model.UserModel;
import com.meltetor.dolly.util.SpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One onClick serves every button on the header and on all three page views, told apart by view
 * id.
 */
public class BFragment extends Fragment implements View.OnClickListener {
    private View view;
    private ViewPager viewpager_b;
    private TextView tv_one, tv_two, tv_three;
    private List<View> viewList; // viewpager内的view

    /**
     * True means the next tap on the first select-all control checks every row; each tap flips it.
     * Row taps never change it.
     */
    private boolean isSelectOne = true;
    /**
     * Same toggle as isSelectOne, for the second list and maptwo.
     */
    private boolean isSelectTwo = true;
    /**
     * Read once in initView, with "" as the fallback, and passed unchanged to every request.
     */
    private String uid; //用户ID

    // viewpager的view
    private View layout_b_toreceive;//待领取
    private View layout_b_tobepaid;//未兑换
    private View layout_b_haschange;//已兑换

    // 第一个列表未选中文本和全选按钮
    private TextView tv_all;
    private ImageView img_all;
    //第二个列表全选
    private ImageView img_all_two;
    private TextView tv_all_two;


    // 第一个RelativeLayout和LinearLayout
    private RelativeLayout rl_one;
    private LinearLayout ll_1;

    // 第二个RelativeLayout和LinearLayout
    private RelativeLayout rl_two;
    private LinearLayout ll_2;

    // 第三个RelativeLayout
    private RelativeLayout rl_three;

    // viewpager内的view的去抓娃娃按钮
    private ImageView img_go_catch_one;
    private ImageView img_go_catch_two;
    private ImageView img_go_catch_three;

    // 列表类
    private ListView listview_one;
    private ListView listview_two;
    private ListView listview_three;

    // 网络请求类
    private UserHttp userHttp;
    private DollHttp dollHttp;

    private MyAdapterListViewOne myAdapterListViewOne;
    private MyAdapterTwo myAdapterTwo;
    private MyAdapterThree myAdapterThree;

    // 支付和兑换按钮
    private ImageView img_one, img_two, img_three, img_four;

    // 模型集合
    private List<DollModel> toreceiveList;
    private List<DollModel> tobepaidList;
    private List<DollModel> haschangeList;

    private MyAdapter myAdapter;

    private ImageView img_user;
    private TextView tv_name, tv_number;


    // 临时储存gid
    private HashMap<Long, Integer> map = new HashMap<>();
    /**
     * Checked gids of the second list, with the same key-presence rule as map.
     */
    private HashMap<Long, Integer> maptwo = new HashMap<>();
    /**
     * Copy of the gids sent with order_post. It is needed because the "order_success" reply
     * arrives after the request, and that handler uses this copy to remove the rows and to give
     * the ids to PayActivity.
     */
    private ArrayList<String> gidstemp = new ArrayList<>();
    /**
     * Filled when img_three is tapped and read by the "is_order_success" reply, so it must be a
     * field and not a local.
     */
    private ArrayList<String> gidstwo = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // The inflated view is kept and reused when the fragment's view is created again, so
        // initView, which registers with EventBus and starts all requests, runs only once per
        // fragment instance. Registering the same subscriber twice would throw in EventBus.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_b, container, false);
            initView();

        }
        return view;
    }


    private void initView() {
        // The onEvent handlers use lists and adapters that are created further down in this
        // method, so they depend on those fields being set before any reply is handled.
        EventBus.getDefault().register(this);
        userHttp = new UserHttp();
        uid = SpUtil.getString(getContext(), "uid", "");
        // The reply arrives as a UserMessage in onEventUser, which fills the header.
        userHttp.user_info_post(uid);
        dollHttp = new DollHttp();

        viewpager_b = (ViewPager) view.findViewById(R.id.viewpager_b);

        img_user = (ImageView) view.findViewById(R.id.img_user);
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_number = (TextView) view.findViewById(R.id.tv_number);

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // The pages are inflated with no parent because the pager attaches them itself in
        // MyAdapter.instantiateItem.
        layout_b_toreceive = layoutInflater.inflate(R.layout.layout_b_toreceive, null);
        layout_b_tobepaid = layoutInflater.inflate(R.layout.layout_b_tobepaid, null);
        layout_b_haschange = layoutInflater.inflate(R.layout.layout_b_haschange, null);

        rl_one = (RelativeLayout) layout_b_toreceive.findViewById(R.id.rl_one);
        ll_1 = (LinearLayout) layout_b_toreceive.findViewById(R.id.ll_1);
        img_go_catch_one = (ImageView) layout_b_toreceive.findViewById(R.id.img_go_catch_one);
        img_go_catch_one.setOnClickListener(this);

        rl_two = (RelativeLayout) layout_b_tobepaid.findViewById(R.id.rl_two);
        ll_2 = (LinearLayout) layout_b_tobepaid.findViewById(R.id.ll_2);
        img_go_catch_two = (ImageView) layout_b_tobepaid.findViewById(R.id.img_go_catch_two);
        img_go_catch_two.setOnClickListener(this);

        rl_three = (RelativeLayout) layout_b_haschange.findViewById(R.id.rl_three);
        img_go_catch_three = (ImageView) layout_b_haschange.findViewById(R.id.img_go_catch_three);
        img_go_catch_three.setOnClickListener(this);

        // The order of this list sets the page indices 0, 1 and 2 that the tv_one..tv_three clicks
        // and setPrimaryItem depend on.
        viewList = new ArrayList<>();
        viewList.add(layout_b_toreceive);
        viewList.add(layout_b_tobepaid);
        viewList.add(layout_b_haschange);

        myAdapter = new MyAdapter();

        viewpager_b.setAdapter(myAdapter);

        tv_one = (TextView) view.findViewById(R.id.tv_one);
        tv_two = (TextView) view.findViewById(R.id.tv_two);
        tv_three = (TextView) view.findViewById(R.id.tv_three);

        tv_one.setOnClickListener(this);
        tv_two.setOnClickListener(this);
        tv_three.setOnClickListener(this);
        // Each viewX method creates its list before it creates the adapter and binds that same
        // list instance to the adapter. The handlers only clear and addAll this instance and never
        // replace it.
        viewOne();
        viewTwo();
        viewThree();
    }

    private void viewThree() {
        haschangeList = new ArrayList<>();
        // The reply is handled as "exchange_success" in onEvent.
        dollHttp.exchange_post(uid);
        myAdapterThree = new MyAdapterThree(haschangeList, getContext());
        listview_three = (ListView) layout_b_haschange.findViewById(R.id.listview_three);
        listview_three.setAdapter(myAdapterThree);
    }

    private void viewTwo() {
        tobepaidList = new ArrayList<>();
        // The reply is handled as "tobepaid_success" in onEvent, which also drops any selection
        // held in maptwo.
        dollHttp.tobepaid_post(uid);
        img_three = (ImageView) layout_b_tobepaid.findViewById(R.id.img_three);
        img_four = (ImageView) layout_b_tobepaid.findViewById(R.id.img_four);
        img_all_two = (ImageView) layout_b_tobepaid.findViewById(R.id.img_all_two);
        tv_all_two = (TextView) layout_b_tobepaid.findViewById(R.id.tv_all_two);
        img_three.setOnClickListener(this);
        img_four.setOnClickListener(this);
        img_all_two.setOnClickListener(this);
        tv_all_two.setOnClickListener(this);
        listview_two = (ListView) layout_b_tobepaid.findViewById(R.id.listview_two);
        myAdapterTwo = new MyAdapterTwo(tobepaidList, getContext());
        listview_two.setAdapter(myAdapterTwo);
    }

    private void viewOne() {
        toreceiveList = new ArrayList<>();
        // The reply is handled as "to_doll_success" in onEvent.
        dollHttp.to_receive_post(uid);
        tv_all = (TextView) layout_b_toreceive.findViewById(R.id.tv_all);
        tv_all.setOnClickListener(this);
        img_all = (ImageView) layout_b_toreceive.findViewById(R.id.img_all);
        img_all.setOnClickListener(this);
        listview_one = (ListView) layout_b_toreceive.findViewById(R.id.listview_one);
        myAdapterListViewOne = new MyAdapterListViewOne(toreceiveList, getContext());
        listview_one.setAdapter(myAdapterListViewOne);
        img_one = (ImageView) layout_b_toreceive.findViewById(R.id.img_one);
        img_two = (ImageView) layout_b_toreceive.findViewById(R.id.img_two);
        img_one.setOnClickListener(this);
        img_two.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_all:
            case R.id.tv_all:
                // Example: with rows whose gids are 5, 7 and 9, the first tap leaves map holding
                // {5, 7, 9} and every checkbox ticked. The next tap empties map and clears all the
                // checkboxes.
                if (isSelectOne) {//全选
                    img_all.setBackgroundResource(R.drawable.selectyellor);
                    isSelectOne = false;
                    // 将所有Item都已选中
                    map.clear();
                    if (toreceiveList != null && toreceiveList.size() != 0) {
                        for (int i = 0; i < toreceiveList.size(); i++) {
                            map.put(toreceiveList.get(i).getGid(), 100);
                        }
                    }
                    // The refresh makes getView run again, and getView reads each checkbox state
                    // from map.
                    myAdapterListViewOne.notifyDataSetChanged();
                } else {//全不选
                    img_all.setBackgroundResource(R.drawable.selectwhite);
                    isSelectOne = true;
                    map.clear(); //map集合一清空，listview的Item都未选中
                    myAdapterListViewOne.notifyDataSetChanged();
                }
                break;
            case R.id.img_all_two:
            case R.id.tv_all_two:
                if (isSelectTwo) {
                    img_all_two.setBackgroundResource(R.drawable.selectyellor);
                    isSelectTwo = false;
                    //将所有Item都已选中
                    maptwo.clear();
                    if (tobepaidList != null && tobepaidList.size() != 0) {
                        for (int i = 0; i < tobepaidList.size(); i++) {
                            maptwo.put(tobepaidList.get(i).getGid(), 100);
                        }
                    }
                    myAdapterTwo.notifyDataSetChanged();
                } else {//全不选
                    img_all_two.setBackgroundResource(R.drawable.selectwhite);
                    isSelectTwo = true;
                    maptwo.clear(); //map集合一清空，listview的Item都未选中
                    myAdapterTwo.notifyDataSetChanged();
                }
                break;
            case R.id.img_one: //支付
                // 限制，防止连续点击
                img_one.setEnabled(false);

                ArrayList<String> gids = new ArrayList<>();
                // HashMap key order is not the list order, so the gids may be sent in any order.
                Iterator<Long> iterator = map.keySet().iterator();
                while (iterator.hasNext()) {
                    gids.add(String.valueOf(iterator.next()));
                }
                if (gids != null && gids.size() != 0) {
                    // ArrayList.toString gives a bracketed, comma-separated text, for example "[5,
                    // 7]", and that text is sent as a single parameter.
                    dollHttp.order_post(uid, gids.toString());
                    //给临时的集合赋值
                    gidstemp.clear();
                    gidstemp.addAll(gids);
                } else {
                    img_one.setEnabled(true);
                    Toast.makeText(getContext(), "亲，您没有订单哦!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.img_two: //免费兑换
                //1.将选中的gids添加到集合中
                ArrayList<String> gids2 = new ArrayList<>();
                Iterator<Long> iterator1 = map.keySet().iterator();
                while (iterator1.hasNext()) {
                    gids2.add(String.valueOf(iterator1.next()));
                }

                if (gids2 != null && gids2.size() != 0) {//2.判断是否为空...
                    Intent intent = new Intent(getContext(), GoldCoinsActivity.class);
                    intent.putStringArrayListExtra("listgid", gids2);
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), "亲，您没有订单哦!", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.img_three://更新的gids是否有订单-->支付
                // Cleared and refilled in place, because the "is_order_success" handler passes
                // this same list to PayActivity.
                gidstwo.clear();
                Iterator<Long> iteratortwo = maptwo.keySet().iterator();
                while (iteratortwo.hasNext()) {
                    gidstwo.add(String.valueOf(iteratortwo.next()));
                }
                if (gidstwo != null && gidstwo.size() != 0) {//2.判断是否为空...
                    // The reply comes back as "is_order_success" or "is_order_error" and decides
                    // whether PayActivity is opened or both lists are reloaded.
                    dollHttp.is_order_post(uid, gidstwo.toString());
                } else {
                    Toast.makeText(getContext(), "亲，您没有订单哦!", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.img_four://批量清分
                // 1.将gids从集合中取出
                ArrayList<String> gidsthree = new ArrayList<>();
                Iterator<Long> iteratorthree = maptwo.keySet().iterator();
                while (iteratorthree.hasNext()) {
                    gidsthree.add(String.valueOf(iteratorthree.next()));
                }
                if (gidsthree != null && gidsthree.size() != 0) {//2.判断是否为空...
                    // On "clean_order_success", the selection is cleared and both the first and
                    // second lists are fetched again.
                    dollHttp.clean_order_post(uid, gidsthree.toString());
                } else {
                    Toast.makeText(getContext(), "亲，您没有订单哦!", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.img_go_catch_one:
            case R.id.img_go_catch_two:
            case R.id.img_go_catch_three: //去抓娃娃
                // Posts a LoadMessage with a fixed msg string for other subscribers to handle.
                // This fragment's own handlers do not receive LoadMessage.
                LoadMessage messagetiao = new LoadMessage<>();
                messagetiao.msg = "tiaozuang_zero";
                EventBus.getDefault().post(messagetiao);
                break;
            case R.id.tv_one://控制viewpager
                // This tab highlighting is repeated in MyAdapter.setPrimaryItem, which also runs
                // when the user swipes, so the two blocks must stay the same.
                tv_one.setBackgroundResource(R.drawable.b_left_title_bg);
                tv_two.setBackgroundColor(Color.parseColor("#ffffffff"));
                tv_three.setBackgroundResource(R.drawable.b_right_title_bg_white);
                viewpager_b.setCurrentItem(0);
                break;
            case R.id.tv_two:
                tv_one.setBackgroundResource(R.drawable.b_left_title_bg_white);
                tv_two.setBackgroundColor(Color.parseColor("#ffee00"));
                tv_three.setBackgroundResource(R.drawable.b_right_title_bg_white);
                viewpager_b.setCurrentItem(1);
                break;
            case R.id.tv_three:
                tv_one.setBackgroundResource(R.drawable.b_left_title_bg_white);
                tv_two.setBackgroundColor(Color.parseColor("#ffffffff"));
                tv_three.setBackgroundResource(R.drawable.b_right_title_bg);
                viewpager_b.setCurrentItem(2);
                break;
            default:
                break;
        }
    }


    /**
     * Serves the three views that were inflated ahead of time. instantiateItem attaches a view and
     * returns that view as its key, and isViewFromObject matches keys by identity.
     */
    class MyAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view. It stays in viewList and is attached again when the page
            // comes back.
            container.removeView(viewList.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewList.get(position));
            return viewList.get(position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The ViewPager calls this for the current page whenever it updates, including after
            // swipes, so the tab backgrounds follow both swipes and taps.
            super.setPrimaryItem(container, position, object);

            switch (position) {
                case 0:
                    tv_one.setBackgroundResource(R.drawable.b_left_title_bg);
                    tv_two.setBackgroundColor(Color.parseColor("#ffffffff"));
                    tv_three.setBackgroundResource(R.drawable.b_right_title_bg_white);
                    break;
                case 1:
                    tv_one.setBackgroundResource(R.drawable.b_left_title_bg_white);
                    tv_two.setBackgroundColor(Color.parseColor("#ffee00"));
                    tv_three.setBackgroundResource(R.drawable.b_right_title_bg_white);
                    break;
                case 2:
                    tv_one.setBackgroundResource(R.drawable.b_left_title_bg_white);
                    tv_two.setBackgroundColor(Color.parseColor("#ffffffff"));
                    tv_three.setBackgroundResource(R.drawable.b_right_title_bg);
                    break;
            }

        }
    }


    // 网络请求返回数据-->刷新UI界面
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DollMessage dollMessage) {
        // A switch on a String throws NullPointerException when msg is null. Message strings not
        // listed here fall through to default and do nothing.
        switch (dollMessage.msg) {
            // 待领取列表请求成功
            case "to_doll_success":
                // 判断各View显示与隐藏
                toreceiveList.clear();
                // An unchecked cast: data is assumed to be a list of DollModel, and other contents
                // fail later, when elements are read.
                List<DollModel> list = (List<DollModel>) dollMessage.data;
                if (list != null && list.size() != 0) {
                    toreceiveList.addAll(list);
                    ll_1.setVisibility(View.VISIBLE);
                    rl_one.setVisibility(View.GONE);
                } else {
                    ll_1.setVisibility(View.GONE);
                    rl_one.setVisibility(View.VISIBLE);
                }
                myAdapterListViewOne.notifyDataSetChanged();

                break;
            case "to_doll_error":
                Log.v("TAG", "服务器异常...");
                break;
            // 下单成功
            case "order_success":
                //1.将请求成功的gids从模型中除去
                for (int i = 0; i < gidstemp.size(); i++) {
                    for (int k = 0; k < toreceiveList.size(); k++) {
                        if (gidstemp.get(i).equals(String.valueOf(toreceiveList.get(k).getGid()))) {
                            toreceiveList.remove(toreceiveList.get(k));
                        }
                    }
                }
                // 跳到支付页面,传入订单ID（gid）
                Intent intent = new Intent(getContext(), PayActivity.class);
                // The ids are taken from gidstemp, because map is emptied a few lines below.
                intent.putStringArrayListExtra("listgid", gidstemp);
                startActivity(intent);

                // 恢复按钮可点击
                img_one.setEnabled(true);
                // 清空集合,刷新listview
                map.clear();
                myAdapterListViewOne.notifyDataSetChanged();
                // Requests the second list again. Its reply replaces tobepaidList and clears
                // maptwo.
                dollHttp.tobepaid_post(uid);
                break;
            case "order_error":
                // On failure the selection is dropped and the pay button works again. The rows
                // stay in the list, because they are removed only on success.
                map.clear();
                myAdapterListViewOne.notifyDataSetChanged();
                img_one.setEnabled(true);
                Toast.makeText(getContext(), "亲，超过七天只能兑换金币哦!", Toast.LENGTH_SHORT).show();
                break;
            //未兑换请求成功
            case "tobepaid_success":
                //1。清空数据
                maptwo.clear();
                tobepaidList.clear();
                // 2.判断是否为空
                List<DollModel> list2 = (List<DollModel>) dollMessage.data;
                if (list2 != null && list2.size() != 0) {
                    tobepaidList.addAll(list2);
                    rl_two.setVisibility(View.GONE);
                    ll_2.setVisibility(View.VISIBLE);
                } else {
                    rl_two.setVisibility(View.VISIBLE);
                    ll_2.setVisibility(View.GONE);
                }
                myAdapterTwo.notifyDataSetChanged();

                break;
            //批量清分请求成功
            case "clean_order_success":
                // Clears the second selection and reloads the first and second lists. Their own
                // replies then rebuild the visible rows.
                maptwo.clear();
                dollHttp.tobepaid_post(uid);
                dollHttp.to_receive_post(uid);
                break;
            // 已兑换
            case "exchange_success":
                // Unlike the other two pages, this page only switches the rl_three placeholder; it
                // has no ll_ container to toggle.
                haschangeList.clear();
                List<DollModel> listthree = (List<DollModel>) dollMessage.data;
                if (listthree != null && listthree.size() != 0) {
                    haschangeList.addAll(listthree);
                    rl_three.setVisibility(View.GONE);
                } else {
                    rl_three.setVisibility(View.VISIBLE);
                }
                myAdapterThree.notifyDataSetChanged();
                break;
            case "notice_success":
                // Clears the first selection and reloads the first and third lists.
                map.clear();
                dollHttp.to_receive_post(uid);
                dollHttp.exchange_post(uid);
                break;
            case "is_order_success":
                Intent intento = new Intent(getContext(), PayActivity.class);
                // Holds the gids collected when img_three was last tapped.
                intento.putStringArrayListExtra("listgid", gidstwo);
                startActivity(intento);
                break;
            case "is_order_error":
                Toast.makeText(getContext(), "此订单已过期，只能兑换金币", Toast.LENGTH_SHORT).show();
                // After the warning, both the second and first lists are reloaded so they match
                // the server.
                dollHttp.tobepaid_post(uid);
                dollHttp.to_receive_post(uid);
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUser(UserMessage userMessage) {
        UserModel userModel;
        switch (userMessage.msg) {
            case "user_error":
                Log.v("TAG", "服务器异常...");
                break;
            case "user_success":
                // Assumes data is a UserModel when msg is "user_success".
                userModel = (UserModel) userMessage.data;
                initUser(userModel);
                break;
            default:
                break;
        }
    }

    private void initUser(UserModel userModel) {
        // The cover is loaded as a bitmap, and icon_stub is shown if loading fails.
        Glide.with(getContext()).load(userModel.getCover()).asBitmap()
                .error(R.drawable.icon_stub).into(img_user);
        tv_name.setText(String.valueOf(userModel.getNickname()));
        tv_number.setText("共抓" + String.valueOf(userModel.getGrab_sum()) + "次");
    }

    /**
     * 待领取的listview
     */
    class MyAdapterListViewOne extends BaseAdapter {
        /**
         * The same instance as the fragment's toreceiveList, so an onEvent clear and addAll shows
         * up after notifyDataSetChanged.
         */
        private List<DollModel> toreceiveList;
        private LayoutInflater inflater;

        public MyAdapterListViewOne(List<DollModel> toreceiveList, Context context) {
            this.toreceiveList = toreceiveList;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return toreceiveList.size();
        }

        @Override
        public DollModel getItem(int position) {
            return toreceiveList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The gid serves as the row id, matching the keys used in map.
            return toreceiveList.get(position).getGid();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolderOne viewHolderOne;
            if (convertView == null) {
                // Row views are reused, so the ViewHolder saved in the tag lets a reused view skip
                // the findViewById calls.
                convertView = inflater.inflate(R.layout.b_one_listview_item, null);
                viewHolderOne = new ViewHolderOne(convertView);
                convertView.setTag(viewHolderOne);
            } else {
                viewHolderOne = (ViewHolderOne) convertView.getTag();
            }
            // The checked state is set from map on every bind. A reused row would otherwise keep
            // the tick of the item it showed before.
            viewHolderOne.box_select.setChecked(map.get(toreceiveList.get(position).getGid()) != null);
            viewHolderOne.setDollModel(toreceiveList.get(position));
            viewHolderOne.bindView();
            // A new listener is attached on every bind, so the captured position always belongs to
            // the item this view shows now. A tap adds the gid to map or removes it.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (map.get(toreceiveList.get(position).getGid()) == null) {
                        map.put(toreceiveList.get(position).getGid(), 100);
                    } else {
                        map.remove(toreceiveList.get(position).getGid());
                    }
                    // A full refresh runs getView again, which redraws the checkbox from map.
                    myAdapterListViewOne.notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

    // 待领取和未兑换的listview的Item视图
    class ViewHolderOne {
        private DollModel dollModel;
        private TextView tv_name, tv_time;
        private ImageView img_user;
        public CheckBox box_select;

        public ViewHolderOne(View view) {
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
            img_user = (ImageView) view.findViewById(R.id.img_user);
            box_select = (CheckBox) view.findViewById(R.id.box_select);
        }

        public void setDollModel(DollModel dollModel) {
            this.dollModel = dollModel;
        }

        /**
         * setDollModel must be called first; with no model set, the getters here would throw
         * NullPointerException.
         */
        public void bindView() {
            tv_name.setText("物品名称：" + dollModel.getName());
            tv_time.setText("抓获时间：" + dollModel.getCreatetime());
            Glide.with(getContext()).load(dollModel.getCover())
                    .crossFade()
                    .error(R.drawable.icon_stub)
                    .into(img_user);
        }
    }


    /**
     * 未兑换
     */
    class MyAdapterTwo extends BaseAdapter {
        /**
         * Despite its name, this field holds the fragment's tobepaidList, which was passed in by
         * viewTwo.
         */
        private List<DollModel> toreceiveList;
        private LayoutInflater inflater;

        public MyAdapterTwo(List<DollModel> toreceiveList, Context context) {
            this.toreceiveList = toreceiveList;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return toreceiveList.size();
        }

        @Override
        public DollModel getItem(int position) {
            return toreceiveList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return toreceiveList.get(position).getGid();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolderOne viewHolderOne;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.b_one_listview_item, null);
                viewHolderOne = new ViewHolderOne(convertView);
                convertView.setTag(viewHolderOne);
            } else {
                viewHolderOne = (ViewHolderOne) convertView.getTag();
            }
            // Reads maptwo, not map, so the two pages keep separate selections for the same gid.
            viewHolderOne.box_select.setChecked(maptwo.get(toreceiveList.get(position).getGid()) != null);
            viewHolderOne.setDollModel(toreceiveList.get(position));
            viewHolderOne.bindView();
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap adds the gid to maptwo or removes it, and img_three and img_four act
                    // on that set.
                    if (maptwo.get(toreceiveList.get(position).getGid()) == null) {
                        maptwo.put(toreceiveList.get(position).getGid(), 100);
                    } else {
                        maptwo.remove(toreceiveList.get(position).getGid());
                    }
                    myAdapterTwo.notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

    /**
     * 已兑换
     */
    class MyAdapterThree extends BaseAdapter {
        private List<DollModel> haschangeList;
        private LayoutInflater inflater;

        public MyAdapterThree(List<DollModel> haschangeList, Context context) {
            this.haschangeList = haschangeList;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return haschangeList.size();
        }

        @Override
        public DollModel getItem(int position) {
            return haschangeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return haschangeList.get(position).getGid();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderThree viewHolderThree;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.b_three_listview_item, null);
                viewHolderThree = new ViewHolderThree(convertView);
                convertView.setTag(viewHolderThree);
            } else {
                viewHolderThree = (ViewHolderThree) convertView.getTag();
            }
            // Exchanged rows have no checkbox or click listener, so this page keeps no selection.
            viewHolderThree.setDollModel(haschangeList.get(position));
            viewHolderThree.bindView();
            return convertView;
        }
    }

    class ViewHolderThree {
        private DollModel dollModel;
        private TextView tv_name, tv_time, tv_money;
        private ImageView img_user;

        public ViewHolderThree(View view) {
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
            tv_money = (TextView) view.findViewById(R.id.tv_money);
            img_user = (ImageView) view.findViewById(R.id.img_user);
        }

        public void setDollModel(DollModel dollModel) {
            this.dollModel = dollModel;
        }

        public void bindView() {
            // Shows the item name, the exchange time and the gold amount returned by getGold.
            tv_name.setText(dollModel.getName() + "兑换为金币:");
            tv_time.setText("兑换时间：" + dollModel.getCreatetime());
            tv_money.setText(String.valueOf(dollModel.getGold()));
            Glide.with(getContext()).load(dollModel.getCover())
                    .crossFade()
                    .error(R.drawable.icon_stub)
                    .into(img_user);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in initView. It happens in onDestroy and not in
        // onDestroyView, so replies keep updating the cached view while the fragment instance is
        // alive.
        EventBus.getDefault().unregister(this);
    }

}
