/*
 * Checks WalkieTalkie's guard rules on the base class SdkTest, whose events list, await, line and
 * idleFor the tests use. Each test builds a Peer that answers through SipStandIn, often puts it in
 * a group with createGroupWith, then drives WalkieTalkie calls. It compares the callback lines
 * collected in events, and the lines each peer heard, with what should follow. Tests clear events
 * after setup so only lines caused by the step under test are compared, and idleFor gives any late
 * callback time to arrive before an absence is asserted.
 */
package com.daltedex.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.daltedex.looop.LooopProxyCheckService;
import com.daltedex.looop.LooopService;
import com.daltedex.telecom.looop.LooopLAReceiver;
import com.daltedex.telecom.looop.LooopLAService;
import com.daltedex.telecom.voip.receiver.LogSizeCheckReceiver;
import com.daltedex.telecom.voip.receiver.WakelockReceiver;

import org.junit.Test;
import org.pjsip.pjsua2.SipStandIn;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

/** The rules the group, talk and video calls rest on: WalkieTalkie's checks, the talk floor's states, failures. */
public class WalkieTalkieRulesTest extends SdkTest {

    @Test
    public void callsWithMissingOrUnknownArgumentsDoNothing() {
        Peer dan = new Peer("7401");
        String group = createGroupWith(dan);
        // A well-formed id in SipStandIn's group domain that no group was created for, so the
        // calls below meet a group the server does not have.
        String unknown = "99999@" + SipStandIn.GROUP_DOMAIN;
        // Lets the group's creation callbacks settle and records how many lines the peer has
        // heard, so anything these calls sent to the group would show as growth.
        idleFor(300);
        events.clear();
        int heard = dan.heard.size();

        // Every call with a result must return -1: an empty or null member list, an empty, unknown
        // or null group.
        assertEquals(-1, WalkieTalkie.createGroup(new String[0], WalkieTalkie.GROUP_TYPE_ORDINARY, "111111"));
        assertEquals(-1, WalkieTalkie.createGroup(null, WalkieTalkie.GROUP_TYPE_ORDINARY, "111111"));
        assertEquals(-1, WalkieTalkie.applyTalk(""));
        assertEquals(-1, WalkieTalkie.applyTalk(unknown));
        assertEquals(-1, WalkieTalkie.setOfflineInGroup(unknown));
        assertEquals(-1, WalkieTalkie.setOnlineInGroup(null));
        assertEquals(-1, WalkieTalkie.openVideoInGroup("", null, ME));
        assertEquals(-1, WalkieTalkie.closeVideoInGroup(unknown));
        assertNull(WalkieTalkie.getGroupMeta(unknown));
        assertNull(WalkieTalkie.getGroupMemberMeta(group, "nobody"));
        // The void calls can only be judged by their effects, checked after the wait: no callback,
        // nothing heard by the peer, no group at the server.
        WalkieTalkie.inviteGroupMembers(group, new String[0]);
        WalkieTalkie.inviteGroupMembers(unknown, new String[]{dan.id});
        WalkieTalkie.removeGroupMembers(group, null);
        WalkieTalkie.setGroupName(unknown, "nope");
        WalkieTalkie.setGroupRole("", dan.id, "leader", true);
        WalkieTalkie.joinGroupByCode("");
        // A long idle lets any asynchronous callback these calls might have queued arrive before
        // the empty results are asserted.
        idleFor(800);

        assertEquals(List.of(), events);
        assertEquals(heard, dan.heard.size());                   // nothing reached the group
        assertTrue(SipStandIn.members(unknown).isEmpty());       // nor made a group at the server
    }

    @Test
    public void theFloorIsRefusedWhileAnotherTalksAndTakenWhenFree() {
        Peer eve = new Peer("7402");
        String group = createGroupWith(eve);
        events.clear();

        // The peer takes the floor first; awaiting onBeginListen makes sure the phone knows
        // another member talks before it asks.
        eve.talk(group, true);
        await("onBeginListen " + group);
        events.clear();
        // applyTalk returns 0 because it only sends the request; the refusal arrives later as
        // callbacks.
        assertEquals(0, WalkieTalkie.applyTalk(group));         // the SDK asks; the server refuses: another talks
        idleFor(800);
        // the refusal ends the listening (IDLE) and the engine puts the phone back to listening to eve
        assertEquals(List.of("onEndListen " + group + " -1", "onBeginListen " + group), events);
        // No floor claim from this account reached the peer: such a line starts with the group and
        // this user's id followed by '@'.
        assertTrue(eve.heard.stream().noneMatch(h -> h.startsWith("talk " + group + " " + ME + "@")));

        events.clear();
        eve.talk(group, false);
        await("onEndListen " + group);
        events.clear();
        // Once the peer has released the floor, the same request is granted.
        WalkieTalkie.applyTalk(group);
        await("onBeginTalk " + group);
        eve.talk(group, true);                                   // taken: the peer can't have it now
        idleFor(500);
        assertNull(line("onBeginListen"));
        WalkieTalkie.stopTalk();
        await("onEndTalk " + group);
        // The events list holds exactly these two lines, so the peer's attempt caused no listen
        // callbacks; onEndTalk carries -1 as its last field.
        assertEquals(List.of("onBeginTalk " + group, "onEndTalk " + group + " -1"), events);

        events.clear();
        assertEquals(0, WalkieTalkie.stopTalk());                // not talking: nothing to end
        idleFor(500);
        assertNull(line("onEndTalk"));
    }

