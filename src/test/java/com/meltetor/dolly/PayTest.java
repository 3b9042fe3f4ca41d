/*
 * Checks shipping a won doll from "my dolls". shipFirstDoll logs in, adds an address, picks the
 * first doll and opens PayActivity at ￥ 10. The WeChat test changes the address and answers the
 * pay request through WXPayEntryActivity, and the Alipay test sets PayTask's result status. The
 * last test has the server hand out a web cashier page that opens in WebViewActivity.
 * server.gids(uid, state) shows the doll in state 2 before payment settles and in state 4 once the
 * server marks an Alipay payment paid.
 */
package com.meltetor.dolly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.meltetor.dolly.fragment.bfragment.activity.AdressActivity;
import com.meltetor.dolly.fragment.bfragment.activity.PayActivity;
import com.meltetor.dolly.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Shipping won dolls (PayActivity, opened from "my dolls"): the cost, the address, and the three ways to pay. */
public class PayTest extends AppTest {

    /** A user with an address orders the first of their won dolls for shipping, on "my dolls". */
    private PayActivity shipFirstDoll(String nickname) {
        // loginWithDolls leaves the user three dolls, all listed under "to receive".
        loginWithDolls(nickname);
        addAddress("张三", "13800000001", "广东省 深圳市 南山区", "科技园1号");
        View main = tab(R.id.tab_b);
        ListView toReceive = view(main, R.id.listview_one);
        waitFor("the dolls", () -> count(toReceive) == 3);
        row(toReceive, 0).performClick();
        main.findViewById(R.id.img_one).performClick();
        PayActivity pay = next(PayActivity.class);
        // One doll's shipping costs ￥ 10; reaching that text means the order has loaded.
        waitFor("the order's cost", () -> text(pay, R.id.tv_money).equals("￥ " + 10));
        return pay;
    }

    @Test
    public void shipWithWeChatToAPickedAddress() throws Exception {
        installWeChat();
        PayActivity pay = shipFirstDoll("小红");
        String uid = uid();
        // This address is added after PayActivity opened, so the screen keeps the first as default
        // while the list opened below shows both.
        addAddress("李四", "13800000002", "北京市 北京市 海淀区", "中关村2号");
        assertEquals("共 1 件商品 运费：", text(pay, R.id.tv_count));
        assertEquals(1, count((ListView) view(pay, R.id.listview)));
        assertTrue(text(pay, R.id.tv_address).contains("姓名：张三"));     // the default address

        pay.findViewById(R.id.rl_address).performClick();
        AdressActivity addresses = next(AdressActivity.class);
        ListView rows = view(addresses, R.id.listview_address);
        waitFor("the addresses", () -> count(rows) == 2);
        row(rows, 1).performClick();
        // Robolectric does not return a finished activity's result on its own, so AdressActivity's
        // code and intent are delivered to PayActivity here.
        shadowOf(pay).receiveResult(addresses.getIntent(), shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
        assertTrue(text(pay, R.id.tv_address).contains("详细地址：中关村2号"));

        pay.findViewById(R.id.img_zhifu).performClick();       // WeChat is the way chosen at first
        PayReq req = new PayReq();
        req.fromBundle(toWeChat());
        // The prepay id is "wx" followed by the server's payment number, tying the request to that
        // payment.
        assertEquals("wx" + server.lastPayment(uid), req.prepayId);

        PayResp paid = new PayResp();
        paid.errCode = BaseResp.ErrCode.ERR_OK;
        paid.prepayId = req.prepayId;
        // Building WXPayEntryActivity with the OK response brings WeChat's answer to the app,
        // which shows the toast and finishes PayActivity.
        Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(paid)).setup();
        assertEquals("支付成功!", toast());
        assertTrue(pay.isFinishing());
        assertEquals(1, server.gids(uid, 2).size());            // unpaid until the payment settles
    }

    @Test
    public void alipayAnswersUnpaidThenPaid() {
        PayActivity pay = shipFirstDoll("阿里");
        String uid = uid();
        pay.findViewById(R.id.rl_2).performClick();
        pay.findViewById(R.id.img_zhifu).performClick();
        // Before setResultStatus is called, PayTask answers with a cancel, so nothing is paid and
        // PayActivity stays open.
        waitFor("Alipay's answer", () -> "用户中途取消".equals(toast()));
        assertEquals(1, server.gids(uid, 2).size());
        assertEquals(List.of(), server.orderNumbers(uid, true));
        assertFalse(pay.isFinishing());

        // Status 9000 makes the next Alipay answer a success.
        PayTask.setResultStatus("9000");
        pay.findViewById(R.id.img_zhifu).performClick();
        waitFor("Alipay's answer", () -> "支付成功!".equals(toast()));
        // markPaid returns true for a known number, and the doll then moves from state 2 to state
        // 4.
        assertTrue(server.markPaid(server.lastPayment(uid)));     // Alipay's notice reaches the server
        assertEquals(1, server.gids(uid, 4).size());
    }

    @Test
    public void theServersWebCashierOpensInAWebPage() {
        PayActivity pay = shipFirstDoll("网页");
        // After payOnTheWeb, this user's payment is answered with the server's web cashier, so the
        // click closes PayActivity and opens a page.
        server.payOnTheWeb(uid());
        pay.findViewById(R.id.img_zhifu).performClick();
        waitFor("the cashier page", () -> pay.isFinishing());
        Activity web = next(WebViewActivity.class);
        assertEquals("支付中", text(web, R.id.tv_title));
        String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The loaded URL must be on the API host and end with ?no= and the payment number; url is
        // passed as the failure message.
        assertTrue(url, url.startsWith("http://api.clawgame.example:8989/") && url.endsWith("?no=" + server.lastPayment(uid())));
    }
}
