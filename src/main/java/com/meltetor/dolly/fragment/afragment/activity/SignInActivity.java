/*
 * Runs the daily sign-in dialog. It asks the server for the current sign-in state and shows a
 * seven-day strip plus the count of consecutive days. Tapping sign-in sends the sign-in action and
 * switches at once to a second panel. That panel fills in its reward figures when the action's
 * reply arrives. Both requests answer through SignInMessage events on EventBus. Leaving the second
 * panel posts a "treasure_chest_success" SignInMessage before finishing, while the first close
 * button simply finishes.
 */
package com.meltetor.dolly.fragment.afragment.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltetor.dolly.Message.SignInMessage;
import com.meltetor.dolly.R;
import com.meltetor.dolly.http.SignInHttp;
import com.meltetor.dolly.model.SignInActionModel;
import com.meltetor.dolly.model.SigninDetailModel;
import com.meltetor.dolly.model.SigninModel;
import com.meltetor.dolly.util.SpUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;

public class SignInActivity extends Activity implements View.OnClickListener {

    private final static String TAG = "SignInActivity";

    private RelativeLayout rl_bg, rl_2;
    private SignInHttp signInHttp;
    private String uid;
    private ImageView img_signin, img_close, img_close_two, img_confirm_two;
    private ImageView img_top;
    /**
     * Refilled on each status reply. view() reads entries 0 to 6 by position, one per day.
     */
    private List<SigninDetailModel> signinDetailModels;

