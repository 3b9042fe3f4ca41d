/*
 * Shows a grid of items for the title passed in the fragment's arguments, fetched 16 at a time,
 * above a banner carousel. onCreateView registers with EventBus and builds the view once, and
 * initView wires the widgets and asks for banner images. virtulHttp then starts the first list
 * request off the main thread and, after a pause, posts to the network handler, which either
 * attaches the adapter or shows an empty or error state. Replies arrive as HomeMessage and
 * ImageMessage events on the main thread and fill the homeModels list, which MyAdapter reads by
 * reference. Pull-up loading moves the offset on by 16 while it stays below the total that the
 * server reports.
 */
package com.meltetor.dolly.fragment.afragment.tab;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.meltetor.dolly.LandingActivity;
import com.meltetor.dolly.Message.HomeMessage;
import com.meltetor.dolly.Message.ImageMessage;
import com.meltetor.dolly.R;
import com.meltetor.dolly.WebViewActivity;
import com.meltetor.dolly.fragment.afragment.activity.CatchDetailActivity;
import com.meltetor.dolly.fragment.afragment.activity.CatchTopActivity;
import com.meltetor.dolly.fragment.dfragment.activity.InviteFriendsCodeActivity;
import com.meltetor.dolly.http.HomePageHttp;
import com.meltetor.dolly.http.ShareHttp;
import com.meltetor.dolly.model.HomeModel;
import com.meltetor.dolly.model.ImageModel;
import com.meltetor.dolly.util.SpUtil;
import com.meltetor.dolly.view.EmptyLayout;
import com.meltetor.dolly.view.PullToRefreshLayout;
import com.zhouwei.mzbanner.MZBannerView;
import com.zhouwei.mzbanner.holder.MZHolderCreator;
import com.zhouwei.mzbanner.holder.MZViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as both refresh and load-more listener for the PullToRefreshLayout in this layout.
 */
public class ANoviceFragment extends Fragment implements PullToRefreshLayout.OnRefreshListener {

    private static final String TAG = "ANoviceFragment";
    private View view;
    private PullToRefreshLayout pullToRefreshLayout;
    private GridView all_gradview;
    private EmptyLayout empty_view;
    private MyAdapter myAdapter;
    /**
     * The same list object is passed to MyAdapter, so event handlers must change it in place for
     * the grid to see new rows.
     */
    private List<HomeModel> homeModels;
    /**
     * Total item count from the latest reply (message.cont); onLoadMore stops asking for pages
     * once the offset reaches it.
     */
    private int count;
    private Typeface typeface;
    private Random random = new Random();
    //参数中传入的标题
    private String title;
    private String uid;

    private HomePageHttp homePageHttp;
    private ShareHttp http = new ShareHttp();

    private MZBannerView mMZBannerView;
    private List<ImageModel> imageList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Caching the view means a second onCreateView returns the old layout and skips
        // registering again, since EventBus throws if one subscriber registers twice.
        if (view == null) {
            EventBus.getDefault().register(this);
            view = inflater.inflate(R.layout.fragment_anovice, container, false);
            Bundle bundle = getArguments();
            // Falls back to "0" when no uid is stored; this value goes with every list request.
            uid  = SpUtil.getString(getContext() ,"uid" ,"0");
            // The fragment must be created with an arguments bundle; a null bundle would throw
            // here.
            title = bundle.getString("title");
            initView();
            virtulHttp();
        }

