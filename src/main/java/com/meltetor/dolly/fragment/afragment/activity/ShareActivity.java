package com.meltetor.dolly.fragment.afragment.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.meltetor.dolly.R;
import com.meltetor.dolly.util.Constants;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

// 分享: 邀请图 (imageurl), 把邀请链接 (url) 分享给微信好友. extras url, imageurl
public class ShareActivity extends Activity implements View.OnClickListener {
    private String url;
    private IWXAPI iwxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        url = getIntent().getStringExtra("url");
        iwxapi = WXAPIFactory.createWXAPI(getApplicationContext(), Constants.WEIXIN_APPID);
        iwxapi.registerApp(Constants.WEIXIN_APPID);
        ImageView img_share = (ImageView) findViewById(R.id.img_share);
        Glide.with(getApplicationContext()).load(getIntent().getStringExtra("imageurl")).crossFade().error(R.drawable.icon_stub).into(img_share);
        findViewById(R.id.img_back).setOnClickListener(this);
        findViewById(R.id.img_wx).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.img_wx:
                shareWebPage();
                break;
        }
    }

    private void shareWebPage() {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "我在抓多多抓娃娃";
        msg.description = "用我的邀请码注册, 一起来抓娃娃吧~";
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        // 分享给朋友
        req.scene = SendMessageToWX.Req.WXSceneSession;
        iwxapi.sendReq(req);
    }
}
