/*
 * Drives WalkieTalkie's sound, log upload, push and sign-out calls and checks the callback lines
 * collected by SdkTest together with what UploadServer and the looop assist record. Sound tests
 * write silent PCM files of a chosen length into the app's files directory so playback time can be
 * measured. One test switches the upload server off, and the @After method switches it back on
 * after every test. The logout test signs in again in its finally block because the tests share
 * the signed-in account.
 */
package com.daltedex.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.daltedex.looop.Account;
import com.daltedex.telecom.looop.LooopAssist;

import org.junit.After;
import org.junit.Test;
import org.pjsip.pjsua2.SipStandIn;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import standin.StandIns;
import standin.UploadServer;

/**
 * Sounds (playback through the engine stand-in's player, async sound recording), the log upload (bug report to the
 * upload server stand-in), push tokens and push messages, the app's status and logout, as a caller uses them
 * through WalkieTalkie.
 */
public class WalkieTalkieSoundAndLogTest extends SdkTest {
    /**
     * Runs after every test, so a test that set the upload server down leaves it up for the next.
     */
    @After
    public void uploadServerUp() {
        UploadServer.get().setDown(false);
    }

    /** A sound file: {@code ms} of 16 kHz 16-bit mono audio. */
    private static String sound(String name, int ms) throws IOException {
        File f = new File(WalkieTalkie.getContext().getFilesDir(), name);
        // The bytes are all zero, 32 per millisecond (16000 samples per second at 2 bytes each):
        // 400 ms gives 12800 bytes.
        Files.write(f.toPath(), new byte[ms * 32]);
        return f.getPath();
    }

