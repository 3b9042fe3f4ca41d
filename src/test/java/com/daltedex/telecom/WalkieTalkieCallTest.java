/*
 * Drives one-to-one calls through the WalkieTalkie API and checks them from two sides: the
 * callback lines the SDK logs, and what a Peer on the other end heard. Each test takes a new Peer
 * from phone() and waits on callback lines by prefix. An onCallStatusChanged line carries the cid,
 * the old and new status and a JSON object, which status() parses. talkingCall() and room() link a
 * placed call to its talking state and to the SIP Call-ID the peer saw, so later steps can address
 * the call both by cid and by room.
 */
package com.daltedex.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.pjsip.pjsua2.SipStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;

/**
 * 1:1 calls as a caller makes them through WalkieTalkie (MicroCallManager -> KernelProxy -> Kernel -> FreeCall ->
 * the engine stand-in), with another phone played by a {@link Peer}: callbacks are onIncomingCall,
 * onCallStatusChanged (cid, from, to, {code, reason, mode, call_id...}) and onCallQualityChange.
 */
public class WalkieTalkieCallTest extends SdkTest {
    /**
     * Shared by every test in the class and never reset, so each phone() gets its own suffix; past
     * 99 the %02d format simply prints three digits.
     */
    private static int peers;

    /** A phone number nobody else uses (calls of earlier tests may still be winding down). */
    private static Peer phone() {
        // Pre-increments before formatting, so the first peer ends in 01, the second in 02, and so
        // on.
        return new Peer("+86139000022" + String.format("%02d", ++peers));
    }

    private static JSONObject status(String line) throws JSONException {
        // Parses from the first '{' onward, dropping the callback name, cid and status numbers in
        // front of it; a line without '{' makes indexOf return -1 and substring throw.
        return new JSONObject(line.substring(line.indexOf('{')));
    }

    /** A call from this phone to the peer, answered: the cid, once the call is talking. */
    private static int talkingCall(Peer peer) {
        // Places a free call with no options; the returned cid is the key for every later
        // WalkieTalkie call on it.
        int cid = WalkieTalkie.makeCall(WalkieTalkie.FREE_CALL, peer.id, false, null, null);
        // Waits for the move from status 3 to 4, which the outgoing test shows carries code 200
        // and leaves getCallStatus at CALL_STATUS_TALKING.
        await("onCallStatusChanged " + cid + " 3 4 ");
        return cid;
    }

    /** The room (SIP Call-ID) of the peer's call. */
    private static String room(Peer peer) {
        String call = peer.await("call ");
        // The peer logs a line of the form "call <room> <caller>", so the second space-separated
        // token is the Call-ID.
        return call.split(" ")[1];
    }

    @Test
    public void anOutgoingCallRingsIsAnsweredAndHungUp() throws JSONException {
        Peer bob = phone();
        int cid = WalkieTalkie.makeCall(WalkieTalkie.FREE_CALL, bob.id, false, null, "{\"k\":1}");
        // A positive cid means the SDK accepted the request; the invalid-input test shows -1
        // otherwise.
        assertTrue(cid > 0);
        // Status lines name the old and then the new status, so "1 2" is the first step of an
        // outgoing call, and its reason is "calling".
        assertEquals("calling", status(await("onCallStatusChanged " + cid + " 1 2 ")).getString("reason"));
        // await returns the matching line, so ringing and talking are captured in order and their
        // JSON is checked afterwards.
        JSONObject ringing = status(await("onCallStatusChanged " + cid + " 2 3 "));
        JSONObject talking = status(await("onCallStatusChanged " + cid + " 3 4 "));
        assertEquals(180, ringing.getInt("code"));
        assertEquals(200, talking.getInt("code"));
        // Mode 0 here, against the 1 that the callback test expects for a call dialled again as a
        // callback.
        assertEquals(0, talking.getInt("mode"));
        String room = room(bob);
        // The call_id in the talking status must equal the room the peer saw, which ties the SDK's
        // cid to the SIP Call-ID.
        assertEquals(room, talking.getString("call_id"));
        assertEquals("call " + room + " " + PHONE + "@id.voip.example", bob.heardFirst("call "));
        // Once the call is talking, the getters keyed by cid report the same room, the free-call
        // type, an outgoing direction and the talking status.
        assertEquals(room, WalkieTalkie.getCallId(cid));
        assertEquals(WalkieTalkie.FREE_CALL, WalkieTalkie.getCallType(cid));
        assertEquals(WalkieTalkie.CALL_FROM_SELF, WalkieTalkie.getCallFrom(cid));
        assertEquals(WalkieTalkie.CALL_STATUS_TALKING, WalkieTalkie.getCallStatus(cid));

        WalkieTalkie.hangUpCall(cid, WalkieTalkie.CODE_USER_HANGUP);
        assertEquals(603, status(await("onCallStatusChanged " + cid + " 4 5 ")).getInt("code")); // the caller hung up a talk
        // The peer hears a member line for this phone that ends in false, which marks this side's
        // leaving the room.
        bob.await("member " + room + " " + PHONE + "@id.voip.example false");
        // getCallStatus returns -1 for a cid that no longer names a call, so this waits until the
        // SDK has dropped the call.
        waitFor("the call gone", () -> WalkieTalkie.getCallStatus(cid) == -1);
    }

