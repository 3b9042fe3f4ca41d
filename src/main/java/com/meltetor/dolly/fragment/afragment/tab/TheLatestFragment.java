/*
 * Shows a banner carousel and a paged grid of items, loaded through HomePageHttp and ShareHttp,
 * with results arriving as HomeMessage and ImageMessage events. onCreateView registers with
 * EventBus once, then initView wires the views and asks for the banner, and virtulHttp starts the
 * first page request. virtulHttp builds a fresh homeModels list and a MyAdapter over that same
 * list on a background thread, then after 1.5 s signals the network handler, which attaches the
 * adapter or shows an empty or error state. onEvent fills the shared list in place and notifies
 * the adapter, so the grid reflects it, while onLoadMore pages forward in steps of 16 until start
 * reaches count.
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

public class TheLatestFragment extends Fragment implements
        PullToRefreshLayout.OnRefreshListener {
    private static final String TAG = "TheLatestFragment";
    private String title;
    private HomePageHttp homePageHttp;
    private EmptyLayout empty_view;
    private View view;
    /**
     * Total item count reported by the latest page response; onLoadMore only requests another page
     * while start is below it.
     */
    private int count;
    private GridView all_gradview;
    private MyAdapter myAdapter;
    /**
     * Shared by reference with MyAdapter, so onEvent edits here show in the grid after
     * notifyDataSetChanged; virtulHttp replaces it on every run.
     */
    private List<HomeModel> homeModels;
    private PullToRefreshLayout pullToRefreshLayout;
    private Random random = new Random();
    private String uid;
    private ShareHttp http = new ShareHttp();
    private List<ImageModel> imageList = new ArrayList<>();
    private MZBannerView mMZBannerView;
    private Typeface typeface;
    /**
     * Created on the thread that builds the fragment, so handleMessage runs there and may touch
     * views, which the background thread in virtulHttp must not do.
     */
    Handler network = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            initData();
        }

        // myAdapter is never reset to null, so once any run has been online this branch is taken
        // on later runs too.
        private void initData() {
            if (myAdapter != null) {
                all_gradview.setAdapter(myAdapter);
                empty_view.setErrorType(EmptyLayout.HIDE_LAYOUT);
                pullToRefreshLayout.setVisibility(View.VISIBLE);
            } else if (homeModels.size() == 0) {
                if (EmptyLayout.isConnectivity(getContext())) {
                    pullToRefreshLayout.setVisibility(View.GONE);
                    empty_view
                            .setErrorType(EmptyLayout.NODATA);
                } else {
                    pullToRefreshLayout.setVisibility(View.GONE);
                    empty_view
                            .setErrorType(EmptyLayout.NETWORK_ERROR);
                }
            }
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, so the body runs once; this keeps
        // the EventBus registration single, matching the one unregister in onDestroy, since
        // EventBus rejects a second register of the same subscriber.
        if (view == null) {
            EventBus.getDefault().register(this);
            view = inflater.inflate(R.layout.fragment_the_latest, container,
                    false);

            // The "title" argument is required here; it is both the category sent with every page
            // request and the log text.
            title = getArguments().getString("title");
            // Falls back to "0" when no uid is stored; the tap handler in MyAdapter reads the same
            // key without this default.
            uid = SpUtil.getString(getContext(), "uid", "0");
            Log.v(TAG, title);
            initView();
            virtulHttp();
        }
        return view;
    }

    private void initView() {
        // Must be loaded before any ViewHodel is built, because the ViewHodel constructor applies
        // it to tv_money.
        typeface = Typeface.createFromAsset (getContext().getAssets() , "fonts/timefont.TTF");
        homePageHttp = new HomePageHttp();
        pullToRefreshLayout = (PullToRefreshLayout) view
                .findViewById(R.id.refresh_view);
        pullToRefreshLayout.setOnRefreshListener(this);
        all_gradview = (GridView) view.findViewById(R.id.all_gradview);
        empty_view = (EmptyLayout) view.findViewById(R.id.empty_view);
        //设置数据为空点击事件
        empty_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                virtulHttp();
            }
        });
        // The banner arrives later through onEventImage, which uses mMZBannerView.
        http.imageBanner();
        mMZBannerView = (MZBannerView) view.findViewById(R.id.my_banner);
    }
    /**
     * MAIN thread mode lets the handler touch the banner view directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventImage(ImageMessage message) {
        switch (message.msg) {
            case "banner_error":
                Log.v("TAG", "服务器异常...");
                break;
            case "banner_success":
                imageList.clear();
                // The payload must be a List<ImageModel>; the field then points at that list
                // instead of the cleared one.
                imageList = (List<ImageModel>) message.data;
                setBanner(imageList);
                break;
        }
    }

    /**
     * Each page gets a new BannerViewHolder from the creator, and start() begins the carousel.
     */
    private void setBanner(final List<ImageModel> movies) {
        mMZBannerView.setPages(movies, new MZHolderCreator<BannerViewHolder>() {
            @Override
            public BannerViewHolder createViewHolder() {
                return new BannerViewHolder();
            }
        });
        mMZBannerView.start();
    }

    /**
     * 和网络相关的
     */
    private void virtulHttp() {
        // Shown at once on the UI thread, before the background work begins.
        empty_view.setErrorType(EmptyLayout.NETWORK_LOADING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    homeModels = new ArrayList<HomeModel>();
                    if (EmptyLayout.isConnectivity(getContext())) {
                        // The adapter is built only when online, and it wraps the same list object
                        // that onEvent later fills.
                        myAdapter = new MyAdapter(homeModels, getContext());
                        // First page: offset "0", page size "16".
                        homePageHttp.threeHttp(title, "0", "16", uid);
                    }
                    // A fixed wait before signalling the handler, whether or not the response has
                    // come; a later response still updates the grid through onEvent.
                    Thread.sleep(1500);
                    network.sendEmptyMessage(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }).start();

    }

    /**
     * Offset of the last page requested; advanced by onLoadMore only, and virtulHttp does not
     * reset it.
     */
    private int start = 0;

    /**
     * Does not reload data; it only closes the refresh indicator after 2.5 s.
     */
    @Override
    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
        // 下拉刷新操作
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 千万别忘了告诉控件刷新完毕了哦！
                pullToRefreshLayout.refreshFinish(0);
            }
        }.sendEmptyMessageDelayed(0, 2500);
    }

    @Override
    public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
        // 加载操作
        new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // Example with count 40: start goes 16 and 32, both requested, then 48, which is
                // not below 40, so no request is made; start still advances each time.
                start += 16;

                if (start < count) {
                    homePageHttp.threeHttp(title, String.valueOf(start), "16", uid);
                }
                // 千万别忘了告诉控件加载完毕了哦！
                pullToRefreshLayout.loadmoreFinish(0);
            }
        }.sendEmptyMessageDelayed(0, 2500);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(HomeMessage message) {
        // Both success cases rely on myAdapter existing, which happens only after an online
        // virtulHttp run.
        switch (message.msg) {
            case "three_error":
                Log.v(TAG, "服务器异常...");
                break;
            // A first-page result replaces the list contents; null data leaves the grid empty but
            // still updates count.
            case "three_success":
                homeModels.clear();
                count = message.cont;
                if ((List<HomeModel>) message.data != null)
                    homeModels.addAll((List<HomeModel>) message.data);
                myAdapter.notifyDataSetChanged();
                break;
            // A later page is appended to what is already shown.
            case "three_page_success":
                homeModels.addAll((List<HomeModel>) message.data);
                count = message.cont;
                myAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the single registration made in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Wraps the list reference it is given without copying, so it always shows the fragment's
     * current homeModels contents.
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
        public long getItemId(final int position) {
            return homeModels.get(position).getId();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHodel viewHodel;
            // Standard view recycling: a new row stores its holder in the tag, and a recycled row
            // reads it back.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.all_gradview_item, null);
                viewHodel = new ViewHodel(convertView);
                convertView.setTag(viewHodel);
            } else {
                viewHodel = (ViewHodel) convertView.getTag();
            }
            // Each branch draws a new number, so the chances are 1/4, 3/16, 9/64 and 27/256, and
            // with chance (3/4)^4 = 81/256 ≈ 0.32 no branch runs, leaving a recycled row's
            // previous background or the layout default.
            if (random.nextInt(4) == 0) {
                viewHodel.rl_bg.setBackgroundResource(R.drawable.bg_color_one);
            } else if (random.nextInt(4) == 1) {
                viewHodel.rl_bg.setBackgroundResource(R.drawable.bg_color_two);
            } else if (random.nextInt(4) == 2) {
                viewHodel.rl_bg.setBackgroundResource(R.drawable.bg_color_three);
            } else if (random.nextInt(4) == 3) {
                viewHodel.rl_bg.setBackgroundResource(R.drawable.bg_color_four);
            }

            // The listener is set on every bind so that position matches the row's current item.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String uid = SpUtil.getString(getContext(), "uid");
                    // No stored uid means not logged in, so the login screen opens; otherwise the
                    // item's fields go to the detail screen.
                    if (uid == null || uid.equals("")) {
                        Intent intent = new Intent(getContext(), LandingActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getContext(), CatchDetailActivity.class);
                        intent.putExtra("name", homeModels.get(position).getName());
                        intent.putExtra("id", homeModels.get(position).getId());
                        intent.putExtra("money", homeModels.get(position).getMoney());
                        intent.putExtra("roomid", homeModels.get(position).getRoomid());
                        intent.putExtra("cover", homeModels.get(position).getCover());
                        startActivity(intent);
                    }
                }
            });
            // Must come before bindView, which reads the stored model.
            viewHodel.setHomeModel(homeModels.get(position));
            viewHodel.bindView();
            return convertView;
        }
    }

    /**
     * Holds a row's subviews so they are looked up once per inflated row.
     */
    class ViewHodel {
        private TextView tv_name;
        private TextView tv_money;
        private TextView tv_state;
        private ImageView img;
        private HomeModel homeModel;
        public RelativeLayout rl_bg;

        public ViewHodel(View view) {
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_money = (TextView) view.findViewById(R.id.tv_money);
            tv_state = (TextView) view.findViewById(R.id.tv_state);
            img = (ImageView) view.findViewById(R.id.img);
            rl_bg = (RelativeLayout) view.findViewById(R.id.rl_bg);
            // Uses the fragment's typeface, so initView must already have run.
            tv_money.getPaint().setTypeface(typeface);
        }

        public void setHomeModel(HomeModel homeModel) {
            this.homeModel = homeModel;
        }

        public void bindView() {
            tv_name.setText(homeModel.getName());
            tv_money.setText(String.valueOf(homeModel.getMoney()));
            Glide.with(getContext()).load(homeModel.getCover()).crossFade().error(R.drawable.icon_stub).into(img);
            // Status 1 shows a blue "空闲" (idle) label; any other value shows a red "使用" (in use)
            // label.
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
     * Static, so it holds no fragment reference and uses the Context passed by the banner for its
     * actions.
     */
    public static class BannerViewHolder implements MZViewHolder<ImageModel> {
        private ImageView mImageView;

        @Override
        public View createView(Context context) {
            // 返回页面布局
            View view = LayoutInflater.from(context).inflate(R.layout.remote_banner_item, null);
            // Kept so that onBind, called afterwards for the same holder, can bind into it.
            mImageView = (ImageView) view.findViewById(R.id.remote_item_image);
            return view;
        }

        @Override
        public void onBind(final Context context, final int i, final ImageModel movie) {
            // 数据绑定
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Type 1 opens a web page with the banner's url and title; type 2 needs a
                    // logged-in uid; other types do nothing when tapped.
                    if (movie.getType() == 1) {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("url", movie.getUrl());
                        intent.putExtra("title", movie.getTitle());
                        context.startActivity(intent);
                    } else if (movie.getType() == 2) {
                        // Here a missing uid defaults to "", so it counts as logged out.
                        String uid = SpUtil.getString(context, "uid", "");
                        if (uid == null || uid.equals("")) {
                            Intent intent = new Intent(context, LandingActivity.class);
                            context.startActivity(intent);
                        } else {
                            // appto 1 opens the invite-code screen and appto 2 the ranking screen;
                            // other values do nothing.
                            if (movie.getAppto() == 1) {
                                //邀请码
                                Intent intent = new Intent(context, InviteFriendsCodeActivity.class);
                                context.startActivity(intent);
                            } else if (movie.getAppto() == 2){
                                //排行
                                Intent intent = new Intent(context, CatchTopActivity.class);
                                context.startActivity(intent);
                            }
                        }
                    }
                }
            });
            // If the image fails to load, default_banane is shown instead.
            Glide.with(context).load(movie.getImage()).crossFade().error(R.drawable.default_banane).into(mImageView);
        }
    }
}