    private TextView tv_money_one, tv_money_two, tv_money_three, tv_day;
    private ImageView img_day_one, img_day_two, img_day_three, img_day_four,
            img_day_five, img_day_six, img_day_seven,
            img_one, img_two, img_three, img_four, img_five, img_six, img_seven;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        // Keeps the window full width but only as tall as its content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Registered before either request, so both replies reach onEvent.
        EventBus.getDefault().register(this);
        signInHttp = new SignInHttp();
        uid = SpUtil.getString(getApplicationContext(), "uid", "");
        signInHttp.signin_post(uid);
        signinDetailModels = new ArrayList<>();
        initView();
    }

    private void initView() {
        rl_bg = (RelativeLayout) findViewById(R.id.rl_bg);
        rl_2 = (RelativeLayout) findViewById(R.id.rl_2);
        img_signin = (ImageView) findViewById(R.id.img_signin);
        img_close_two = (ImageView) findViewById(R.id.img_close_two);
        img_confirm_two = (ImageView) findViewById(R.id.img_confirm_two);
        img_top = (ImageView) findViewById(R.id.img_top);
        img_close = (ImageView) findViewById(R.id.img_close);
        // Only these four images are clickable, and each is handled in onClick by id.
        img_signin.setOnClickListener(this);
        img_close.setOnClickListener(this);
        img_confirm_two.setOnClickListener(this);
        img_close_two.setOnClickListener(this);

        tv_day = (TextView) findViewById(R.id.tv_day);
        img_day_one = (ImageView) findViewById(R.id.img_day_one);
        img_day_two = (ImageView) findViewById(R.id.img_day_two);
        img_day_three = (ImageView) findViewById(R.id.img_day_three);
        img_day_four = (ImageView) findViewById(R.id.img_day_four);
        img_day_five = (ImageView) findViewById(R.id.img_day_five);
        img_day_six = (ImageView) findViewById(R.id.img_day_six);
        img_day_seven = (ImageView) findViewById(R.id.img_day_seven);
        img_one = (ImageView) findViewById(R.id.img_one);
        img_two = (ImageView) findViewById(R.id.img_two);
        img_three = (ImageView) findViewById(R.id.img_three);
        img_four = (ImageView) findViewById(R.id.img_four);
        img_five = (ImageView) findViewById(R.id.img_five);
        img_six = (ImageView) findViewById(R.id.img_six);
        img_seven = (ImageView) findViewById(R.id.img_seven);
        tv_money_one = (TextView) findViewById(R.id.tv_money_one);
        tv_money_two = (TextView) findViewById(R.id.tv_money_two);
        tv_money_three = (TextView) findViewById(R.id.tv_money_three);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_signin:
                // The panel switches without waiting for the reply. The reward texts stay as the
                // layout set them until signin_action_success updates them.
                signInHttp.signin_action_post(uid);
                // GONE removes the first panel's views from the layout, and the second panel takes
                // their place.
                rl_bg.setVisibility(View.GONE);
                img_top.setVisibility(View.GONE);
                img_close.setVisibility(View.GONE);
                rl_2.setVisibility(View.VISIBLE);
                img_close_two.setVisibility(View.VISIBLE);
                break;
            case R.id.img_close:
                // Finishes without posting any event, unlike the two buttons on the second panel.
                finish();
                break;
            case R.id.img_confirm_two:
            // Both buttons on the second panel fall through to the same post-and-finish path.
            case R.id.img_close_two:
                SignInMessage sign = new SignInMessage();
                sign.msg = "treasure_chest_success";
                // This activity is still registered at this point, but onEvent has no case for
                // this msg, so only other subscribers react to it.
                org.greenrobot.eventbus.EventBus.getDefault().post(sign);
                finish();
                break;
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SignInMessage message) {
        switch (message.msg) {
            case "signin_success":
                SigninModel model = (SigninModel) message.data;
                // Clearing before adding makes a repeated status reply replace the days instead of
                // appending after them.
                signinDetailModels.clear();
                signinDetailModels.addAll(model.getSinfo());
                // Shows the consecutive-day count from the reply inside the fixed text.
                tv_day.setText("已连续签到 " + String.valueOf(model.getConts()) + " 天");
                view();
                break;
            case "signin_action_success":
                SignInActionModel actionModel = (SignInActionModel) message.data;
                // Each reward value is padded with a space on both sides.
                tv_money_one.setText(" " + String.valueOf(actionModel.getPrice()) + " ");
                tv_money_two.setText(" " + String.valueOf(actionModel.getContins()) + " ");
                tv_money_three.setText(" " + String.valueOf(actionModel.getSum()) + " ");
                break;
            case "signin_error":
                // Errors are only logged; the dialog stays as it is.
                Log.v(TAG, "服务器异常...");
                break;
        }
    }

    private void view() {
        // Each day has two checks. If is_now is 1, that day's marker is shown. If is_sign is 1,
        // the day gets the gray drawable, otherwise the yellow one. For example, is_now values
        // 0,0,1,0,0,0,0 show only img_three.
        if (signinDetailModels.get(0).getIs_now() == 1) {
            img_one.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the marker but keeps its space, so the row layout does not shift.
            img_one.setVisibility(View.INVISIBLE);
        }
        if (signinDetailModels.get(0).getIs_sign() == 1) {
            img_day_one.setImageResource(R.drawable.signin_money_gray_one);
        } else {
            img_day_one.setImageResource(R.drawable.signin_money_yello_one);
        }

        if (signinDetailModels.get(1).getIs_now() == 1) {
            img_two.setVisibility(View.VISIBLE);
        } else {
            img_two.setVisibility(View.INVISIBLE);
        }
        if (signinDetailModels.get(1).getIs_sign() == 1) {
            img_day_two.setImageResource(R.drawable.signin_money_gray_one);
        } else {
            img_day_two.setImageResource(R.drawable.signin_money_yello_one);
        }

        if (signinDetailModels.get(2).getIs_now() == 1) {
            img_three.setVisibility(View.VISIBLE);
        } else {
            img_three.setVisibility(View.INVISIBLE);
        }
        if (signinDetailModels.get(2).getIs_sign() == 1) {
            img_day_three.setImageResource(R.drawable.signin_money_gray_one);
        } else {
            img_day_three.setImageResource(R.drawable.signin_money_yello_one);
        }

        if (signinDetailModels.get(3).getIs_now() == 1) {
            img_four.setVisibility(View.VISIBLE);
        } else {
            img_four.setVisibility(View.INVISIBLE);
        }
        if (signinDetailModels.get(3).getIs_sign() == 1) {
            img_day_four.setImageResource(R.drawable.signin_money_gray_one);
        } else {
            img_day_four.setImageResource(R.drawable.signin_money_yello_one);
        }

        if (signinDetailModels.get(4).getIs_now() == 1) {
            img_five.setVisibility(View.VISIBLE);
        } else {
            img_five.setVisibility(View.INVISIBLE);
        }
        if (signinDetailModels.get(4).getIs_sign() == 1) {
            img_day_five.setImageResource(R.drawable.signin_money_gray_one);
        } else {
            img_day_five.setImageResource(R.drawable.signin_money_yello_one);
        }

        if (signinDetailModels.get(5).getIs_now() == 1) {
            img_six.setVisibility(View.VISIBLE);
        } else {
            img_six.setVisibility(View.INVISIBLE);
        }
        if (signinDetailModels.get(5).getIs_sign() == 1) {
            img_day_six.setImageResource(R.drawable.signin_money_gray_one);
        } else {
            img_day_six.setImageResource(R.drawable.signin_money_yello_one);
        }

        if (signinDetailModels.get(6).getIs_now() == 1) {
            img_seven.setVisibility(View.VISIBLE);
        } else {
            img_seven.setVisibility(View.INVISIBLE);
        }
        if (signinDetailModels.get(6).getIs_sign() == 1) {
            // Day seven alone uses the "three" drawables; days one to six share the "one" pair.
            img_day_seven.setImageResource(R.drawable.signin_money_gray_three);
        } else {
            img_day_seven.setImageResource(R.drawable.signin_money_yello_three);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register in onCreate, so the bus stops delivering events to this activity
        // after it is destroyed.
        EventBus.getDefault().unregister(this);
    }
}
