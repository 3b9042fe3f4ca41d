// Stands in for the crane SDK's doll server (http://doll.example/doll_oem/doll/...): the claw rooms, one for
// each of the game server's rooms (its crane room id, 101...), each with its claw machine and the machine's
// voice group (sip_addr); who is in each room, who plays and the plays. The user is the one the activation
// server handed the "_token" to. /rooms lists the rooms (status 1 while someone plays); /enter_room puts the user
// in a room and tells the machine's camera streams and the room's state (0 free, 1 another user plays, 3 the
// user plays) with the seconds left; /begin starts a play on the machine (play id, count-down) for a user in the
// room while nobody plays there, otherwise refuses it (result_code 4001 busy, 4004 no such room, 4005 not in
// the room); /leave_room takes the user out; /user_rooms lists the user's rooms. Unknown tokens get 4003.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.Site.obj;

public final class DollServer {
    public static final String HOST = "doll.example", PREFIX = "/doll_oem/doll/";
    public static final int PLAY_SECONDS = 30, PRICE = 10;

    private static final class Room {
        ClawMachine machine;
        final Set<String> users = new LinkedHashSet<>();
        String player;
        long playId;
        long endsAt;
        final List<String[]> plays = new ArrayList<>();    // {play id, user, prv_data, ssrc_id}
    }

    private final Activation activation;
    private final Map<Long, Room> rooms = new LinkedHashMap<>();
    private long lastPlay;

    DollServer(Activation activation, BakerServer baker, List<String> roomIds) {
        this.activation = activation;
        for (String id : roomIds) {
            Room r = new Room();
            r.machine = new ClawMachine(Long.parseLong(id), this, baker);
            rooms.put(r.machine.roomId, r);
        }
    }

    void registerOn(Site site) {
        site.register(HOST, PREFIX, this::handle);
    }

    /** The machines are on, in their groups. */
    void plugIn() {
        for (Room r : rooms.values()) r.machine.plugIn();
    }

    public synchronized ClawMachine machine(String roomId) {
        Room r = room(roomId);
        return r == null ? null : r.machine;
    }

    /** The users in a room. */
    public synchronized Set<String> usersIn(String roomId) {
        Room r = room(roomId);
        return r == null ? Set.of() : new LinkedHashSet<>(r.users);
    }

    /** The plays begun in a room: {play id, user, prv_data, ssrc_id}. */
    public synchronized List<String[]> plays(String roomId) {
        Room r = room(roomId);
        return r == null ? List.of() : new ArrayList<>(r.plays);
    }

    private Room room(String roomId) {
        try {
            return rooms.get(Long.parseLong(roomId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The machine tells that a play is over. */
    synchronized void ended(long roomId, long playId, String user) {
        Room r = rooms.get(roomId);
        if (r != null && r.playId == playId) r.player = null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String what = ex.getRequestURI().getPath().substring(PREFIX.length());
        JsonObject in = "POST".equals(ex.getRequestMethod()) ? Activation.body(ex) : new JsonObject();
        String user = activation.userOf(Site.params(ex).get("_token"));
        if (user == null) {
            Site.json(ex, obj("result_code", 4003, "err_msg", "not activated"));
            return;
        }
        ClawMachine starting = null;
        long playId = 0;
        Object answer;
        synchronized (this) {
            Room r = room(Activation.str(in, "room_id"));
            if (what.equals("rooms")) {
                answer = ok(list());
            } else if (what.equals("user_rooms")) {
                List<Long> mine = new ArrayList<>();
                rooms.forEach((id, x) -> { if (x.users.contains(user)) mine.add(id); });
                answer = ok(mine);
            } else if (r == null || !List.of("enter_room", "begin", "leave_room").contains(what)) {
                answer = obj("result_code", 4004, "err_msg", "no such room");
            } else if (what.equals("enter_room")) {
                r.users.add(user);
                boolean mine = user.equals(r.player);
                answer = ok(obj("room_id", r.machine.roomId, "front_ssrc_id", r.machine.frontSsrc, "side_ssrc_id", r.machine.sideSsrc,
                        "status", r.player == null ? 0 : mine ? 3 : 1,
                        "count_down", mine ? Math.max(0, (r.endsAt - System.currentTimeMillis()) / 1000) : PLAY_SECONDS));
            } else if (what.equals("leave_room")) {
                r.users.remove(user);
                answer = ok(null);
            } else if (!r.users.contains(user)) {
                answer = obj("result_code", 4005, "err_msg", "enter the room first");
            } else if (r.player != null) {
                answer = obj("result_code", 4001, "err_msg", "someone is playing");
            } else {
                r.player = user;
                r.playId = ++lastPlay;
                r.endsAt = System.currentTimeMillis() + PLAY_SECONDS * 1000L;
                r.plays.add(new String[]{"" + r.playId, user, Activation.str(in, "prv_data"), Activation.str(in, "ssrc_id")});
                starting = r.machine;
                playId = r.playId;
                answer = ok(obj("count_down", PLAY_SECONDS, "play_id", r.playId));
            }
        }
        if (starting != null) starting.start(playId, user, PLAY_SECONDS);
        Site.json(ex, answer);
    }

    private List<Object> list() {
        List<Object> out = new ArrayList<>();
        for (Room r : rooms.values()) {
            out.add(obj("room_id", r.machine.roomId, "sip_addr", r.machine.group, "status", r.player == null ? 0 : 1,
                    "price", PRICE, "audience", r.users.size(), "sdk_type", "daltedex"));
        }
        return out;
    }

    private static Map<String, Object> ok(Object result) {
        return obj("result_code", 2000, "result", result);
    }
}
