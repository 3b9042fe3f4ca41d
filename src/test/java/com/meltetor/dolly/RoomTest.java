package com.meltetor.dolly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;

import com.daltedex.cootekcrane.CraneFlowTest;
import com.meltetor.dolly.fragment.afragment.activity.CatchDetailActivity;
import com.meltetor.dolly.fragment.afragment.activity.CatchTopActivity;

import org.junit.After;
import org.junit.Test;
import org.pjsip.pjsua2.SipStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.time.Duration;

import standin.ClawMachine;
import standin.StandIns;

/**
 * The claw room (CatchDetailActivity) as a tap on the home grid opens it, on the crane SDK that App.onCreate started:
 * the machine's group joined and its cameras watched, the game server's queue and call to play, the controls, the result.
 * The SDK lives once per process: these tests have a sandbox of their own (their own instrumentation config), so that
 * no other test's App.onCreate leaves the SDK mid-sync when Robolectric clears the looper; each test settles it after.
 */
@Config(instrumentedPackages = {"com.daltedex.looop.", "com.daltedex.baker.", "com.daltedex.telecom.voip.engine.VoipEndpoint",
        "com.meltetor.dolly.fragment.afragment.activity.CatchDetailActivity"})
public class RoomTest extends AppTest {
    // The room under test, set by enter() or built directly; null means there is nothing for
    // leave() to tear down, which is why a test that destroys the room itself clears it.
    private ActivityController<CatchDetailActivity> controller;

