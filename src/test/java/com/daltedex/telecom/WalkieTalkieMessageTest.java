/*
 * Sends and receives one-to-one messages through WalkieTalkie and checks each hop: the callback
 * lines, the stored message read back by getMessage, what a Peer heard as a SIP MESSAGE, and the
 * audio held by MediaServer. Outgoing tests call a send method and read the peer's copy with
 * heard(). Incoming tests build a peer's JSON with send() or sendVoice() and put it into this
 * user's baker inbox. The failure tests take MediaServer down, and the @After hook brings it back
 * up.
 */
package com.daltedex.telecom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import standin.MediaServer;
import standin.StandIns;

/**
 * Messages as a caller sends and reads them through WalkieTalkie (pivot: MessageSender, SendMessageJob and its
 * preprocessors, SipMessageSender -> MicroCallManager's ArbitraryMessageSender -> KernelProxy -> the engine
 * stand-in), and as they arrive (baker inbox -> StateEngine -> pivot's receiver and its preprocessors). Async voice
 * goes to and comes from the media server stand-in. The other user is a {@link Peer}; what it sends is the JSON its
 * own client would make, put into this user's baker inbox as the message service does.
 */
public class WalkieTalkieMessageTest extends SdkTest {
    /**
     * The content-type prefix, ending in a space, that comes before the JSON body in each message
     * line the peer logs.
     */
    private static final String SCHEMA = "application/json;schema=andes-system ";
    /**
     * Shared by every test and never reset, so each user() id is distinct within the run.
     */
    private static int peers;

    @After
    public void mediaServerUp() {
        // Runs after every test, failing ones included, so a server left down cannot break the
        // next test.
        MediaServer.get().setDown(false);
    }

    /** Another user nobody has talked to yet: its messages start at index 1. */
    private static Peer user() {
        // Pre-increments, so the first user gets suffix 01, the next 02.
        return new Peer("81" + String.format("%02d", ++peers));
    }

    private static JSONObject message(Peer peer, long index) throws JSONException {
        return new JSONObject(WalkieTalkie.getMessage(peer.id, index));
    }

    /** The body of the message the peer heard from this user (the JSON the app sent), the n-th one. */
    private static JSONObject heard(Peer peer, int n) throws JSONException {
        // Matches lines sent to the peer's messaging address from this user's account with the
        // schema prefix; everything after the prefix is the JSON body.
        String prefix = "message " + peer.id + "@user.messaging.example " + ME + "@accounts.voip.example " + SCHEMA;
        waitFor(peer.id + " hears message " + n, () -> peer.heard.stream().filter(h -> h.startsWith(prefix)).count() >= n);
        // Skips n-1 matches to take the n-th; after the wait above, findFirst cannot be empty.
        return new JSONObject(peer.heard.stream().filter(h -> h.startsWith(prefix)).skip(n - 1).findFirst().get().substring(prefix.length()));
    }

    /** The peer's client sends this user a message: into the inbox, announced to the phone. */
    private static void send(Peer from, int type, String fields) {
        // Builds the peer's JSON from a random uniqueId, this user as peerId, the peer as sender,
        // the current time, the type and expired -1; fields is spliced in raw, so it must be valid
        // JSON members.
        StandIns.baker().toUser(ME, from.id, "{\"uniqueId\":\"" + UUID.randomUUID() + "\",\"peerId\":\"" + ME + "\",\"senderId\":\""
                + from.id + "\",\"timestamp\":" + System.currentTimeMillis() + ",\"messageType\":" + type + ",\"expired\":-1," + fields + "}");
    }

    /** The peer's client uploads a voice and sends it: the audio's download url (as sent, with the codec query). */
    private static String sendVoice(Peer from, byte[] audio) {
        // Stores the audio, then appends the sf, sa and codec query; that full url is what the
        // message carries.
        String url = MediaServer.get().put(audio) + "?sf=8000&sa=16&codec=ilbc";
        // messageContent is itself a JSON string, hence the doubly escaped quotes; duration is
        // length/16, so 3200 bytes give 200.
        send(from, WalkieTalkie.MESSAGE_TYPE_ASYNC_SOUND, "\"messageContent\":\"{\\\"duration\\\":\\\"" + audio.length / 16
                + "\\\",\\\"room-id\\\":\\\"0\\\",\\\"sentence-id\\\":\\\"0\\\",\\\"download-url\\\":\\\"" + url + "\\\"}\"");
        return url;
    }

