/*
 * Collects a delivery address and submits it through OrderHttp. It creates a new address when the
 * aid extra is absent or 0, and edits that id otherwise. The save button only starts the request.
 * The outcome arrives later as an OrderMessage on the EventBus, delivered on the main thread:
 * success reloads the address list and closes the screen, and a save error shows a toast. The
 * activity stays registered with the bus from onCreate until onDestroy, so it only hears replies
 * while it exists.
 */
package com.meltetor.dolly.fragment.bfragment.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meltetor.dolly.Message.OrderMessage;
import com.meltetor.dolly.R;
import com.meltetor.dolly.http.OrderHttp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 添加/编辑地址: extras uid; 编辑时还有 aid, name, phone, pca ("省 市 区"), detail
 */
public class AddAdressActivity extends Activity implements View.OnClickListener {
    private EditText et_name, et_phone, et_pca, et_detail;
    private OrderHttp orderHttp;
    private String uid;
    /**
     * 0 is the getLongExtra default and means a new address; any other value puts the screen in
     * edit mode and is sent back as the id.
     */
    private long aid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_adress);
        EventBus.getDefault().register(this);
        orderHttp = new OrderHttp();
        uid = getIntent().getStringExtra("uid");
        aid = getIntent().getLongExtra("aid", 0);
        et_name = (EditText) findViewById(R.id.et_name);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_pca = (EditText) findViewById(R.id.et_pca);
        et_detail = (EditText) findViewById(R.id.et_detail);
        // Fields are prefilled only in edit mode; a new address starts empty.
        if (aid != 0) {
            et_name.setText(getIntent().getStringExtra("name"));
            et_phone.setText(getIntent().getStringExtra("phone"));
            et_pca.setText(getIntent().getStringExtra("pca"));
            et_detail.setText(getIntent().getStringExtra("detail"));
        }
        TextView tv_save = (TextView) findViewById(R.id.tv_save);
        tv_save.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String name = et_name.getText().toString().trim();
        String phone = et_phone.getText().toString().trim();
        String detail = et_detail.getText().toString().trim();
        // Trimming first keeps leading spaces from producing an empty first part. The limit of 3
        // leaves extra words in the last part: "广东 深圳 南山 科技园" gives ["广东","深圳","南山 科技园"], while
        // "广东 深圳" gives two parts and is rejected below.
        String[] pca = et_pca.getText().toString().trim().split("\\s+", 3);
        if (name.equals("") || phone.equals("") || detail.equals("") || pca.length < 3) {
            Toast.makeText(this, "请填写完整的收货地址", Toast.LENGTH_SHORT).show();
            return;
        }
        if (aid != 0) {
            // The id goes to the server as a decimal string.
            orderHttp.edit_address_post(uid, String.valueOf(aid), pca[0], pca[1], pca[2], phone, name, detail);
        } else {
            orderHttp.save_address_post(uid, pca[0], pca[1], pca[2], phone, name, detail);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderMessage message) {
        switch (message.msg) {
            case "save_address_success":
            case "notice_save_address_success":
                // AdressActivity (still registered) shows the reloaded list
                orderHttp.address_list_post(uid);
                finish();
                break;
            case "save_address_error":
                Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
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
