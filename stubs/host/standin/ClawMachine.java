// Stands in for a claw machine, a device in its room's voice group: it joins the group through the engine
// stand-in (SipStandIn.join) with its two cameras, front and side (uids "123" and "456", the ones the crane SDK
// watches, with the stream ids the doll server hands out), takes the control bytes a player's phone sends to the
// group with sendRTP (an 8-byte play id, then a 4-byte action: 1 left, 2 right, 3 forward, 4 back, 0 drop the
// claw) and tells the group how each play goes with the messages the crane SDK reads,
// {"message":{"type":"doll_play"|"doll_success"|"doll_play_end","room_id","user_id"}}, sent through the baker
// server to the members' phones.
// Its rule: the board is 5 x 5; each play starts with the claw at (0,0); the doll lies at dollAt(), which the
// player sees on the video; a drop right over the doll catches it (doll_success), a drop anywhere else misses
// (doll_play_end), and so does the count-down running out (the claw drops where it is). Bytes for another play
// id than the running one are ignored.
package standin;

import com.google.gson.Gson;

import org.pjsip.pjsua2.SendRTPParam;
import org.pjsip.pjsua2.SipPeer;
import org.pjsip.pjsua2.SipStandIn;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static standin.Site.obj;

public final class ClawMachine implements SipPeer {
    public static final String FRONT_CAMERA = "123", SIDE_CAMERA = "456";
    public static final int SIZE = 5;
    private static final Gson GSON = new Gson();
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "claw-machines");
        t.setDaemon(true);
        return t;
    });

    public final long roomId;
    public final String id, group;
    public final long frontSsrc, sideSsrc;
    private final DollServer owner;
    private final BakerServer baker;
    private final List<byte[]> received = new ArrayList<>();
    private long playId = -1;
    private String player;
    private int x, y;
    private ScheduledFuture<?> countDown;

    ClawMachine(long roomId, DollServer owner, BakerServer baker) {
        this.roomId = roomId;
        this.owner = owner;
        this.baker = baker;
        this.id = "claw" + roomId;
        this.group = roomId + "@" + SipStandIn.GROUP_DOMAIN;
        this.frontSsrc = roomId * 100 + 1;
        this.sideSsrc = roomId * 100 + 2;
    }

    /** Switched on: in its room's group (again, if the engine stand-in was reset), whose records the baker keeps. */
    void plugIn() {
        if (!SipStandIn.members(group).contains(id)) SipStandIn.join(group, id, this);
        baker.keepGroup(group);
    }

    /** Where the doll lies on the board, as the cameras show it. */
    public int[] dollAt() {
        return new int[]{1 + (int) (roomId % 3), 1 + (int) (roomId % 2)};
    }

    public synchronized int[] claw() { return new int[]{x, y}; }

    /** The RTP payloads that reached the machine, in order. */
    public synchronized List<byte[]> received() { return new ArrayList<>(received); }

    /** The doll server starts a play: the claw goes home, the count-down runs, the group hears doll_play. */
    synchronized void start(long id, String user, int seconds) {
        playId = id;
        player = user;
        x = 0;
        y = 0;
        countDown = CLOCK.schedule(() -> drop(id), seconds, TimeUnit.SECONDS);
        tell("doll_play", user);
    }

    @Override
    public void onRtp(String room, String fromUser, SendRTPParam rtp) {
        byte[] b = rtp.getMsgBody();
        ByteBuffer buf = ByteBuffer.wrap(b);
        long id = b.length < 12 ? -1 : buf.getLong();
        int action = b.length < 12 ? -1 : buf.getInt();
        synchronized (this) {
            received.add(b.clone());
            if (id != playId) return;
            if (action != 0) move(action);
        }
        if (action == 0) drop(id);
    }

    private void move(int action) {
        switch (action) {
            case 1: x = Math.max(0, x - 1); break;
            case 2: x = Math.min(SIZE - 1, x + 1); break;
            case 3: y = Math.min(SIZE - 1, y + 1); break;
            case 4: y = Math.max(0, y - 1); break;
            default: break;
        }
    }

    private void drop(long id) {
        boolean caught;
        String who;
        synchronized (this) {
            if (id != playId) return;
            int[] doll = dollAt();
            caught = x == doll[0] && y == doll[1];
            who = player;
            playId = -1;
            player = null;
            if (countDown != null) countDown.cancel(false);
        }
        owner.ended(roomId, id, who);
        tell(caught ? "doll_success" : "doll_play_end", who);
    }

    private void tell(String type, String user) {
        String content = GSON.toJson(obj("message", obj("type", type, "room_id", roomId, "user_id", user)));
        baker.toGroup(group, id, content);
    }
}
