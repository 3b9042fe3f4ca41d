package com.daltedex.telecom;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SipPeer;
import org.pjsip.pjsua2.SipStandIn;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.StandIns;

/**
 * The SDK as a caller uses it: {@code WalkieTalkie.initialize(ctx, appKey, callback, flag)}, then
 * {@code setAccount(...)}, then the calls, against the stand-ins (engine, looop, baker, the http servers).
 * The SDK lives once per sandbox; every subclass shares this class's sandbox (its own instrumentation config,
 * a plain Application so App.onCreate's crane doesn't start), so the first test starts the SDK and the others
 * find it online. Each callback the SDK makes is a line in {@link #events}: the method's name and its
 * arguments, space-separated ("onJoinedGroup 2 10003@dialer.group.vendor.example null null"); the usage records,
 * uploadVoipState and getUserAgent are left out. Other users are {@link Peer}s on the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = {"com.daltedex.looop.", "com.daltedex.baker.",
        "com.daltedex.telecom.voip.engine.VoipEndpoint", "com.daltedex.telecom.WalkieTalkie"})
public abstract class SdkTest {
    /** The app user of this phone. */
    protected static final String ME = "7001";
    /** Its phone number (the dialer account's user, for 1:1 calls). */
    protected static final String PHONE = "+8613700007001";
    // The SDK is started once under this key, so every subclass must keep it.
    protected static final String APP_KEY = "sdk-test-appkey";
    protected static final List<String> events = new CopyOnWriteArrayList<>();
    // Callbacks that are answered but not recorded in events.
    private static final List<String> QUIET = Arrays.asList("record", "uploadVoipState", "getUserAgent");
    // null before the first start, "starting" while a start runs, ME only after
    // onSuccessfullyInitialized has come.
    private static String startedAs;
    /** The services the SDK's start asked for (Context.startService), by class name. */
    protected static final List<String> startedServices = new CopyOnWriteArrayList<>();

    /** The caller's callback: records each call as a line. */
    protected static final IWalkieTalkieCallback CALLBACK = (IWalkieTalkieCallback) Proxy.newProxyInstance(
            IWalkieTalkieCallback.class.getClassLoader(), new Class<?>[]{IWalkieTalkieCallback.class}, (p, m, args) -> {
                // Object methods are answered by the proxy itself, so the SDK can hash, compare or
                // print the callback without adding a line. toString gives the fixed label.
                if (m.getDeclaringClass() == Object.class) {
                    switch (m.getName()) {
                        case "hashCode": return System.identityHashCode(p);
                        case "equals": return p == args[0];
                        default: return "SdkTest.CALLBACK";
                    }
                }
                // The only callback answered with a value.
                if (m.getName().equals("getUserAgent")) return "sdk-test/1.0";
                if (!QUIET.contains(m.getName())) {
                    // The method name, then each argument after a space. A null argument prints as
                    // "null"; a call with no arguments leaves the name alone.
                    events.add(m.getName() + (args == null ? "" : Arrays.stream(args).map(String::valueOf)
                            .collect(Collectors.joining(" ", " ", ""))));
                }
                // Every other callback returns null. A callback with a primitive return type would
                // make the proxy throw NullPointerException.
                return null;
            });

    @Before
    public void startSdk() {
        StandIns.start();
        // the caller's app holds the permissions the SDK checks before talking or recording (without the phone's
        // state the SDK takes the phone to be in a call and the engine refuses the talk floor: 486)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE);
        // The start is repeated whenever the SDK is not online, for example after an earlier test
        // signed it out.
        if (startedAs == null || WalkieTalkie.getInitState() != WalkieTalkie.STATE_ONLINE) {
            // the sandbox's first test, or an earlier one left the SDK signed out: start it as a caller does
            events.clear();
            startedAs = "starting";
            // After a sign-out, the context the SDK already holds is reused; only on the first
            // start is it the Application.
            WalkieTalkie.initialize(WalkieTalkie.getContext() != null ? WalkieTalkie.getContext() : RuntimeEnvironment.getApplication(), APP_KEY, CALLBACK,
                    WalkieTalkie.ACCOUNT_BIBI | WalkieTalkie.ACCOUNT_VOIP);
            WalkieTalkie.setAccount(PHONE, ME, "pwd-" + ME, "token-" + ME, "secret-" + ME);
            // getNextStartedService takes each intent off the queue, so every service is recorded
            // once. An intent with no component is recorded by its action.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                startedServices.add(i.getComponent() == null ? String.valueOf(i.getAction()) : i.getComponent().getClassName());
            }
            // Waits for either result, so a failed start fails at once rather than after the 20 s
            // timeout.
            waitFor("onSuccessfullyInitialized", () -> events.contains("onSuccessfullyInitialized")
                    || events.contains("onInitializeFailed"));
            if (!events.contains("onSuccessfullyInitialized")) fail("the SDK did not start: " + events);
            startedAs = ME;
        }
        if (!ME.equals(startedAs)) fail("the SDK did not start in an earlier test");
        // Cleared, so each test sees only the callbacks made after its own start.
        events.clear();
    }

    /**
     * The SDK outlives the test: what it still has in flight (answers posted to the main looper) lands now,
     * before Robolectric clears the looper. Runs the looper until it has had nothing to do for 300 ms.
     */
    @After
    public void settle() throws InterruptedException {
        // The quiet mark moves on whenever the looper had work; the loop ends after 300 ms with
        // nothing queued.
        long quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() - quiet < 300) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quiet = System.currentTimeMillis();
            }
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The failure message carries every callback seen so far.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; callbacks: " + events);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits for a callback line starting with {@code prefix} and gives the first such line. */
    protected static String await(String prefix) {
        waitFor(prefix, () -> line(prefix) != null);
        return line(prefix);
    }

    /** The first callback line starting with {@code prefix}, or null. */
    protected static String line(String prefix) {
        for (String e : events) if (e.startsWith(prefix)) return e;
        return null;
    }

    /** The callback lines starting with {@code prefix}, in order. */
    protected static List<String> lines(String prefix) {
        return events.stream().filter(e -> e.startsWith(prefix)).collect(Collectors.toList());
    }

    /** Runs the main looper for {@code ms} (to show that nothing comes). */
    protected static void idleFor(long ms) {
        // Unlike waitFor, this always runs the full time, so a callback that comes late is still
        // caught.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * createGroup as a caller makes it, with these peers invited: waits for onJoinedGroup of the handle and for
     * each peer to be in the group with this phone; gives the group id.
     */
    protected static String createGroupWith(Peer... peers) {
        String[] ids = Arrays.stream(peers).map(p -> p.id).toArray(String[]::new);
        int handle = WalkieTalkie.createGroup(ids, WalkieTalkie.GROUP_TYPE_ORDINARY);
        // The line reads "onJoinedGroup HANDLE GROUP ...", so word 2 is the group id. The trailing
        // space keeps handle 1 from matching 12.
        String group = await("onJoinedGroup " + handle + " ").split(" ")[2];
        for (Peer p : peers) {
            // Peers are members by bare id, this phone as "7001@..."; the group counts as made
            // only when both are in it.
            waitFor(p.id + " with " + ME + " in " + group, () -> SipStandIn.members(group).contains(p.id)
                    && SipStandIn.members(group).stream().anyMatch(m -> m.startsWith(ME + "@")));
        }
        return group;
    }

    /**
     * Another user, played on the engine stand-in: reachable by id (calls, messages, invitations) once made.
     * What it hears is a line in {@link #heard}: "member ROOM USER true|false", "call ROOM FROM",
     * "answer ROOM USER CODE", "rtp ROOM FROM", "message TO FROM CONTENT-TYPE BODY", "talk ROOM TALKER true|false".
     */
    protected static final class Peer implements SipPeer {
        public final String id;
        public final List<String> heard = new CopyOnWriteArrayList<>();
        /** The SIP answer to an app user's call or invitation. */
        public volatile int answer = 200;

        public Peer(String id) {
            this.id = id;
            // Registered at construction, so the peer is reachable by id from then on.
            SipStandIn.register(id, this);
        }

        public void join(String group) { SipStandIn.join(group, id, this); }

        public void leave(String group) { SipStandIn.leave(group, id); }

        public void talk(String group, boolean acquire) { SipStandIn.talk(group, id, acquire); }

        public void gone() { SipStandIn.unregister(id); }

        /** Waits for a line starting with {@code prefix} and gives it. */
        public String await(String prefix) {
            waitFor(id + " hears " + prefix + " (it heard " + heard + ")", () -> heardFirst(prefix) != null);
            return heardFirst(prefix);
        }

        public String heardFirst(String prefix) {
            for (String h : new ArrayList<>(heard)) if (h.startsWith(prefix)) return h;
            return null;
        }

        @Override public void onMember(String room, String user, boolean joined) { heard.add("member " + room + " " + user + " " + joined); }

        @Override public int onIncomingCall(String room, String fromUser, Map<String, String> headers) {
            heard.add("call " + room + " " + fromUser);
            // Read when the call comes in. The field is volatile, so a value set by the test
            // thread is seen by the engine's thread.
            return answer;
        }

        @Override public void onCallAnswer(String room, String user, int code) { heard.add("answer " + room + " " + user + " " + code); }

        @Override public void onRtp(String room, String fromUser, org.pjsip.pjsua2.SendRTPParam rtp) { heard.add("rtp " + room + " " + fromUser); }

        @Override public void onMessage(String to, String fromUser, String contentType, String body) {
            heard.add("message " + to + " " + fromUser + " " + contentType + " " + body);
        }

        @Override public void onTalk(String room, String talker, boolean talking) { heard.add("talk " + room + " " + talker + " " + talking); }
    }
}
