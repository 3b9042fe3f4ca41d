package com.daltedex.cootekcrane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SipStandIn;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.ClawMachine;
import standin.DollServer;
import standin.ShadowBakerInstance;
import standin.StandIns;

/**
 * The crane SDK as the program starts it (App.onCreate: setInitializeCallback, then initialize) and drives it
 * (DaltedexCrane's public API), against the stand-ins: activation, doll server, claw machines, baker, the engine.
 * The SDK lives once per process: here the process is this class's own sandbox (its own instrumentation config),
 * whose Application is made on first use (LazyApplication) once the stand-ins run; the first test starts it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(instrumentedPackages = {"com.daltedex.looop.", "com.daltedex.baker.", "com.daltedex.telecom.voip.engine.VoipEndpoint",
        "com.daltedex.cootekcrane."})
public class CraneFlowTest {
    // Static: the initialize callback is set once per sandbox, and every later test reads its
    // result from here.
    private static final List<String> started = new CopyOnWriteArrayList<>();
    // Null until the first test has started the SDK. startProgram checks it so the SDK is started
    // once per process, not once per test.
    private static String user;
    // Per test, so each test sees only its own callbacks. It is a CopyOnWriteArrayList so that a
    // callback can add a line while waitFor's contains() reads the list.
    private final List<String> events = new CopyOnWriteArrayList<>();
    private DollServer doll;

    /** The test's own handler: each callback as a line in {@link #events}. */
    private final IDaltedexCraneEventHandler handler = new IDaltedexCraneEventHandler() {
        public void onRoomStatusChanged(RoomStatus s) { events.add("status " + s.roomId + " other=" + s.isOtherPlay); }
        public void onjoinRoomSucceed() { events.add("joined"); }
        public void onjoinRoomFailed() { events.add("join failed"); }
        public void onPlaySucceed(int countDown) { events.add("play " + countDown); }
        public void onPlayFailed() { events.add("play failed"); }
        public void onPlayFinish(boolean caught) { events.add("finish " + caught); }
    };

    @Before
    public void startProgram() {
        doll = StandIns.dollServer();
        if (user == null) {
            RuntimeEnvironment.getApplication();   // App.onCreate: the SDK starts (activation on its own thread)
            // Set only after getApplication has started activation. The wait below depends on the
            // result still reaching this callback.
            DaltedexCrane.setInitializeCallback(new IDaltedexCraneInitializeEventHandler() {
                public void onInitializeSuccessful(String id) { started.add("ok " + id); }
                public void onInitializeFailed() { started.add("failed"); }
            });
            waitFor("the SDK initialized", () -> !started.isEmpty());
            // The line is "ok " + id, so dropping the 3-character prefix leaves the id: "ok 5001"
            // gives "5001".
            user = started.get(0).substring(3);
            // The tests join rooms such as "102" by id, so the room list must be filled before any
            // test runs.
            waitFor("the room list", () -> !DaltedexCrane.getRoomList().isEmpty());
        }
    }

    /**
     * The SDK outlives the test: what it still has in flight (a sync's answer posted to the main looper) must land
     * now, before Robolectric clears the looper. Runs the looper until it has had nothing to do for 300 ms.
     */
    @After
    public void settle() throws InterruptedException {
        settleLooper();
    }

    public static void settleLooper() throws InterruptedException {
        // The quiet mark moves on whenever the looper had work, so this returns only after 300 ms
        // in which nothing was queued.
        long quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() - quiet < 300) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quiet = System.currentTimeMillis();
            }
            Thread.sleep(10);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Each round idles the main looper so that callbacks posted there run. It gives up after
        // 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the condition holds or time
                // runs out.
                Thread.currentThread().interrupt();
            }
        }
    }

    private ClawMachine enter(String roomId) {
        // The status comes back at once; "joined" arrives later through the handler.
        RoomStatus status = DaltedexCrane.joinRoom(roomId, null, handler);
        assertEquals(roomId, status.roomId);
        waitFor("joined " + roomId, () -> events.contains("joined"));
        ClawMachine m = doll.machine(roomId);
        // A negative window counts as not watched yet. Both cameras must be shown before a play.
        waitFor("both cameras watched", () -> watching(m, m.frontSsrc) >= 0 && watching(m, m.sideSsrc) >= 0);
        return m;
    }

    private int watching(ClawMachine m, long ssrc) {
        return SipStandIn.videoWindow(m.group, user, ssrc);
    }

    /** quitRoom: out of the doll server's room and the group, the group's record gone from the phone too. */
    private void quit(ClawMachine m) {
        DaltedexCrane.quitRoom();
        // All four must hold: out of the server's room, out of the SIP group, the group record
        // deleted, and the phone's baker revision caught up with the server's. Only then does the
        // next test start from a synced state.
        waitFor("left " + m.roomId, () -> !doll.usersIn("" + m.roomId).contains(user)
                && SipStandIn.members(m.group).stream().noneMatch(u -> u.startsWith(user + "@"))
                && !StandIns.baker().records(user).containsKey("groups/" + m.roomId + ".basic.json")
                && ShadowBakerInstance.revision(user) == StandIns.baker().revision(user));
    }

    private long startPlay(ClawMachine m) {
        DaltedexCrane.startPlay(user + ",7");
        waitFor("the play", () -> events.contains("play " + DollServer.PLAY_SECONDS));
        List<String[]> plays = doll.plays("" + m.roomId);
        // The last play only, since earlier tests may have played in the same room.
        String[] play = plays.get(plays.size() - 1);
        assertEquals(List.of(user, user + ",7"), List.of(play[1], play[2]));
        assertTrue(play[3], Long.parseLong(play[3]) != 0);  // the ssrc id of the phone's call in the group
        // play[0] is the play id, which starts every control packet.
        return Long.parseLong(play[0]);
    }

    @Test
    public void theProgramStartInitializesTheSdkWithTheGameServersRooms() {
        // Exactly one initialize result, however many tests ran before this one.
        assertEquals(List.of("ok " + user), started);
        assertEquals(StandIns.gameServer().roomIds().stream().sorted().collect(Collectors.toList()),
                DaltedexCrane.getRoomList().stream().map(r -> r.roomId).sorted().collect(Collectors.toList()));
    }

    @Test
    public void controlsReachTheMachineAndADropBesideTheDollLoses() {
        ClawMachine m = enter("102");
        long playId = startPlay(m);
        DaltedexCrane.control(DaltedexCrane.CONTROL_RIGHT);
        waitFor("the machine moved", () -> m.claw()[0] == 1);
        byte[] last = m.received().get(m.received().size() - 1);
        // 12 bytes: the play id as a big-endian long (ByteBuffer's default order), then the
        // command as an int. Play id 5 with CONTROL_RIGHT gives 00 00 00 00 00 00 00 05 00 00 00
        // 02.
        assertArrayEquals(ByteBuffer.allocate(12).putLong(playId).putInt(2).array(), last);
        DaltedexCrane.control(DaltedexCrane.CONTROL_CATCH);
        waitFor("the play's end", () -> events.contains("finish false"));
        // The claw stays where it moved: one step right, beside the doll, so the catch fails.
        assertArrayEquals(new int[]{1, 0}, m.claw());
        quit(m);
    }

    /** Another phone's request to the doll server, for a room: its result_code. */
    public static int post(String what, String token, long roomId) throws Exception {
        // The token goes in the query string; room_id is written as a JSON number, not a string.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + DollServer.HOST + DollServer.PREFIX + what + "?_token=" + token).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(("{\"room_id\":" + roomId + "}").getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection's getInputStream throws IOException on a 4xx or 5xx status, so only
        // answered requests reach the JSON parse.
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new org.json.JSONObject(body).getInt("result_code");
    }
}
