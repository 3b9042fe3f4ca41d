package com.meltetor.dolly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.meltetor.dolly.Message.GoodsMessage;
import com.meltetor.dolly.fragment.bfragment.activity.GoldCoinsActivity;
import com.meltetor.dolly.fragment.bfragment.activity.PayActivity;
import com.meltetor.dolly.fragment.mallfragment.IntegralActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules the jobs rest on, and their error paths. */
public class RulesTest extends AppTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void aStateOtherThanSuccessShowsTheScreensError() {
        String uid = loginWithDolls("过期");
        View main = tab(R.id.tab_b);
        ListView toReceive = view(main, R.id.listview_one), unpaid = view(main, R.id.listview_two);
        waitFor("the dolls", () -> count(toReceive) == 3);
        // One doll is selected and ordered, which moves it to the unpaid list.
        row(toReceive, 0).performClick();
        main.findViewById(R.id.img_one).performClick();
        waitFor("the unpaid order", () -> count(unpaid) == 1);
        // Cleared so that the later check for no started screen sees only what happened after this
        // point.
        shadowOf(app()).clearNextStartedActivities();

        server.passDays(8);      // past 7 days a doll can only be swapped for coins (state 2, then 0)
        main.findViewById(R.id.tv_all_two).performClick();
        main.findViewById(R.id.img_three).performClick();
        waitFor("the expired order refused", () -> "此订单已过期，只能兑换金币".equals(toast()));
        // The refused order hands its doll back: the unpaid list is empty and all three dolls are
        // to be received again.
        waitFor("the doll back to receive", () -> count(unpaid) == 0 && count(toReceive) == 3);
        main.findViewById(R.id.tv_all).performClick();
        main.findViewById(R.id.img_one).performClick();
        waitFor("the expired dolls refused", () -> "亲，超过七天只能兑换金币哦!".equals(toast()));
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Neither refusal took a doll away from the user.
        assertEquals(3, server.gids(uid, 1).size());

