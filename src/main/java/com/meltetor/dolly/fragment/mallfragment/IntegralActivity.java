/*
 * Confirms a points exchange for the item whose id, cover, intro, price and name arrive in the
 * intent from GoodDetailActivity. On start it asks GoodsHttp for the user's default address, and
 * the GoodsMessage subscriber shows that address and stores its aid. The user can instead pick an
 * address in AdressActivity, whose result also sets aid and the address text. The pay button sends
 * uid, aid and gid for the exchange, and a success event refreshes user info and closes the
 * screen, while uid is read from SpUtil storage and the EventBus subscription lasts from onCreate
 * to onDestroy.
 */
package com.meltetor.dolly.fragment.mallfragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.meltetor.dolly.Message.GoodsMessage;
import com.meltetor.dolly.R;
import com.meltetor.dolly.SystemBarTintManager;
import com.meltetor.dolly.fragment.bfragment.activity.AdressActivity;
import com.meltetor.dolly.http.GoodsHttp;
import com.meltetor.dolly.http.UserHttp;
import com.meltetor.dolly.model.AddressModel;
import com.meltetor.dolly.util.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IntegralActivity extends AppCompatActivity implements View.OnClickListener{
    private ImageView img_back,img_zhifu,img_wawa;
    private RelativeLayout rl_address;
    private TextView tv_name,tv_info,tv_money,tv_address;
    private GoodsHttp goodsHttp;
    private UserHttp userHttp;
    /**
     * aid stays 0 until a default address arrives or one is chosen; gid is 0 when the id extra is
     * missing.
     */
    private long aid,gid;
    private String cover,intro,price,name,uid;
    /**
     * Request code used to match the AdressActivity result in onActivityResult.
     */
    private static final int REQUEST_ADDRESS=1;
    private AddressModel addressModel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status bar with its tint is applied only on API 19 and above, and before
        // the layout is set.
        if (Build.VERSION.SDK_INT >= 19) {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.home_tab_bg);
        }
        setContentView(R.layout.activity_integral);
        EventBus.getDefault().register(this);
        gid=getIntent().getLongExtra("id",0);
        cover=getIntent().getStringExtra("cover");
        intro=getIntent().getStringExtra("intro");
        price=getIntent().getStringExtra("price");
        name=getIntent().getStringExtra("name");
        // Empty string when no uid is stored.
        uid= SpUtil.getString(getApplicationContext(),"uid","");
        initView();
    }

    private void initView() {
        userHttp=new UserHttp();
        goodsHttp=new GoodsHttp();
        // The address arrives later as a goods_address_success or goods_address_error event.
        goodsHttp.goods_default_address_post(uid);
        img_wawa=(ImageView)findViewById(R.id.img_wawa);
        rl_address= (RelativeLayout) findViewById(R.id.rl_address);
        img_back= (ImageView) findViewById(R.id.img_back);
        tv_name= (TextView) findViewById(R.id.tv_name);
        tv_info= (TextView) findViewById(R.id.tv_info);
        tv_money= (TextView) findViewById(R.id.tv_money);
        Glide.with(getApplicationContext()).load(cover).crossFade().error(R.drawable.icon_stub).into(img_wawa);
        tv_name.setText(String.valueOf(name));
        tv_info.setText(String.valueOf(intro));
        tv_money.setText(String.valueOf(price));
        tv_address= (TextView) findViewById(R.id.tv_address);
        rl_address.setOnClickListener(this);
        img_zhifu= (ImageView) findViewById(R.id.img_zhifu);
        img_zhifu.setOnClickListener(this);
        img_back.setOnClickListener(this);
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
        switch (v.getId()){
            case R.id.img_back:
                finish();
                break;
            case R.id.img_zhifu:
                // Sends the current aid; with no address loaded or chosen this is 0, so the
                // request goes out with "0".
                goodsHttp.goods_jifen_post(uid,String.valueOf(aid),String.valueOf(gid));
                break;
            case R.id.rl_address:
                Intent intent=new Intent(getApplicationContext(), AdressActivity.class);
                // The chosen address comes back through onActivityResult under REQUEST_ADDRESS.
                startActivityForResult(intent,REQUEST_ADDRESS);
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==REQUEST_ADDRESS&&resultCode==RESULT_OK){
            // A missing start extra reads as 0, so only a result that sets start to 1 replaces aid
            // and the shown address.
            if (data.getIntExtra("start",0)==1){
                aid=data.getLongExtra("aid",0);
                tv_address.setText("姓名：" + data.getStringExtra("name") +
                        "\n联系方式：" + data.getStringExtra("phone") + "\n地址：" +
                        data.getStringExtra("pca") + "\n详细地址：" + data.getStringExtra("detail"));
            }
        }
    }

    /**
     * Runs on the main thread so toasts and text views can be used directly; other msg values are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GoodsMessage goodsMessage){
        switch (goodsMessage.msg){
            case "goods_jifen_success":
                Toast.makeText(this,"兑换成功！",Toast.LENGTH_SHORT).show();
                // Requests fresh user info after a successful exchange, then closes this screen.
                userHttp.user_info_post(uid);
                finish();
                break;
            case "goods_jifen_error":
                Toast.makeText(this,"兑换失败！",Toast.LENGTH_SHORT).show();
                break;
            case "goods_address_success":
                addressModel= (AddressModel) goodsMessage.data;
                // A null address means none is set, so the user is prompted to choose one and aid
                // keeps its current value.
                if (addressModel==null){
                    tv_address.setText("请选择收货地址");
                }else{
                    tv_address.setText("姓名：" + addressModel.getGet_name() +
                            "\n联系方式：" + addressModel.getGet_phone() + "\n地址：" +
                            addressModel.getPca() + "\n详细地址：" + addressModel.getDetail());
                    aid=addressModel.getAid();
                }
                break;
            case "goods_address_error":
                Toast.makeText(this,"服务器异常...",Toast.LENGTH_SHORT).show();
                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate so no events reach a destroyed activity.
        EventBus.getDefault().unregister(this);
    }
}
