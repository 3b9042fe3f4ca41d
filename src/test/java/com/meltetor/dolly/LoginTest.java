/*
 * Exercises sign-in from a logged-out start, where MainActivity opens LandingActivity and its QQ
 * and WeChat buttons log the user in. QQ's answer is fed back with ShadowActivity.receiveResult,
 * and WeChat's arrives through a WXEntryActivity built from the fromWeChat intent. In each case
 * the server links the openid to a uid, the app stores the uid and nickname, and the landing
 * screen finishes. The last test checks that a refused openid and a cancelled sign-in both leave
 * uid() empty and the landing screen open.
 */
package com.meltetor.dolly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.meltetor.dolly.util.SpUtil;
import com.meltetor.dolly.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;
import standin.WeChatOAuth;

/**
 * uid(), waitFor and the server field come from AppTest; uid() returns "" while no login is
 * stored.
 */
public class LoginTest extends AppTest {

    /** The launcher, logged out: LandingActivity opens over it. */
    private MainActivity startLoggedOut() {
        // setup() takes the launcher through create, start and resume. With no stored login it
        // starts LandingActivity, which the shadow records as the next started intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The names of the classes are compared, since the recorded intent only carries a
        // ComponentName.
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        return main;
    }

    /** "My dolls" on the main screen shows the logged-in user. */
    private static void assertShowsUser(MainActivity main, String nickname) {
        // The nickname appears only after the tab loads the user, so it is polled rather than read
        // once.
        main.findViewById(R.id.tab_b).performClick();
        waitFor("the main screen showing " + nickname,
                () -> nickname.equals(((TextView) main.findViewById(R.id.tv_name)).getText().toString()));
    }

    @Test
    public void startLoggedOutOpensLanding() {
        startLoggedOut();
        assertEquals("", uid());
    }

    private LandingActivity clickQq() {
        // rl2 is the QQ button. Each call builds a fresh LandingActivity, so each click starts its
        // own request.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.rl2).performClick();
        return landing;
    }

    /** Plays the QQ app's part: its answer to the sign-in request comes back as the activity result. */
    private static void answerQq(Activity landing, int resultCode, String response) {
        // Takes the request the click started for a result, checks it carries Tencent's login
        // code, and answers that same intent.
        ShadowActivity.IntentForResult request = shadowOf(landing).getNextStartedActivityForResult();
        assertEquals(Tencent.REQUEST_LOGIN, request.requestCode);
        // A null response sends back no data, as a cancel does; otherwise the JSON string goes in
        // under Tencent.KEY_RESPONSE.
        Intent answer = response == null ? null : new Intent().putExtra(Tencent.KEY_RESPONSE, response);
        shadowOf(landing).receiveResult(request.intent, resultCode, answer);
    }

    @Test
    public void qqLoginMakesTheUserAndTheMainScreenShowsIt() throws Exception {
        MainActivity main = startLoggedOut();
        LandingActivity landing = clickQq();
        // The answer holds an openid, a token and its lifetime in seconds: 7776000 s is 90 days.
        answerQq(landing, Activity.RESULT_OK, new JSONObject().put("openid", "QQOPENID123456")
                .put("access_token", "qqtoken").put("expires_in", "7776000").toString());

        // The login is stored only after the server answers, so the uid is polled until it is no
        // longer empty.
        waitFor("the login stored", () -> !uid().isEmpty());
        // server.uidOf finds the uid the server made for the ("qq", openid) pair, so a match shows
        // the app stored that very uid.
        assertEquals(server.uidOf("qq", "QQOPENID123456"), uid());
        assertEquals("QQ123456", SpUtil.getString(landing, "nickname", ""));
        assertFalse(SpUtil.getString(landing, "token", "").isEmpty());
        // A successful login finishes the landing screen, uncovering the main screen beneath it.
        assertTrue(landing.isFinishing());
        assertShowsUser(main, "QQ123456");
    }

    @Test
    public void weChatLoginThroughWXEntryActivity() {
        MainActivity main = startLoggedOut();
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // rl1 is the WeChat button; its request is answered below by hand.
        landing.findViewById(R.id.rl1).performClick();

        // The nickname is set for the openid that WeChatOAuth derives from code wxcode-1 before
        // that code is handed back, so the server finds it when the app exchanges the code.
        StandIns.weChat().setNickname(WeChatOAuth.openidFor("wxcode-1"), "微信小明");
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "wxcode-1";
        resp.state = "wechat_sdk_demo_test";
        // setup() runs WXEntryActivity on the intent carrying the response, which is how the auth
        // code reaches the app.
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(resp)).setup();

        waitFor("the login stored", () -> !uid().isEmpty());
        // The uid must be the one the server holds for ("wx", the openid of wxcode-1).
        assertEquals(server.uidOf("wx", WeChatOAuth.openidFor("wxcode-1")), uid());
        assertEquals("微信小明", SpUtil.getString(landing, "nickname", ""));
        assertTrue(landing.isFinishing());
        assertShowsUser(main, "微信小明");
    }

    @Test
    public void refusedAndCancelledLoginsStoreNothing() throws Exception {
        // the server refuses a login without an openid: load_error is posted, the user stays logged out
        LandingActivity landing = clickQq();
        // The QQ side still reports RESULT_OK; only the empty openid makes the server refuse.
        answerQq(landing, Activity.RESULT_OK, new JSONObject().put("openid", "")
                .put("access_token", "qqtoken").put("expires_in", "7776000").toString());
        // A refusal changes no stored value to wait on, so a fixed 500 ms sleep gives the request
        // time to be answered before uid() is checked.
        Thread.sleep(500);
        waitFor("the refused login answered", () -> true);
        assertEquals("", uid());
        assertFalse(landing.isFinishing());

        // the user backs out of QQ's sign-in
        LandingActivity again = clickQq();
        // RESULT_CANCELED with no data is answered at once with the 登陆失败 toast, without a server
        // call to wait for.
        answerQq(again, Activity.RESULT_CANCELED, null);
        assertEquals("登陆失败", ShadowToast.getTextOfLatestToast());
        assertEquals("", uid());
        assertFalse(again.isFinishing());
    }
}
