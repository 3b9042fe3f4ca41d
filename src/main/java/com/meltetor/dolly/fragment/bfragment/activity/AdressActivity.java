/*
 * Shows the signed-in user's saved addresses and lets them pick one, add, edit, delete or mark a
 * default. onCreate reads the uid from SpUtil, and initView registers with EventBus and asks
 * OrderHttp for the list. Replies arrive as OrderMessage events in onEvent, which refills the
 * single addressModels list that MyAdapter also holds. A delete is confirmed in a dialog and sent
 * to the server, and its "delete_success" reply triggers a fresh list request. Tapping a row
 * returns that address to the caller as a RESULT_OK result and closes the screen.
 */
package com.meltetor.dolly.fragment.bfragment.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetor.dolly.Message.OrderMessage;
import com.meltetor.dolly.R;
import com.meltetor.dolly.SystemBarTintManager;
import com.meltetor.dolly.http.OrderHttp;
import com.meltetor.dolly.model.AddressModel;
import com.meltetor.dolly.util.SpUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 地址列表
 */
public class AdressActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "AdressActivity";
    /**
     * The same list instance is handed to MyAdapter, so onEvent must change it in place with
     * clear/addAll; assigning a new list here would leave the adapter showing the old one.
     */
    private List<AddressModel> addressModels;
    private OrderHttp orderHttp;
    private MyAdapter myAdapter;
    private String uid;
    /**
     * Holds the aid of the address last confirmed for deletion, and the cancel button sets it back
     * to 0.
     */
    private long aid;
    private ListView listview_address;
    private ImageView img_back, img_add;
    /**
     * One result intent reused for every row tap, so each tap overwrites the extras the previous
     * one put in.
     */
    private Intent intentResult = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_TRANSLUCENT_STATUS exists only from API 19, so the translucent status bar and its
        // tint colour are applied only on those versions.
        if (Build.VERSION.SDK_INT >= 19) {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.home_tab_bg);
        }
        setContentView(R.layout.activity_adress);
        // Falls back to an empty string when no uid is stored, and that value is still sent with
        // every request below.
        uid = SpUtil.getString(getApplicationContext(), "uid", "");
        initView();
    }

    private void initView() {
        // Registering before the list request is sent means a reply posted through EventBus has a
        // subscriber to reach.
        EventBus.getDefault().register(this);
        orderHttp = new OrderHttp();
        // The result comes back as an OrderMessage with msg "address_list_success" or
        // "address_error", handled in onEvent.
        orderHttp.address_list_post(uid);
        addressModels = new ArrayList<>();
        listview_address = (ListView) findViewById(R.id.listview_address);
        myAdapter = new MyAdapter(addressModels, getApplicationContext());
        listview_address.setAdapter(myAdapter);
        img_back = (ImageView) findViewById(R.id.img_back);
        img_add = (ImageView) findViewById(R.id.img_add);
        img_back.setOnClickListener(this);
        img_add.setOnClickListener(this);
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // OR sets only the translucent-status bit and AND with its complement clears only that
        // bit; all other window flags keep their values.
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        // The changed flags take effect only once the attributes are written back to the window.
        win.setAttributes(winParams);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back: //返回键
                finish();
                break;
            case R.id.img_add:  //添加按钮
                // Passes only uid, with no aid extra, unlike the edit buttons in the list rows.
                Intent intent = new Intent(getApplicationContext(), AddAdressActivity.class);
                intent.putExtra("uid", uid);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * MAIN delivery runs this on the UI thread, which the ListView and notifyDataSetChanged
     * require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderMessage message) {
        // A switch on a String throws NullPointerException if msg is null; any value not listed
        // below is ignored.
        switch (message.msg) {
            case "address_list_success":    //地址列表加载成功
                addressModels.clear();
                // message.data must be a collection of AddressModel; clear then addAll replaces
                // the contents, so 3 old rows and 2 new ones leave 2.
                addressModels.addAll((Collection<? extends AddressModel>) message.data);
                myAdapter.notifyDataSetChanged();
                break;
            case "address_error":   //服务器异常
                Log.v(TAG, "服务器异常...");
                break;
            case "delete_success":  //加载数据
                // A deleted row is not removed locally; the whole list is fetched again and
                // redrawn from the next "address_list_success".
                orderHttp.address_list_post(uid);
                break;
            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initView; without it EventBus keeps a reference to the
        // destroyed activity and keeps delivering events to it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reads the activity's shared address list by reference, so it reflects whatever onEvent or
     * the default-selection loop put there.
     */
    class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<AddressModel> addressModels;

        public MyAdapter(List<AddressModel> addressModels, Context context) {
            this.addressModels = addressModels;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return addressModels.size();
        }

        @Override
        public AddressModel getItem(int i) {
            return addressModels.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the server aid as the row id rather than the position.
            return addressModels.get(i).getAid();
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final ViewHolder viewHolder;
            // A new row is inflated only when the ListView offers no recycled view; the holder is
            // stored as the tag so later calls skip the findViewById lookups.
            if (view == null) {
                view = inflater.inflate(R.layout.address_list_item, null);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Recycled views still show their previous row, so text and icon are rebound on every
            // call.
            viewHolder.setAddressModel(addressModels.get(position));
            viewHolder.bindView();
            // is_default 1 gives the red selected icon; any other value gives the plain one.
            if (addressModels.get(position).getIs_default() == 1) {
                viewHolder.img_select.setImageResource(R.drawable.selectpayred);
            } else {
                viewHolder.img_select.setImageResource(R.drawable.selectpay);
            }

            // Listeners are set again on every getView call, replacing those a recycled view
            // carried for an earlier position; each one captures the final position.
            viewHolder.img_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(AdressActivity.this).setTitle("温馨提示：")
                            .setMessage("确认是否删除!").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The aid is looked up by the captured position when the user
                            // confirms, not when the dialog opens.
                            aid = addressModels.get(position).getAid();
                            orderHttp.delete_address_post(uid, String.valueOf(aid));

                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            aid = 0;
                        }
                    }).create().show();
                }
            });
            // The text label repeats the delete icon's dialog and request.
            viewHolder.tv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(AdressActivity.this).setTitle("温馨提示：")
                            .setMessage("确认是否删除!").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            aid = addressModels.get(position).getAid();
                            orderHttp.delete_address_post(uid, String.valueOf(aid));
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            aid = 0;
                        }
                    }).create().show();
                }
            });
            // Sends the new default to the server, then marks it locally without waiting for a
            // reply: every row whose aid matches gets 1 and the rest 0, so tapping aid 7 in rows
            // with aids 5, 7, 9 gives 0, 1, 0.
            viewHolder.img_select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    orderHttp.default_address_post(uid, String.valueOf(addressModels.get(position).getAid()));
                    for (int i = 0; i < addressModels.size(); i++) {
                        if (addressModels.get(i).getAid() == addressModels.get(position).getAid()) {
                            addressModels.get(i).setIs_default(1);
                        } else {
                            addressModels.get(i).setIs_default(0);
                        }
                    }
                    // Redraws the rows so the red icon moves to the newly chosen address.
                    myAdapter.notifyDataSetChanged();
                }
            });
            // The text label repeats the icon's default-selection request and local update.
            viewHolder.tv_select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    orderHttp.default_address_post(uid, String.valueOf(addressModels.get(position).getAid()));
                    for (int i = 0; i < addressModels.size(); i++) {
                        if (addressModels.get(i).getAid() == addressModels.get(position).getAid()) {
                            addressModels.get(i).setIs_default(1);
                        } else {
                            addressModels.get(i).setIs_default(0);
                        }
                    }
                    myAdapter.notifyDataSetChanged();
                }
            });
            viewHolder.img_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends uid plus this row's aid, name, phone, pca and detail, where the add
                    // button sends only uid.
                    Intent intent = new Intent(getApplicationContext(), AddAdressActivity.class);
                    intent.putExtra("uid", uid);
                    intent.putExtra("aid", addressModels.get(position).getAid());
                    intent.putExtra("name", addressModels.get(position).getGet_name());
                    intent.putExtra("phone", addressModels.get(position).getGet_phone());
                    intent.putExtra("pca", addressModels.get(position).getPca());
                    intent.putExtra("detail", addressModels.get(position).getDetail());
                    startActivity(intent);
                }
            });
            viewHolder.tv_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The text label opens the same edit screen with the same extras as the edit
                    // icon.
                    Intent intent = new Intent(getApplicationContext(), AddAdressActivity.class);
                    intent.putExtra("uid", uid);
                    intent.putExtra("aid", addressModels.get(position).getAid());
                    intent.putExtra("name", addressModels.get(position).getGet_name());
                    intent.putExtra("phone", addressModels.get(position).getGet_phone());
                    intent.putExtra("pca", addressModels.get(position).getPca());
                    intent.putExtra("detail", addressModels.get(position).getDetail());
                    startActivity(intent);
                }
            });
            // A tap anywhere else on the row returns that address to whoever started this
            // activity.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //把所选地址返回给调用方
                    intentResult.putExtra("start", 1);
                    // Sends the row's aid, name, phone, pca and detail under the same keys the
                    // edit intent uses.
                    intentResult.putExtra("aid", addressModels.get(position).getAid());
                    intentResult.putExtra("name", addressModels.get(position).getGet_name());
                    intentResult.putExtra("phone", addressModels.get(position).getGet_phone());
                    intentResult.putExtra("pca", addressModels.get(position).getPca());
                    intentResult.putExtra("detail", addressModels.get(position).getDetail());
                    // The caller receives RESULT_OK with these extras only if it started this
                    // screen for a result; finish closes the list either way.
                    setResult(RESULT_OK, intentResult);
                    finish();
                }
            });

            return view;
        }
    }

    /**
     * 自定义ViewHolder，加速加载
     */
    class ViewHolder {
        /**
         * Public so that getView can attach click listeners and set the default icon directly.
         */
        public ImageView img_select, img_edit, img_delete;
        public TextView tv_name, tv_phone, tv_address, tv_select, tv_edit, tv_delete;
        private AddressModel addressModel;

        public ViewHolder(View view) {
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_phone = (TextView) view.findViewById(R.id.tv_phone);
            tv_address = (TextView) view.findViewById(R.id.tv_address);
            tv_select = (TextView) view.findViewById(R.id.tv_select);
            tv_edit = (TextView) view.findViewById(R.id.tv_edit);
            tv_delete = (TextView) view.findViewById(R.id.tv_delete);
            img_select = (ImageView) view.findViewById(R.id.img_select);
            img_edit = (ImageView) view.findViewById(R.id.img_edit);
            img_delete = (ImageView) view.findViewById(R.id.img_delete);
        }

        public void setAddressModel(AddressModel addressModel) {
            this.addressModel = addressModel;
        }

        /**
         * String.valueOf and string concatenation both turn a null field into the text "null"; the
         * address line is pca and detail joined by one space.
         */
        public void bindView() {
            tv_name.setText(String.valueOf(addressModel.getGet_name()));
            tv_phone.setText(String.valueOf(addressModel.getGet_phone()));
            tv_address.setText(String.valueOf(addressModel.getPca() + " " + addressModel.getDetail()));
        }
    }
}
