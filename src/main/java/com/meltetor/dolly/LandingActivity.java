/*
 * Login screen offering WeChat and QQ sign-in; both paths end in LoadingHttp.load_post and stored
 * credentials. WeChat: onClick sends an auth request, a "load_token_success" LoadMessage triggers
 * a user-info request, and its "weixin_userinfo_success" reply calls load_post with "wx". QQ:
 * onClick starts Tencent login, BaseUiListener sets the session and fetches the profile, and
 * myHandler calls load_post with "qq". A server success message stores uid, token and nickname,
 * broadcasts "load_success" and finishes the activity.
 */
package com.meltetor.dolly;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.meltetor.dolly.Message.LoadMessage;
import com.meltetor.dolly.http.LoadingHttp;
import com.meltetor.dolly.model.LoadModel;
import com.meltetor.dolly.util.Constants;
import com.meltetor.dolly.util.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class LandingActivity extends AppCompatActivity implements View.OnClickListener {

    private RelativeLayout rl1;
    private RelativeLayout rl2;
    private IWXAPI api;
    private LoadingHttp loadingHttp;
    private Tencent mTencent;
    private IUiListener urseUiListener;
    private ProgressDialog mDialog;
    private BaseUiListener listener;
    /**
     * Set in BaseUiListener.onComplete and read by myHandler when the profile returns, so those
     * two steps share it through this field.
     */
    private String qqopenid;
    /**
     * Filled by the "load_token_success" event and read by the later "weixin_userinfo_success"
     * step, so those events must arrive in that order.
     */
    private String weixinopenid;
    private String access_token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置沉浸式状态栏的判断
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//19
            //1. 设置顶部透明。 写值也可以的，不过建议使用资源文件。
            setTranslucentStatus(true);
            //2.通过SystemBarTintManager设置状态栏颜色
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.home_tab_bg);//通知栏所需颜色
        }

        setContentView(R.layout.activity_landing);

        //初始化EventBus
        EventBus.getDefault().register(this);

        //登录的Http请求
        loadingHttp = new LoadingHttp();

        //微信登录
        //通过WXAPIFactory工厂获取IWXApI的示例
        api = WXAPIFactory.createWXAPI(this, Constants.WEIXIN_APPID, true);
        //将应用的appId注册到微信
        api.registerApp(Constants.WEIXIN_APPID);

        Log.v("TAG","===="+Constants.WEIXIN_APPID);
        //初始化控件
        initView();
    }

    private void initView() {
        mDialog = new ProgressDialog(this);
        mDialog.setTitle("提示");
        mDialog.setMessage("正在登陆...");
        // Shown when QQ login starts. It is dismissed by either cancel callback or by the onEvent
        // server replies other than the token and user-info steps.
        mDialog.setCanceledOnTouchOutside(false);

        rl1 = (RelativeLayout) findViewById(R.id.rl1);//微信
        rl2 = (RelativeLayout) findViewById(R.id.rl2);//QQ

        rl1.setOnClickListener(this);
        rl2.setOnClickListener(this);


        listener = new BaseUiListener();
        //QQ登录-获取信息三个重写方法
        urseUiListener = new IUiListener() {
            @Override
            public void onComplete(Object o) {
                Message message=new Message();
                message.what=0;
                message.obj=o;
                myHandler.sendMessage(message);
            }

            @Override
            public void onError(UiError uiError) {

            }

            @Override
            public void onCancel() {
                mDialog.dismiss();
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // QQ login request code
        if (requestCode == 11101) {
            // Hands the QQ login result to BaseUiListener; any other request code goes only to the
            // superclass.
            Tencent.onActivityResultData(requestCode, resultCode , data , listener);
        }
        super.onActivityResult(requestCode, resultCode, data);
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
            case R.id.rl1:
                //微信登录
                SendAuth.Req req = new SendAuth.Req();
                // Nothing more happens here; this screen continues the WeChat flow only when a
                // "load_token_success" LoadMessage arrives.
                req.scope = "snsapi_userinfo";// 用于授权登录
                req.state = "wechat_sdk_demo_test";// 给回调消息添加标记
                api.sendReq(req);
                break;
            case R.id.rl2:
                //QQ登录
                mDialog.show();
                // A new Tencent instance is created on each click. Login runs only when that
                // instance has no valid session, and it reports to BaseUiListener.
                mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",getApplicationContext());
                if (!mTencent.isSessionValid()) {
                    mTencent.login(LandingActivity.this, "all", listener);
                }
                break;

            default:
                break;

        }
    }

    //EventBus的接收
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoadMessage message) {
        switch (message.msg) {
            case "load_wx_success":
                mDialog.dismiss();

                // message.data must be a LoadModel here, or the cast throws ClassCastException.
                LoadModel model = (LoadModel) message.data;
                // uid is stored as text through String.valueOf, and CodeActivity reads the "uid"
                // key back.
                SpUtil.putString(getApplicationContext(), "uid", String.valueOf(model.getUid()));
                SpUtil.putString(getApplicationContext(), "token", model.getToken());
                SpUtil.putString(getApplicationContext(), "nickname", model.getNickname());

                LoadMessage message1 = new LoadMessage();
                message1.msg = "load_success";
                // This activity also receives its own "load_success" post, which falls to default
                // here.
                EventBus.getDefault().post(message1);
                finish();

                break;
            // Same storage, broadcast and finish as the WeChat success branch; only the message
            // key differs.
            case "load_qq_success":
                mDialog.dismiss();

                LoadModel model1 = (LoadModel) message.data;
                SpUtil.putString(getApplicationContext(), "uid", String.valueOf(model1.getUid()));
                SpUtil.putString(getApplicationContext(), "token", model1.getToken());
                SpUtil.putString(getApplicationContext(), "nickname", model1.getNickname());

                LoadMessage message2 = new LoadMessage();
                message2.msg = "load_success";
                EventBus.getDefault().post(message2);
                finish();

                break;
            case "load_wx_error":
                mDialog.dismiss();
                Toast.makeText(LandingActivity.this, "登陆失败", Toast.LENGTH_SHORT).show();
                break;
            case "load_error":
                mDialog.dismiss();
                Log.v("TAG", "服务器异常...");

                break;
            case "load_token_success":

                // Kept in fields because the later "weixin_userinfo_success" branch passes
                // weixinopenid to load_post.
                weixinopenid = message.openid;
                access_token = message.access_token;

                Log.v("TAGGGG", "==="+weixinopenid);
                //获取微信——UserInfo信息
                loadingHttp.post_weixin_userinfo(access_token, weixinopenid);

                break;
            case "weixin_userinfo_success":

                String nickname = message.nickname;
                String headimgurl = message.headimgurl;

                loadingHttp.load_post("wx", weixinopenid, headimgurl, nickname, Constants.CID, Constants.IM);

                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    // 自定义的QQ监听器
    class BaseUiListener implements IUiListener{

        @Override
        public void onComplete(Object o) {
            // The result is cast to a JSONObject carrying openid, access_token and expires_in. A
            // missing key is only printed, and the profile request below still runs with whatever
            // token mTencent holds.
            JSONObject jsonObject= (JSONObject) o;
            try {
                qqopenid = jsonObject.getString("openid");
                String access_token = jsonObject.getString("access_token");
                String expires = jsonObject.getString("expires_in");
                Log.v("TAG", "=="+"qqopenid====" + qqopenid);
                mTencent.setOpenId(qqopenid);
                mTencent.setAccessToken(access_token, expires);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            UserInfo userInfo = new UserInfo(getApplicationContext(),mTencent.getQQToken());
            userInfo.getUserInfo(urseUiListener);
        }

        @Override
        public void onError(UiError uiError) {
            Log.v("TAG", "========"+uiError.errorDetail);
        }

        @Override
        public void onCancel() {
            mDialog.dismiss();
            Toast.makeText(LandingActivity.this, "登陆失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Built by a field initializer while the activity is constructed on the main thread. With the
     * no-argument constructor, handleMessage therefore runs on the main looper, where UI work may
     * run.
     */
    Handler myHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    JSONObject jsonObject= (JSONObject) msg.obj;
                    try {
                        String nickName = jsonObject.getString("nickname");
                        String figureurl_qq_2 = jsonObject.getString("figureurl_qq_2");

                        // The QQ session is logged out before the server login. Only the nickname
                        // and the figureurl_qq_2 avatar from the profile are sent, together with
                        // qqopenid.
                        mTencent.logout(getApplicationContext());
                        loadingHttp.load_post("qq", qqopenid, figureurl_qq_2, nickName, Constants.CID, Constants.IM);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }

        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back posts "load_success" even when no login has completed, then passes the key to the
        // default handling.
        if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_DOWN == event.getAction()) {
            LoadMessage message2 = new LoadMessage();
            message2.msg = "load_success";
            EventBus.getDefault().post(message2);
        }
        return super.onKeyDown(keyCode, event);
    }
}
