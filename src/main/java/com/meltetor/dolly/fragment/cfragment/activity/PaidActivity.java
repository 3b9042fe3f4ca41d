/*
 * A paid-recharge screen that shows four purchase options and shares the chosen one as a WeChat
 * web-page link to a chat. onCreate sets up the status bar tint, subscribes to EventBus, reads the
 * stored uid, starts the load through PaidHttp, binds the views and registers with WeChat. A
 * PaidMessage event delivered on the main thread fills the option texts and stores the share base
 * url. Tapping an option row updates start and the highlight colours. The pay button then shares
 * url plus uid and start, but only once url is non-empty and the installed WeChat passes the
 * version check.
 */
package com.meltetor.dolly.fragment.cfragment.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.meltetor.dolly.Message.PaidMessage;
import com.meltetor.dolly.R;
import com.meltetor.dolly.SystemBarTintManager;
import com.meltetor.dolly.http.PaidHttp;
import com.meltetor.dolly.model.PayOneModel;
import com.meltetor.dolly.util.Constants;
import com.meltetor.dolly.util.SpUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PaidActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "PaidActivity";
    private ImageView img_back,img_pay;
    private RelativeLayout rl_1,rl_2,rl_3,rl_4;
    private TextView money_1,tv_txt_1,pay_1,money_2,tv_txt_2,pay_2,money_3,tv_txt_3,pay_3,money_4,tv_txt_4,pay_4;
    /**
     * Filled only by onEvent; setParameter reads indexes 0 to 3, so it relies on at least four
     * entries.
     */
    private List<PayOneModel> models = new ArrayList<>();
    /**
     * Index of the selected option, 0 to 3, set by the row taps and sent as the index query value;
     * it stays 0 until a row is tapped.
     */
    private int start = 0;
    /**
     * Empty string when no uid has been stored, and then the share link carries no uid.
     */
    private String uid;
    private PaidHttp paidHttp;
    /**
     * Base link returned with the option list; it stays null until the first successful event, and
     * the pay button shows a loading toast while it is null or empty.
     */
    private String url;
    private IWXAPI iwxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent status flag and tint are applied only from API 19, the level
        // setTranslucentStatus is marked for.
        if (Build.VERSION.SDK_INT >= 19) {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.home_tab_bg);
        }
        setContentView(R.layout.activity_paid);
        // Registered before the request is started, so that a PaidMessage posted in reply can
        // reach this activity; onDestroy removes the subscription.
        EventBus.getDefault().register(this);
        uid = SpUtil.getString(getApplicationContext(),"uid","");
        paidHttp = new PaidHttp();
        paidHttp.paid_show();
        initView();
        regToWx();
    }


    private void regToWx() {
        // The same app id is used to create the API object and to register it; iwxapi must be set
        // before isSupportWX or any share call runs.
        iwxapi = WXAPIFactory.createWXAPI(getApplicationContext(), Constants.WEIXIN_APPID);
        iwxapi.registerApp(Constants.WEIXIN_APPID);
    }

    /**
     * @param txt 文字
     */
    public void shareUrl(String txt) {
        // Builds a plain-text message for a one-to-one chat. The text is set both as the object
        // body and as the description, and the transaction id is prefixed with textshare.
        WXTextObject textObj = new WXTextObject();
        textObj.text = txt;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = txt;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("textshare");
        req.message = msg;
        // 分享给朋友
        req.scene = SendMessageToWX.Req.WXSceneSession;
        iwxapi.sendReq(req);
    }


    private void shareWebPage(String url,int type) {

        WXWebpageObject webpage = new WXWebpageObject();

        // The uid and index are appended directly to url, so url must already end where a uid
        // value belongs; for example, uid 42 and type 2 give url + "42&index=2".
        webpage.webpageUrl = url + uid + "&index=" + type;
        WXMediaMessage msg = new WXMediaMessage(webpage);

        // Types 0 to 3 match the four option rows; any other value falls to the default title.
        switch (type){
            case 0:
                msg.title = "TA是你的小确幸";
                break;
            case 1:
                msg.title = "TA只想给你宠爱";
                break;
            case 2:
                msg.title = "TA在你耳边说“我爱你”";
                break;
            case 3:
                msg.title = "TA用尽一生一世将你供养";
                break;
            default:
                msg.title = "TA俺想你了";
                break;
        }


        msg.description = "抓多多在线抓娃娃提醒您帮好友付款啦~";
        Bitmap thumb = BitmapFactory
                .decodeResource(getApplicationContext().getResources(), R.drawable.img_3);
        // If the drawable cannot be decoded, a toast is shown and the request is still sent, just
        // without thumbnail data.
        if (thumb == null) {
            Toast.makeText(getApplicationContext(), "图片不能为空", Toast.LENGTH_SHORT).show();
        } else {
            // needRecycler is true, so the decoded bitmap is recycled once its PNG bytes are taken
            // and must not be used again.
            msg.thumbData = bmpToByteArray(thumb, true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // 分享给朋友
        req.scene = SendMessageToWX.Req.WXSceneSession;
        iwxapi.sendReq(req);

    }

    /**
     * 把bitmap转换成byte数组
     *
     * @param bmp          图片
     * @param needRecycler 是否回收
     * @return byte数组
     */
    private byte[] bmpToByteArray(Bitmap bmp, boolean needRecycler) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the bytes produced.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);

        if (needRecycler) {
            bmp.recycle();
        }

        // The bytes are copied out before close; closing a ByteArrayOutputStream does not discard
        // its buffer, so the close exception branch is only a formality.
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Minimum value of getWXAppSupportAPI that isSupportWX accepts.
     */
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    private String buildTransaction(final String type) {
        // Appends the current millisecond time to the type so that each request gets a distinct
        // id; for example, type webpage at time 123 gives webpage123, and a null type gives 123.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * @return true: 支持微信分享朋友圈, false: 不支持
     */
    public boolean isSupportWX() {
        // Reports the API level supported by the installed WeChat app; onClick requires it to
        // reach the threshold before any web-page share is sent.
        int wxSdkVersion = iwxapi.getWXAppSupportAPI();
        // 判断是否支持分享朋友圈
        return wxSdkVersion >= TIMELINE_SUPPORTED_VERSION;
    }



    private void initView() {
        // View lookups must run after setContentView; the rows and both images get this activity
        // as their click listener, while the twelve text views are only recoloured or filled.
        img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setOnClickListener(this);
        img_pay = (ImageView) findViewById(R.id.img_pay);
        rl_1 = (RelativeLayout) findViewById(R.id.rl_1);
        rl_2 = (RelativeLayout) findViewById(R.id.rl_2);
        rl_3 = (RelativeLayout) findViewById(R.id.rl_3);
        rl_4 = (RelativeLayout) findViewById(R.id.rl_4);
        rl_1.setOnClickListener(this);
        rl_2.setOnClickListener(this);
        rl_3.setOnClickListener(this);
        rl_4.setOnClickListener(this);
        img_pay.setOnClickListener(this);

        money_1 = (TextView) findViewById(R.id.money_1);
        tv_txt_1 = (TextView) findViewById(R.id.tv_txt_1);
        pay_1 = (TextView) findViewById(R.id.pay_1);
        money_2 = (TextView) findViewById(R.id.money_2);
        tv_txt_2 = (TextView) findViewById(R.id.tv_txt_2);
        pay_2 = (TextView) findViewById(R.id.pay_2);
        money_3 = (TextView) findViewById(R.id.money_3);
        tv_txt_3 = (TextView) findViewById(R.id.tv_txt_3);
        pay_3 = (TextView) findViewById(R.id.pay_3);
        money_4 = (TextView) findViewById(R.id.money_4);
        tv_txt_4 = (TextView) findViewById(R.id.tv_txt_4);
        pay_4 = (TextView) findViewById(R.id.pay_4);
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // OR sets only the translucent-status bit and AND with its complement clears it,
            // leaving the other window flags as they were.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        // The modified parameters take effect only when they are written back to the window.
        win.setAttributes(winParams);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_back:
                finish();
                break;
            case R.id.img_pay:
                // Sharing is gated first on the WeChat version and then on url having loaded, and
                // it uses the currently selected start index.
                if(isSupportWX()){
                    if(url==null || url.equals("")){
                        Toast.makeText(PaidActivity.this,"正在加载数据...",Toast.LENGTH_SHORT).show();
                    }else {
                        shareWebPage(url, start);
                    }
                }else{
                    Toast.makeText(PaidActivity.this,"手机上微信版本不支持分享到微信好友",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rl_1:
                // Each row sets start to its zero-based index and passes setViewColor its
                // one-based position, e.g. rl_3 gives start 2 and type 3.
                start = 0;
                setViewColor(R.drawable.paid_selected_bg,R.drawable.paid_select_bg,
                        R.drawable.paid_select_bg,R.drawable.paid_select_bg,"#413d3d","#fcb7c5","#e25f45",1);
                break;
            case R.id.rl_2:
                start = 1;
                setViewColor(R.drawable.paid_select_bg,R.drawable.paid_selected_bg,
                        R.drawable.paid_select_bg,R.drawable.paid_select_bg,"#413d3d","#fcb7c5","#e25f45",2);
                break;
            case R.id.rl_3:
                start = 2;
                setViewColor(R.drawable.paid_select_bg,R.drawable.paid_select_bg,
                        R.drawable.paid_selected_bg,R.drawable.paid_select_bg,"#413d3d","#fcb7c5","#e25f45",3);
                break;
            case R.id.rl_4:
                start = 3;
                setViewColor(R.drawable.paid_select_bg,R.drawable.paid_select_bg,
                        R.drawable.paid_select_bg,R.drawable.paid_selected_bg,"#413d3d","#fcb7c5","#e25f45",4);
                break;
            default:
                break;
        }
    }

    /**
     * Resets all four row backgrounds, then recolours the texts. The row matching type gets text1
     * on all three of its texts; every other row gets text2 on money and tv_txt and text3 on pay.
     * A type outside 1 to 4 changes only the backgrounds.
     */
    private void setViewColor(int bgone,int bgtwo,int bgthree,int bgfour,String text1,String text2,String text3,int type){
        rl_1.setBackgroundResource(bgone);
        rl_2.setBackgroundResource(bgtwo);
        rl_3.setBackgroundResource(bgthree);
        rl_4.setBackgroundResource(bgfour);

        if(type==1){
            money_1.setTextColor(Color.parseColor(text1)); tv_txt_1.setTextColor(Color.parseColor(text1)); pay_1.setTextColor(Color.parseColor(text1));
            money_2.setTextColor(Color.parseColor(text2)); tv_txt_2.setTextColor(Color.parseColor(text2)); pay_2.setTextColor(Color.parseColor(text3));
            money_3.setTextColor(Color.parseColor(text2)); tv_txt_3.setTextColor(Color.parseColor(text2)); pay_3.setTextColor(Color.parseColor(text3));
            money_4.setTextColor(Color.parseColor(text2)); tv_txt_4.setTextColor(Color.parseColor(text2)); pay_4.setTextColor(Color.parseColor(text3));
        }else if(type==2){
            money_1.setTextColor(Color.parseColor(text2)); tv_txt_1.setTextColor(Color.parseColor(text2)); pay_1.setTextColor(Color.parseColor(text3));
            money_2.setTextColor(Color.parseColor(text1)); tv_txt_2.setTextColor(Color.parseColor(text1)); pay_2.setTextColor(Color.parseColor(text1));
            money_3.setTextColor(Color.parseColor(text2)); tv_txt_3.setTextColor(Color.parseColor(text2)); pay_3.setTextColor(Color.parseColor(text3));
            money_4.setTextColor(Color.parseColor(text2)); tv_txt_4.setTextColor(Color.parseColor(text2)); pay_4.setTextColor(Color.parseColor(text3));
        }else  if(type==3){
            money_1.setTextColor(Color.parseColor(text2)); tv_txt_1.setTextColor(Color.parseColor(text2)); pay_1.setTextColor(Color.parseColor(text3));
            money_2.setTextColor(Color.parseColor(text2)); tv_txt_2.setTextColor(Color.parseColor(text2)); pay_2.setTextColor(Color.parseColor(text3));
            money_3.setTextColor(Color.parseColor(text1)); tv_txt_3.setTextColor(Color.parseColor(text1)); pay_3.setTextColor(Color.parseColor(text1));
            money_4.setTextColor(Color.parseColor(text2)); tv_txt_4.setTextColor(Color.parseColor(text2)); pay_4.setTextColor(Color.parseColor(text3));
        } else  if(type==4){
            money_1.setTextColor(Color.parseColor(text2)); tv_txt_1.setTextColor(Color.parseColor(text2)); pay_1.setTextColor(Color.parseColor(text3));
            money_2.setTextColor(Color.parseColor(text2)); tv_txt_2.setTextColor(Color.parseColor(text2)); pay_2.setTextColor(Color.parseColor(text3));
            money_3.setTextColor(Color.parseColor(text2)); tv_txt_3.setTextColor(Color.parseColor(text2)); pay_3.setTextColor(Color.parseColor(text3));
            money_4.setTextColor(Color.parseColor(text1)); tv_txt_4.setTextColor(Color.parseColor(text1)); pay_4.setTextColor(Color.parseColor(text1));
        }
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PaidMessage message){
        // Unknown msg values are ignored, and an error only logs, leaving earlier data and url
        // untouched.
        switch (message.msg){
            case "paid_success":
                models.clear();
                // The list is replaced rather than appended to, so a repeated event does not grow
                // it; the data is cast unchecked to a PayOneModel list.
                models.addAll((List<PayOneModel>)message.data);
                url = message.url;
                // An empty list keeps the texts from the layout, yet url is still updated, so
                // sharing can proceed.
                if(models.size()!=0){
                    setParameter();
                }
                break;
            case "paid_error":
                Log.v(TAG,"服务器异常...");
                break;
        }
    }


    private void setParameter(){
        // Each money text shows buy and give joined by a plus sign, e.g. buy 10 and give 2 show
        // 10+2, while the pay text shows money.
        money_1.setText(String.valueOf(models.get(0).getBuy()+"+"+models.get(0).getGive()));
        pay_1.setText(String.valueOf(models.get(0).getMoney()));
        money_2.setText(String.valueOf(models.get(1).getBuy()+"+"+models.get(1).getGive()));
        pay_2.setText(String.valueOf(models.get(1).getMoney()));
        money_3.setText(String.valueOf(models.get(2).getBuy()+"+"+models.get(2).getGive()));
        pay_3.setText(String.valueOf(models.get(2).getMoney()));
        money_4.setText(String.valueOf(models.get(3).getBuy()+"+"+models.get(3).getGive()));
        pay_4.setText(String.valueOf(models.get(3).getMoney()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops EventBus from delivering further events to, and keeping a reference
        // to, the destroyed activity.
        EventBus.getDefault().unregister(this);
    }
}