    private static void recordVoice(Peer to) {
        assertEquals(0, WalkieTalkie.startAsyncSound(to.id, "{\"v\":1}"));
        // Waits for the begin line before idling 300 ms, so the recorder actually runs; then stop
        // must return 0 and the end line must end in 0.
        await("onBeginAsyncSound " + to.id);
        idleFor(300);
        assertEquals(0, WalkieTalkie.stopAsyncSound(false));
        await("onEndAsyncSound " + to.id + " 0");
    }

    @Test
    public void aTextMessageReachesThePeerAndIsMarkedSent() throws JSONException {
        Peer bob = user();
        // Returns the new message's index, 1 for a new user; the trailing 0 on onSentMessage is
        // the success value, against the 1 after a failed upload.
        assertEquals(1, WalkieTalkie.sendTextMessage(bob.id, "hello", "{\"at\":1}", 60));
        await("onGroupMessageAppend " + bob.id + " 1");
        await("onSentMessage " + bob.id + " 1 0");

        JSONObject sent = heard(bob, 1);
        // The peer's copy carries messageType 33 and the text, options and sender as given.
        assertEquals(33, sent.getInt("messageType"));
        assertEquals("hello", sent.getString("text"));
        assertEquals("{\"at\":1}", sent.getString("options"));
        assertEquals(ME, sent.getString("senderId"));
        // The stored copy is marked SENT.
        assertEquals(WalkieTalkie.SENT, message(bob, 1).getInt("transmissionStatus"));
    }

    @Test
    public void aPeersTextMessageArrivesThroughTheInbox() throws JSONException {
        Peer ann = user();
        // options is a JSON string inside the JSON, so it arrives escaped and reads back
        // unescaped.
        send(ann, WalkieTalkie.MESSAGE_TYPE_PLAIN_TEXT, "\"text\":\"hi there\",\"options\":\"{\\\"o\\\":3}\"");
        await("onGroupMessageAppend " + ann.id + " 1");

        JSONObject m = message(ann, 1);
        assertEquals("hi there", m.getString("text"));
        assertEquals("{\"o\":3}", m.getString("options"));
        // A received message holds the sender's id in generators.
        assertEquals(ann.id, m.getString("generators"));
        assertEquals(WalkieTalkie.RECVED, m.getInt("transmissionStatus"));
        // One arrival puts the max index at 1.
        assertEquals(1, WalkieTalkie.getMessageMaxIndex(ann.id));
    }

    @Test
    public void userDefinedLocalAndResourceMessagesAreSentOrKeptAsTheirKindWants() throws JSONException {
        Peer bob = user();
        // Returns index 1; the expired value of 30 reaches the peer unchanged.
        assertEquals(1, WalkieTalkie.sendUserDefineMessage(bob.id, "{\"card\":7}", "kw", 30));
        await("onSentMessage " + bob.id + " 1 0");
        JSONObject defined = heard(bob, 1);
        assertEquals(WalkieTalkie.MESSAGE_TYPE_USER_DEFINE, defined.getInt("messageType"));
        assertEquals("{\"card\":7}", defined.getString("messageContent"));
        assertEquals(30, defined.getLong("expired"));

        assertEquals(2, WalkieTalkie.insertLocalMessage(bob.id, "a note", "{\"l\":1}"));    // kept here only
        assertEquals(WalkieTalkie.MESSAGE_TYPE_LOCAL_MESSAGE, message(bob, 2).getInt("type"));
        assertEquals("a note", message(bob, 2).getString("content"));

        // genResMessage only reserves index 3; 300 ms with no onSentMessage for it shows that
        // nothing was sent yet.
        long res = WalkieTalkie.genResMessage(bob.id, "draft");                           // made, not sent yet
        assertEquals(3, res);
        idleFor(300);
        assertNull(line("onSentMessage " + bob.id + " 3"));
        // Sends the reserved index, with its props as messageContent.
        WalkieTalkie.sendResMessage(bob.id, res, "{\"props\":1}", "preview", 90);
        await("onSentMessage " + bob.id + " 3 0");
        JSONObject resource = heard(bob, 2);
        assertEquals(WalkieTalkie.MESSAGE_TYPE_KEY_RESOURCE, resource.getInt("messageType"));
        assertEquals("{\"props\":1}", resource.getString("messageContent"));
        // Only two messages reached the peer, so the local note at index 2 never left the phone.
        assertEquals(2, bob.heard.size());
    }

