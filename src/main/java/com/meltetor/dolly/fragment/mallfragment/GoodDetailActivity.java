/*
 * Shows one mall item: the id passed in the intent is sent to GoodsHttp for detail, and the
 * GoodsMessage subscriber fills the header images, name, price and intro, plus a list of extra
 * images, from the returned GoodsModel. The activity registers with EventBus before the request is
 * issued and unregisters in onDestroy, so replies are handled only while it is alive.
 * goodDetailModels is one list shared by reference with the adapter, which draws one image row per
 * entry. The exchange button opens IntegralActivity with the loaded item's fields and does nothing
 * until a detail reply has arrived.
 */
package com.meltetor.dolly.fragment.mallfragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.meltetor.dolly.Message.GoodsMessage;
import com.meltetor.dolly.R;
import com.meltetor.dolly.http.GoodsHttp;
import com.meltetor.dolly.model.GoodDetailModel;
import com.meltetor.dolly.model.GoodsModel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GoodDetailActivity extends AppCompatActivity implements View.OnClickListener{
    private GoodsHttp goodsHttp;
    /**
     * The adapter holds this same list instance, and the list is refilled in place rather than
     * replaced, so the adapter sees each change.
     */
    private List<GoodDetailModel> goodDetailModels;
    private MyAdapter myAdapter;
    private ImageView img_user,img_wawa,img_back,img_duihuan;
    private TextView tv_one,tv_three,tv_info;
    /**
     * Null until the detail success event arrives; onClick checks it before starting the exchange.
     */
    private GoodsModel goodsModel;
    private ListView listview;
    /**
     * Item id taken from the intent; it is 0 when the extra is absent.
     */
    private long goodid;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_detail);
        // Registered before initView issues the request, so the subscriber is in place when the
        // reply comes.
        EventBus.getDefault().register(this);
        goodid=getIntent().getLongExtra("goodid",0);
        initView();
    }

    private void initView() {
        goodsHttp=new GoodsHttp();
        goodDetailModels=new ArrayList<>();
        // The reply is handled in onEventGoods rather than returned here.
        goodsHttp.goods_detail_post(String.valueOf(goodid));
        img_back= (ImageView) findViewById(R.id.img_back);
        img_duihuan=(ImageView)findViewById(R.id.img_duihuan);
        img_back.setOnClickListener(this);
        img_duihuan.setOnClickListener(this);
        img_user= (ImageView) findViewById(R.id.img_user);
        img_wawa= (ImageView) findViewById(R.id.img_wawa);
        tv_one= (TextView) findViewById(R.id.tv_one);
        tv_three= (TextView) findViewById(R.id.tv_three);
        tv_info= (TextView) findViewById(R.id.tv_info);
        listview= (ListView) findViewById(R.id.listview);
        // The application context is used only to obtain the inflater for rows.
        myAdapter=new MyAdapter(goodDetailModels,getApplicationContext());
        listview.setAdapter(myAdapter);
    }

    /**
     * Delivered on the main thread so views and the adapter can be touched directly; events whose
     * msg matches neither case are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventGoods(GoodsMessage goodsMessage){
        switch (goodsMessage.msg){
            case "goods_detail_success":
                goodsModel= (GoodsModel) goodsMessage.data;
                // Clearing first keeps a repeated success event from appending the same images
                // twice.
                goodDetailModels.clear();
                goodDetailModels.addAll(goodsModel.getImages());
                myAdapter.notifyDataSetChanged();
                initdata();
                break;
            case "goods_error":
                Log.v("TAG", "服务器异常...");
                break;
        }
    }
    private void initdata(){
        // The same cover URL is loaded into both image views, and a failed load shows icon_stub.
        Glide.with(getApplicationContext()).load(goodsModel.getCover()).crossFade().error(R.drawable.icon_stub).into(img_user);
        Glide.with(getApplicationContext()).load(goodsModel.getCover()).crossFade().error(R.drawable.icon_stub).into(img_wawa);
        tv_one.setText(String.valueOf(goodsModel.getName()));
        tv_three.setText(String.valueOf(goodsModel.getPrice()));
        tv_info.setText(String.valueOf(goodsModel.getIntro()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops event delivery once the activity is gone, matching the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_back:
                finish();
                break;
            case R.id.img_duihuan:
                // The exchange needs the loaded item, so taps before the detail reply are ignored.
                if (goodsModel==null){
                    break;
                }
                // These keys are read back in IntegralActivity.onCreate, where id is read as a
                // long and the rest as strings.
                Intent intent=new Intent(this,IntegralActivity.class);
                intent.putExtra("id",goodsModel.getId());
                intent.putExtra("cover",goodsModel.getCover());
                intent.putExtra("intro",goodsModel.getIntro());
                intent.putExtra("price",goodsModel.getPrice());
                intent.putExtra("name",goodsModel.getName());
                startActivity(intent);
                break;
        }
    }

    /**
     * Rows are indexed by position, and each row's id is its position.
     */
    class MyAdapter extends BaseAdapter {
        private List<GoodDetailModel> goodDetailModels;
        private LayoutInflater inflater;

        public MyAdapter(List<GoodDetailModel> goodDetailModels, Context context) {
            this.goodDetailModels = goodDetailModels;
            inflater= LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return goodDetailModels.size();
        }

        @Override
        public GoodDetailModel getItem(int position) {
            return goodDetailModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHodle viewHodel;
            // A null convertView means there is no row to recycle, so one is inflated and its
            // holder is kept in the tag; otherwise the stored holder is reused.
            if (convertView==null){
                convertView=inflater.inflate(R.layout.goods_detail_item,null);
                viewHodel=new ViewHodle(convertView);
                convertView.setTag(viewHodel);
            }else{
                viewHodel= (ViewHodle) convertView.getTag();
            }
            viewHodel.setGoodDetailModel(goodDetailModels.get(position));
            viewHodel.bindview();
            return convertView;
        }
    }
    /**
     * Caches the row's ImageView so findViewById runs once per inflated row.
     */
    class ViewHodle{
        private View view;
        private ImageView img;
        private GoodDetailModel goodDetailModel;

        public ViewHodle(View view) {
            this.view = view;
            img= (ImageView) view.findViewById(R.id.img);
        }

        public void setGoodDetailModel(GoodDetailModel goodDetailModel) {
            this.goodDetailModel = goodDetailModel;
        }
        /**
         * setGoodDetailModel must be called first; getView does that before each bind.
         */
        public void bindview(){
            Glide.with(GoodDetailActivity.this.getApplicationContext()).load(goodDetailModel.getImage_url()).crossFade().error(R.drawable.icon_stub).into(img);
        }
    }

}
