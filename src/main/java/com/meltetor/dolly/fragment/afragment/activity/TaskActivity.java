package com.meltetor.dolly.fragment.afragment.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.meltetor.dolly.R;

// 任务: 房间里的任务说明, 配这个房间的娃娃图. extra cover
public class TaskActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        ImageView img_wawa = (ImageView) findViewById(R.id.img_wawa);
        Glide.with(getApplicationContext()).load(getIntent().getStringExtra("cover")).crossFade().error(R.drawable.icon_stub).into(img_wawa);
        findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