        CodeActivity code = Robolectric.buildActivity(CodeActivity.class).setup().get();
        ((EditText) code.findViewById(R.id.et_code)).setText("D0");          // nobody's code
        code.findViewById(R.id.but_code).performClick();
        waitFor("the code refused", () -> "领取失败!".equals(toast()));
        // A refused code leaves the user on the code screen.
        assertFalse(code.isFinishing());
    }

    @Test
    public void anEmptySelectionIsRefused() {
        loginWithDolls("空选");
        View main = tab(R.id.tab_b);
        ListView toReceive = view(main, R.id.listview_one);
        waitFor("the dolls", () -> count(toReceive) == 3);
        for (int button : new int[]{R.id.img_one, R.id.img_two, R.id.img_three, R.id.img_four}) {
            // Each button is checked on its own toast, so the previous one is cleared first.
            ShadowToast.reset();
            main.findViewById(button).performClick();
            assertEquals("亲，您没有订单哦!", toast());
        }
        assertNull(shadowOf(app()).getNextStartedActivity());

        main.findViewById(R.id.tv_all).performClick();      // all, then none
        main.findViewById(R.id.tv_all).performClick();
        main.findViewById(R.id.img_two).performClick();
        // Selecting all and then none leaves nothing selected, so swapping opens no screen.
        assertNull(shadowOf(app()).getNextStartedActivity());

        row(toReceive, 0).performClick();
        main.findViewById(R.id.img_two).performClick();
        GoldCoinsActivity swap = next(GoldCoinsActivity.class);
        waitFor("the coin sum", () -> !text(swap, R.id.tv_money).isEmpty());
        swap.findViewById(R.id.img).performClick();
        waitFor("swapped", () -> text(swap, R.id.tv_money).equals("0"));
        ShadowToast.reset();
        swap.findViewById(R.id.img).performClick();          // nothing left to swap
        assertEquals("亲，您没有订单哦!", toast());

        // The first doll the user still holds after the swap.
        ArrayList<String> gids = new ArrayList<>(List.of(String.valueOf(server.gids(uid(), 1).get(0))));
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, new Intent().putStringArrayListExtra("listgid", gids)).setup().get();
        waitFor("no address yet", () -> text(pay, R.id.tv_address).equals("请选择收货地址"));
        pay.findViewById(R.id.img_zhifu).performClick();
        assertEquals("亲，请选择收货地址", toast());
        // Without an address no payment is created on the server.
        assertNull(server.lastPayment(uid()));
    }

    /** The size of each page of goods the mall gets from the server. */
    public static class Pages {
        /**
         * Page sizes in the order their answers arrived.
         */
        final List<Integer> sizes = new ArrayList<>();

        @Subscribe
        public void onGoods(GoodsMessage<List<?>> message) {
            // Only successful page answers are counted.
            if ("goods_list_success".equals(message.msg)) sizes.add(message.data.size());
        }
    }

    /** The user scrolls the goods to their end and pulls them up past it. */
    private static void pullUp(View layout) {
        GridView goods = view(layout, R.id.all_gradview);
        // Scrolls down one view height at a time until the grid can scroll no further, with a cap
        // of 50 steps.
        for (int i = 0; i < 50 && goods.canScrollVertically(1); i++) goods.scrollListBy(goods.getHeight());
        long t = SystemClock.uptimeMillis();
        // A 400-pixel upward drag at x 100: down at y 400, moves to 300, 100 and 0, then up, all
        // stamped with the same time.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 100},
                {MotionEvent.ACTION_MOVE, 0}, {MotionEvent.ACTION_UP, 0}}) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        // Three seconds of looper time let the layout's load and the page it asks for run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void mallPagingStopsAtCont() throws InterruptedException {
        login("翻页");
        Pages pages = new Pages();
        // Registered before the mall opens, so the first page is counted too.
        EventBus.getDefault().register(pages);
        View main = MallTest.mall();
        GridView goods = view(main, R.id.all_gradview);
        pullUp(main.findViewById(R.id.refresh_view));
        // 10 goods on the first page plus 2 on the second make 12.
        waitFor("the second page", () -> count(goods) == 12);
        assertEquals("平板电脑", text(row(goods, 11), R.id.tv_one));
        pullUp(main.findViewById(R.id.refresh_view));
        // The sleep lets any request sent after the second pull reach the server, and the idle
        // runs its answer, so an extra page would show up in the sizes.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();                // a page that might have been asked for lands
        assertEquals(List.of(10, 2), pages.sizes);             // 12 goods: no page asked past them
        assertEquals(12, count(goods));
    }

    @Test
    public void aDeletedAddressIsNoLongerListed() {
        login("删除");
        addAddress("张三", "13800000001", "广东省 深圳市 南山区", "科技园1号");
        addAddress("李四", "13800000002", "北京市 北京市 海淀区", "中关村2号");
        ListView rows = AddressTest.addresses();
        waitFor("the addresses", () -> count(rows) == 2);
        row(rows, 0).findViewById(R.id.tv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the address gone", () -> count(rows) == 1);
        assertEquals("李四", text(row(rows, 0), R.id.tv_name));

        // Opening the list anew shows what the server now holds, not only what the list showed
        // after the delete.
        ListView again = AddressTest.addresses();
        waitFor("the list again", () -> count(again) == 1);
        assertEquals(1, AddressTest.isDefault(again, 0));       // the other one is the default now
        IntegralActivity redeem = redeem(1);
        waitFor("the default address", () -> text(redeem, R.id.tv_address).contains("姓名：李四"));
    }

    /** The redeem screen for goods, opened with the extras GoodDetailActivity gives it. */
    private static IntegralActivity redeem(long goods) {
        // The price extra is a string; the points test sets 40 points against this price of 50.
        Intent intent = new Intent().putExtra("id", goods).putExtra("name", "钥匙扣").putExtra("price", "50")
                .putExtra("cover", "").putExtra("intro", "");
        return Robolectric.buildActivity(IntegralActivity.class, intent).setup().get();
    }

    @Test
    public void redeemingWithTooFewPointsIsRefused() {
        String uid = login("少分");
        addAddress("张三", "13800000001", "广东省 深圳市 南山区", "科技园1号");
        // 40 points is below the price of 50 given by redeem().
        server.setPoints(uid, 40);
        IntegralActivity redeem = redeem(1);
        waitFor("the default address", () -> text(redeem, R.id.tv_address).contains("姓名：张三"));
        redeem.findViewById(R.id.img_zhifu).performClick();
        waitFor("refused", () -> "兑换失败！".equals(toast()));
        assertFalse(redeem.isFinishing());
        assertEquals(40, server.points(uid));
        // No order was created for the user.
        assertTrue(server.orderNumbers(uid, false).isEmpty());
    }
}