        return view;
    }

    private void initView() {
        // Loaded before any grid cell exists, because each ViewHodel applies it to the price text
        // when it is built.
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/timefont.TTF");

        homePageHttp = new HomePageHttp();
        pullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.refresh_view);
        pullToRefreshLayout.setOnRefreshListener(this);
        all_gradview = (GridView) view.findViewById(R.id.all_gradview);

        empty_view = (EmptyLayout) view.findViewById(R.id.empty_view);
        empty_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                virtulHttp();
            }
        });

        // The banner reply comes back as an ImageMessage handled by onEventImage, not as a return
        // value.
        http.imageBanner();
        mMZBannerView = (MZBannerView) view.findViewById(R.id.my_banner);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventImage(ImageMessage message) {
        // Only these two message strings are handled; any other ImageMessage is ignored.
        switch (message.msg) {
            case "banner_success":
                imageList.clear();
                // The cast is unchecked, so the sender must put a List<ImageModel> in
                // message.data.
                imageList = (List<ImageModel>) message.data;
                setBanner(imageList);
                break;
            case "banner_error":
                Log.v("TAG", "服务器异常...");
                break;
        }
    }

    private void setBanner(List<ImageModel> movies) {
        // The creator is asked for a fresh BannerViewHolder for each page the banner builds.
        mMZBannerView.setPages(movies, new MZHolderCreator<BannerViewHolder>() {
            @Override
            public BannerViewHolder createViewHolder() {
                return new BannerViewHolder();
            }
        });
        mMZBannerView.start();
    }

    private void virtulHttp() {
        // The loading state stays visible until the network handler replaces it.
        empty_view.setErrorType(EmptyLayout.NETWORK_LOADING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each call makes a new list, so an adapter built on an earlier call keeps
                    // pointing at the old one.
                    homeModels = new ArrayList<>();
                    // Without connectivity no adapter or request is made, so on a first load
                    // myAdapter stays null and initData shows an error state.
                    if (EmptyLayout.isConnectivity(getContext())) {
                                myAdapter = new MyAdapter(homeModels, getContext());
                                homePageHttp.twoHttp(title, "0", "16" ,uid);
                    }
                    // Views can't be touched from this thread, so the result is handed to the
                    // network handler, which runs initData on the main thread.
                    Thread.sleep(1500);
                    network.sendEmptyMessage(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
        // 下拉刷新操作
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                pullToRefreshLayout.refreshFinish(0);
            }
        }.sendEmptyMessageDelayed(0, 2500);
    }

    /**
     * Offset of the last page asked for; the first page at offset 0 is requested by virtulHttp.
     */
    private int start = 0;
    @Override
    public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
        // 加载操作
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // With count 40: start becomes 16 and then 32, and both pages are requested; at 48
                // no request is sent.
                start += 16;
                if (start < count) {
                    homePageHttp.twoHttp(title, String.valueOf(start), "16" ,uid);
                }
                // The load animation ends whether or not a page was requested.
                pullToRefreshLayout.loadmoreFinish(0);
            }
        }.sendEmptyMessageDelayed(0, 2500);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(HomeMessage message) {
        switch (message.msg) {
            case "two_success":
                // Replaces the list contents in place, so the adapter sees the new rows; null data
                // leaves the grid empty.
                homeModels.clear();
                count = message.cont;
                if ((List<HomeModel>) message.data != null) {
                    homeModels.addAll((List<HomeModel>) message.data);
                }
                myAdapter.notifyDataSetChanged();
                break;
            case "two_error":
                Log.v(TAG, "服务器异常...");
                break;
            case "two_page_success":
                //分页请求成功
                homeModels.addAll((List<HomeModel>) message.data);
                count = message.cont;
                myAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Reads the list it was given by reference; it never copies or changes the list itself.
     */
    class MyAdapter extends BaseAdapter {

        private List<HomeModel> homeModels;
        private LayoutInflater inflater;

        public MyAdapter(List<HomeModel> homeModels, Context context) {
            this.homeModels = homeModels;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return homeModels.size();
        }

        @Override
        public HomeModel getItem(int position) {
            return homeModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from the model id rather than the position.
            return homeModels.get(position).getId();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHodel viewHodel;
            if (convertView == null) {
                // Inflated without a parent and kept in the tag together with its holder, so
                // recycled cells skip the findViewById calls.
                convertView = inflater.inflate(R.layout.all_gradview_item, null);
                viewHodel = new ViewHodel(convertView);
                convertView.setTag(viewHodel);
            } else {
                viewHodel = (ViewHodel) convertView.getTag();
            }
            //设置随机背景色
            int colorIndex = random.nextInt(4);
            if (colorIndex == 0) {
                viewHodel.rl_bg.setBackgroundResource(R.drawable.bg_color_one);
            } else if (colorIndex == 1) {
                viewHodel.rl_bg.setBackgroundResource(R.drawable.bg_color_two);
            } else if (colorIndex == 2) {
                viewHodel.rl_bg.setBackgroundResource(R.drawable.bg_color_three);
            } else if (colorIndex == 3) {
                viewHodel.rl_bg.setBackgroundResource(R.drawable.bg_color_four);
            }
            // The listener is set again on each bind, so a recycled view always opens the item at
            // its current position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    // Read with no default here; a missing or empty uid sends the user to the
                    // login screen instead of the detail screen.
                    String uid = SpUtil.getString(getContext(), "uid");
                    if (uid != null && !uid.equals("")) {
                        intent = new Intent(getContext(), CatchDetailActivity.class);
                        intent.putExtra("name", homeModels.get(position).getName());
                        intent.putExtra("id", homeModels.get(position).getId());
                        intent.putExtra("money", homeModels.get(position).getMoney());
                        intent.putExtra("roomid", homeModels.get(position).getRoomid());
                        intent.putExtra("cover", homeModels.get(position).getCover());
                        startActivity(intent);
                    } else {
                        intent = new Intent(getContext(), LandingActivity.class);
                        startActivity(intent);
                    }
                }
            });
            viewHodel.setHomeModel(homeModels.get(position));
            viewHodel.bindView();
            return convertView;
        }
    }

    /**
     * Built as a field while the fragment is created, so its messages are handled on that thread's
     * looper.
     */
    Handler network = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            initData();
        }

        private void initData() {
            // A non-null adapter means the first load had connectivity; otherwise an empty list
            // shows NODATA when online and NETWORK_ERROR when offline, and the refresh layout is
            // hidden.
            if (myAdapter != null) {
                all_gradview.setAdapter(myAdapter);
                empty_view.setErrorType(EmptyLayout.HIDE_LAYOUT);
                pullToRefreshLayout.setVisibility(View.VISIBLE);
            } else if (homeModels.size() == 0) {
                if (EmptyLayout.isConnectivity(getContext())) {
                    pullToRefreshLayout.setVisibility(View.GONE);
                    empty_view.setErrorType(EmptyLayout.NODATA);
                } else {
                    pullToRefreshLayout.setVisibility(View.GONE);
                    empty_view.setErrorType(EmptyLayout.NETWORK_ERROR);
                }
            }
        }
    };

    /**
     * Holds one grid cell's child views and the model last bound to it.
     */
    class ViewHodel {
        private TextView tv_name, tv_money, tv_state;
        private ImageView img;
        private HomeModel homeModel;
        public RelativeLayout rl_bg;

        public ViewHodel(View view) {
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_money = (TextView) view.findViewById(R.id.tv_money);
            tv_state = (TextView) view.findViewById(R.id.tv_state);
            img = (ImageView) view.findViewById(R.id.img);
            rl_bg = (RelativeLayout) view.findViewById(R.id.rl_bg);
            // Sets the loaded font on the price text once per inflated cell.
            tv_money.getPaint().setTypeface(typeface);
        }

        /**
         * Must be called before bindView, which reads homeModel.
         */
        public void setHomeModel(HomeModel homeModel) {
            this.homeModel = homeModel;
        }

        public void bindView() {
            tv_name.setText(homeModel.getName());
            tv_money.setText(String.valueOf(homeModel.getMoney()));
            // Glide loads the cover asynchronously with a cross-fade and shows icon_stub if the
            // load fails.
            Glide.with(getContext())
                    .load(homeModel.getCover())
                    .crossFade()
                    .error(R.drawable.icon_stub)
                    .into(img);
            // Status 1 shows blue "空闲"; any other status shows red "使用".
            if (homeModel.getStatus() == 1) {
                tv_state.setTextColor(Color.parseColor("#81d7ff"));
                tv_state.setText("空闲");
            } else {
                tv_state.setTextColor(Color.parseColor("#ff9292"));
                tv_state.setText("使用");
            }
        }
    }

    /**
     * Static, so it holds no reference to the fragment; MZBannerView creates one holder per page.
     */
    public static class BannerViewHolder implements MZViewHolder<ImageModel> {
        private ImageView mImageView;

        @Override
        public View createView(Context context) {
            // 返回页面布局
            View view = LayoutInflater.from(context).inflate(R.layout.remote_banner_item, null);
            // Kept so that onBind can set the image and click handler on this page's view.
            mImageView = (ImageView) view.findViewById(R.id.remote_item_image);
            return view;
        }

        @Override
        public void onBind(final Context context, int position, final ImageModel movie) {
            // 数据绑定
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Type 1 opens the url in the web view with its title, and type 2 opens an
                    // in-app screen; any other type makes the click do nothing.
                    if (movie.getType() == 1) {
                        //类型等于一是网页
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("url", movie.getUrl());
                        intent.putExtra("title", movie.getTitle());
                        context.startActivity(intent);
                    } else if (movie.getType() == 2){
                        //类型等于2是应用内
                        String uid = SpUtil.getString(context, "uid" ,"");
                        if (uid != null && !uid.equals("")) {
                            //按appto跳转应用内页面
                            if (movie.getAppto() == 1) {
                                //邀请好友页
                                Intent intent = new Intent(context, InviteFriendsCodeActivity.class);
                                context.startActivity(intent);
                            } else if (movie.getAppto() == 2) {
                                Intent intent = new Intent(context, CatchTopActivity.class);
                                context.startActivity(intent);
                            }
                        } else {
                            //跳转登录页
                            Intent intent = new Intent(context, LandingActivity.class);
                            context.startActivity(intent);
                        }
                    }
                }
            });
            // default_banane is shown if the banner image fails to load.
            Glide.with(context)
                    .load(movie.getImage())
                    .crossFade()
                    .error(R.drawable.default_banane)
                    .into(mImageView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView, so events stop reaching this fragment;
        // pause stops the banner's automatic paging.
        EventBus.getDefault().unregister(this);
        mMZBannerView.pause();
    }

}
