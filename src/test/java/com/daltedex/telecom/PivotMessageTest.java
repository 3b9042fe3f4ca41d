package com.daltedex.telecom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Text messages through the pivot pipeline as the SDK's API joins it (WalkieTalkie -> pivot.MessageManager ->
 * MessageSender -> MessageBundleUpdater -> MessageBundleAccessor): what is stored, under which index, and how it
 * is read back. The send jobs themselves (the SIP result) are not covered here: no kernel takes the message.
 */
@RunWith(RobolectricTestRunner.class)
public class PivotMessageTest {
    /**
     * A new user per test gives a fresh message store, so the indexes start at 1 in every test.
     */
    private String uid;
    private String group;

    @Before
    public void newUser() {
        uid = TelecomStoreTest.signIn();
        // The peer id is built from the uid, so no two tests share a peer.
        group = "g" + uid + "@group.telecom.example";
    }

    private static JSONObject message(String peer, long index) throws JSONException {
        return new JSONObject(WalkieTalkie.getMessage(peer, index));
    }

    private static long[] indexes(String[] messages) throws JSONException {
        long[] out = new long[messages.length];
        for (int i = 0; i < messages.length; i++) {
            out[i] = new JSONObject(messages[i]).getLong("index");
        }
        return out;
    }

    @Test
    public void aTextMessageIsStoredForItsPeerAndReadBack() throws JSONException {
        long before = System.currentTimeMillis();
        long index = WalkieTalkie.sendTextMessage(group, "hello", "{\"at\":\"u2\"}", 60);
        // The first message to a peer with no messages gets index 1.
        assertEquals(1, index);

        JSONObject m = message(group, index);
        assertEquals(1, m.getLong("index"));
        assertEquals(WalkieTalkie.MESSAGE_TYPE_PLAIN_TEXT, m.getInt("type"));
        assertEquals("hello", m.getString("text"));
        assertEquals("{\"at\":\"u2\"}", m.getString("options"));
        assertEquals(group, m.getString("peerId"));
        assertEquals(uid, m.getString("generators")); // the sender is the signed-in account
        // Within 5000 ms of the send.
        assertEquals(before, m.getLong("time"), 5000);
        // stored as 1 (to be sent); reported as 2 (sending) while its send job runs
        assertEquals(2, m.getInt("transmissionStatus"));
    }

    @Test
    public void indexesRunPerPeerAreNeverReusedAndPagesRunNewestFirst() throws JSONException {
        // -1 means the peer has no messages.
        assertEquals(-1, WalkieTalkie.getMessageMaxIndex(group));
        for (int i = 1; i <= 4; i++) {
            assertEquals(i, WalkieTalkie.sendTextMessage(group, "m" + i, null, 60));
        }
        // Indexes are counted per peer: another peer starts again at 1.
        assertEquals(1, WalkieTalkie.sendTextMessage("other" + group, "x", null, 60));
        assertEquals(4, WalkieTalkie.getMessageMaxIndex(group));

        // a page: |count| messages up to the index given, newest first
        assertArrayEquals(new long[]{3, 2}, indexes(WalkieTalkie.getMessages(group, 3, 2)));
        // Only 2 messages lie at or below index 2, so the page is shorter than the count of 10.
        assertArrayEquals(new long[]{2, 1}, indexes(WalkieTalkie.getMessages(group, 2, 10)));
        assertEquals("m3", message(group, 3).getString("text"));

        WalkieTalkie.deleteMessage(group, new long[]{4});
        // A deleted message reads back as an empty string.
        assertEquals("", WalkieTalkie.getMessage(group, 4));
        assertEquals(3, WalkieTalkie.getMessageMaxIndex(group));
        // The max index dropped to 3, yet the next message gets 5: index 4 is not reused.
        assertEquals(5, WalkieTalkie.sendTextMessage(group, "m5", null, 60));
        assertEquals("m5", message(group, 5).getString("text"));
    }

    @Test
    public void attributesMarkMessagesAndAreFoundNewestFirst() throws JSONException {
        for (int i = 1; i <= 3; i++) {
            WalkieTalkie.sendTextMessage(group, "m" + i, null, 60);
        }
        WalkieTalkie.setMessageAttribute(group, new long[]{1, 3}, "read", "yes");
        // Newest first: 3, then 1.
        assertArrayEquals(new long[]{3, 1}, indexes(WalkieTalkie.findMessagesByAttribute(group, "read", "yes")));
        assertEquals("yes", message(group, 1).getJSONObject("attributes").getString("read"));

        WalkieTalkie.setMessageAttribute(group, new long[]{3}, "read", "no"); // replaces the value, adds no row
        assertArrayEquals(new long[]{1}, indexes(WalkieTalkie.findMessagesByAttribute(group, "read", "yes")));
        assertArrayEquals(new long[]{3}, indexes(WalkieTalkie.findMessagesByAttribute(group, "read", "no")));
    }
}
