package com.meltetor.dolly;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.meltetor.dolly.fragment.bfragment.activity.AddAdressActivity;
import com.meltetor.dolly.http.LoadingHttp;
import com.meltetor.dolly.util.Constants;
import com.meltetor.dolly.util.SpUtil;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.GameServer;
import standin.StandIns;

/** What the app's tests share: the stand-ins running, waiting for the network, playing the WeChat app's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected GameServer server;

    @Before
    public void startStandIns() {
        StandIns.start();
        server = StandIns.gameServer();
    }

    /** The screens of one test stay registered on EventBus's default bus: the next test starts with a new bus. */
    @After
    public void newBusAndBilling() throws ReflectiveOperationException {
        // Clearing the static default instance makes the next EventBus.getDefault() build a new
        // bus, so screens from this test get no events from the next.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // Every test starts with the same pay result; one that sets another does not leak it.
        PayTask.setResultStatus("6001");
    }

    public static String uid() {
        return SpUtil.getString(RuntimeEnvironment.getApplication(), "uid", "");
    }

    /** Logs a new QQ user in the way the app does: LandingActivity stores what user/login.html answers. */
    public static String login(String nickname) {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        new LoadingHttp().load_post("qq", "QQ" + System.nanoTime(), "", nickname, Constants.CID, Constants.IM);
        // LandingActivity finishes only once the login answer is stored.
        waitFor("the login stored", landing::isFinishing);
        return uid();
    }

    /** A new user with three dolls won on the game server (rooms 1, 6 and 11), to receive. */
    public String loginWithDolls(String nickname) {
        String uid = login(nickname);
        // Rooms 1, 6 and 11 each give one doll: three dolls in all.
        for (long room : new long[]{1, 6, 11}) server.giveDoll(uid, room);
        return uid;
    }

    /** The main screen (the launcher) on one of its bottom tabs: the tab's page. */
    public static View tab(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tab).performClick();
        // One frame is enough for the clicked tab's fragment to become visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));      // a frame: the tab is laid out
        for (Fragment shown : main.getSupportFragmentManager().getFragments()) {
            // Null entries in the fragment list are skipped.
            if (shown != null && shown.isVisible()) return shown.getView();
        }
        throw new AssertionError("no tab shown");
    }

    /** Opens the activity the app starts next (waiting for it), with the intent it was started with. */
    public static <T extends Activity> T next(Class<T> expected) {
        // peek does not take the intent off the queue, so the get below still finds it.
        waitFor(expected.getSimpleName() + " started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to be started, got " + intent);
        }
        // Built with the same intent, so its extras reach the activity.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The row a list shows at a position (its own click listener bound), without waiting for a layout pass. */
    public static View row(AdapterView<?> list, int position) {
        // A null convertView makes the adapter inflate a new row on every call.
        return list.getAdapter().getView(position, null, list);
    }

    /** The rows a list has (its adapter's: a list on a pager page not shown doesn't follow its adapter). */
    public static int count(AdapterView<?> list) {
        return list.getAdapter().getCount();
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Activity in, int id) {
        return (T) in.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T view(View in, int id) {
        return (T) in.findViewById(id);
    }

    public static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    public static String text(Activity in, int id) {
        return text(in.getWindow().getDecorView(), id);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Adds an address the way the user does, on AddAdressActivity ("province city area" in one field). */
    public static void addAddress(String name, String phone, String pca, String detail) {
        AddAdressActivity add = Robolectric.buildActivity(AddAdressActivity.class, new Intent().putExtra("uid", uid())).setup().get();
        fill(add, name, phone, pca, detail);
        waitFor("the address saved", add::isFinishing);
    }

    public static void fill(Activity add, String name, String phone, String pca, String detail) {
        ((EditText) add.findViewById(R.id.et_name)).setText(name);
        ((EditText) add.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) add.findViewById(R.id.et_pca)).setText(pca);
        ((EditText) add.findViewById(R.id.et_detail)).setText(detail);
        add.findViewById(R.id.tv_save).performClick();
    }

    /** Puts the WeChat app on the device: its package, with WeChat's signing certificate, open-SDK version and pay entry. */
    public static void installWeChat() throws ReflectiveOperationException {
        // The installed package is signed with the SDK's own expected value, so its signature
        // check finds them equal.
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) cert.get(null))};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        weChat.applicationInfo.metaData = new Bundle();
        // The same version value that fromWeChat sends back.
        weChat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x27000D41);
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    /** What the app asks the WeChat app for next (the intent the open SDK starts it with), as its bundle. */
    public static Bundle toWeChat() {
        // Waits for any started activity; it must then be the WeChat package, or the test fails.
        waitFor("WeChat started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (sent == null || !"com.tencent.mm".equals(sent.getComponent().getPackageName())) {
            fail("nothing was sent to WeChat: " + sent);
        }
        return sent.getExtras();
    }

    /** Runs the main looper until the condition holds (the http callbacks come back on it). */
    public static void waitFor(String what, BooleanSupplier condition) {
        // At most 15 seconds; idling the looper each round runs the callbacks the condition waits
        // on.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The pause gives background threads time between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The intent the WeChat app sends back to the app's wxapi activity with its answer. */
    public static Intent fromWeChat(BaseResp resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        // content, sdkVersion and pkg are sent as extras and also passed into the checksum; change
        // them together.
        String content = "weixin://sendresp?appid=" + com.meltetor.dolly.util.Constants.WEIXIN_APPID;
        int sdkVersion = 0x27000D41;
        String pkg = "com.tencent.mm";
        return new Intent().putExtras(extras).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", pkg).putExtra("_mmessage_checksum", a.a(content, sdkVersion, pkg));
    }
}
