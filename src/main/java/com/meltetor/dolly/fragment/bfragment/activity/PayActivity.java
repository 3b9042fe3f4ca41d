/*
 * Runs a checkout screen for a set of goods ids: it asks the server for an order summary and fills
 * the goods list, total, item count and shipping address. It then lets the user pick WeChat Pay or
 * Alipay and requests payment. Server replies arrive as OrderMessage events handled in onEvent on
 * the main thread. onEvent branches on the reply to start the WeChat SDK, run the Alipay SDK on a
 * worker thread, or open a web page. The fields start and aid carry the chosen method and the
 * address id between the click handler, onActivityResult and onEvent.
 */
package com.meltetor.dolly.fragment.bfragment.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.meltetor.dolly.Message.OrderMessage;
import com.meltetor.dolly.R;
import com.meltetor.dolly.SystemBarTintManager;
import com.meltetor.dolly.WebViewActivity;
import com.meltetor.dolly.http.DollHttp;
import com.meltetor.dolly.http.OrderHttp;
import com.meltetor.dolly.model.DollModel;
import com.meltetor.dolly.model.PayManeyMondel;
import com.meltetor.dolly.model.PayModel;
import com.meltetor.dolly.util.Constants;
import com.meltetor.dolly.util.SpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click listener for every clickable view and as an EventBus subscriber, registered in
 * onCreate and unregistered in onDestroy.
 */
