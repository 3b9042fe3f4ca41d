/*
 * Exercises the group floor, listening, stored sentences and group video through WalkieTalkie,
 * with the far side played by a Peer and by SipStandIn calls that inject a recording or a group
 * info message. Each test creates its own group with one peer, clears events, then awaits
 * callbacks in order, while the peer's heard lines show what the SDK sent to the group. Stored
 * sentences are read back from MicroCallManager's message list and filtered to real-time sound.
 */
package com.daltedex.telecom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.json.JSONObject;
import org.junit.Test;
import org.pjsip.pjsua2.SipStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Talk, listen, the recorded sentences and video in a group, through WalkieTalkie and the engine stand-in. */
public class WalkieTalkieTalkTest extends SdkTest {

    /** The sentences stored for a group as the SDK lists them (its chat store): "type talker duration sound-id". */
    private static List<JSONObject> sentences(String group) throws Exception {
        // Reads at most 50 messages from index 0; a null result counts as none, and only entries
        // whose type is MESSAGE_TYPE_REAL_TIME_SOUND are kept.
        String[] all = MicroCallManager.getInstance().getMessages(group, 0, 50);
        List<JSONObject> out = new ArrayList<>();
        for (String m : all == null ? new String[0] : all) {
            JSONObject j = new JSONObject(m);
            if (j.getInt("type") == WalkieTalkie.MESSAGE_TYPE_REAL_TIME_SOUND) out.add(j);
        }
        return out;
    }

    @Test
    public void applyTalkTakesTheFloorAndStopTalkGivesItBackAndTheSentenceIsStored() throws Exception {
        Peer ann = new Peer("7301");
        String group = createGroupWith(ann);
        events.clear();

        assertEquals(0, WalkieTalkie.applyTalk(group));
        assertEquals("onBeginTalk " + group, await("onBeginTalk"));
        ann.await("talk " + group + " " + ME + "@");                      // the others hear who talks
        // The peer's first floor line for this account ends in true while the floor is taken;
        // after stopTalk a line ending in false is awaited.
        assertTrue(ann.heardFirst("talk " + group + " " + ME + "@").endsWith(" true"));

        assertEquals(0, WalkieTalkie.stopTalk());
        assertEquals("onEndTalk " + group + " -1", await("onEndTalk"));
        waitFor("the floor free", () -> ann.heard.stream().anyMatch(h -> h.matches("talk " + group + " " + ME + "@\\S+ false")));

        // the engine's recording of what was said comes back and is kept as the group's sentence, with its sound
        byte[] voice = {3, 1, 4, 1, 5, 9, 2, 6};
        // The recording is injected after the floor is released and is stored as one sentence with
        // this user as generator, its 1200 ms duration and a sound-id naming a file.
        SipStandIn.recordAudio(group, ME, voice, 1200);
        waitFor("the sentence stored", () -> {
            try {
                return sentences(group).size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        JSONObject s = sentences(group).get(0);
        assertEquals(ME, s.getString("generators"));
        assertEquals(1200, s.getLong("duration"));
        File stored = null;
        // The sound file is searched for anywhere under the files directory by its name, and its
        // bytes must equal the injected recording.
        for (File f : Files.walk(filesDir().toPath()).map(java.nio.file.Path::toFile).toArray(File[]::new)) {
            if (f.isFile() && f.getName().equals(s.getString("sound-id"))) stored = f;
        }
        assertTrue("the sound file " + s.getString("sound-id"), stored != null);
        assertArrayEquals(voice, Files.readAllBytes(stored.toPath()));
    }

    private static File filesDir() {
        return WalkieTalkie.getContext().getFilesDir();
    }

    @Test
    public void anotherMemberTalkingIsHeardUntilItStops() throws Exception {
        Peer bob = new Peer("7302");
        String group = createGroupWith(bob);
        events.clear();

        bob.talk(group, true);
        // Listen callbacks follow the peer's floor state, and onEndListen carries -1 here as well.
        assertEquals("onBeginListen " + group, await("onBeginListen"));
        bob.talk(group, false);
        assertEquals("onEndListen " + group + " -1", await("onEndListen"));
        SipStandIn.recordAudio(group, bob.id, new byte[]{7, 7, 7}, 800);
        waitFor("bob's sentence stored", () -> {
            try {
                return sentences(group).size() == 1 && sentences(group).get(0).getString("generators").equals(bob.id);
            } catch (Exception e) {
                return false;
            }
        });
        // Hearing the peer never made this phone talk.
        assertNull(line("onBeginTalk"));
    }

    @Test
    public void videoInAGroupOpensClosesAndAMembersVideoIsAnnounced() throws Exception {
        Peer cat = new Peer("7303");
        String group = createGroupWith(cat);
        events.clear();
        // A Surface over a SurfaceTexture gives openVideoInGroup a preview target without a view
        // on screen.
        Surface preview = new Surface(new SurfaceTexture(1));

        assertEquals(0, WalkieTalkie.openVideoInGroup(group, preview, ME));
        assertEquals("onVideoInGroupStart " + group, await("onVideoInGroupStart"));
        // Opening the video is announced to the group as a begin_record action, seen in the peer's
        // heard lines.
        waitFor("the stream told", () -> cat.heard.stream().anyMatch(h -> h.contains("\"action\":\"begin_record\"")));

        // A member's begin_record info with its uid and ssrc_id is reported as
        // onInComingVideoStart for that member.
        SipStandIn.sendGroupInfo(group, cat.id, "{\"action\":\"begin_record\",\"uid\":\"" + cat.id + "\",\"ssrc_id\":4711}");
        assertEquals("onInComingVideoStart " + group + " " + cat.id, await("onInComingVideoStart"));

        // Closing ends with onVideoInGroupEnd code 0 and an end_record sent to the group.
        assertEquals(0, WalkieTalkie.closeVideoInGroup(group));
        assertEquals("onVideoInGroupEnd " + group + " 0", await("onVideoInGroupEnd"));
        waitFor("the end of the stream told", () -> cat.heard.stream().anyMatch(h -> h.contains("\"action\":\"end_record\"")));
    }
}