    @Test
    public void aPhoneInACallCannotTakeTheFloor() {
        Peer fay = new Peer("7403");
        String group = createGroupWith(fay);
        events.clear();
        // The Robolectric shadow of TelephonyManager lets the test set the call state the phone
        // reports.
        TelephonyManager phone = (TelephonyManager) WalkieTalkie.getContext().getSystemService(Context.TELEPHONY_SERVICE);

        // With the state off-hook the request yields no onBeginTalk and sends no floor claim; the
        // finally block sets the state back to idle so later steps are not left in a call.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        try {
            WalkieTalkie.applyTalk(group);
            idleFor(800);
            assertNull(line("onBeginTalk"));
            assertTrue(fay.heard.stream().noneMatch(h -> h.startsWith("talk " + group + " " + ME + "@")));
        } finally {
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        }
        // Back to idle, the same request succeeds, so the refusal came from the call state; the
        // floor is then released to leave the group free.
        WalkieTalkie.applyTalk(group);
        await("onBeginTalk " + group);
        WalkieTalkie.stopTalk();
        await("onEndTalk " + group);
    }

    @Test
    public void joiningByAnUnknownCodeFails() {
        // The unknown code is reported through onJoinGroupFailed with the code and error 6, and no
        // onJoinedGroup follows.
        WalkieTalkie.joinGroupByCode("000000");
        assertEquals("onJoinGroupFailed 000000 6", await("onJoinGroupFailed"));
        idleFor(300);
        assertNull(line("onJoinedGroup"));
    }

    @Test
    public void theSdkStartsLooopsServicesAndWhatTheyAndTheKernelBroadcastIsReceived() {
        // The second argument prints the started service names when the check fails.
        assertTrue(startedServices.toString(), startedServices.contains(LooopService.class.getName()));
        assertTrue(startedServices.toString(), startedServices.contains(LooopProxyCheckService.class.getName()));

        Context app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        // Each action must resolve, within the app's package, to exactly one receiver: the list
        // equality fails on a missing one or on a second one.
        assertEquals(List.of(WakelockReceiver.class.getName()), receivers(app, WakelockReceiver.CHECK_ACTION));
        assertEquals(List.of(WakelockReceiver.class.getName()), receivers(app, WakelockReceiver.INCOMING_ACTION));
        assertEquals(List.of(WakelockReceiver.class.getName()), receivers(app, "com.daltedex.telecom.voip.action.STATE_DISCONNECTED"));
        assertEquals(List.of(LogSizeCheckReceiver.class.getName()), receivers(app, LogSizeCheckReceiver.LOG_SIZE_CHECK));
        assertEquals(List.of(LooopLAReceiver.class.getName()), receivers(app, pkg + LooopService.ALARM_POSTFIX));
        // The socket setup action is resolved as a service instead, named by the package name plus
        // a fixed suffix.
        ResolveInfo socket = app.getPackageManager().resolveService(new Intent(pkg + ".LOOOP.SOCKET_SETUP").setPackage(pkg), 0);
        assertEquals(LooopLAService.class.getName(), socket.serviceInfo.name);

        // the kernel's wake-up alarm reaches the receiver, which holds the CPU for it
        app.sendBroadcast(new Intent(WakelockReceiver.CHECK_ACTION).setPackage(pkg));
        // A short idle delivers the broadcast; getLatestWakeLock gives the last lock created,
        // which must exist and be held.
        idleFor(100);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock != null && lock.isHeld());
    }

    /**
     * Lists the class names of receivers matching the action, limited to the app's package by
     * setPackage so other apps' receivers don't count; an empty list means none is declared.
     */
    private static List<String> receivers(Context app, String action) {
        List<String> names = new ArrayList<>();
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(new Intent(action).setPackage(app.getPackageName()), 0)) {
            names.add(r.activityInfo.name);
        }
        return names;
    }
}