    @Test
    public void anIncomingCallIsReportedAcceptedAndEndedByThePeer() throws JSONException {
        Peer ann = phone();
        // SipStandIn.call returns the room of a call from the peer to this phone; the call type
        // and options ride in SIP headers and come back in onIncomingCall.
        String room = SipStandIn.call(ann.id, PHONE, Map.of("X-Call-Type", "2", "X-DalteDex-Options", "{\"o\":2}"));
        String incoming = await("onIncomingCall ");
        int cid = Integer.parseInt(incoming.split(" ")[2]);                       // (call type, cid, from, ...)
        // Checks the whole line: type 2, the cid, the caller's id, false, and the options header
        // as sent.
        assertEquals("onIncomingCall 2 " + cid + " " + ann.id + " false {\"o\":2}", incoming);
        // The peer gets 180 before any accept, so the receiving side rings without being asked to.
        ann.await("answer " + room + " " + PHONE + "@id.voip.example 180");   // the phone rings
        assertEquals(WalkieTalkie.CALL_FROM_PEER, WalkieTalkie.getCallFrom(cid));

        // Accepting sends 200 to the peer and moves the local call from 3 to 4.
        WalkieTalkie.acceptCall(cid);
        ann.await("answer " + room + " " + PHONE + "@id.voip.example 200");
        assertEquals(200, status(await("onCallStatusChanged " + cid + " 3 4 ")).getInt("code"));

        SipStandIn.disconnect(room, null, 200, "Normal call clearing");          // the peer hangs up
        JSONObject ended = status(await("onCallStatusChanged " + cid + " 4 5 "));
        // The peer cleared with 200, yet the ended status carries 603, the same code the caller's
        // own hang-up gave.
        assertEquals(603, ended.getInt("code"));
        assertEquals(room, ended.getString("call_id"));
    }

    @Test
    public void callbackCallEndsTheCallAndMakesItAgainAsACallback() throws JSONException {
        Peer bob = phone();
        int cid = talkingCall(bob);
        String first = room(bob);

        // Ends the talking call with code 609 and reason switch2callback, then the same cid dials
        // the peer again.
        WalkieTalkie.callbackCall(cid);
        JSONObject ended = status(await("onCallStatusChanged " + cid + " 4 5 "));
        assertEquals(609, ended.getInt("code"));
        assertEquals("switch2callback", ended.getString("reason"));
        // the same cid calls the peer again, in callback mode
        String talk = "onCallStatusChanged " + cid + " 3 4 ";
        // lines() gathers every matching line, so a count of two means both the first talk and the
        // redialled one reached 3 to 4.
        waitFor("the callback call talking", () -> lines(talk).size() == 2);
        // The second talk carries mode 1, which marks the callback leg.
        assertEquals(1, status(lines(talk).get(1)).getInt("mode"));
        // The peer heard one call line per leg.
        assertEquals(2, bob.heard.stream().filter(h -> h.startsWith("call ")).count());
        // The redialled leg has a new Call-ID, so getCallId(cid) no longer matches the first room.
        assertNotEquals(first, WalkieTalkie.getCallId(cid));
        WalkieTalkie.hangUpCall(cid, WalkieTalkie.CODE_USER_HANGUP);
        await("onCallStatusChanged " + cid + " 4 5 ");
    }

    @Test
    public void convertCallAsksTheServerWhoCallsThisPhone() throws JSONException {
        Peer ann = phone();
        String room = SipStandIn.call(ann.id, PHONE, Map.of("X-Call-Type", "2"));
        // Waits on the peer's 180 first; both the 180 and onIncomingCall come from the same
        // incoming call.
        ann.await("answer " + room + " " + PHONE + "@id.voip.example 180");

        int cid = Integer.parseInt(await("onIncomingCall ").split(" ")[2]);

        // convertCall takes a peer id rather than a cid; the answer arrives as an
        // onIncomingCallInfo line whose remainder is JSON naming the peer_id.
        WalkieTalkie.convertCall(ann.id);
        assertEquals(ann.id, new JSONObject(await("onIncomingCallInfo ").substring("onIncomingCallInfo ".length())).getString("peer_id"));
        // The peer cancels with 487 before any accept, so the call goes from ringing (3) straight
        // to ended (5).
        SipStandIn.disconnect(room, null, 487, null);
        await("onCallStatusChanged " + cid + " 3 5 ");
    }

    @Test
    public void digitsPlayedInACallReachThePeer() {
        Peer bob = phone();
        int cid = talkingCall(bob);
        String room = room(bob);

        // Each digit reaches the peer as a SIP MESSAGE with an application/dtmf-relay body; the
        // first wait checks Signal and Duration=200, the second pattern stops after the digit.
        WalkieTalkie.playDigits('5', cid);
        WalkieTalkie.playDigits('#', cid);
        bob.await("message " + room + " " + PHONE + "@id.voip.example application/dtmf-relay Signal=5\r\nDuration=200");
        bob.await("message " + room + " " + PHONE + "@id.voip.example application/dtmf-relay Signal=#");
        WalkieTalkie.hangUpCall(cid, WalkieTalkie.CODE_USER_HANGUP);
    }

