/*
 * Follows one shipping order from payment to shipment. A user with won dolls and an address opens
 * PayActivity for the first doll and pays, and markPaid tells the server the payment cleared.
 * OrderActivity, opened from the mine tab, then lists the order as pending at ￥ 10. After
 * server.ship adds a carrier and tracking number, a newly built OrderActivity shows it as shipped.
 */
package com.meltetor.dolly;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.meltetor.dolly.fragment.bfragment.activity.PayActivity;
import com.meltetor.dolly.fragment.dfragment.activity.OrderActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Shipping orders (OrderActivity, from the "mine" tab): pending once paid, then shipped. */
public class OrdersTest extends AppTest {

    @Test
    public void aPaidShippingIsPendingThenShipped() {
        String uid = loginWithDolls("收货");
        addAddress("张三", "13800000001", "广东省 深圳市 南山区", "科技园1号");
        // server.gids(uid, 1) lists the dolls in state 1; the first one's id goes into the listgid
        // extra as a string list.
        ArrayList<String> gids = new ArrayList<>(List.of(String.valueOf(server.gids(uid, 1).get(0))));
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, new Intent().putStringArrayListExtra("listgid", gids)).setup().get();
        waitFor("the address", () -> text(pay, R.id.tv_address).contains("张三"));
        pay.findViewById(R.id.img_zhifu).performClick();
        // The payment record exists on the server only after PayActivity's request is handled, so
        // it is polled; lastPayment gives its number.
        waitFor("the payment", () -> server.lastPayment(uid) != null);
        String number = server.lastPayment(uid);
        server.markPaid(number);                                 // WeChat Pay's notice reaches the server

        View main = tab(R.id.tab_d);
        main.findViewById(R.id.tv_order).performClick();
        OrderActivity orders = next(OrderActivity.class);
        ListView pending = view(orders, R.id.listview_left), shipped = view(orders, R.id.listview_right);
        waitFor("the pending order", () -> count(pending) == 1);
        assertEquals("￥ 10", text(row(pending, 0), R.id.tv_money));
        assertEquals("共1 件商品 运费：", text(row(pending, 0), R.id.tv_count));
        assertEquals(0, count(shipped));

        server.ship(number, "顺丰", "SF1001");
        // A new activity is built so both lists load again after the shipment.
        OrderActivity later = Robolectric.buildActivity(OrderActivity.class).setup().get();
        ListView pendingLater = view(later, R.id.listview_left), shippedLater = view(later, R.id.listview_right);
        waitFor("the shipped order", () -> count(shippedLater) == 1);
        assertEquals("顺丰：SF1001", text(row(shippedLater, 0), R.id.tv_cancel_order));
        assertEquals(0, count(pendingLater));
    }
}
