/*
 * Shows the invite share image. onCreate registers for ImageMessage events and asks ShareHttp for
 * the image of the stored uid, then the reply's image URL is loaded with Glide. An empty uid is
 * sent when none is stored.
 */
package com.meltetor.dolly.fragment.dfragment.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.meltetor.dolly.Message.ImageMessage;
import com.meltetor.dolly.R;
import com.meltetor.dolly.http.ShareHttp;
import com.meltetor.dolly.model.ImageModel;
import com.meltetor.dolly.util.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// 邀请好友: 分享图
public class InviteFriendsCodeActivity extends Activity {
    private static final String TAG = "InviteFriendsCode";
    private ImageView img_share;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends_code);
        img_share = (ImageView) findViewById(R.id.img_share);
        EventBus.getDefault().register(this);
        // The activity registers with the bus before sending the request, so the reply cannot
        // arrive unheard.
        new ShareHttp().post_share(SpUtil.getString(getApplicationContext(), "uid", ""));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ImageMessage message) {
        switch (message.msg) {
            case "share_success":
                ImageModel model = (ImageModel) message.data;
                // Using the application context ties Glide's request to the application lifecycle
                // rather than this activity. A failed load shows icon_stub.
                Glide.with(getApplicationContext()).load(model.getImage()).crossFade().error(R.drawable.icon_stub).into(img_share);
                break;
            // Only this exact msg string is logged; any other value is ignored.
            case "share_erroe":
                Log.v(TAG, "服务器异常...");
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
}