    @Test
    public void anAsyncVoiceIsUploadedAndSentAsItsDownloadUrl() throws JSONException, IOException {
        Peer bob = user();
        recordVoice(bob);
        await("onGroupMessageAppend " + bob.id + " 1");
        await("onSentMessage " + bob.id + " 1 0");

        JSONObject sent = heard(bob, 1);
        assertEquals(WalkieTalkie.MESSAGE_TYPE_ASYNC_SOUND, sent.getInt("messageType"));
        assertEquals("{\"v\":1}", sent.getString("options"));
        JSONObject voice = new JSONObject(sent.getString("messageContent"));
        // sound-id on the stored message is the local path of the recorded audio.
        byte[] recorded = Files.readAllBytes(Paths.get(message(bob, 1).getString("sound-id")));
        assertTrue(recorded.length > 0);
        // The bytes MediaServer holds under the download url equal the local recording.
        assertArrayEquals(recorded, MediaServer.get().audio(voice.getString("download-url")));
        // Compared with a tolerance of 50: at 32 bytes per millisecond, 9600 bytes give 300.
        assertEquals(recorded.length / 32, voice.getLong("duration"), 50);             // 16 kHz, 16-bit
    }

    @Test
    public void aPeersAsyncVoiceIsDownloadedToAFile() throws JSONException, IOException {
        Peer ann = user();
        byte[] audio = new byte[3200];
        // The byte cast wraps i into a repeating pattern, so the exact comparison below catches
        // any reordered or lost bytes.
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
        sendVoice(ann, audio);
        await("onGroupMessageAppend " + ann.id + " 1");
        // A trailing 0 means the file was fetched; the failure test sees 1.
        await("onDownloadMessage " + ann.id + " 1 0");

        JSONObject m = message(ann, 1);
        assertEquals(WalkieTalkie.MESSAGE_TYPE_ASYNC_SOUND, m.getInt("type"));
        assertEquals(WalkieTalkie.RECVED, m.getInt("transmissionStatus"));
        assertArrayEquals(audio, Files.readAllBytes(Paths.get(m.getString("sound-id"))));
        assertTrue(Paths.get(m.getString("sound-id")).getParent().getFileName().toString().matches("[0-9a-f]{32}"));   // the account's folder
    }

    @Test
    public void aVoiceWhoseUploadFailedIsSentAgainByResend() throws JSONException {
        Peer bob = user();
        MediaServer.get().setDown(true);
        recordVoice(bob);
        // With the server down the upload fails, and onSentMessage ends in 1.
        await("onSentMessage " + bob.id + " 1 1");
        assertTrue(bob.heard.isEmpty());                    // no message without the voice's url

        MediaServer.get().setDown(false);
        // Retries the same index once the server is back up.
        WalkieTalkie.resendMessage(bob.id, 1);
        await("onSentMessage " + bob.id + " 1 0");
        assertTrue(new JSONObject(heard(bob, 1).getString("messageContent")).has("download-url"));
        assertEquals(1, WalkieTalkie.getMessageMaxIndex(bob.id));       // the same message, not a new one
    }

    @Test
    public void aVoiceWhoseDownloadFailedIsFetchedByRedownload() throws JSONException, IOException {
        Peer ann = user();
        MediaServer.get().setDown(true);
        sendVoice(ann, new byte[]{1, 2, 3, 4});
        // The server is down when the inbox message arrives, so the download reports 1.
        await("onDownloadMessage " + ann.id + " 1 1");

        MediaServer.get().setDown(false);
        // Fetches index 1 again; afterwards the file holds exactly the four bytes sent.
        WalkieTalkie.redownloadMessage(ann.id, 1);
        await("onDownloadMessage " + ann.id + " 1 0");
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(Paths.get(message(ann, 1).getString("sound-id"))));
    }
}
