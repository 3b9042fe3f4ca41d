/*
 * Covers the "mine" tab: the coins and points card, and two days of sign-in, with server.passDays
 * moving the server's calendar. It also covers an invite code entered or skipped, and the WeChat
 * share for a friend-paid package. Amounts are read from both the views and the server. A new user
 * starts at 100 coins, a first sign-in adds 5 (105), and the second day's adds 10 (115).
 */
package com.meltetor.dolly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.meltetor.dolly.fragment.afragment.activity.SignInActivity;
import com.meltetor.dolly.fragment.cfragment.activity.PaidActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The "mine" tab (DFragment): coins and points, daily sign-in, the invite code and its treasure chest, friend pays. */
public class MineTest extends AppTest {

    @Test
    public void coinsPointsAndTheDailySignIn() {
        login("签到");
        View main = tab(R.id.tab_d);
        // Both labels are checked in one condition, so the wait ends only once coins and points
        // are both shown.
        waitFor("coins and points", () -> text(main, R.id.tv_money).equals("金币：100") && text(main, R.id.tv_jifen).equals("积分：120"));

        main.findViewById(R.id.tv_signin).performClick();
        SignInActivity today = next(SignInActivity.class);
        // A new user's streak is 0 days.
        waitFor("the week", () -> text(today, R.id.tv_day).equals("已连续签到 0 天"));
        assertEquals(View.VISIBLE, today.findViewById(R.id.img_one).getVisibility());      // today is the first day
        today.findViewById(R.id.img_signin).performClick();
        // After signing in, the three figures read 5, 1 and the new total 100 + 5 = 105, each with
        // a space on both sides.
        waitFor("signed in", () -> text(today, R.id.tv_money_one).equals(" 5 "));
        assertEquals(" 1 ", text(today, R.id.tv_money_two));
        assertEquals(" 105 ", text(today, R.id.tv_money_three));
        // The confirm button closes the sign-in screen, and the mine tab then shows the new coin
        // total.
        today.findViewById(R.id.img_confirm_two).performClick();
        assertTrue(today.isFinishing());
        waitFor("mine shows the reward", () -> text(main, R.id.tv_money).equals("金币：105"));

        // passDays(1) moves the server one day on, so a new SignInActivity sees a streak of 1 and
        // marks the second day instead of the first.
        server.passDays(1);
        SignInActivity tomorrow = Robolectric.buildActivity(SignInActivity.class).setup().get();
        waitFor("the week", () -> text(tomorrow, R.id.tv_day).equals("已连续签到 1 天"));
        assertEquals(View.VISIBLE, tomorrow.findViewById(R.id.img_two).getVisibility());
        assertEquals(View.INVISIBLE, tomorrow.findViewById(R.id.img_one).getVisibility());
        tomorrow.findViewById(R.id.img_signin).performClick();
        // The second day's reward is 10: 105 + 10 = 115.
        waitFor("signed in", () -> text(tomorrow, R.id.tv_money_three).equals(" 115 "));
        assertEquals(" 10 ", text(tomorrow, R.id.tv_money_one));
    }

    @Test
    public void anInviteCodeReceivedOrSkippedThenTheTreasureChest() {
        // Of two logins in a row, the later one is the active user, so 新人 enters the code of 邀请人.
        String inviter = login("邀请人");
        String uid = login("新人");
        View mine = tab(R.id.tab_d);
        mine.findViewById(R.id.tv_code).performClick();
        CodeActivity code = next(CodeActivity.class);
        ((EditText) code.findViewById(R.id.et_code)).setText(server.inviteCode(inviter));
        code.findViewById(R.id.but_code).performClick();
        waitFor("the code received", code::isFinishing);
        assertEquals("领取成功!", toast());
        // Receiving a code gives the new user 20 coins, and the chest adds 30 more: 100 + 20 + 30
        // = 150. The inviter also gets 20, ending at 120.
        waitFor("the chest opened", () -> server.coins(uid) == 100 + 20 + 30);
        assertEquals(100 + 20, server.coins(inviter));
        waitFor("mine shows the chest's coins", () -> text(mine, R.id.tv_money).equals("金币：150"));

        String skipper = login("跳过");
        // A third user skips the code, so only the chest's 30 is added: 100 + 30.
        CodeActivity skip = Robolectric.buildActivity(CodeActivity.class).setup().get();
        skip.findViewById(R.id.tv_tiaoguo).performClick();
        assertTrue(skip.isFinishing());
        waitFor("the chest opened", () -> server.coins(skipper) == 100 + 30);
    }

    @Test
    public void friendPaysSharesThePageOfTheChosenPackageOnWeChat() throws Exception {
        String uid = login("代付");
        installWeChat();
        tab(R.id.tab_d).findViewById(R.id.tv_paid).performClick();
        PaidActivity paid = next(PaidActivity.class);
        // money_4 is the last of the packages, so once it is filled all four are shown; each shows
        // two amounts joined by + and its price.
        waitFor("the four packages", () -> text(paid, R.id.money_4).equals("1280+300"));
        assertEquals("60+6", text(paid, R.id.money_1));
        assertEquals("6", text(paid, R.id.pay_1));
        assertEquals("68", text(paid, R.id.pay_3));

        // rl_3 picks the third package, index 2 counting from 0, which is the index the shared
        // link carries.
        paid.findViewById(R.id.rl_3).performClick();
        paid.findViewById(R.id.img_pay).performClick();
        SendMessageToWX.Req share = new SendMessageToWX.Req();
        // fromBundle reads the bundle sent to WeChat back into a SendMessageToWX.Req.
        share.fromBundle(toWeChat());
        // WXSceneSession sends the share to a chat.
        assertEquals(SendMessageToWX.Req.WXSceneSession, share.scene);
        assertEquals("TA在你耳边说“我爱你”", share.message.title);
        // The shared page's query carries the user's uid and the package index.
        assertEquals("http://api.clawgame.example:8989/index.php/zww/pay/replace_page.html?uid=" + uid + "&index=2",
                ((WXWebpageObject) share.message.mediaObject).webpageUrl);
    }
}
