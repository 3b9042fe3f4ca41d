/*
 * Screen where a user types a share code to claim a reward. The code button sends the code through
 * ShareHttp, and the outcome comes back later as an ImageMessage on EventBus, handled on the main
 * thread in onEvent. Skipping, pressing back and a successful claim each call treasureChest_post
 * with the stored uid before the screen closes. The bus registration made in initView is undone in
 * onDestroy.
 */
package com.meltetor.dolly;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meltetor.dolly.Message.ImageMessage;
import com.meltetor.dolly.http.ShareHttp;
import com.meltetor.dolly.http.SignInHttp;
import com.meltetor.dolly.util.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CodeActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "CodeActivity";
    private TextView tv_tiaoguo;
    private EditText et_code;
    private Button but_code;
    private ShareHttp shareHttp;
    private String uid;
    private SignInHttp signInHttp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);
        initView();
    }

    private void initView() {
        //初始化
        EventBus.getDefault().register(this);

        shareHttp = new ShareHttp();

        // The uid is read once here. If none was stored, an empty string goes with every later
        // request.
        uid = SpUtil.getString(getApplicationContext(), "uid", "");
        signInHttp = new SignInHttp();

        tv_tiaoguo = (TextView) findViewById(R.id.tv_tiaoguo);
        tv_tiaoguo.setOnClickListener(this);

        et_code = (EditText) findViewById(R.id.et_code);

        but_code = (Button) findViewById(R.id.but_code);
        but_code.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_tiaoguo:
                signInHttp.treasureChest_post(uid);
                finish();
                break;
            case R.id.but_code:
                // Disabling skip blocks the treasureChest_post-and-finish path while the claim is
                // pending. Only the "share_code_receive_erroe" event turns it back on.
                tv_tiaoguo.setEnabled(false);
                String code = et_code.getText().toString().trim();
                // Input that is blank or only whitespace sends nothing.
                if(code != null && !code.equals("")){
                    shareHttp.share_receive_post(uid,code);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        signInHttp.treasureChest_post(uid);
        super.onBackPressed();
    }

    /**
     * The keys below must match the msg strings posted by the HTTP layer exactly, including
     * "share_code_receive_erroe" as spelled. An unmatched key falls to default and changes
     * nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ImageMessage message) {
        switch (message.msg) {
            case "share_code_error":
                Log.v(TAG, "服务器异常...");
                break;

            case "share_code_receive_success":
                Toast.makeText(this, "领取成功!", Toast.LENGTH_SHORT).show();
                // Disabling the button stops a further claim from being sent before the activity
                // closes.
                but_code.setEnabled(false);
                signInHttp.treasureChest_post(uid);
                finish();
                break;
            case "share_code_receive_erroe":
                tv_tiaoguo.setEnabled(true);
                Toast.makeText(this, "领取失败!", Toast.LENGTH_SHORT).show();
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
