package com.meltetor.dolly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.meltetor.dolly.fragment.bfragment.activity.GoldCoinsActivity;
import com.meltetor.dolly.fragment.bfragment.activity.PayActivity;

import org.junit.Test;

import java.util.List;

/** "My dolls" (BFragment, a tab of the main screen) and swapping dolls for coins (GoldCoinsActivity). */
public class MyDollsTest extends AppTest {

    /** The lists of "my dolls": to receive, unpaid, exchanged (each page shown once, as the user does). */
    static ListView[] dollLists(View main) {
        // Titles and lists pair up by index: 0 is to receive, 1 is unpaid, 2 is exchanged.
        int[] titles = {R.id.tv_one, R.id.tv_two, R.id.tv_three}, lists = {R.id.listview_one, R.id.listview_two, R.id.listview_three};
        ListView[] out = new ListView[3];
        // Walks backward so each page is built once and the first page is the one left selected.
        for (int i = 2; i >= 0; i--) {
            main.findViewById(titles[i]).performClick();
            out[i] = view(main, lists[i]);
        }
        return out;
    }

    @Test
    public void myDollsListsTheUserAndClearsAnUnpaidOrder() {
        String uid = loginWithDolls("小美");
        View main = tab(R.id.tab_b);
        ListView[] lists = dollLists(main);
        ListView toReceive = lists[0], unpaid = lists[1], exchanged = lists[2];
        waitFor("the user and the dolls", () -> text(main, R.id.tv_name).equals("小美") && count(toReceive) == 3);
        assertEquals("共抓0次", text(main, R.id.tv_number));
        assertTrue(text(row(toReceive, 0), R.id.tv_name).startsWith("物品名称："));
        assertEquals(0, count(unpaid));
        assertEquals(0, count(exchanged));
        assertEquals(View.VISIBLE, exchanged.getRootView().findViewById(R.id.rl_three).getVisibility());

        // a doll ordered for shipping and left unpaid: it moves to "unpaid"
        row(toReceive, 1).performClick();
        main.findViewById(R.id.img_one).performClick();
        // Closing PayActivity without paying leaves the order unpaid.
        next(PayActivity.class).finish();
        waitFor("the unpaid order listed", () -> count(unpaid) == 1 && count(toReceive) == 2);
        // Status 2 holds the unpaid doll. Its id must be the one the unpaid list shows.
        assertEquals(server.gids(uid, 2), List.of(unpaid.getAdapter().getItemId(0)));

        // cleared: back to "to receive"
        main.findViewById(R.id.tv_all_two).performClick();
        main.findViewById(R.id.img_four).performClick();
        waitFor("the order cleared", () -> count(unpaid) == 0 && count(toReceive) == 3);
        // Status 1 is "to receive". All three dolls are back in it.
        assertEquals(3, server.gids(uid, 1).size());

        // "go catch" shows the home tab
        exchanged.getRootView().findViewById(R.id.img_go_catch_three).performClick();     // on its page, not shown now
        Fragment home = ((MainActivity) main.getContext()).getSupportFragmentManager().findFragmentByTag("tab0");
        assertTrue(home.isVisible());
        // The home tab is found under the tag "tab0".
        assertEquals(home.getView() == main, main.isShown());      // "my dolls" hidden (unless it is the first tab)
    }

    @Test
    public void swapForCoinsMovesTheDollsToExchangedAndAddsTheirCoins() {
        String uid = loginWithDolls("阿强");
        View main = tab(R.id.tab_b);
        ListView[] lists = dollLists(main);
        ListView toReceive = lists[0], exchanged = lists[2];
        waitFor("the dolls", () -> count(toReceive) == 3);
        row(toReceive, 0).performClick();
        row(toReceive, 2).performClick();
        main.findViewById(R.id.img_two).performClick();

        GoldCoinsActivity swap = next(GoldCoinsActivity.class);
        ListView chosen = view(swap, R.id.listview);
        waitFor("the coin sum", () -> !text(swap, R.id.tv_money).isEmpty());
        int sum = Integer.parseInt(text(swap, R.id.tv_money));
        // The list's last row is the sum footer, so 3 rows mean 2 dolls.
        assertEquals(2, count(chosen) - 1);     // the dolls, and the sum's footer
        assertEquals("共 2 件商品 可兑换：", text(swap, R.id.tv_count));

        swap.findViewById(R.id.img).performClick();
        waitFor("the dolls exchanged", () -> count(exchanged) == 2 && count(toReceive) == 1);
        // The user's 100 starting coins plus the swapped dolls' sum.
        assertEquals(100 + sum, server.coins(uid));
        // The screen's sum goes back to 0 once the dolls are swapped.
        assertEquals("0", text(swap, R.id.tv_money));
        // The two exchanged rows' values add up to the sum that was credited.
        assertEquals(sum, Integer.parseInt(text(row(exchanged, 0), R.id.tv_money)) + Integer.parseInt(text(row(exchanged, 1), R.id.tv_money)));
    }
}