    @Test
    public void aCallIsRecordedToAWavFileFromStartToStop() throws IOException {
        Peer bob = phone();
        int cid = talkingCall(bob);
        // The file goes under calls/ in the app's files directory and is named after the cid.
        File wav = new File(WalkieTalkie.getContext().getFilesDir(), "calls/" + cid + ".wav");

        // The clock starts before startRecord, so the measured span is an upper bound on the
        // recording.
        long started = System.currentTimeMillis();
        // startRecord and stopRecord return 0 here; the invalid-input test shows -1 for a blank
        // path.
        assertEquals(0, WalkieTalkie.startRecord(cid, wav.getPath()));
        waitFor("the recording begun", wav::isFile);
        // Keeps the call running about 600 ms so that at least 500 ms of audio can be required.
        idleFor(600);
        assertEquals(0, WalkieTalkie.stopRecord(cid));
        long ran = System.currentTimeMillis() - started;
        // A canonical WAV header is 44 bytes, so a longer file means audio data was written.
        waitFor("the recording closed", () -> wav.length() > 44);

        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF sits at offset 0 and WAVE at offset 8; the buffer is little-endian, as WAV fields
        // are.
        assertEquals("RIFFWAVE", new String(new byte[]{b.get(0), b.get(1), b.get(2), b.get(3), b.get(8), b.get(9), b.get(10), b.get(11)}));
        // In the canonical header, offset 28 holds the byte rate and offset 40 the data size; for
        // example, 19200 data bytes at 32000 bytes per second give 600 ms.
        long ms = b.getInt(40) * 1000L / b.getInt(28);          // data bytes / bytes per second
        // Requires at least 500 ms and less than the wall-clock span plus one second.
        assertTrue("recorded " + ms + " ms of " + ran, ms >= 500 && ms < ran + 1000);
        WalkieTalkie.hangUpCall(cid, WalkieTalkie.CODE_USER_HANGUP);
    }

    @Test
    public void theCallQualityTurnsBadAndRecovers() {
        Peer bob = phone();
        int cid = talkingCall(bob);
        String room = room(bob);

        // Each flip of the room's link quality yields one onCallQualityChange line; the count
        // check below shows the bad state was reported once and not repeated.
        SipStandIn.linkQuality(room, true);
        await("onCallQualityChange " + cid + " true");
        SipStandIn.linkQuality(room, false);
        await("onCallQualityChange " + cid + " false");
        assertEquals(1, lines("onCallQualityChange " + cid + " true").size());
        WalkieTalkie.hangUpCall(cid, WalkieTalkie.CODE_USER_HANGUP);
    }

    @Test
    public void aDeclinedCallAndACallToNobodyEndWithTheirReasons() throws JSONException {
        Peer bob = phone();
        // An answer of 603 makes the peer decline; the SDK reports 602 with error_code 4002, going
        // from ringing (3) to ended.
        bob.answer = 603;
        int cid = WalkieTalkie.makeCall(WalkieTalkie.FREE_CALL, bob.id, false, null, null);
        JSONObject declined = status(await("onCallStatusChanged " + cid + " 3 5 "));
        assertEquals(602, declined.getInt("code"));
        assertEquals(4002, declined.getInt("error_code"));

        int nobody = WalkieTalkie.makeCall(WalkieTalkie.FREE_CALL, "+8613999999999", false, null, null);
        // A number nobody answers goes from calling (2) to ended (5) without ever ringing.
        JSONObject unavailable = status(await("onCallStatusChanged " + nobody + " 2 5 "));
        assertEquals(606, unavailable.getInt("code"));              // 480: counted as a dialling timeout
        assertEquals("Temporarily Unavailable", unavailable.getString("reason"));
    }

    @Test
    public void makeCallNeedsADialableNumberAndANetwork() {
        Peer bob = phone();
        // A non-numeric or empty number returns -1 at once, and so does a blank recording path for
        // startRecord.
        assertEquals(-1, WalkieTalkie.makeCall(WalkieTalkie.FREE_CALL, "bob", false, null, null));
        assertEquals(-1, WalkieTalkie.makeCall(WalkieTalkie.FREE_CALL, "", false, null, null));
        assertEquals(-1, WalkieTalkie.startRecord(1, " "));

        ConnectivityManager cm = (ConnectivityManager) WalkieTalkie.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With the shadow's active network cleared, makeCall must fail with -1.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            assertEquals(-1, WalkieTalkie.makeCall(WalkieTalkie.FREE_CALL, bob.id, false, null, null));
        } finally {
            // Restores the saved network even if the assertion throws, so later tests keep
            // connectivity.
            shadowOf(cm).setActiveNetworkInfo(network);
        }
        idleFor(500);
        // Half a second later the peer still has no call line, so the refused call never went out.
        assertNull(bob.heardFirst("call "));
    }
}