public class PayActivity extends AppCompatActivity implements View.OnClickListener{
    private static final String TAG="PayActivity";
    private List<DollModel> dollModels;
    private ImageView img_back,img_wx,img_zfb,img_zhifu;
    private ListView listview;
    private  String uid;
    private MyApadter myApadter;
    /**
     * Address id sent with the pay request; it stays 0 until an order_success reply with an
     * address or the address screen supplies one.
     */
    private  long aid;
    private OrderHttp orderHttp;
    private  IWXAPI   api;
    private DollHttp dollHttp;
    private static final int REQUEST_ADDRESS = 1;
    /**
     * Goods ids from the launching Intent under listgid, sent to the server as
     * ArrayList.toString(), so ids 12 and 34 go out as the text [12, 34].
     */
    private ArrayList<String> gids;
    private TextView tv_address,tv_money,tv_count;
    private RelativeLayout rl_1,rl_2,rl_address;
    /**
     * Chosen payment method: 1 sends wxpay and 2 sends alipay; WeChat is preselected.
     */
    private int start=1;
    private PayManeyMondel payManeyMondel;
    /**
     * The what code that tags Alipay results posted to alipayHandler.
     */
    private static final int SDK_PAY_FLAG = 1;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar tint is applied only from API 19, where FLAG_TRANSLUCENT_STATUS exists.
        if (Build.VERSION.SDK_INT >= 19) {
                setTranslucentStatus(true);
                SystemBarTintManager tintManager = new SystemBarTintManager(this);
                tintManager.setStatusBarTintEnabled(true);
                tintManager.setStatusBarTintResource(R.color.home_tab_bg);
            }
        setContentView(R.layout.activity_pay);
        uid = SpUtil.getString(getApplicationContext(),"uid","");
        gids = getIntent().getStringArrayListExtra("listgid");
        // Registration happens before initView issues the order request, so the activity is
        // already subscribed when OrderMessage events are posted.
        EventBus.getDefault().register(this);
       dollHttp =  new DollHttp();
        initView();
        weixinInit();
    }

    //微信初始化
    private void weixinInit() {
        // weixinPay sends through this api instance, so it must be created before any
        // pay_weixin_success event is handled.
        api = WXAPIFactory.createWXAPI(this,Constants.WEIXIN_APPID,true);
        //将应用的appid注册到微信
        api.registerApp(Constants.WEIXIN_APPID);
    }

    //初始化view
    private void initView() {
         orderHttp = new OrderHttp();
        // Requests the order summary for these goods; the order_success branch of onEvent fills
        // the screen from a PayModel.
        orderHttp.order_list_post(uid,gids.toString());
        dollModels = new ArrayList<>();

        listview = (ListView) findViewById(R.id.listview);
        // The adapter holds the same list object as dollModels, so clearing and refilling it in
        // onEvent followed by notifyDataSetChanged updates the list view.
        myApadter = new MyApadter(dollModels,getApplicationContext());
        listview.setAdapter(myApadter);
        img_back = (ImageView) findViewById(R.id.img_back);
        img_wx = (ImageView) findViewById(R.id.img_wx);
        img_zfb = (ImageView) findViewById(R.id.img_zfb);
        img_zhifu = (ImageView) findViewById(R.id.img_zhifu);

        img_back.setOnClickListener(this);
        img_zhifu.setOnClickListener(this);

        rl_1 = (RelativeLayout) findViewById(R.id.rl_1);
        rl_2 = (RelativeLayout) findViewById(R.id.rl_2);
        rl_address = (RelativeLayout) findViewById(R.id.rl_address);

        rl_1.setOnClickListener(this);
        rl_2.setOnClickListener(this);
        rl_address.setOnClickListener(this);

        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_money = (TextView) findViewById(R.id.tv_money);
        tv_count = (TextView) findViewById(R.id.tv_count);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_back:
                finish();
                break;
            //支付
            case R.id.img_zhifu:
                // The displayed address text doubles as state: onEvent sets this exact placeholder
                // when the reply has no address, and payment is blocked while it is shown.
                if(tv_address.getText().toString().trim().equals("请选择收货地址")){
                    Toast.makeText(this,"亲，请选择收货地址",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(gids==null||gids.size()==0){
                    Toast.makeText(this,"亲，没有订单了噢！",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Any value of start other than 1 or 2 sends no pay request.
                if(start==1){
                    //微信支付
                    orderHttp.pay_post(uid,gids.toString(),String.valueOf(aid),"wxpay");
                }else if(start==2){
                    orderHttp.pay_post(uid,gids.toString(),String.valueOf(aid),"alipay");
                }
                break;
            //微信支付
            case R.id.rl_1:
                start=1;
                img_wx.setImageResource(R.drawable.selectpayred);
                img_zfb.setImageResource(R.drawable.selectpay);
                break;
            //支付宝支付
            case R.id.rl_2:
                start=2;
                img_wx.setImageResource(R.drawable.selectpay);
                img_zfb.setImageResource(R.drawable.selectpayred);
                break;
            //选择地址
            case R.id.rl_address:
               // The chosen address comes back through onActivityResult under REQUEST_ADDRESS.
               Intent intent = new Intent(getApplicationContext(),AdressActivity.class);
                startActivityForResult(intent,REQUEST_ADDRESS);
                break;
            default:
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADDRESS && resultCode == RESULT_OK){
          // This local start shadows the payment-method field. An address is accepted only when
          // the returned start is 1; otherwise aid and the address text keep their earlier values.
          int start = data.getIntExtra("start", 0);
            if(start==1){
                aid = data.getLongExtra("aid",0);
                tv_address.setText("姓名："+ data.getStringExtra("name")+"\n联系方式："+ data.getStringExtra("phone")+"\n地址："+data.getStringExtra("pca")+"\n详细地址："+data.getStringExtra("detail"));
            }
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderMessage message){
        switch (message.msg){
            case "order_error":
                Log.v(TAG,"服务员异常...");
                break;
            case "order_success":
                // The list is cleared first so each reply replaces the goods rather than
                // appending. notifyDataSetChanged still runs when payModel is null, which leaves
                // the list empty.
                dollModels.clear();
                PayModel payModel = (PayModel) message.data;
                if(payModel!=null){
                    tv_money.setText("￥ " + String.valueOf(payModel.getMoney()));
                    tv_count.setText("共 " + String.valueOf(payModel.getCount()) +" 件商品 运费：");
                    // This placeholder must match the text onClick checks before paying.
                    if(payModel.getAddress()==null){
                        tv_address.setText("请选择收货地址");
                    }else {
                    tv_address.setText("姓名："+payModel.getAddress().getGet_name()+"\n联系方式："+payModel.getAddress().getGet_phone()+"\n地址："+payModel.getAddress().getPca()+"\n详细地址："+payModel.getAddress().getDetail());
                    aid = payModel.getAddress().getAid();
                    }
                    if(payModel.getGoods()!=null&&payModel.getGoods().size()!=0){
                        dollModels.addAll(payModel.getGoods());
                    }
                }
                myApadter.notifyDataSetChanged();
                break;
            // Shows a success toast, asks for the to-be-paid list to be refreshed, then closes the
            // screen.
            case "PAY_NO_SUCCESS":
                Toast.makeText(this,"支付成功!",Toast.LENGTH_LONG).show();
                dollHttp.tobepaid_post(uid);
                finish();
                break;
            case "pay_weixin_success":
                payManeyMondel = (PayManeyMondel) message.data;
                weixinPay(payManeyMondel);
                break;
            case "pay_zhifubao_success":
                payManeyMondel = (PayManeyMondel) message.data;
                // payV2 blocks until the Alipay flow ends, so it runs on a new thread. Its result
                // map is handed back through alipayHandler instead of touching views from that
                // thread.
                final String orderInfo =payManeyMondel.getOrderStr();
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        PayTask alipay = new PayTask(PayActivity.this);
                        Map<String, String> result = alipay.payV2(orderInfo, true);
                        Message msg = new Message();
                        msg.what = SDK_PAY_FLAG;
                        msg.obj = result;
                        // The handler was created on the main thread, so handleMessage and its
                        // toasts run there.
                        alipayHandler.sendMessage(msg);
                    }
                };
                Thread payThread = new Thread(payRunnable);
                payThread.start();
                break;
            //其他支付方式，打开网页支付
            case "pay_other_success":
               // Hands payment to a web page: WebViewActivity gets the server's url and a title,
               // and this screen closes.
               payManeyMondel = (PayManeyMondel) message.data;
                Intent intent = new Intent(PayActivity.this,WebViewActivity.class);
                intent.putExtra("url",payManeyMondel.getUrl());
                intent.putExtra("title","支付中");
                startActivity(intent);
                finish();
                break;
            //支付通知
            case "pay_notice_success":
                // Same refresh-and-close step as PAY_NO_SUCCESS, without a toast.
                dollHttp.tobepaid_post(uid);
                finish();
                break;
            default:
        }
    }

    /**
     * Copies the server-supplied prepay fields into a PayReq unchanged, because the sign is
     * computed over these values. sendReq hands the request to the WeChat app; no payment outcome
     * comes back to this method.
     */
    private void weixinPay(PayManeyMondel result) {
        PayReq req = new PayReq();
        req.appId = result.getAppid();
        req.partnerId = result.getPartnerid();
        req.prepayId = result.getPrepayid();
        req.nonceStr = result.getNoncestr();
        req.timeStamp = result.getTimestamp();
        req.packageValue = result.getPackages();
        req.sign = result.getSign();
        req.extData = "app data";
        api.sendReq(req);
    }

    //支付宝支付结果
    Handler  alipayHandler = new Handler(){

        // Receives the Alipay result map posted by the pay thread.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Map<String,String> result = (Map<String, String>) msg.obj;
            String status = result.get("resultStatus");
            // Status 9000 is treated as success. Any other status shows the memo, and the string
            // concatenation turns a null memo into the text null.
            if(status.equals("9000")){
                    Toast.makeText(PayActivity.this,"支付成功!",Toast.LENGTH_LONG).show();
                    }else {
                    Toast.makeText(PayActivity.this,""+result.get("memo"),Toast.LENGTH_SHORT).show();
                    }
        }
    };

    //设置状态栏透明
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // A true argument sets the flag bit with OR, and false clears it with AND NOT.
        // setAttributes then applies the changed flags to the window.
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with the register call in onCreate, so events stop reaching a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    //适配器
    class MyApadter extends BaseAdapter{
        /**
         * Same list object as the activity field, not a copy.
         */
        private List<DollModel> dollModels;
        private LayoutInflater inflater;
        public MyApadter(List<DollModel> dollModels,Context context){
            this.dollModels = dollModels;
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return dollModels.size();
        }

        @Override
        public DollModel getItem(int position) {
            return dollModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the goods gid values.
            return dollModels.get(position).getGid();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHodel viewHodel;
            // Inflates a row and builds its holder only when no recycled view is given. A recycled
            // row reuses the holder stored in its tag, so findViewById runs once per row view.
            if(convertView==null){
                convertView = inflater.inflate(R.layout.order_item,null);
                viewHodel = new ViewHodel(convertView);
                convertView.setTag(viewHodel);
            }else {
                viewHodel = (ViewHodel) convertView.getTag();
            }
            viewHodel.setDollModel(dollModels.get(position));
            viewHodel.bindview();
            return convertView;
        }
    }
    //适配器视图
    class ViewHodel {
        private TextView tv_name,tv_time;
        private ImageView img_user;
        private DollModel dollModel;
        public ViewHodel(View view){
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
            img_user = (ImageView) view.findViewById(R.id.img_user);
        }

        public void setDollModel(DollModel dollModel){
            this.dollModel = dollModel;
        }

        public void bindview(){
            tv_name.setText("物品名称："+dollModel.getName());
            tv_time.setText("抓获时间："+dollModel.getCreatetime());
            // Glide loads the cover image with a cross-fade and shows icon_stub if the load fails.
            // Passing the application context ties the load to the application rather than to this
            // activity.
            Glide.with(getApplicationContext()).load(dollModel.getCover()).crossFade().error(R.drawable.icon_stub).into(img_user);
        }
    }

}
