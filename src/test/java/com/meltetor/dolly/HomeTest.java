/*
 * Drives the home tab under Robolectric and checks five things: the labels from GameServer become
 * tabs, and the first grid shows sixteen rooms and then twenty after a pull past its foot. Swiping
 * to the second label shows five rooms, and each banner page opens its own screen. A first load
 * without a network shows the error text and recovers when tapped, and a room tapped without login
 * opens LandingActivity. Each test idles the main looper between steps so that posted work runs
 * before the next check.
 */
package com.meltetor.dolly;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.meltetor.dolly.fragment.afragment.activity.CatchTopActivity;
import com.meltetor.dolly.fragment.dfragment.activity.InviteFriendsCodeActivity;
import com.meltetor.dolly.view.EmptyLayout;
import com.zhouwei.mzbanner.MZBannerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.GameServer;

/** The home tab (AFragment): the server's labels as tabs, each a room grid that pages on, the banner, a tap on a room. */
public class HomeTest extends AppTest {

    /** The home tab with its first label's room grid filled. */
    static View home() {
        View home = tab(R.id.tab_a);
        TabLayout tabs = view(home, R.id.tab_home);
        // The tabs are awaited first, and the grid is only looked up once the tab count matches
        // the label array.
        waitFor("the labels", () -> tabs.getTabCount() == GameServer.LABELS.length);
        // A short idle lets work posted to the main thread run before the grid is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        GridView rooms = view(home, R.id.all_gradview);
        // The adapter test comes first, so count is only asked of a grid that has one.
        waitFor("the rooms", () -> rooms.getAdapter() != null && count(rooms) > 0);
        return home;
    }

    /** The user's pull past the foot of the grid: PullToRefreshLayout's gesture. */
    static void pullUp(View refresh) {
        // Every event shares this one time as both its down time and its event time.
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        // Fifteen moves, from 380 down to 100 in steps of 20, drag upward a total of 300 pixels
        // from the down at 400.
        for (int y = 380; y >= 100; y -= 20) refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void theLabelsBecomeTabsAndTheGridPagesOn() {
        login("首页");
        View home = home();
        TabLayout tabs = view(home, R.id.tab_home);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) labels.add(String.valueOf(tabs.getTabAt(i).getText()));
        // The tabs are compared in order, so the label array's order must be kept.
        assertEquals(List.of(GameServer.LABELS), labels);

        GridView rooms = view(home, R.id.all_gradview);
        assertEquals(16, count(rooms));
        assertEquals("皮卡丘", text(row(rooms, 0), R.id.tv_name));
        assertEquals("10", text(row(rooms, 0), R.id.tv_money));
        // Selecting the sixteenth and last room scrolls the grid to its end before the pull.
        rooms.setSelection(15);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        pullUp(view(home, R.id.refresh_view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // A second page of four rooms brings the count from 16 to 20.
        waitFor("the next page", () -> count(rooms) == 20);
        assertEquals("玉桂狗", text(row(rooms, 19), R.id.tv_name));

        ViewPager pages = view(home, R.id.viewpager_a);
        pages.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Twenty rooms, taken every fourth from index 0, give indices 0, 4, 8, 12 and 16, which is
        // five rooms. Every child of the pager is searched for that grid.
        waitFor("the novice rooms (新手: every fourth room from the first)", () -> {
            for (int i = 0; i < pages.getChildCount(); i++) {
                GridView grid = (GridView) pages.getChildAt(i).findViewById(R.id.all_gradview);
                if (grid.getAdapter() != null && count(grid) == 5 && text(row(grid, 1), R.id.tv_name).equals("熊本熊")) return true;
            }
            return false;
        });
    }

    @Test
    public void theBannersEntriesOpenTopUpInviteAndTheWebPage() {
        login("横幅");
        View home = home();
        // The banner's first child is cast to ViewPager to reach its pages.
        ViewPager banner = (ViewPager) ((MZBannerView<?>) view(home, R.id.my_banner)).getChildAt(0);
        waitFor("the banner", () -> banner.getAdapter() != null && banner.getAdapter().getCount() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        banner.getChildAt(0).findViewById(R.id.remote_item_image).performClick();
        next(CatchTopActivity.class);
        banner.getChildAt(1).findViewById(R.id.remote_item_image).performClick();
        next(InviteFriendsCodeActivity.class);
        // The wait is capped at 100 idles of 100 ms, ten seconds in all.
        for (int i = 0; i < 100 && banner.getCurrentItem() != 2; i++) {        // the banner turns by itself to its third page
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        banner.getChildAt(banner.getChildCount() - 1).findViewById(R.id.remote_item_image).performClick();
        WebViewActivity web = next(WebViewActivity.class);
        assertEquals("http://api.clawgame.example:8989/index.php/zww/index/notice.html", web.getIntent().getStringExtra("url"));
    }

    @Test
    public void aFirstLoadWithNoConnectionShowsTheErrorAndItsRetryLoadsTheRooms() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored before the retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network stands for no connection at the first load.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        View home = tab(R.id.tab_a);
        TabLayout tabs = view(home, R.id.tab_home);
        waitFor("the labels", () -> tabs.getTabCount() == GameServer.LABELS.length);
        EmptyLayout empty = view(home, R.id.empty_view);
        // The EmptyLayout's second child holds the message text.
        waitFor("the network error", () -> ((TextView) empty.getChildAt(1)).getText().toString().equals("网络异常，点击重新加载"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The tap on the empty view retries, now with the network restored.
        empty.performClick();
        GridView rooms = view(home, R.id.all_gradview);
        waitFor("the rooms", () -> rooms.getAdapter() != null && count(rooms) == 16);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void aRoomTappedLoggedOutOpensLanding() {
        // No login is done here, so the tap runs in the logged-out state.
        GridView rooms = view(home(), R.id.all_gradview);
        row(rooms, 0).performClick();
        next(LandingActivity.class);
    }
}