    /** Logs in, taps the home grid's room at {@code position} and opens the room the way the system does. */
    private CatchDetailActivity enter(String nickname, int position) {
        login(nickname);
        GridView rooms = view(HomeTest.home(), R.id.all_gradview);
        row(rooms, position).performClick();
        // The tap may start the room on a later pass of the looper, so this only peeks until an
        // intent exists; the next line then takes that intent off the queue.
        waitFor("the room started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CatchDetailActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the tapped room's
        // extras, as the system would.
        controller = Robolectric.buildActivity(CatchDetailActivity.class, intent).setup();
        CatchDetailActivity room = controller.get();
        // A hidden cover is this test's sign that the room joined; the test for a room the crane
        // list lacks relies on the cover staying visible.
        waitFor("the room joined (its cover taken away)", () -> room.findViewById(R.id.sv_bg).getVisibility() == View.GONE);
        return room;
    }

    /** The phone's user at the doll server (the crane SDK's account), the only one in a room it entered. */
    private static String phone(String roomId) {
        // Throws if nobody is in the room, so it must follow a finished enter(); one watcher in
        // the room is what makes the first user the phone.
        return StandIns.dollServer().usersIn(roomId).iterator().next();
    }

    /** Out of the room, and the SDK's answers still in flight landed before the looper is cleared (see CraneFlowTest). */
    @After
    public void leave() throws InterruptedException {
        // Skipped when a test already destroyed the room and set controller to null, so the
        // activity is never destroyed twice.
        if (controller != null) controller.pause().stop().destroy();
        CraneFlowTest.settleLooper();
    }

    @Test
    public void enteringJoinsTheMachineWatchesBothCamerasAndShowsPlayersAndQueue() {
        CatchDetailActivity room = enter("进房", 0);
        ClawMachine m = StandIns.dollServer().machine("101");
        String phone = phone("101");
        // videoWindow gives -1 for a camera that is not watched, so a value of 0 or more means a
        // window exists for that camera's SSRC.
        waitFor("both cameras watched", () -> SipStandIn.videoWindow(m.group, phone, m.frontSsrc) >= 0
                && SipStandIn.videoWindow(m.group, phone, m.sideSsrc) >= 0);
        // The single watcher is the phone itself.
        waitFor("the watchers", () -> text(room, R.id.tv_watch).equals("1人观看"));
        assertEquals("0人排队", text(room, R.id.tv_line_up));
        assertEquals("10币/次", text(room, R.id.tv_money));
    }

    @Test
    public void queueStartMoveAndCatchWinsThenPlayAgainAndDropBesideLoses() {
        CatchDetailActivity room = enter("玩家", 1);                      // room 102, 15 coins a play
        String uid = uid();
        // Mine is shown once so its view exists, then left, so that coming back to it at the end
        // shows it afresh with the new balance.
        View mine = tab(R.id.tab_d);                                        // 我的 seen before the play, then left
        waitFor("mine's coins", () -> text(mine, R.id.tv_money).equals("金币：100"));
        mine.getRootView().findViewById(R.id.tab_a).performClick();
        ClawMachine m = StandIns.dollServer().machine("102");
        room.findViewById(R.id.img_start).performClick();
        waitFor("the play started", () -> room.findViewById(R.id.rl_2).getVisibility() == View.VISIBLE
                && StandIns.dollServer().plays("102").size() == 1);
        // 100 coins less one 15-coin play is 85.
        waitFor("the balance shown", () -> text(room, R.id.tv_balance_money).equals("余额:85"));
        assertEquals(85, server.coins(uid));

        int[] doll = m.dollAt();
        // The test counts on one claw step per tap; the wait below confirms the claw ended over
        // the doll.
        for (int i = 0; i < doll[0]; i++) room.findViewById(R.id.img_right).performClick();
        for (int i = 0; i < doll[1]; i++) room.findViewById(R.id.img_befour).performClick();
        waitFor("the claw over the doll", () -> m.claw()[0] == doll[0] && m.claw()[1] == doll[1]);
        room.findViewById(R.id.img_go).performClick();
        waitFor("the win shown", () -> room.findViewById(R.id.rl_success).getVisibility() == View.VISIBLE);
        waitFor("the doll in my dolls", () -> server.gids(uid, 1).size() == 1);

        // Playing again costs another 15 coins, so 85 becomes the 70 checked next.
        room.findViewById(R.id.tv_next_success).performClick();            // play again
        waitFor("the second play", () -> StandIns.dollServer().plays("102").size() == 2);
        assertEquals(View.GONE, room.findViewById(R.id.rl_success).getVisibility());
        waitFor("the balance shown", () -> text(room, R.id.tv_balance_money).equals("余额:70"));
        // The claw is not moved this time, so it drops where it starts, beside the doll.
        room.findViewById(R.id.img_go).performClick();                      // straight down, beside the doll
        waitFor("the loss shown", () -> room.findViewById(R.id.rl_error).getVisibility() == View.VISIBLE);
        room.findViewById(R.id.img_catch_failure_close).performClick();
        assertEquals(View.VISIBLE, room.findViewById(R.id.rl_1).getVisibility());
        assertEquals("开始排队", text(room, R.id.tv_name));
        // Still one doll: the lost play added nothing.
        assertEquals(1, server.gids(uid, 1).size());
        mine.getRootView().findViewById(R.id.tab_d).performClick();
        waitFor("mine shows the coins left", () -> text(mine, R.id.tv_money).equals("金币：70"));
    }

    @Test
    public void theCameraSwitchesSidesAndBackLeavesTheRoomAndItsGroup() {
        CatchDetailActivity room = enter("换视角", 2);                      // room 103
        ClawMachine m = StandIns.dollServer().machine("103");
        String phone = phone("103");
        // The proxy holder answers getSurface with this surface and returns null for every other
        // method, so it works only for callbacks that call methods with object return types.
        Surface surface = new Surface(new SurfaceTexture(0));             // the window's surface, as the system makes it
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
        SurfaceView watch = view(room, R.id.surf_watch_view);
        // Each callback the room registered on the watch view's holder is told by hand that the
        // surface now exists.
        for (SurfaceHolder.Callback c : shadowOf(watch).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(holder);
        waitFor("the front camera shown", () -> SipStandIn.windowSurface(SipStandIn.videoWindow(m.group, phone, m.frontSsrc)) == surface);
        // Each tap toggles between the two cameras, so a second tap comes back to the front
        // camera.
        room.findViewById(R.id.rl_camera).performClick();
        waitFor("the side camera shown", () -> SipStandIn.windowSurface(SipStandIn.videoWindow(m.group, phone, m.sideSsrc)) == surface);
        room.findViewById(R.id.rl_camera).performClick();
        waitFor("the front camera again", () -> SipStandIn.windowSurface(SipStandIn.videoWindow(m.group, phone, m.frontSsrc)) == surface);

        room.findViewById(R.id.img_back).performClick();
        assertTrue(room.isFinishing());
        // The back tap only finishes the room; destroying it here and clearing controller lets the
        // test see the group left before leave() runs.
        controller.pause().stop().destroy();
        controller = null;
        waitFor("out of the room and its group", () -> !StandIns.dollServer().usersIn("103").contains(phone)
                && SipStandIn.members(m.group).stream().noneMatch(u -> u.startsWith(phone + "@")));
        assertEquals(-1, SipStandIn.videoWindow(m.group, phone, m.frontSsrc));
        assertEquals(-1, SipStandIn.videoWindow(m.group, phone, m.sideSsrc));
    }

    @Test
    public void noBalanceOffersTopUp() {
        // Position 3 is room 104, the room whose plays are checked below.
        CatchDetailActivity room = enter("没钱", 3);
        // Coins are set to zero only after entering, so the refusal comes from the start tap
        // itself.
        server.setCoins(uid(), 0);
        room.findViewById(R.id.img_start).performClick();
        waitFor("the top-up box", () -> room.findViewById(R.id.rl_jinbi).getVisibility() == View.VISIBLE);
        assertEquals("开始排队", text(room, R.id.tv_name));
        assertTrue(StandIns.dollServer().plays("104").isEmpty());
        room.findViewById(R.id.top_immediately).performClick();
        next(CatchTopActivity.class);
    }

    @Test
    public void aRoomTheCraneListLacksIsNeverJoined() throws InterruptedException {
        login("无房");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CatchDetailActivity.class)
                .putExtra("roomid", "999").putExtra("id", 99L).putExtra("name", "无").putExtra("money", 10);
        controller = Robolectric.buildActivity(CatchDetailActivity.class, intent).setup();
        // The real-time sleep gives the SDK's own threads time to answer; idling the main looper
        // for two seconds then runs whatever they posted, so a join could not be missed.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.sv_bg).getVisibility());
        assertTrue(StandIns.dollServer().usersIn("999").isEmpty());
    }

    @Test
    public void aBeginRefusedWhileAnotherPhonePlaysStartsNoGame() throws Exception {
        CatchDetailActivity room = enter("被拒", 4);                        // room 105
        // A second activated device takes the machine through the crane API; each call must answer
        // 2000 for the refusal to be set up.
        String other = StandIns.activation().activateDevice("another-phone-105");
        assertEquals(2000, CraneFlowTest.post("enter_room", other, 105));
        assertEquals(2000, CraneFlowTest.post("begin", other, 105));
        room.findViewById(R.id.img_start).performClick();
        waitFor("the coins taken and the play asked for", () -> room.findViewById(R.id.rl_2).getVisibility() == View.VISIBLE);
        // The refused begin comes back off the main thread, so the test waits in real time before
        // idling the looper to run its answer.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("25’", text(room, R.id.tv_time));                    // onPlayFailed: the game's clock never runs
        // Only the other phone's play is on record; the room's own begin added none.
        assertEquals(1, StandIns.dollServer().plays("105").size());
    }
}
