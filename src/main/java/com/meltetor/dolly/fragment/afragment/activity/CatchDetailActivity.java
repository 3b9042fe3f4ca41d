/*
 * Runs one claw-machine room screen. It joins the room through DaltedexCrane, shows the live video
 * on a SurfaceView, and walks the player from queueing through paying and playing to a caught or
 * missed result. Server replies and pushes arrive as EventBus events (HoldTheDollMessage,
 * UserMessage, ImageMessage, SendMessage), and their msg strings move querytype between idle,
 * queued and turn-arrived. DaltedexCrane callbacks report when play starts and finishes. Every
 * countdown and the blink animation is a Runnable posted on the one handlertime Handler, and
 * onDestroy clears them all. Chat lines from SocksThread come in through the Handler.Callback, and
 * a three-tab pager shows fragments for the current doll id.
 */
package com.meltetor.dolly.fragment.afragment.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.daltedex.cootekcrane.DaltedexCrane;
import com.daltedex.cootekcrane.IDaltedexCraneEventHandler;
import com.daltedex.cootekcrane.RoomStatus;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meltetor.dolly.Message.HoldTheDollMessage;
import com.meltetor.dolly.Message.ImageMessage;
import com.meltetor.dolly.Message.ShareCode;
import com.meltetor.dolly.Message.UserMessage;
import com.meltetor.dolly.R;
import com.meltetor.dolly.SystemBarTintManager;
import com.meltetor.dolly.fragment.afragment.activity.fragment.OneFragment;
import com.meltetor.dolly.fragment.afragment.activity.fragment.ThreeFragment;
import com.meltetor.dolly.fragment.afragment.activity.fragment.TwoFragment;
import com.meltetor.dolly.http.CatchHttp;
import com.meltetor.dolly.http.DollHttp;
import com.meltetor.dolly.http.HoldTheDollHttp;
import com.meltetor.dolly.http.ShareHttp;
import com.meltetor.dolly.http.UserHttp;
import com.meltetor.dolly.model.Gameuser;
import com.meltetor.dolly.model.HoldDollyModel;
import com.meltetor.dolly.model.UserModel;
import com.meltetor.dolly.rongyun.RongActivity;
import com.meltetor.dolly.rongyun.SocksThread;
import com.meltetor.dolly.rongyun.message.RMessage;
import com.meltetor.dolly.rongyun.message.SendMessage;
import com.meltetor.dolly.service.MusicService;
import com.meltetor.dolly.socks.model.SockectModel;
import com.meltetor.dolly.socks.model.ThreePortModel;
import com.meltetor.dolly.util.CommonUtil;
import com.meltetor.dolly.util.Constants;
import com.meltetor.dolly.util.SpUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CatchDetailActivity extends AppCompatActivity implements View.OnClickListener, Handler.Callback, IDaltedexCraneEventHandler {

    /**
     * Used only in onPlayFinish after a catch, to record the catch for this doll id.
     */
    private CatchHttp catchHttp;
    /**
     * Read from SpUtil in onCreate. It is compared with the uid in a start_success push to decide
     * whether the turn belongs to this user, and it is sent with the queue, pay and end-of-game
     * requests.
     */
    private String uid;
    private String nickname;
    private SurfaceView mWatchView;
    private RelativeLayout rl_time; // 再次挑战时的连接倒计时
    private TextView tv_txt;
    private TextView tv_number; // 连接倒计时的秒数
    private static final int DIRECTION_FACE = 0; // 正面视角
    private static final int DIRECTION_SIDE = 1; // 侧面视角
    /**
     * Holds one of the two DIRECTION_ constants. A tap on rl_camera flips it and passes the new
     * value straight to DaltedexCrane.changeView.
     */
    private int mCameraDirection;
    private String token;
    /**
     * Doll id from the intent; it is 0 when the extra is missing. It is joined with uid as
     * "uid,id" for startPlay and passed as a string to every pager fragment.
     */
    private Long id;
    private RelativeLayout rl_success;
    private RelativeLayout rl_error;
    private DollHttp dollHttp;
    /**
     * Image URL from the intent, used for the success panel, the balance bar image and
     * TaskActivity.
     */
    private String cover;
    private ImageView img_close;
    private ImageView img_catch_error_money;
    private ImageView img_catch_error_next;
    private ImageView img_catch_error_share;
    private ImageView img_catch_failure_close;
    private TextView tv_error_time;
    private ChatListAdapter chatListAdapter;
    private ImageView sv_bg;
    /**
     * True while the balance bar rl_money is collapsed (right margin -rlpx) and false while it is
     * expanded (margin 0). It starts true, so the first toggle expands the bar. A toggle while
     * expanded opens CatchTopActivity and collapses the bar again.
     */
    private boolean isShow = true;
    private TextView tv_time;
    private RelativeLayout rl_camera;
    private String name;
    /**
     * Price per play from the intent, 0 if missing. tv_money is restored to it whenever the screen
     * returns to idle.
     */
    private int money;
    // 游戏界面按钮
    private ImageView img_start;
    private ImageView img_left;
    private ImageView img_right;
    private ImageView img_befour;
    private ImageView img_after;
    private ImageView img_go;
    /**
     * Main-thread Handler that carries every countdown and animation Runnable in this class.
     * Because they all share it, one removeCallbacksAndMessages(null) in onDestroy stops them all.
     */
    private Handler handlertime = new Handler();
    private TabLayout tabLayout;
    private ViewPager viewPager;
    // 余额
    private TextView tv_balance_money;
    // ListView
    private ListView chat_listview;
    /**
     * The same list instance that ChatListAdapter reads, so handleMessage only has to add and call
     * notifyDataSetChanged.
     */
    private List<RMessage> rMessages;
    /**
     * Holds the same stored nickname as nickname. Chat lines echoed back after a send are shown
     * under it.
     */
    private String nikename;
    private TextView tv_name;
    /**
     * 55dp converted to pixels; its negative is the right margin used for the collapsed balance
     * bar.
     */
    private int rlpx;
    private TextView tv_money;
    private ImageView top_immediately;
    private ImageView top_temporarilynot;
    private RelativeLayout rl_money;
    private RelativeLayout rl_jinbi;
    /**
     * Built with this activity as its Callback and registered with SocksThread in onCreate, so
     * socket messages are handled in handleMessage on the main thread. socket_out_room unregisters
     * it.
     */
    private Handler handler = new Handler(this);
    private UserHttp userHttp;
    // 观察者
    private ImageView img_uesr_cur;
    private ImageView img_uesr_1;
    private ImageView img_uesr_2;
    private TextView tv_username;
    private TextView tv_watch;
    private TextView tv_line_up;
    private RelativeLayout rl_1;
    private RelativeLayout rl_2;
    private RelativeLayout rl_left_user_bg;
    private Gameuser gameuser;
    private List<Gameuser> gameusers = new ArrayList<>();
    private HoldTheDollHttp holdTheDollHttp;
    private TextView tv_name_dolly;
    private TextView tv_next_success;
    private TextView tv_next_share_success;
    /**
     * 0 means idle. IN_THE_QUEUE_TYPE means a queue request succeeded. QUERY_TYPE_SUCCESS means a
     * start push said it is this user's turn and the app is waiting for a start tap. The img_start
     * tap branches on this value.
     */
    private int querytype = 0;
    private static final int IN_THE_QUEUE_TYPE = 1;
    private static final int QUERY_TYPE_SUCCESS = 3;
    private ImageView img_doll;



    // 抓取失败界面倒计时
    private int errorCountdown = 5;
    private String roomId;
    /**
     * Stays -1 until a deduct_success sets it to 0. onPlayFinish shows result panels only once it
     * is 0.
     */
    private int error = -1;
    /**
     * While true, back finishes the activity at once. Queueing or a re-challenge sets it false, so
     * back asks for confirmation. onPlayFinish sets it true again after a paid game.
     */
    private boolean isStartOut = true;



    // 分享相关初始化
    private ShareHttp shareHttp;
    /**
     * Null until a share_code_success event arrives; both share taps do nothing until then.
     */
    private ShareCode shareCode;

    private ImageView img_back;
    private ImageView img_wawa;
    private ImageView img_text;
    private ImageView img_task;


    private MyAdapterRragment myAdapterFragment;
    /**
     * Tab titles in pager order. The array length sets the page count, and getItem creates pages
     * for positions 0 to 2.
     */
    private String[] titles = {"娃娃详情", "抓中记录", "排行榜"};
    private ImageView img_animation;

    /**
     * Together with runnableanimtwo, forms an endless blink on img_animation. This one fades out
     * over 2000 ms and posts the other 2500 ms later, which fades in over 2200 ms and posts this
     * one again. Only onDestroy's removeCallbacksAndMessages breaks the loop.
     */
    Runnable runnableanimone = new Runnable() {
        @Override
        public void run() {
            AlphaAnimation aa = new AlphaAnimation(1, 0);
            aa.setDuration(2000);
            // Fill-after keeps the image at the end alpha between the two runs, so it does not
            // snap back before the next fade starts.
            aa.setFillAfter(true);
            img_animation.startAnimation(aa);
            handlertime.postDelayed(runnableanimtwo, 2500);
        }
    };

    Runnable runnableanimtwo = new Runnable() {
        @Override
        public void run() {
            AlphaAnimation aa = new AlphaAnimation(0, 1);
            aa.setDuration(2200);
            aa.setFillAfter(true);
            img_animation.startAnimation(aa);
            handlertime.postDelayed(runnableanimone, 2500);
        }
    };

    /**
     * Posted 5000 ms after the success panel appears. If neither img_close nor the re-challenge
     * tap removed it first, it returns the screen to the idle queue state and calls
     * end_of_the_game_post.
     */
    Runnable runnableSuccess = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "===抓到娃娃，倒计时第5秒没操作，初始化游戏界面，结束游戏====");
            rl_success.setVisibility(View.GONE);
            rl_1.setVisibility(View.VISIBLE);
            rl_2.setVisibility(View.GONE);
            tv_name.setText("开始排队");
            tv_money.setText(money + "币/次");
            tv_time.setVisibility(View.GONE);
            holdTheDollHttp.end_of_the_game_post(roomId, uid);
            querytype = 0;
        }
    };
    // 抓取失败界面倒计时，结束后初始化游戏界面
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            errorCountdown--;
            // Trace from 5: the runs at 1 to 5 seconds show 4 down to 0 and each reposts. The
            // sixth run drops the count to -1 and resets the screen, so the panel closes about six
            // seconds after it appears.
            if (errorCountdown >= 0) {
                handlertime.postDelayed(runnable, 1000);
                tv_error_time.setText("倒计时" + String.valueOf(errorCountdown) + "秒");
            } else {
                Log.v(TAG, "====没抓到界面倒计时第5秒没操作，初始化游戏界面 ，游戏结束======");
                rl_error.setVisibility(View.GONE);
                rl_1.setVisibility(View.VISIBLE);
                rl_2.setVisibility(View.GONE);
                tv_name.setText("开始排队");
                tv_money.setText(money + "币/次");
                holdTheDollHttp.end_of_the_game_post(roomId, uid);
                tv_time.setVisibility(View.GONE);
                querytype = 0;
                // Restored so the next failure counts from 5 again.
                errorCountdown = 5;
            }

        }
    };
    // 值开始游戏
    private boolean isStart = false;
    /**
     * While false, an expiring dolly_time does not pay. A start tap sets it false because that tap
     * has already sent deduct_post. The deduct replies set it back to true.
     */
    private boolean isDefaultStart = true;
    // 开始游戏前的倒计时秒数，倒计时结束后默认开始
    private int start_dolly_time = 5;
    /**
     * Turn-arrived countdown, posted 1000 ms after a start_success push whose count is not "1".
     * Its runs show 4 down to 0 in tv_money, and the run that reaches -1 pays through deduct_post
     * unless a start tap has cleared isDefaultStart.
     */
    private Runnable dolly_time = new Runnable() {
        @Override
        public void run() {
            start_dolly_time--;
            if (start_dolly_time >= 0) {
                tv_money.setText("倒计时" + String.valueOf(start_dolly_time) + "秒");
                handlertime.postDelayed(dolly_time, 1000);
            } else {
                if (isDefaultStart) {
                    // Reset before paying so the next turn's countdown starts from 5.
                    start_dolly_time = 5;
                    handlertime.removeCallbacks(dolly_time);
                    holdTheDollHttp.deduct_post(uid, roomId, String.valueOf(id));
                }

            }

        }
    };
    // 游戏计时器
    private int gamei = 25;
    /**
     * Play timer shown in tv_time. Each run decrements gamei and reposts after 1000 ms while the
     * value is 0 or more. The run that reaches -1 resets it to 25 and stops. It only displays
     * time; the game itself ends through onPlayFinish.
     */
    private Runnable game_time = new Runnable() {
        @Override
        public void run() {
            gamei--;
            if (gamei >= 0) {
                tv_time.setText(String.valueOf(gamei) + "’");
                handlertime.postDelayed(game_time, 1000);
            } else {
                gamei = 25;
            }
        }
    };
    // App 5秒倒计时
    private int rli = 5;
    /**
     * Connect countdown shown in rl_time after a re-challenge is paid. Five runs show 4 down to 0,
     * then the run that reaches -1 checks isStart.
     */
    private Runnable rlrunnable = new Runnable() {
        @Override
        public void run() {
            rli--;
            if (rli >= 0) {
                handlertime.postDelayed(rlrunnable, 1000);
                tv_number.setText(rli + "’");
            } else {
                // onPlaySucceed has already fired and posted game_time. Removing that copy and
                // restarting from 25 keeps a single timer ticking, and the overlay texts go back
                // to their defaults for the next use.
                if (isStart) {
                    Log.v(TAG, "==5秒后回调成功==");
                    handlertime.removeCallbacks(game_time);
                    gamei = 25;
                    handlertime.postDelayed(game_time, 1000);
                    rl_time.setVisibility(View.GONE);
                    tv_number.setText("5’");
                    tv_txt.setText("开始游戏倒计时");
                    isStart = false;
                } else {
                    // No success yet: startPlay is called again with the same "uid,id" and another
                    // five-second countdown runs. This repeats until isStart becomes true or the
                    // activity is destroyed.
                    Log.v(TAG, "====5秒后回调失败，再次开始回调");
                    DaltedexCrane.startPlay(String.valueOf(uid) + "," + String.valueOf(id));
                    tv_txt.setText("游戏开始失败，尝试再次连接...");
                    tv_number.setText("5’");
                    handlertime.postDelayed(rlrunnable, 1000);
                }
                // Reset in both branches so the retry, or the next re-challenge, counts from 5.
                rli = 5;

            }
        }
    };

    /**
     * Static cache shared by all instances. 0 means not read yet or the lookup failed, and a
     * failed lookup is tried again on the next call.
     */
    private static int statusBarHeight;

    /**
     * Loads the platform's internal dimen class by reflection, reads the resource id of
     * status_bar_height and converts it to pixels. Any exception is printed and 0 is returned, so
     * callers subtract nothing.
     */
    private int getStatusBarHeight() {
        if (statusBarHeight == 0) {
            try {
                Class c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (Integer) field.get(o);
                statusBarHeight = getResources().getDimensionPixelSize(x);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return statusBarHeight;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 19 the status bar is made translucent and tinted with home_tab_bg, so the
        // layout is drawn under it.
        if (Build.VERSION.SDK_INT >= 19) {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.home_tab_bg);
        }
        setContentView(R.layout.activity_catch_detail);

        // Registered before initView and share_code_post send their requests, so the reply events
        // they post can reach the @Subscribe methods.
        EventBus.getDefault().register(this);

        catchHttp = new CatchHttp();
        uid = SpUtil.getString(getApplicationContext(), "uid", "");
        nickname = SpUtil.getString(getApplicationContext(), "nickname", "");
        token = SpUtil.getString(getApplicationContext(), "token", "");
        // Missing extras give an id of 0, a null room id, name and cover, and a money value of 0.
        id = getIntent().getLongExtra("id", 0);
        cover = getIntent().getStringExtra("cover");
        sv_bg = (ImageView) findViewById(R.id.sv_bg);
        roomId = getIntent().getStringExtra("roomid");
        name = getIntent().getStringExtra("name");
        money = getIntent().getIntExtra("money", 0);
        nikename = SpUtil.getString(getApplicationContext(), "nickname", "");

        // Needs setContentView to have run, because it looks up rl_height.
        screen();
        // 触宝
        mWatchView = (SurfaceView) findViewById(R.id.surf_watch_view);
        RoomStatus roomStatus = null;
        // The room is joined only with a non-blank room id. Otherwise roomStatus stays null and
        // the camera view falls back to the front.
        if (!(roomId == null || roomId.trim().equals(""))) {
            roomStatus = DaltedexCrane.joinRoom(roomId, null, this);
        }
        // For example, a join that returns a viewId equal to DaltedexCrane.VIEW_FRONT gives
        // DIRECTION_FACE; any other viewId gives DIRECTION_SIDE.
        mCameraDirection = (roomStatus == null || roomStatus.viewId == DaltedexCrane.VIEW_FRONT) ? DIRECTION_FACE : DIRECTION_SIDE;
        surfaceHolderCallback = new SurfaceHolderCallback();
        // The video surface reaches DaltedexCrane only when SurfaceHolderCallback.surfaceCreated
        // fires, not here.
        mWatchView.getHolder().addCallback(surfaceHolderCallback);
        initView();
        dollInit();
        // From here SocksThread can send messages to handler. handleMessage needs the list and
        // adapter from rongInit, and it cannot run before onCreate returns, because both run on
        // the main thread.
        SocksThread.addEventHandler(handler);
        rongInit();
        catchSuccess();
        catchError();
        tv_time = (TextView) findViewById(R.id.tv_time);
        // One asset font is shared by the play timer and the connect-countdown number.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/timefont.TTF");
        tv_time.getPaint().setTypeface(typeface);
        rl_time = (RelativeLayout) findViewById(R.id.rl_time);
        tv_number = (TextView) findViewById(R.id.tv_number);
        tv_txt = (TextView) findViewById(R.id.tv_txt);
        tv_number.getPaint().setTypeface(typeface);

        initTab();
        img_task = (ImageView) findViewById(R.id.img_task);
        img_task.setOnClickListener(this);

        // 分享初始化
        shareHttp = new ShareHttp();
        shareHttp.share_code_post(uid);
        img_animation = (ImageView) findViewById(R.id.img_animation);
        // Starts the endless fade loop with no delay.
        handlertime.postDelayed(runnableanimone, 0);
    }

    // 娃娃详情切换
    private void initTab() {
        tabLayout = (TabLayout) findViewById(R.id.tab_top);
        viewPager = (ViewPager) findViewById(R.id.vp_content);
        myAdapterFragment = new MyAdapterRragment(getSupportFragmentManager());
        viewPager.setAdapter(myAdapterFragment);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Gives rl_height the screen height minus 170dp and the status bar. For example, on a
     * 1920-pixel screen where dip2px(170) returns 510 and the status bar is 75 pixels, rl_height
     * becomes 1335 pixels. It assumes rl_height sits in a LinearLayout.
     */
    private void screen() {
        rl_height = (RelativeLayout) findViewById(R.id.rl_height);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int height = metric.heightPixels;
        int manipulation = CommonUtil.dip2px(170);
        int height_px = height - manipulation - getStatusBarHeight();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rl_height.getLayoutParams();
        params.height = height_px;
        rl_height.setLayoutParams(params);
    }

    // 抓取失败
    private void catchError() {
        img_catch_error_share = (ImageView) findViewById(R.id.img_catch_error_share);
        img_catch_error_next = (ImageView) findViewById(R.id.img_catch_error_next);
        img_catch_error_money = (ImageView) findViewById(R.id.img_catch_error_money);
        img_catch_error_share.setOnClickListener(this);
        img_catch_error_next.setOnClickListener(this);
        img_catch_error_money.setOnClickListener(this);
        img_catch_failure_close = (ImageView) findViewById(R.id.img_catch_failure_close);
        img_catch_failure_close.setOnClickListener(this);
        tv_error_time = (TextView) findViewById(R.id.tv_error_time);
        rl_error = (RelativeLayout) findViewById(R.id.rl_error); // Error
    }

    // 抓取成功初始化控件
    private void catchSuccess() {
        tv_next_success = (TextView) findViewById(R.id.tv_next_success); // 再次挑战
        tv_next_share_success = (TextView) findViewById(R.id.tv_next_share_success); // 分享好友
        tv_next_success.setOnClickListener(this);
        tv_next_share_success.setOnClickListener(this);
        tv_name_dolly = (TextView) findViewById(R.id.tv_name_dolly); // Doll name
        tv_name_dolly.setText(String.valueOf(name));
        img_close = (ImageView) findViewById(R.id.img_close); // 关闭
        img_close.setOnClickListener(this);
        img_doll = (ImageView) findViewById(R.id.img_doll); // 娃娃图片
        Glide.with(getApplicationContext()).load(cover).crossFade().error(R.drawable.icon_stub).into(img_doll);

    }



    // 返回处理
     private void room_back() {
         if (rl_jinbi.getVisibility() != View.GONE) {
             rl_jinbi.setVisibility(View.GONE);
         } else {
             if (isStartOut) {
                 finish();

             } else {
                 // The dialog offers stay (room_clean), which only dismisses it, or leave
                 // (room_out), which dismisses it before finishing.
                 View view_out= LayoutInflater.from(getApplicationContext()).inflate(R.layout.room_out,null);
                 final ImageView room_clean= (ImageView) view_out.findViewById(R.id.room_clean);
                 final ImageView room_out= (ImageView) view_out.findViewById(R.id.room_out);
                 final  Dialog dialog=new Dialog(this,R.style.DialogBackgroundNull);
                 dialog.getWindow().setContentView(view_out);
                 dialog.show();
                 room_clean.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         dialog.dismiss();
                     }
                 });
                 room_out.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         dialog.dismiss();
                         finish();
                     }
                 });
             }

         }
     }


    /**
     * The system back key goes through room_back, so it behaves the same as the on-screen
     * img_back.
     */
    @Override
    public void onBackPressed() {
        room_back();
    }

    /**
     * Creates the list and adapter that handleMessage fills; it must run before any socket message
     * is handled.
     */
    private void rongInit() {
        rMessages = new ArrayList<>();
        chat_listview = (ListView) findViewById(R.id.chat_listview);
        chatListAdapter = new ChatListAdapter(rMessages, getApplicationContext());
        chat_listview.setAdapter(chatListAdapter);
    }

    /**
     * what 0 carries a ready RMessage from another sender. what -1 (send failed) and what 1 (send
     * succeeded) carry the JSON that was sent, parsed as SockectModel of ThreePortModel.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                Log.v(TAG, "Socket接收消息通知");
                RMessage rMessage = (RMessage) msg.obj;
                rMessages.add(rMessage);
                break;
            case -1:
                Log.v(TAG, "Socket发送失败通知");
                String str = (String) msg.obj;
                Gson gson = new Gson();
                Type type = new TypeToken<SockectModel<ThreePortModel>>() {
                }.getType();
                SockectModel<ThreePortModel> model = gson.fromJson(str, type);
                // The sent content is shown under this user's nickname, so a failed send still
                // adds a local line, just like a successful one.
                RMessage rMessage_2 = new RMessage(nikename, model.data.getContent());
                rMessages.add(rMessage_2);
                break;
            case 1:
                Log.v(TAG, "Socket发送成功通知");
                String str_1 = (String) msg.obj;
                Log.v(TAG, "===" + str_1);
                Gson gson_1 = new Gson();
                Type type_1 = new TypeToken<SockectModel<ThreePortModel>>() {
                }.getType();
                SockectModel<ThreePortModel> model_1 = gson_1.fromJson(str_1, type_1);

                RMessage rMessage_3 = new RMessage(nikename, model_1.data.getContent());
                rMessages.add(rMessage_3);
                break;

        }
        // Runs for every what, including unknown codes that added nothing. Returning false lets
        // the Handler also run its own handleMessage.
        chatListAdapter.notifyDataSetChanged();
        return false;
    }

    /**
     * Holds the activity's rMessages list by reference, so the two stay in step. getItemId returns
     * 0 for every row.
     */
    class ChatListAdapter extends BaseAdapter {

        private List<RMessage> rMessages;
        private LayoutInflater inflater;

        public ChatListAdapter(List<RMessage> rMessages, Context context) {
            this.rMessages = rMessages;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return rMessages.size();
        }

        @Override
        public RMessage getItem(int position) {
            return rMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView with its ViewHodelR stored in the tag, and inflates a new row only
         * when none is recycled.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHodelR viewHodelR = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.r_msg_text_view_item, null);
                viewHodelR = new ViewHodelR(convertView);
                convertView.setTag(viewHodelR);
            } else {
                viewHodelR = (ViewHodelR) convertView.getTag();
            }
            viewHodelR.setrMessage(rMessages.get(position));
            viewHodelR.bindView();

            return convertView;
        }
    }

    /**
     * Caches the two TextViews of one chat row. setrMessage must be called before bindView, which
     * puts a full-width colon after the name.
     */
    class ViewHodelR {
        private RMessage rMessage;
        private TextView username;
        private TextView msg_text;

        public ViewHodelR(View view) {
            username = (TextView) view.findViewById(R.id.username);
            msg_text = (TextView) view.findViewById(R.id.msg_text);
        }

        public void setrMessage(RMessage rMessage) {
            this.rMessage = rMessage;
        }

        public void bindView() {
            username.setText(rMessage.getUsername() + "：");
            msg_text.setText(String.valueOf(rMessage.getUser_text()));
        }

    }

    // Socket断开处理
    private void socket_out_room() {
        SocksThread.removeEventHandler(handler);
        SendMessage message = new SendMessage();
        message.msg = "unbind_socket_success";
        message.roomid = roomId;
        EventBus.getDefault().post(message);
    }

    // 初始化游戏上下左右等相关控件
    private void dollInit() {
        img_start = (ImageView) findViewById(R.id.img_start);
        img_left = (ImageView) findViewById(R.id.img_left);
        img_right = (ImageView) findViewById(R.id.img_right);
        img_befour = (ImageView) findViewById(R.id.img_befour);
        img_after = (ImageView) findViewById(R.id.img_after);
        img_go = (ImageView) findViewById(R.id.img_go);
        img_start.setOnClickListener(this);
        img_left.setOnClickListener(this);
        img_right.setOnClickListener(this);
        img_befour.setOnClickListener(this);
        img_after.setOnClickListener(this);
        img_go.setOnClickListener(this);
        tv_name = (TextView) findViewById(R.id.tv_name); // 开始排队
        rl_1 = (RelativeLayout) findViewById(R.id.rl_1); // 开始游戏的UI
        rl_2 = (RelativeLayout) findViewById(R.id.rl_2); // 游戏中的UI
        rl_camera = (RelativeLayout) findViewById(R.id.rl_camera);
        rl_camera.setOnClickListener(this);
    }

    /**
     * Starts the balance request and the room-state request. Their replies come back through
     * onEventUser and onEventShow and fill the views bound below.
     */
    private void initView() {
        dollHttp = new DollHttp();
        userHttp = new UserHttp();
        userHttp.user_info_post(uid);
        holdTheDollHttp = new HoldTheDollHttp();
        holdTheDollHttp.dolly_show_post(uid, roomId, String.valueOf(id));
        rl_left_user_bg = (RelativeLayout) findViewById(R.id.rl_left_user_bg);
        img_uesr_cur = (ImageView) findViewById(R.id.img_uesr_cur); // 当前游戏用户头像
        img_uesr_2 = (ImageView) findViewById(R.id.img_uesr_2);
        img_uesr_1 = (ImageView) findViewById(R.id.img_uesr_1);
         tv_username = (TextView) findViewById(R.id.tv_username); // 当前游戏用户名
        tv_watch = (TextView) findViewById(R.id.tv_watch); // 观看
        tv_line_up = (TextView) findViewById(R.id.tv_line_up); // 排队
        rlpx = CommonUtil.dip2px(55);
        tv_money = (TextView) findViewById(R.id.tv_money);
        tv_balance_money = (TextView) findViewById(R.id.tv_balance_money);
        img_back = (ImageView) findViewById(R.id.img_back); // 返回
        img_wawa = (ImageView) findViewById(R.id.img_wawa); // 娃娃图
        img_text = (ImageView) findViewById(R.id.img_text); // 文字
        rl_money = (RelativeLayout) findViewById(R.id.rl_money); // 余额和金币头像bg
        img_back.setOnClickListener(this);
        rl_money.setOnClickListener(this);
        img_text.setOnClickListener(this);
        // 文本
        tv_money.setText(money + "币/次");
        rl_success = (RelativeLayout) findViewById(R.id.rl_success);
        rl_jinbi = (RelativeLayout) findViewById(R.id.rl_jinbi);
        top_immediately = (ImageView) findViewById(R.id.top_immediately);
        top_temporarilynot = (ImageView) findViewById(R.id.top_temporarilynot);
        top_immediately.setOnClickListener(this);
        top_temporarilynot.setOnClickListener(this);
        rl_jinbi.setOnClickListener(this);
        Glide.with(getApplicationContext()).load(cover).asBitmap().error(R.drawable.icon_stub).into(img_wawa);
        // 5秒后切换余额栏的展开状态
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rl_money.getLayoutParams();
        // Five seconds after opening, the bar is toggled once. Since isShow starts true, it
        // normally expands, and the nested runnable collapses it 3000 ms later. If the user
        // expanded it first, this run opens CatchTopActivity and collapses it instead.
        handlertime.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isShow) {
                    isShow = false;
                    lp.rightMargin = 0;
                    rl_money.setLayoutParams(lp);
                } else {
                    isShow = true;
                    Intent intent = new Intent(getApplicationContext(),CatchTopActivity.class);
                    startActivity(intent);
                    lp.rightMargin = -rlpx;
                    rl_money.setLayoutParams(lp);
                }
                // 3秒后收起
                handlertime.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isShow) {
                            isShow = true;
                            lp.rightMargin = -rlpx;
                            rl_money.setLayoutParams(lp);
                        }
                    }
                }, 3000);

            }
        }, 5000);

    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_start: // 开始排队
                // Tapping while idle sends the queue request and disables the button until a reply
                // enables it again. Tapping after the turn arrives pays at once and cancels the
                // automatic pay. While queued, the button stays disabled.
                if (querytype == 0) {
                    Log.v(TAG, "====img_start===掉用开始排队接口==img_start=====");
                    img_start.setEnabled(false);
                    holdTheDollHttp.line_up_post(uid, roomId, String.valueOf(id));
                } else if (querytype == QUERY_TYPE_SUCCESS) {
                    Log.v(TAG, "=====img_start==掉用扣除金币接口并且移除开始游戏倒计时5秒事件==img_start=====");
                    isDefaultStart = false;
                    handlertime.removeCallbacks(dolly_time);
                    holdTheDollHttp.deduct_post(uid, roomId, String.valueOf(id));
                }
                break;
            // The direction and catch taps go straight to DaltedexCrane, with no check of game
            // state here.
            case R.id.img_left:
                Log.v(TAG, "==左==");
                DaltedexCrane.control(DaltedexCrane.CONTROL_LEFT);
                break;
            case R.id.img_right:
                Log.v(TAG, "==右==");
                DaltedexCrane.control(DaltedexCrane.CONTROL_RIGHT);
                break;
            case R.id.img_befour:
                Log.v(TAG, "==上==");
                DaltedexCrane.control(DaltedexCrane.CONTROL_FORWARD);
                break;
            case R.id.img_after:
                Log.v(TAG, "==下==");
                DaltedexCrane.control(DaltedexCrane.CONTROL_BACKWARD);
                break;
            case R.id.img_go:
                Log.v(TAG, "==下抓==");
                DaltedexCrane.control(DaltedexCrane.CONTROL_CATCH);
                break;

            // Manual close of the failure panel. It does the same reset as the expiring countdown
            // and cancels that countdown first.
            case R.id.img_catch_failure_close: // 抓取失败关闭
                Log.v(TAG, "抓取失败，手动关闭==》初始化游戏通知服务端...");
                handlertime.removeCallbacks(runnable);
                errorCountdown = 5;
                rl_error.setVisibility(View.GONE); // error 界面
                tv_time.setVisibility(View.GONE);
                rl_1.setVisibility(View.VISIBLE); // 开始排对的UI
                rl_2.setVisibility(View.GONE); // 游戏进行中的UI
                tv_name.setText("开始排队");
                tv_money.setText(money + "币/次");
                holdTheDollHttp.end_of_the_game_post(roomId, uid);
                querytype = 0;
                break;
            case R.id.img_catch_error_next: // 再次挑战
                Log.v(TAG, "抓取失败==》再次挑战");
                // Pays for the next round right away. The result panel stays open until
                // deduct_next_success or deduct_next_error closes it, and the button stays
                // disabled until then.
                isStartOut = false;
                img_catch_error_next.setEnabled(false);
                // 移除事件
                handlertime.removeCallbacks(runnable);
                errorCountdown = 5;
                // 请求再次挑战
                holdTheDollHttp.deduct_next_post(uid, roomId, String.valueOf(id));
                break;
            // Same toggle as rl_money below. From collapsed it expands; from expanded it opens
            // CatchTopActivity and collapses. 3000 ms later the bar is collapsed if it is still
            // expanded.
            case R.id.img_catch_error_money:
                final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rl_money.getLayoutParams();
                if (isShow) {
                    isShow = false;
                    lp.rightMargin = 0;
                    rl_money.setLayoutParams(lp);
                } else {
                    isShow = true;
                    Intent intent = new Intent(this, CatchTopActivity.class);
                    startActivity(intent);
                    lp.rightMargin = -rlpx;
                    rl_money.setLayoutParams(lp);
                }
                // 3秒后收起
                handlertime.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isShow) {
                            isShow = true;
                            lp.rightMargin = -rlpx;
                            rl_money.setLayoutParams(lp);
                        }
                    }
                }, 3000);

                break;
            case R.id.img_catch_error_share: // 分享
            case R.id.tv_next_share_success:
                if (shareCode == null) {
                    break;
                }
                Intent intentshare = new Intent(this, ShareActivity.class);
                // The link is the server's share URL with the uid appended, then a cid parameter
                // made of Constants.CID followed by "0".
                intentshare.putExtra("url", shareCode.getUrl() + uid + "&cid=" + Constants.CID + "0");
                intentshare.putExtra("imageurl", shareCode.getImage());
                startActivity(intentshare);
                break;
            case R.id.img_close: // 抓取成功
                Log.v(TAG, "抓取成功，手动关闭==》初始化游戏通知服务端...");
                handlertime.removeCallbacks(runnableSuccess);
                rl_success.setVisibility(View.GONE); // 抓取成功
                tv_time.setVisibility(View.GONE); // 倒计时
                rl_1.setVisibility(View.VISIBLE); // 开始排队UI
                rl_2.setVisibility(View.GONE); // 游戏时的UI
                tv_name.setText("开始排队");
                tv_money.setText(money + "币/次");
                holdTheDollHttp.end_of_the_game_post(roomId, uid);
                querytype = 0;
                break;
            case R.id.img_back:
                room_back();
                break;
            case R.id.rl_money:
                final RelativeLayout.LayoutParams lp_1 = (RelativeLayout.LayoutParams) rl_money.getLayoutParams();
                if (isShow) {
                    isShow = false;
                    lp_1.rightMargin = 0;
                    rl_money.setLayoutParams(lp_1);
                } else {
                    isShow = true;
                    Intent intent = new Intent(this, CatchTopActivity.class);
                    startActivity(intent);
                    lp_1.rightMargin = -rlpx;
                    rl_money.setLayoutParams(lp_1);
                }
                // 3秒后收起
                handlertime.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isShow) {
                            isShow = true;
                            lp_1.rightMargin = -rlpx;
                            rl_money.setLayoutParams(lp_1);
                        }
                    }
                }, 3000);

                break;
            case R.id.img_text:
                // 聊天跳转
                Intent intent = new Intent(this, RongActivity.class);
                intent.putExtra("roomid", roomId);
                startActivity(intent);
                break;
            case R.id.img_task:
                Intent taskIntent = new Intent(getApplicationContext(), TaskActivity.class);
                taskIntent.putExtra("cover", cover);
                startActivity(taskIntent);
                break;
            // Flips the local view state and sends the new value to DaltedexCrane.changeView.
            case R.id.rl_camera:
                if (mCameraDirection == DIRECTION_FACE) {
                    mCameraDirection = DIRECTION_SIDE;
                    DaltedexCrane.changeView(DIRECTION_SIDE);
                } else {
                    mCameraDirection = DIRECTION_FACE;
                    DaltedexCrane.changeView(DIRECTION_FACE);
                }
                break;
            // Same as the failure-panel re-challenge, but it also cancels the success panel's
            // five-second auto-close.
            case R.id.tv_next_success: // 抓取成功后再次挑战
                Log.v(TAG, "抓取成功==》再次挑战");
                isStartOut = false;
                tv_next_success.setEnabled(false);
                handlertime.removeCallbacks(runnableSuccess);
                holdTheDollHttp.deduct_next_post(uid, roomId, String.valueOf(id));
                break;
            case R.id.top_temporarilynot: // 暂不
                rl_jinbi.setVisibility(View.GONE);
                break;
            // Besides closing the coin panel, opens CatchTopActivity.
            case R.id.top_immediately: // 立即前往
                rl_jinbi.setVisibility(View.GONE);
                Intent intenttop = new Intent(this, CatchTopActivity.class);
                startActivity(intenttop);
                break;
        }
    }

    // 分享回调
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ImageMessage message) {
        switch (message.msg) {
            case "share_code_error":
                Log.v(TAG, "分享服务器异常...");
                break;
            case "share_code_success":
                shareCode = (ShareCode) message.data;
                break;

        }
    }

    // 展示用户详情接口
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventShow(HoldTheDollMessage message) {
        switch (message.msg) {
            case "holdthedoll_error":
                Log.v(TAG, "服务器异常...");
                break;
            case "holdthedoll_success":
                HoldDollyModel holdDollyModel = (HoldDollyModel) message.data;
                // The viewer list is replaced on each reply. bindTop runs only when the new list
                // has entries, so when it is empty the avatars from an earlier reply stay on
                // screen.
                gameusers.clear();
                if (holdDollyModel.getUsers() != null) {
                    gameusers.addAll(holdDollyModel.getUsers());
                }
                gameuser = holdDollyModel.getGameuser();
                if (gameuser != null) {
                    rl_left_user_bg.setVisibility(View.VISIBLE);
                    Glide.with(getApplicationContext()).load(gameuser.getCover()).asBitmap().error(R.drawable.icon_stub).into(img_uesr_cur);
                    tv_username.setText(String.valueOf(gameuser.getNickname()));
                } else {
                    rl_left_user_bg.setVisibility(View.GONE);
                }
                if (gameusers.size() != 0) {
                    bindTop(gameusers);
                }
                tv_watch.setText(String.valueOf(holdDollyModel.getTotal()) + "人观看");
                tv_line_up.setText(String.valueOf(holdDollyModel.getQuery()) + "人排队");
                break;
            case "start_success": // 服务端推送开始游戏
                Log.v(TAG, "php推送开始游戏消息...");
                HoldDollyModel holdDollyModelstart = (HoldDollyModel) message.data;
                // 判断用户
                if (holdDollyModelstart.getUid().trim().equals(uid)) {
                    if (holdDollyModelstart.getCount().trim().equals("1")) { // 扣除金币
                        holdTheDollHttp.deduct_post(uid, roomId, String.valueOf(id));
                    } else { // 等待用户点击开始，5秒后自动开始
                        handlertime.postDelayed(dolly_time, 1000);
                        tv_name.setText("开始游戏");
                        tv_money.setText("倒计时5秒");
                        img_start.setEnabled(true);
                        querytype = QUERY_TYPE_SUCCESS;
                    }
                }

                break;
            case "query_success":
                // A queue reply that arrives after the start push must not pull querytype back
                // from QUERY_TYPE_SUCCESS to queued.
                if (querytype == QUERY_TYPE_SUCCESS) {
                    Log.v(TAG, "===开始排队接口调用成功,有余额,但次http接口返回比socket通知慢，忽略此次http返回结果===");
                } else {
                    isStartOut = false;
                    Log.v(TAG, "=====开始排队接口调用成功，有余额=====");
                    tv_name.setText("排队中...");
                    querytype = IN_THE_QUEUE_TYPE;
                }
                break;
            // The socket was not bound to the room. A bind_socket_roomid_error SendMessage asks
            // for a rebind, and the screen returns to idle so the player can tap again.
            case "query_socket_error":
                Log.v(TAG, "=====开始排队接口调用失败，SOCKET没绑定上=====");
                Toast.makeText(this, "正在连接...", Toast.LENGTH_SHORT).show();
                SendMessage message1 = new SendMessage();
                message1.msg = "bind_socket_roomid_error";
                EventBus.getDefault().post(message1);
                querytype = 0;
                img_start.setEnabled(true); // 开启
                break;
            case "query_error":
                Log.v(TAG, "=====开始排队接口调用失败，余额不足=====");
                rl_jinbi.setVisibility(View.VISIBLE);
                tv_name.setText("开始排队");
                querytype = 0;
                img_start.setEnabled(true); // 开启
                break;
            case "deduct_error":
                Log.v(TAG, "=====金币扣除失败,初始化游戏===");
                // The coin panel asks the player to top up. The screen returns to idle, and
                // isDefaultStart is restored for the next turn.
                rl_jinbi.setVisibility(View.VISIBLE);
                // 默认开始游戏 ，倒计时时间5秒
                isDefaultStart = true;
                tv_name.setText("开始排队");
                tv_money.setText(money + "币/次");
                querytype = 0;
                img_start.setEnabled(true); // 开启
                break;
            case "deduct_success":
                Log.v(TAG, "=====开始startPlay===");
                // Setting error to 0 makes onPlayFinish show result panels. The outcome of
                // startPlay arrives in onPlaySucceed or onPlayFailed, and until game_time starts
                // tv_time shows the current gamei.
                error = 0;
                DaltedexCrane.startPlay(uid + "," + id);
                // 默认开始游戏 ，倒计时时间5秒
                isDefaultStart = true;
                userHttp.user_info_post(uid); // 用户余额接口
                rl_1.setVisibility(View.GONE);// 开始UI
                rl_2.setVisibility(View.VISIBLE); // 游戏界面

                img_start.setEnabled(true);
                querytype = 0; // 未排队置空
                tv_time.setVisibility(View.VISIBLE);
                tv_time.setText(String.valueOf(gamei) + "’");
                break;

            // 再次挑战
            case "deduct_next_success":
                Log.v(TAG, "=====再次挑战==》开始startPlay===");
                DaltedexCrane.startPlay(uid + "," + id);
                // 若还在开始界面，切换到游戏界面
                if (rl_1.getVisibility() == View.VISIBLE) {
                    rl_1.setVisibility(View.GONE); // 开始
                    rl_2.setVisibility(View.VISIBLE); // 游戏
                }
                rl_time.setVisibility(View.VISIBLE);
                handlertime.postDelayed(rlrunnable, 1000);
                isStart = false;
                // 关闭结果界面
                if (rl_error.getVisibility() == View.VISIBLE) {
                    rl_error.setVisibility(View.GONE); // error 界面
                }
                if (rl_success.getVisibility() == View.VISIBLE) {
                    rl_success.setVisibility(View.GONE); // 抓取成功界面
                }
                tv_next_success.setEnabled(true);
                img_catch_error_next.setEnabled(true); // 失败
                querytype = 0;
                userHttp.user_info_post(uid);
                tv_time.setVisibility(View.VISIBLE);
                tv_time.setText(String.valueOf(gamei) + "’");
                break;
            case "deduct_next_error":
                Log.v(TAG, "=====再次挑战==》扣除金币失败===");
                // 余额不足，关闭结果界面
                rl_error.setVisibility(View.GONE); // error 界面
                rl_success.setVisibility(View.GONE); // 抓取成功
                tv_time.setVisibility(View.GONE); // 倒计时
                rl_1.setVisibility(View.VISIBLE); // 开始排队UI
                rl_2.setVisibility(View.GONE); // 游戏时的UI
                tv_name.setText("开始排队");
                tv_money.setText(money + "币/次");
                holdTheDollHttp.end_of_the_game_post(roomId, uid);
                tv_next_success.setEnabled(true);
                img_catch_error_next.setEnabled(true); // 失败
                querytype = 0;
                rl_jinbi.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Room status changes are ignored; the camera view is read only when joining.
     */
    @Override
    public void onRoomStatusChanged(RoomStatus roomStatus) {

    }

    // 开始游戏成功
    @Override
    public void onPlaySucceed(int countDown) {
        Log.v(TAG, "====开始游戏成功的回调==========" + countDown);
        isStart = true;
        handlertime.postDelayed(game_time, 0); // 开始游戏倒计时
        // 请求接口
        holdTheDollHttp.strong_post(roomId, String.valueOf(id));
    }

    // 开始游戏失败
    @Override
    public void onPlayFailed() {
        Log.v(TAG, "====开始游戏失败的回调==========...");
        isStart = false;
    }

    // 打开房间成功
    @Override
    public void onjoinRoomSucceed() {
        Log.v(TAG, "触宝加入房间成功...");
        // 1秒后移除背景图
        handlertime.postDelayed(new Runnable() {
            @Override
            public void run() {
                sv_bg.setVisibility(View.GONE);

            }
        }, 1000);

    }

    @Override
    public void onjoinRoomFailed() {
        Log.v(TAG, "触宝加入房间失败...");
        RoomStatus roomStatus = null;
        if (!(roomId == null || roomId.equals(""))) {
            roomStatus = DaltedexCrane.joinRoom(roomId, null, this);
        }
        mCameraDirection = roomStatus.viewId == DaltedexCrane.VIEW_FRONT ? DIRECTION_FACE : DIRECTION_SIDE;
        DaltedexCrane.updateWindow(mWatchView.getHolder().getSurface());
    }

    // 看有没有抓到相应回调
    @Override
    public void onPlayFinish(boolean caught) {

        // error is still -1 when no paid game has started in this activity, so only the panels are
        // hidden and no timers change.
        if (error == -1) { // 直接关闭结果框
            rl_success.setVisibility(View.GONE); // SUCCESS
            rl_error.setVisibility(View.GONE); // ERROR
        } else {
            // 停止游戏
            isStartOut = true;
            handlertime.removeCallbacks(game_time);
            gamei = 25;
            if (caught) {
                Log.v(TAG, "抓到了...");
                // For a catch, the catch is recorded and to_receive_post is called, then the
                // success panel opens and closes itself after 5000 ms.
                catchHttp.catch_record_post(String.valueOf(id));
                // 入库
                dollHttp.to_receive_post(uid);
                rl_success.setVisibility(View.VISIBLE);
                // 5秒后逻辑处理，自动结束
                handlertime.postDelayed(runnableSuccess, 5000);

            } else { // 没有抓到界面
                Log.v(TAG, "没抓到...");
                handlertime.removeCallbacks(game_time);
                // 初始化倒计时打开界面
                tv_error_time.setText("倒计时5秒");
                rl_error.setVisibility(View.VISIBLE); // ERROR
                // 倒计时处理
                handlertime.postDelayed(runnable, 1000);
            }


        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "=====onDestroy=====");
        // Order matters. Pending timers go first, so none of them touches views after destroy.
        // Then the socket handler is detached, the room is left and EventBus is unregistered, so
        // no reply reaches this activity afterwards.
        handlertime.removeCallbacksAndMessages(null);
        socket_out_room();
        DaltedexCrane.quitRoom();

        EventBus.getDefault().unregister(this);
    }

    // 在线用户头像绑定
    private void bindTop(List<Gameuser> gameusers) {

        if (gameusers.size() == 1) {
            Glide.with(getApplicationContext()).load(gameusers.get(0).getCover()).asBitmap().error(R.drawable.icon_stub).into(img_uesr_1);
        } else { // 2
            Glide.with(getApplicationContext()).load(gameusers.get(0).getCover()).asBitmap().error(R.drawable.icon_stub).into(img_uesr_1);
            Glide.with(getApplicationContext()).load(gameusers.get(1).getCover()).asBitmap().error(R.drawable.icon_stub).into(img_uesr_2);
        }
    }

    // 用户信息接口
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUser(UserMessage message) {
        switch (message.msg) {
            case "user_error":
                Log.v(TAG, "服务器异常...");
                break;
            case "user_success":
                UserModel userModel = (UserModel) message.data;
                tv_balance_money.setText("余额:" + String.valueOf(userModel.getPrice()));
                break;
        }
    }

    // EventBus通知
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventNotice(SendMessage message) {
        switch (message.msg) {
            case "bind_socket_success":
                Log.v(TAG, "socket异常断开重连后通知绑定房间");
                holdTheDollHttp.dolly_show_post(uid, roomId, "0");
                break;
            default:
                break;
        }
    }

    // 设置状态栏透明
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

    // 页面可见时播放背景音乐
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this,MusicService.class);
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Intent intent = new Intent(this,MusicService.class);
        stopService(intent);

    }

    // 娃娃详情切换
    class MyAdapterRragment extends FragmentPagerAdapter {

        public MyAdapterRragment(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Bundle bundle = new Bundle();
            bundle.putString("id", String.valueOf(id));
            switch (position) {
                case 0:
                    fragment = new ThreeFragment();
                    break;
                case 1:
                    fragment = new OneFragment();

                    break;
                case 2:
                    fragment = new TwoFragment();
                    break;
            }
            // Every page gets the doll id as a string under the key "id".
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }







    // 游戏画面
    private SurfaceHolderCallback surfaceHolderCallback;

    /**
     * Keeps DaltedexCrane drawing into the current video surface: it passes the surface on
     * creation and null on destruction, and ignores size changes.
     */
    private class SurfaceHolderCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            DaltedexCrane.updateWindow(holder.getSurface());
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            DaltedexCrane.updateWindow(null);
        }
    }
    /**
     * Loaded from the app's assets in onCreate, before either timer view uses it.
     */
    private Typeface typeface ;
    private static final String TAG = "CatchDetailActivity"; // 打印TAG
    /**
     * Bound and resized by screen() to fill the height left over on the screen.
     */
    private RelativeLayout rl_height;

}
