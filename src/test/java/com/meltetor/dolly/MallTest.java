/*
 * Walks the points mall from its tab. mall() waits for ten goods, then the first test opens a
 * good's detail and redeems it twice, first to the default address and then to one picked in
 * AdressActivity. It checks the points left and the points orders before and after the server
 * ships one, and the points go 120 → 70 → 20, since each redeem costs 50. The second test taps
 * redeem before the detail has loaded, then checks that a later tap still opens IntegralActivity
 * with that good.
 */
package com.meltetor.dolly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.meltetor.dolly.fragment.bfragment.activity.AdressActivity;
import com.meltetor.dolly.fragment.mallfragment.GoodDetailActivity;
import com.meltetor.dolly.fragment.mallfragment.IntegralActivity;
import com.meltetor.dolly.fragment.mallfragment.IntegralOrderActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The points mall: goods (MallFragment), a detail, redeeming with points (IntegralActivity), the points orders. */
public class MallTest extends AppTest {

    /**
     * Waits until the adapter holds 10 goods, the whole first load, so callers can read rows right
     * away.
     */
    static View mall() {
        View main = tab(R.id.tab_mall);
        GridView goods = view(main, R.id.all_gradview);
        waitFor("the goods", () -> goods.getAdapter() != null && goods.getAdapter().getCount() == 10);
        return main;
    }

    @Test
    public void redeemToTheDefaultAndToAChosenAddressThenThePointsOrders() {
        // login returns the new user's uid, used below to ask the server for points and order
        // numbers.
        String uid = login("积分");
        // The first address added is the one the redeem screen shows first as the default; the
        // second is picked by hand later.
        addAddress("张三", "13800000001", "广东省 深圳市 南山区", "科技园1号");
        addAddress("李四", "13800000002", "北京市 北京市 海淀区", "中关村2号");
        View main = mall();
        // The user card loads apart from the goods, so it is awaited; the user starts with 120
        // points and 100 coins.
        waitFor("the user card", () -> text(main, R.id.tv_three).equals("积分：120"));
        assertEquals("金币：100", text(main, R.id.tv_four));
        GridView goods = view(main, R.id.all_gradview);
        assertEquals("钥匙扣", text(row(goods, 0), R.id.tv_one));
        // The first good costs 50 points, the amount taken off on each redeem below.
        assertEquals("50", text(row(goods, 0), R.id.tv_two));

        row(goods, 0).performClick();
        GoodDetailActivity detail = next(GoodDetailActivity.class);
        waitFor("the detail", () -> text(detail, R.id.tv_one).equals("钥匙扣"));
        assertEquals("50", text(detail, R.id.tv_three));
        assertEquals("钥匙扣，积分兑换，包邮到家。", text(detail, R.id.tv_info));
        assertEquals(2, count((ListView) view(detail, R.id.listview)));

        // The detail stays open beneath IntegralActivity, so the same detail is tapped again for
        // the second redeem.
        detail.findViewById(R.id.img_duihuan).performClick();
        IntegralActivity toDefault = next(IntegralActivity.class);
        assertEquals("钥匙扣", text(toDefault, R.id.tv_name));
        waitFor("the default address", () -> text(toDefault, R.id.tv_address).contains("姓名：张三"));
        toDefault.findViewById(R.id.img_zhifu).performClick();
        // IntegralActivity finishes once the server accepts the redeem; the mall card is then
        // polled for 120 − 50 = 70.
        waitFor("redeemed", toDefault::isFinishing);
        assertEquals("兑换成功！", toast());
        waitFor("the points shown", () -> text(main, R.id.tv_three).equals("积分：70"));

        detail.findViewById(R.id.img_duihuan).performClick();
        IntegralActivity toChosen = next(IntegralActivity.class);
        waitFor("the default address", () -> text(toChosen, R.id.tv_address).contains("姓名：张三"));
        // rl_address opens the address list, which returns the picked address as a result.
        toChosen.findViewById(R.id.rl_address).performClick();
        AdressActivity addresses = next(AdressActivity.class);
        ListView rows = view(addresses, R.id.listview_address);
        waitFor("the addresses", () -> count(rows) == 2);
        // Picking row 1 sets AdressActivity's result. Robolectric does not deliver it on its own,
        // so the next line hands its code and intent to IntegralActivity.
        row(rows, 1).performClick();
        shadowOf(toChosen).receiveResult(addresses.getIntent(), shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
        assertTrue(text(toChosen, R.id.tv_address).contains("姓名：李四"));
        toChosen.findViewById(R.id.img_zhifu).performClick();
        waitFor("redeemed", toChosen::isFinishing);
        // A second 50-point redeem leaves 70 − 50 = 20 on the server.
        assertEquals(20, server.points(uid));

        main.findViewById(R.id.img_order).performClick();
        IntegralOrderActivity orders = next(IntegralOrderActivity.class);
        ListView pending = view(orders, R.id.listview_left);
        // Both redeems start as pending points orders; row 0 shows the first good's name and its
        // 50 as the price.
        waitFor("the pending points orders", () -> count(pending) == 2);
        assertEquals("物品名称：钥匙扣", text(row(pending, 0), R.id.tv_name));
        assertEquals("￥ 50", text(row(pending, 0), R.id.tv_money));

        // Ships the second of the user's order numbers. A fresh IntegralOrderActivity is built so
        // that its lists are loaded again from the server.
        server.ship(server.orderNumbers(uid, false).get(1), "圆通", "YT2002");
        IntegralOrderActivity later = Robolectric.buildActivity(IntegralOrderActivity.class).setup().get();
        ListView done = view(later, R.id.listview_right);
        waitFor("the done points order", () -> count(done) == 1);
        assertEquals("物流号：YT2002", text(row(done, 0), R.id.tv_cancel_order));
        // After one is shipped, 2 − 1 = 1 order stays pending.
        waitFor("the pending points order left", () -> count((ListView) view(later, R.id.listview_left)) == 1);
    }

    @Test
    public void exchangeTappedBeforeTheDetailLoadsWaitsForIt() {
        login("急性子");
        // Only create() is run, and the click below comes before any server answer; goodid 1 is
        // the good whose name is 钥匙扣.
        GoodDetailActivity detail = Robolectric.buildActivity(GoodDetailActivity.class, new Intent().putExtra("goodid", 1L)).create().get();
        detail.findViewById(R.id.img_duihuan).performClick();           // before the server has answered
        waitFor("the detail", () -> text(detail, R.id.tv_one).equals("钥匙扣"));
        // Once the detail has loaded, a second tap must open IntegralActivity showing that good's
        // name.
        detail.findViewById(R.id.img_duihuan).performClick();
        assertEquals("钥匙扣", text(next(IntegralActivity.class), R.id.tv_name));
    }
}
