package com.meltetor.dolly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import com.meltetor.dolly.fragment.afragment.activity.CatchTopActivity;
import com.meltetor.dolly.fragment.cfragment.activity.TopActivityActivity;
import com.meltetor.dolly.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Top-up: the packages (CFragment, CatchTopActivity), one chosen and paid on TopActivityActivity. */
public class TopUpTest extends AppTest {

    @Test
    public void aPackageChosenAddsItsCoinsOnlyOncePaid() {
        String uid = login("充值");
        View main = tab(R.id.tab_c);
        // The user starts with 100 coins.
        waitFor("the packages", () -> text(main, R.id.tv_number).equals("100"));
        assertEquals("￥1", text(main, R.id.tv_money));
        assertEquals("10+10", text(main, R.id.tv_money2));
        assertEquals("300+30", text(main, R.id.tv_gold_coins_2));
        assertEquals("送30金币", text(main, R.id.tv_money_send_2));
        assertEquals("￥30", text(main, R.id.tv_money_actual2));

        main.findViewById(R.id.rl_money_2).performClick();
        TopActivityActivity top = next(TopActivityActivity.class);
        assertEquals("￥30", text(top, R.id.tv_money));
        // The package gives 300 coins plus 30 more, so 330.
        assertEquals("330金币", text(top, R.id.tv_gold));
        top.findViewById(R.id.tv_zfb).performClick();            // Alipay: the user doesn't pay
        waitFor("Alipay's answer", () -> "用户中途取消".equals(toast()));
        // Kept so that the WeChat payment can be recognised as a new one.
        String alipay = server.lastPayment(uid);
        assertEquals(100, server.coins(uid));
        assertFalse(top.isFinishing());

        top.findViewById(R.id.tv_wx).performClick();             // WeChat: its app answers paid
        waitFor("the WeChat payment", () -> !alipay.equals(server.lastPayment(uid)));
        PayResp paid = new PayResp();
        paid.errCode = BaseResp.ErrCode.ERR_OK;
        // The entry screen is opened with WeChat's answer, as the WeChat app would open it after
        // paying.
        Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(paid)).setup();
        assertEquals("支付成功!", toast());
        assertEquals(100, server.coins(uid));                    // until WeChat Pay's notice reaches the server
        server.markPaid(server.lastPayment(uid));

        Activity again = Robolectric.buildActivity(CatchTopActivity.class).setup().get();
        // 100 coins plus the package's 330 is 430.
        waitFor("the new balance", () -> text(again, R.id.tv_number).equals("430"));
        assertEquals("特价套餐", text(again, R.id.tv_type));      // after a first top-up
    }
}