    /** What the looop library is told about the SIP accounts (its native side asks the assist for them). */
    private static List<Account> looopAccounts() {
        // The list is built by asking the assist for its account count with the argument 2 and
        // fetching each index from 0 up to it.
        LooopAssist assist = MicroCallManager.getInstance().getAssist();
        int n = assist.getAccountSize(2);
        return java.util.stream.IntStream.range(0, n).mapToObj(i -> assist.getAccount(2, i)).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void aSoundPlaysBackForItsLengthAndAMissingOneEndsAtOnce() throws IOException {
        String path = sound("playback.pcm", 400);
        // The start time is taken before the call, so the elapsed time covers the whole playback;
        // 380 allows 20 ms below the file's 400 ms.
        long started = System.currentTimeMillis();
        assertEquals(0, WalkieTalkie.startPlaybackSound("8201", path));
        await("onBeginPlaybackSound 8201");
        await("onEndPlaybackSound 8201 0");
        assertTrue(System.currentTimeMillis() - started >= 380);

        // A missing file fails at once: the call returns -1 and onEndPlaybackSound with -1 is
        // delivered without any onBeginPlaybackSound.
        assertEquals(-1, WalkieTalkie.startPlaybackSound("8202", path + ".gone"));
        assertEquals("onEndPlaybackSound 8202 -1", line("onEndPlaybackSound 8202"));
        assertNull(line("onBeginPlaybackSound 8202"));
    }

    @Test
    public void aLocalSoundIsReportedByItsPathAndStopsWhenStopped() throws IOException {
        String path = sound("local.pcm", 100);
        assertEquals(0, WalkieTalkie.startPlayLocalSound(path));
        await("onBeginPlayLocalSound " + path);
        await("onEndPlayLocalSound " + path + " 0");

        // A 10 s file cannot end on its own within the test, so the end seen after
        // stopPlayLocalSound comes from the stop; its code is still 0, and the later idle checks
        // it arrives only once.
        String longer = sound("long.pcm", 10000);
        events.clear();
        WalkieTalkie.startPlayLocalSound(longer);
        await("onBeginPlayLocalSound " + longer);
        WalkieTalkie.stopPlayLocalSound();
        await("onEndPlayLocalSound " + longer + " 0");
        idleFor(300);
        assertEquals(1, lines("onEndPlayLocalSound").size());
    }

    @Test
    public void anAsyncSoundNeedsTheMicrophoneAndAnAbortedOneSendsNothing() {
        Peer bob = new Peer("8203");
        Application app = RuntimeEnvironment.getApplication();
        // With RECORD_AUDIO denied, startAsyncSound returns -1 and begins nothing.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(-1, WalkieTalkie.startAsyncSound(bob.id, null));
        idleFor(300);
        assertNull(line("onBeginAsyncSound"));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(0, WalkieTalkie.startAsyncSound(bob.id, null));
        await("onBeginAsyncSound " + bob.id);
        // Stopping with true aborts the recording: onEndAsyncSound ends with -1,
        // getMessageMaxIndex for the peer stays -1 and the peer heard nothing.
        assertEquals(0, WalkieTalkie.stopAsyncSound(true));
        await("onEndAsyncSound " + bob.id + " -1");
        idleFor(500);
        assertEquals(-1, WalkieTalkie.getMessageMaxIndex(bob.id));
        assertTrue(bob.heard.isEmpty());
    }

    @Test
    public void uploadLogSendsTheBugReport() {
        // Counting reports first lets the test find its own report at index before, whatever
        // earlier tests uploaded.
        int before = UploadServer.get().reports().size();
        WalkieTalkie.uploadLog();
        await("onUploadLogSuccessfully");
        List<Map<String, byte[]>> reports = UploadServer.get().reports();
        assertEquals(before + 1, reports.size());
        // Each report maps file names to contents; the reason file is decoded as UTF-8 and must
        // name the user, the phone number and the version, and end with the SDK's line.
        String reason = new String(reports.get(before).get("feedback_reason.txt"), StandardCharsets.UTF_8);
        assertTrue(reason, reason.contains("User ID: " + ME) && reason.endsWith("this is upload from walkietalkie sdk"));
        assertTrue(reason, reason.contains("Phone number: " + PHONE) && reason.contains("Version: 2.0.4(3)"));
    }

    @Test
    public void aBugReportTheServerCannotTakeIsReportedAsFailed() {
        // With the server down the upload ends in onUploadLogFailed and never in success.
        UploadServer.get().setDown(true);
        WalkieTalkie.uploadLog();
        await("onUploadLogFailed");
        assertNull(line("onUploadLogSuccessfully"));
    }

    @Test
    public void pushTokensGoToLooopsAccounts() {
        WalkieTalkie.setThirdPartyPushToken(WalkieTalkie.PUSH_TOKEN_TYPE_XIAOMI, "xm-" + ME);
        WalkieTalkie.setThirdPartyPushToken(WalkieTalkie.PUSH_TOKEN_TYPE_HUAWEI, "hw-" + ME);
        WalkieTalkie.setThirdPartyPushToken(WalkieTalkie.PUSH_TOKEN_TYPE_XIAOMI, "");           // no token: ignored
        // Both accounts must hold the last non-empty token of each type, so the Xiaomi token set
        // before the empty one survives.
        List<Account> accounts = looopAccounts();
        assertEquals(2, accounts.size());                                                        // bibi and dialer
        for (Account a : accounts) {
            assertEquals("xm-" + ME, a.xiaomiToken);
            assertEquals("hw-" + ME, a.huaweiToken);
        }
    }

    @Test
    public void aPushMessageFromTheServerReachesTheCaller() {
        // The message's content field holds its own escaped JSON; the caller gets that inner
        // content, unescaped, in onPushMessage.
        StandIns.baker().toUser(ME, "push-service", "{\"uniqueId\":\"push-1\",\"senderId\":\"push-service\",\"timestamp\":"
                + System.currentTimeMillis() + ",\"operate\":\"push-message\",\"content\":\"{\\\"title\\\":\\\"hi\\\"}\"}");
        assertEquals("onPushMessage {\"title\":\"hi\"}", await("onPushMessage "));
    }

    @Test
    public void logoutUnregistersTheAccountUntilItSignsInAgain() {
        Peer ann = new Peer("+8613900003301");
        try {
            // After logout the SDK reports onUnregister and falls back to STATE_NEED_INIT, and a
            // call to the phone number is then answered with 480.
            WalkieTalkie.logout();
            await("onUnregister");
            assertEquals(WalkieTalkie.STATE_NEED_INIT, WalkieTalkie.getInitState());
            String room = SipStandIn.call(ann.id, PHONE, Map.of());
            ann.await("answer " + room + " " + PHONE + " 480");              // nobody is registered here now

            int reports = UploadServer.get().reports().size();               // signed out: these do nothing
            WalkieTalkie.uploadLog();
            // A second logout while signed out must not report onUnregister again, as checked
            // below.
            WalkieTalkie.logout();
            idleFor(500);
            assertEquals(reports, UploadServer.get().reports().size());
            assertEquals(1, lines("onUnregister").size());
        } finally {                                                          // signed in again: the other tests need it
            // Initializing again moves the state to STATE_NEED_USER; setAccount then signs in and
            // onSuccessfullyInitialized marks the end.
            WalkieTalkie.initialize(WalkieTalkie.getContext(), APP_KEY, CALLBACK);
            assertEquals(WalkieTalkie.STATE_NEED_USER, WalkieTalkie.getInitState());
            WalkieTalkie.setAccount(PHONE, ME, "pwd-" + ME, "token-" + ME, "secret-" + ME);
            await("onSuccessfullyInitialized");
        }
        assertEquals(WalkieTalkie.STATE_ONLINE, WalkieTalkie.getInitState());
        // Signed in again, a call carrying X-Call-Type 2 reaches the caller as onIncomingCall 2;
        // disconnecting it with 487 leaves no call open for later tests.
        String again = SipStandIn.call(ann.id, PHONE, Map.of("X-Call-Type", "2"));
        await("onIncomingCall 2 ");
        SipStandIn.disconnect(again, null, 487, null);
    }
}
