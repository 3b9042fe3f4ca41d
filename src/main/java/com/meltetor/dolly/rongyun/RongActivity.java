/*
 * Shows a one-line chat input. On send it trims the text and passes it to SocksThread.send,
 * together with the room id from the launching intent and the nickname stored in SpUtil, then
 * closes. Whether the send succeeded reaches the registered handlers, not this screen.
 */
package com.meltetor.dolly.rongyun;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.meltetor.dolly.R;
import com.meltetor.dolly.util.SpUtil;

// 房间聊天: 输入一句话发到房间 (SocksThread); 房间页的聊天列表显示它. extra roomid
public class RongActivity extends Activity implements View.OnClickListener {
    private EditText et_msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rong);
        et_msg = (EditText) findViewById(R.id.et_msg);
        findViewById(R.id.img_back).setOnClickListener(this);
        findViewById(R.id.tv_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.tv_send:
                String text = et_msg.getText().toString().trim();
                // Blank or whitespace-only input is ignored and the screen stays open; only a
                // non-empty message closes it.
                if (!text.equals("")) {
                    // roomid is null if the intent carried no such extra. The nickname falls back
                    // to an empty string when none is stored.
                    SocksThread.send(getIntent().getStringExtra("roomid"),
                            SpUtil.getString(getApplicationContext(), "nickname", ""), text);
                    finish();
                }
                break;
        }
    }
}
