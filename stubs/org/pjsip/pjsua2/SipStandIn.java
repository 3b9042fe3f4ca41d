/*
 * Stand-in only (no pjsua2 counterpart): the in-process "native engine" and the SIP server behind it.
 *
 * Engine: one daemon thread ("pjsua2-engine") does the server's work and the timers, in order. Callbacks to the
 * app's objects go through the Endpoint (Endpoint.deliver): queued for libHandleEvents when UaConfig.mainThreadOnly
 * is set (the telecom Kernel thread pumps it), else made on the engine thread; never inside the caller's own call.
 *
 * Server: accepts every registration (200); "sip:new@..." with a group body creates a group
 * (<n>@dialer.group.vendor.example), a call to a known group id or with a group body joins it; other calls go to a
 * registered peer or fail with 480. The talk floor goes to the first who asks; the others listen (486 while the
 * phone is busy, OTHER_ACQUIRED while someone else talks). RTP, group requests, INFO and messages go on to the
 * peers of the room; talker/recorder INFOs are passed to the other app members as the product's server does.
 *
 * Peers (other stand-ins: the claw machine, the servers) use the public static methods below;
 * their SipPeer methods run on the engine thread. A room is a group id or, for a 1:1 call, its SIP Call-ID.
 * Ids are "user@host" or just "user" (then any host matches).
 */
package org.pjsip.pjsua2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import static org.pjsip.pjsua2.daltedex_talk_state.*;
import static org.pjsip.pjsua2.pjsip_inv_state.*;

public final class SipStandIn {
    /** The domain of the product's group ids, as its group records name them (andesbaker ConvertUtils). */
    public static final String GROUP_DOMAIN = "dialer.group.vendor.example";
    static final String PEER_DOMAIN = "calls.voip.example";
    private static final String TRANSPARENT = "application/json;schema=transparent";
    private static final int OTHER_ACQUIRED = pjsip_status_code.PJSIP_SC_OTHER_ACQUIRED.swigValue();

    private static final ScheduledExecutorService ENGINE = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pjsua2-engine");
        t.setDaemon(true);
        return t;
    });
    static final Map<Integer, Call> CALLS = new ConcurrentHashMap<>();
    private static final List<Account> ACCOUNTS = new CopyOnWriteArrayList<>();
    private static final Map<String, Room> ROOMS = new ConcurrentHashMap<>();
    private static final Map<Integer, String> ROOM_OF = new ConcurrentHashMap<>();
    private static final Map<String, SipPeer> PEERS = new ConcurrentHashMap<>();
    private static final Map<Integer, Object> WINDOWS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> LINK_CHANGES = new ConcurrentHashMap<>(); // room -> changes of its link
    private static final AtomicInteger CALL_IDS = new AtomicInteger(), WINDOW_IDS = new AtomicInteger(1),
            GROUP_IDS = new AtomicInteger(10001), ROOM_NOS = new AtomicInteger();
    private static final SipPeer NOBODY = new SipPeer() { };
    private static final List<GroupWatcher> GROUP_WATCHERS = new CopyOnWriteArrayList<>();

    /** Hears of each group an app user makes (the product's group service): on the engine thread, once the maker is in. */
    public interface GroupWatcher {
        void onNewGroup(String group, String creator, String body);
    }

    public static void watchNewGroups(GroupWatcher w) { GROUP_WATCHERS.add(w); }

    private SipStandIn() {
    }

    /** A group or a 1:1 call as the server has it; touched on the engine thread only. */
    private static final class Room {
        final String id;
        final boolean group;
        final int no = ROOM_NOS.incrementAndGet();
        final long ssrc = ThreadLocalRandom.current().nextInt(1, 1 << 30);
        final Map<Integer, String> calls = new ConcurrentHashMap<>(); // app call id -> member (user@host)
        final Map<String, SipPeer> peers = new ConcurrentHashMap<>();
        final Map<String, Long> recorders = new ConcurrentHashMap<>(); // user -> video ssrc id
        String name = "", talker;
        int type, sentence;

        Room(String id, boolean group) {
            this.id = id;
            this.group = group;
        }
    }

    // ======== for peers and other stand-ins (any thread; the work is done in order on the engine thread) ========

    /** Makes a peer reachable by id: 1:1 calls, messages and group invitations for that id reach it. */
    public static void register(String id, SipPeer peer) { post(() -> PEERS.put(norm(id), peer)); }

    public static void unregister(String id) { post(() -> PEERS.remove(norm(id))); }

    /** Puts a peer into a group (made if unknown); it hears what is sent to the group. */
    public static void join(String group, String id, SipPeer peer) {
        post(() -> addPeer(room(norm(group), true), norm(id), peer));
    }

    public static void leave(String room, String id) {
        post(() -> {
            Room r = ROOMS.get(norm(room));
            String me = norm(id);
            if (r == null || r.peers.remove(me) == null) return;
            if (me.equals(r.talker)) release(r, -1);
            r.peers.values().forEach(p -> peer(p, q -> q.onMember(r.id, me, false)));
        });
    }

    /** Who is in a room now: app users (user@host) and peers. */
    public static Set<String> members(String room) {
        Set<String> s = new LinkedHashSet<>();
        Room r = ROOMS.get(norm(room));
        if (r != null) {
            s.addAll(r.calls.values());
            s.addAll(r.peers.keySet());
        }
        return s;
    }

    /** A peer takes (true, if nobody talks) or gives back the talk floor; app calls get onTalkState/onNotifyTalker. */
    public static void talk(String room, String id, boolean acquire) {
        post(() -> {
            Room r = ROOMS.get(norm(room));
            String me = norm(id);
            if (r == null) return;
            if (acquire && r.talker == null) grant(r, me, -1);
            else if (!acquire && me.equals(r.talker)) release(r, -1);
        });
    }

    /** The recording of a talker's last sentence reaches the app calls in the room (Call.onRecordAudio). */
    public static void recordAudio(String room, String talker, byte[] audio, int durationMs) {
        byte[] a = audio == null ? new byte[0] : audio.clone();
        post(() -> {
            Room r = ROOMS.get(norm(room));
            if (r == null) return;
            String t = norm(talker);
            int no = r.no, sentence = r.sentence;
            long start = (System.currentTimeMillis() - durationMs) / 1000;
            r.calls.forEach((id, me) -> toCall(id, c -> {
                OnRecordAudioParam p = new OnRecordAudioParam();
                p.audioBuf = a;
                p.duration = durationMs;
                p.isMine = same(me, t);
                p.played = true;
                p.qualityPassed = true;
                p.roomId = no;
                p.sentenceId = sentence;
                p.startTime = start;
                c.onRecordAudio(p);
            }));
        });
    }

    /** A peer's message to a group or an app user: the accounts get Account.onSystemAlert (body in base64). */
    public static void sendMessage(String from, String to, String body, Map<String, String> xHeaders) {
        String f = norm(from), t = norm(to), b64 = Base64.getEncoder().encodeToString(String.valueOf(body).getBytes(StandardCharsets.UTF_8));
        Map<String, String> h = copy(xHeaders);
        post(() -> {
            Set<Account> targets = new LinkedHashSet<>();
            Room r = ROOMS.get(t);
            if (r != null) {
                for (int id : r.calls.keySet()) {
                    Call c = CALLS.get(id);
                    if (c != null && c.acc != null) targets.add(c.acc);
                }
                r.peers.forEach((pid, p) -> { if (!pid.equals(f)) peer(p, q -> q.onMessage(t, f, "text/plain", body)); });
            } else {
                targets.addAll(accounts(t));
            }
            for (Account a : targets) {
                OnSystemAlertParam p = new OnSystemAlertParam();
                p.from = contact(f);
                p.msgBody = b64;
                p.xHeaders.map.putAll(h);
                toAccount(a, x -> x.onSystemAlert(p));
            }
        });
    }

    /** A peer's INFO to a room (transparent schema, e.g. {"action":"begin_record","uid":..,"ssrc_id":..}). */
    public static void sendGroupInfo(String room, String from, String body) {
        post(() -> {
            Room r = ROOMS.get(norm(room));
            if (r != null) groupInfo(r, norm(from), body, -1);
        });
    }

    /** A baker (record/message sync) notice for the accounts of a user, or of everyone when user is null. */
    public static void bakerNotice(String user, BakerNotifyType type, String body) {
        post(() -> {
            for (Account a : user == null ? ACCOUNTS : accounts(norm(user))) {
                OnBakerDataChangeParam p = new OnBakerDataChangeParam();
                p.type = type;
                p.body = body == null ? "" : body;
                toAccount(a, x -> x.onBakerDataChanged(p));
            }
        });
    }

    /** A peer calls an app user (Account.onIncomingCall); answers come to SipPeer.onCallAnswer. Returns the room. */
    public static String call(String from, String toUser, Map<String, String> xHeaders) {
        String room = newCallId(), f = norm(from), to = norm(toUser);
        Map<String, String> h = copy(xHeaders);
        post(() -> {
            String pid = peerId(f);
            SipPeer caller = pid == null ? NOBODY : PEERS.get(pid);
            List<Account> found = accounts(to);
            if (found.isEmpty()) {
                peer(caller, q -> q.onCallAnswer(room, to, 480));
                return;
            }
            Account a = found.get(0);
            room(room, false).peers.put(f, caller);
            Call c = new Call(a);
            c.incoming = true;
            c.callId = room;
            c.remoteUri = "sip:" + withDomain(f);
            c.remoteContact = contact(f);
            c.localTag = newTag();
            c.remoteTag = newTag();
            c.state = PJSIP_INV_STATE_INCOMING;
            c.id = newCall(c);
            ROOM_OF.put(c.id, room);
            StringBuilder msg = new StringBuilder("INVITE sip:" + a.id + " SIP/2.0\r\nFrom: " + c.remoteContact + ";tag="
                    + c.remoteTag + "\r\nTo: <sip:" + a.id + ">\r\nCall-ID: " + room + "\r\n");
            h.forEach((k, v) -> msg.append(k).append(": ").append(v).append("\r\n"));
            OnIncomingCallParam p = new OnIncomingCallParam();
            p.callId = c.id;
            p.rdata.wholeMsg = msg.append("\r\n").toString();
            p.xHeaders.map.putAll(h);
            toAccount(a, x -> x.onIncomingCall(p));
        });
        return room;
    }

    /** Ends the app's calls in a room (all, or one user's) with a final status: a peer's BYE (200), a removal (403)... */
    public static void disconnect(String room, String user, int code, String reason) {
        post(() -> {
            String rid = norm(room);
            for (Map.Entry<Integer, String> e : new ArrayList<>(ROOM_OF.entrySet())) {
                Call c = CALLS.get(e.getKey());
                if (!e.getValue().equals(rid) || user != null && (c == null || !same(member(c), norm(user)))) continue;
                leaveRoom(e.getKey());
                end(e.getKey(), code, reason == null ? reason(code) : reason);
            }
        });
    }

    /**
     * The link of a room turns bad (true) or good again (false): the engine's quality monitor tells the app calls in
     * the room, Call.onCallQualityChange every 100 ms while the state lasts (2 s at most) with how long it has lasted.
     */
    public static void linkQuality(String room, boolean bad) {
        String rid = norm(room);
        int change = LINK_CHANGES.merge(rid, 1, Integer::sum);
        for (int k = 1; k <= 20; k++) {
            long ms = 100L * k;
            later(ms, () -> {
                Room r = ROOMS.get(rid);
                if (r == null || LINK_CHANGES.get(rid) != change) return;
                for (int id : r.calls.keySet()) toCall(id, c -> {
                    OnCallQualityChangeParam p = new OnCallQualityChangeParam();
                    p.isQualityBad = bad;
                    p.duration = ms;
                    c.onCallQualityChange(p);
                });
            });
        }
    }

    /** The window of a member's call in a room for a video stream it watches (Call.applyVideo), or -1. */
    public static int videoWindow(String room, String user, long ssrcId) {
        for (Map.Entry<Integer, String> e : ROOM_OF.entrySet()) {
            Call c = CALLS.get(e.getKey());
            Integer w = c == null || !e.getValue().equals(norm(room)) || !same(member(c), norm(user)) ? null : c.videoWins.get(ssrcId);
            if (w != null) return w;
        }
        return -1;
    }

    /** The Surface bound to a video window (VideoWindow.setWindow), or null. */
    public static Object windowSurface(int winId) { return WINDOWS.get(winId); }

    /** Between tests: ends the current Endpoint (as libDestroy, without callbacks) and forgets rooms, peers, windows. */
    public static void reset() {
        Endpoint ep = Endpoint.current;
        if (ep != null) ep.libDestroy();
        post(() -> {
            ROOMS.clear();
            ROOM_OF.clear();
            PEERS.clear();
            WINDOWS.clear();
        });
    }

    // ======== engine plumbing ========

    static void post(Runnable r) { ENGINE.execute(() -> guard(r)); }

    static ScheduledFuture<?> later(long ms, Runnable r) {
        return ENGINE.schedule(() -> guard(r), Math.max(0, ms), TimeUnit.MILLISECONDS);
    }

    static void guard(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void toCall(int id, Consumer<Call> f) {
        Endpoint ep = Endpoint.current;
        if (ep != null) ep.deliver(() -> {
            Call c = CALLS.get(id);
            if (c != null && !c.deleted) f.accept(c);
        });
    }

    private static void toAccount(Account a, Consumer<Account> f) {
        Endpoint ep = Endpoint.current;
        if (ep != null) ep.deliver(() -> { if (ACCOUNTS.contains(a)) f.accept(a); });
    }

    private static void peer(SipPeer p, Consumer<SipPeer> f) { guard(() -> f.accept(p)); }

    // ======== accounts ========

    static void accountUp(Account a, boolean register) {
        ACCOUNTS.add(a);
        if (register) registration(a);
    }

    static void registration(Account a) {
        Endpoint ep = Endpoint.current;
        post(() -> {
            if (ep == null || !ACCOUNTS.contains(a)) return;
            if (!ep.transportUp) { // the first REGISTER opens the TCP connection to the outbound proxy
                ep.transportUp = true;
                OnTransportStateParam t = new OnTransportStateParam();
                t.tpname = "TCP to " + (a.proxies.isEmpty() ? "registrar" : norm(a.proxies.get(0)));
                ep.deliver(() -> ep.onTransportState(t));
            }
            OnRegStateParam p = new OnRegStateParam();
            p.reason = "OK";
            toAccount(a, x -> x.onRegState(p));
        });
    }

    static void accountDown(Account a) {
        ACCOUNTS.remove(a);
        post(() -> {
            for (Call c : CALLS.values()) {
                if (c.acc == a && CALLS.remove(c.id, c)) leaveRoom(c.id);
            }
        });
    }

    /** The library goes: calls and accounts are dropped without callbacks; groups and peers stay. */
    static void shutdown() {
        ACCOUNTS.clear();
        List<Integer> ids = new ArrayList<>(CALLS.keySet());
        CALLS.clear();
        post(() -> ids.forEach(SipStandIn::leaveRoom));
    }

    static void message(Account a, SipTxOption tx, SWIGTYPE_p_void token) {
        String to = norm(tx.targetUri), ct = tx.contentType, body = tx.msgBody, me = a.id;
        post(() -> {
            pass(to, me, ct, body);
            OnArbitraryMessageSentParam p = new OnArbitraryMessageSentParam();
            p.token = token;
            p.serverAckTimestamp = System.currentTimeMillis();
            toAccount(a, x -> x.onArbitraryMessageSent(p));
        });
    }

    static void info(Account a, SipTxOption tx, String to) {
        String t = norm(to.isEmpty() ? tx.targetUri : to), body = tx.msgBody, me = a.id;
        boolean convert = tx.headers.items.stream().anyMatch(h -> h.hName.equalsIgnoreCase("X-DalteDex-Call") && h.hValue.contains("c2ptoc2c=1"));
        post(() -> {
            pass(t, me, "application/sip-info", body);
            OnInfoResponseParam p = new OnInfoResponseParam();
            if (convert) caller(p, t);
            toAccount(a, x -> x.onInfoResponse(p));
        });
    }

    /**
     * The answer to a call conversion query (c2ptoc2c) about a user's number: who calls it, "X-daltedex-caller: tel:<id>"
     * (here, with no phone network, the peer of the user's 1:1 call), or 481 when nobody does.
     */
    private static void caller(OnInfoResponseParam p, String user) {
        for (Map.Entry<Integer, String> e : ROOM_OF.entrySet()) {
            Call c = CALLS.get(e.getKey());
            Room r = ROOMS.get(e.getValue());
            if (c == null || r == null || r.group || r.peers.isEmpty() || !user(member(c)).equals(user(user))) continue;
            p.xHeaders.map.put("X-daltedex-caller", "tel:" + user(r.peers.keySet().iterator().next()));
            return;
        }
        p.code = status(481);
    }

    /** The server's answer to query-carrier: the account's outbound proxy is the carrier ("<host> <port>"). */
    static void query(Account a, String destUri, String content) {
        String hostPort = a.proxies.isEmpty() ? "" : norm(a.proxies.get(0));
        int colon = hostPort.lastIndexOf(':');
        String carrier = colon > 0 ? hostPort.substring(0, colon) + " " + hostPort.substring(colon + 1) : "";
        post(() -> {
            OnQueryMessageResponseParam p = new OnQueryMessageResponseParam();
            p.result = obj("carrier", carrier).toString();
            toAccount(a, x -> x.onQueryMessageResponse(p));
        });
    }

    /** A message from the app goes to the peers of the room, or to the peer, it is addressed to. */
    private static void pass(String to, String from, String contentType, String body) {
        Room r = ROOMS.get(to);
        if (r != null) {
            r.peers.values().forEach(p -> peer(p, q -> q.onMessage(to, from, contentType, body)));
        } else {
            String pid = peerId(to);
            if (pid != null) peer(PEERS.get(pid), q -> q.onMessage(to, from, contentType, body));
        }
    }

    // ======== calls ========

    static int newCall(Call c) {
        int id = CALL_IDS.getAndIncrement();
        CALLS.put(id, c);
        return id;
    }

    static void dial(Call c, String uri, SipTxOption tx) {
        int id = c.id;
        String target = norm(uri), me = member(c), body = tx.msgBody, callId = c.callId;
        boolean groupOp = tx.contentType.contains("schema=group");
        Map<String, String> headers = new LinkedHashMap<>();
        for (SipHeader h : tx.headers.items) headers.put(h.hName, h.hValue);
        post(() -> {
            toCall(id, x -> x.fire(PJSIP_INV_STATE_CALLING, 100, "Trying", "", ""));
            Room r = ROOMS.get(target);
            if (groupOp || r != null && r.group) {
                boolean made = r == null && "new".equals(user(target));
                if (r == null) r = made ? newGroup(me, body) : room(target, true);
                enter(r, id, me, "<sip:" + r.id + ">");
                String group = r.id;
                if (made) GROUP_WATCHERS.forEach(w -> guard(() -> w.onNewGroup(group, me, body)));
                return;
            }
            String pid = peerId(target);
            if (pid == null) {
                end(id, 480, reason(480));
                return;
            }
            SipPeer p = PEERS.get(pid);
            Room room = room(callId, false);
            room.peers.put(pid, p);
            ROOM_OF.put(id, room.id);
            toCall(id, x -> x.fire(PJSIP_INV_STATE_EARLY, 180, reason(180), contact(target), ""));
            int code = ask(p, room.id, me, headers);
            if (code / 100 == 2) {
                enter(room, id, me, contact(target));
            } else {
                ROOMS.remove(room.id);
                ROOM_OF.remove(id);
                end(id, code, reason(code));
            }
        });
    }

    static void recover(Call c, String remoteUri) {
        int id = c.id;
        String target = norm(remoteUri), me = member(c), callId = c.callId;
        post(() -> {
            Room r = ROOMS.get(target);
            String pid = peerId(target);
            if (r == null && pid != null) {
                r = room(callId, false);
                r.peers.put(pid, PEERS.get(pid));
            } else if (r == null) {
                r = room(target, true);
            }
            addCall(r, id, me);
        });
    }

    static void answer(Call c, int code, String reason) {
        int id = c.id;
        String me = member(c);
        post(() -> {
            Room r = roomOf(id);
            if (r == null || r.calls.containsKey(id)) return;
            r.peers.values().forEach(p -> peer(p, q -> q.onCallAnswer(r.id, me, code)));
            if (code < 200) {
                toCall(id, x -> x.fire(PJSIP_INV_STATE_EARLY, code, reason, "", ""));
            } else if (code < 300) {
                enter(r, id, me, "");
            } else {
                ROOMS.remove(r.id);
                ROOM_OF.remove(id);
                end(id, code, reason);
            }
        });
    }

    static void hangup(Call c, int code, String reason, boolean silent) {
        int id = c.id;
        String me = member(c);
        post(() -> {
            Room r = roomOf(id);
            if (r != null && !r.calls.containsKey(id)) { // still ringing: the caller hears the refusal
                r.peers.values().forEach(p -> peer(p, q -> q.onCallAnswer(r.id, me, code)));
                if (!r.group) ROOMS.remove(r.id);
            }
            leaveRoom(id);
            ROOM_OF.remove(id);
            if (!silent) end(id, code, reason);
        });
    }

    private static void enter(Room r, int id, String me, String contact) {
        String body = r.group ? obj("group-name", r.name, "codec", "opus/16000/1", "fec", "encoding-id=5; ss-fssi=n:7,k:5",
                "ssrc", r.ssrc, "group-type", r.type).toString() : "";
        toCall(id, x -> x.fire(PJSIP_INV_STATE_CONNECTING, 200, "OK", contact, body));
        toCall(id, x -> x.fire(PJSIP_INV_STATE_CONFIRMED, 200, "OK", contact, body));
        toCall(id, x -> x.onCallMediaState(new OnCallMediaStateParam()));
        addCall(r, id, me);
    }

    private static void addCall(Room r, int id, String me) {
        r.calls.put(id, me);
        ROOM_OF.put(id, r.id);
        r.peers.values().forEach(p -> peer(p, q -> q.onMember(r.id, me, true)));
        if (r.talker != null) listen(r, id);
    }

    private static void leaveRoom(int id) {
        Room r = roomOf(id);
        ROOM_OF.remove(id);
        String me = r == null ? null : r.calls.remove(id);
        if (me == null) return;
        if (me.equals(r.talker) && !r.calls.containsValue(me)) release(r, -1);
        r.peers.values().forEach(p -> peer(p, q -> q.onMember(r.id, me, false)));
        if (!r.group && r.calls.isEmpty()) ROOMS.remove(r.id);
    }

    private static void end(int id, int code, String reason) {
        toCall(id, c -> c.fire(PJSIP_INV_STATE_DISCONNECTED, code, reason, "", ""));
        toCall(id, c -> { if (c.confirmedAt > 0) c.onStreamDestroyed(new OnStreamDestroyedParam()); });
        toCall(id, c -> { if (CALLS.remove(c.id, c)) c.onCallRecycled(new OnCallRecycledParam()); });
    }

    private static Room newGroup(String creator, String body) {
        Room r = room(GROUP_IDS.getAndIncrement() + "@" + GROUP_DOMAIN, true);
        JSONObject j = parse(body);
        if (j != null) {
            r.name = j.optString("name", "");
            r.type = j.optInt("group_type", 0);
            invite(r, creator, j.optJSONArray("member_ids"));
        }
        return r;
    }

    /** Registered peers among the invited ids are asked in (SipPeer.onIncomingCall with the group as room). */
    private static void invite(Room r, String from, JSONArray ids) {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String pid = peerId(norm(ids.optString(i)));
            if (pid != null && !r.peers.containsKey(pid) && ask(PEERS.get(pid), r.id, from, Collections.emptyMap()) / 100 == 2) {
                addPeer(r, pid, PEERS.get(pid));
            }
        }
    }

    private static void addPeer(Room r, String id, SipPeer p) {
        r.peers.forEach((pid, q) -> { if (!pid.equals(id)) peer(q, x -> x.onMember(r.id, id, true)); });
        r.peers.put(id, p);
        String t = r.talker;
        if (t != null) peer(p, q -> q.onTalk(r.id, t, true));
    }

    private static int ask(SipPeer p, String room, String from, Map<String, String> headers) {
        try {
            return p.onIncomingCall(room, from, headers);
        } catch (Throwable t) {
            t.printStackTrace();
            return 500;
        }
    }

    // ======== talk floor ========

    static void talk(Call c, boolean acquire) {
        int id = c.id;
        post(() -> {
            Room r = roomOf(id);
            String me = r == null ? null : r.calls.get(id);
            if (me == null) {
                toCall(id, x -> x.talk(DALTEDEX_TALK_STATE_IDLE, true, 481, 0, ""));
                return;
            }
            if (!acquire) {
                if (me.equals(r.talker)) release(r, id);
                else toCall(id, x -> { if (x.talk != DALTEDEX_TALK_STATE_LISTENING) x.talk(DALTEDEX_TALK_STATE_IDLE, true, 200, 0, ""); });
                return;
            }
            toCall(id, x -> x.talk(DALTEDEX_TALK_STATE_APPLYTALK, false, 0, 0, ""));
            Endpoint ep = Endpoint.current;
            int refused = ep != null && ep.phoneBusy() ? 486 : r.talker != null && !r.talker.equals(me) ? OTHER_ACQUIRED : 0;
            if (refused == 0) {
                grant(r, me, id);
                return;
            }
            String owner = owner(r.talker);
            toCall(id, x -> x.talk(DALTEDEX_TALK_STATE_IDLE, true, refused, 0, owner));
            if (r.talker != null) listen(r, id);
        });
    }

    private static void grant(Room r, String talker, int byCall) {
        r.talker = talker;
        r.sentence++;
        String owner = owner(talker);
        for (int id : r.calls.keySet()) {
            if (id == byCall) toCall(id, x -> x.talk(DALTEDEX_TALK_STATE_TALKING, true, 200, 0, owner));
            else listen(r, id);
        }
        r.peers.values().forEach(p -> peer(p, q -> q.onTalk(r.id, talker, true)));
    }

    private static void listen(Room r, int id) {
        String talker = r.talker, owner = owner(talker);
        int no = r.no, sentence = r.sentence;
        toCall(id, x -> {
            x.talk(DALTEDEX_TALK_STATE_LISTENING, false, 0, 0, owner);
            OnNotifyTalkerParam p = new OnNotifyTalkerParam();
            p.talker = talker;
            p.roomId = no;
            p.sentenceId = sentence;
            x.onNotifyTalker(p);
        });
    }

    private static void release(Room r, int byCall) {
        String talker = r.talker;
        r.talker = null;
        for (int id : r.calls.keySet()) {
            boolean mine = id == byCall;
            toCall(id, x -> x.talk(DALTEDEX_TALK_STATE_IDLE, mine, mine ? 200 : 0, 0, ""));
        }
        r.peers.values().forEach(p -> peer(p, q -> q.onTalk(r.id, talker, false)));
    }

    // ======== in a room: RTP, requests, INFO, video ========

    static void rtp(Call c, SendRTPParam p) {
        int id = c.id;
        post(() -> {
            Room r = roomOf(id);
            String me = r == null ? null : r.calls.get(id);
            if (me != null) r.peers.values().forEach(q -> peer(q, x -> x.onRtp(r.id, me, p)));
        });
    }

    /** A group request (INFO with a group body): "set" renames, "add-member" invites peers; peers hear all of them. */
    static void request(Call c, SipTxOption tx, boolean base64) {
        int id = c.id;
        String ct = tx.contentType, body = base64 ? unbase64(tx.msgBody) : tx.msgBody;
        post(() -> {
            Room r = roomOf(id);
            String me = r == null ? null : r.calls.get(id);
            if (me == null) return;
            JSONObject j = parse(body);
            if (j != null && r.group) {
                String op = j.optString("operate");
                if ("set".equals(op) && j.has("name")) r.name = j.optString("name");
                else if ("add-member".equals(op)) invite(r, me, j.optJSONArray("member_ids"));
            }
            r.peers.values().forEach(q -> peer(q, x -> x.onMessage(r.id, me, ct, body)));
        });
    }

    static void toRoom(Call c, String contentType, String body) {
        int id = c.id;
        post(() -> {
            Room r = roomOf(id);
            String me = r == null ? null : r.calls.get(id);
            if (me != null) r.peers.values().forEach(q -> peer(q, x -> x.onMessage(r.id, me, contentType, body)));
        });
    }

    static void transparent(Call c, String body) {
        int id = c.id;
        post(() -> {
            Room r = roomOf(id);
            String me = r == null ? null : r.calls.get(id);
            if (me != null) groupInfo(r, me, body, id);
        });
    }

    /**
     * A transparent INFO in a room. begin/end_talk and begin/end_record become the server's
     * {"group-id", "start-talkers" | "stop-talkers" | "start-recorders" | "stop-recorders": [{"user-id","ssrc-id"}]}
     * for the other app members (query_talker_recorder: the recorders, for the asker); other bodies pass as they are.
     */
    private static void groupInfo(Room r, String from, String body, int fromCall) {
        JSONObject in = parse(body);
        String action = in == null ? "" : in.optString("action");
        String uid = in == null ? user(from) : in.optString("uid", user(from));
        long ssrcId = in == null ? 0 : in.optLong("ssrc_id");
        String key;
        switch (action) {
            case "begin_talk": key = "start-talkers"; break;
            case "end_talk": key = "stop-talkers"; break;
            case "begin_record": key = Long.valueOf(ssrcId).equals(r.recorders.put(uid, ssrcId)) ? null : "start-recorders"; break;
            case "end_record": key = r.recorders.remove(uid) == null ? null : "stop-recorders"; break;
            case "query_talker_recorder": key = "start-recorders"; break;
            default: key = "";
        }
        if (key == null) return; // a recorder's keep-alive
        boolean reply = action.equals("query_talker_recorder");
        JSONArray list = new JSONArray();
        if (reply) r.recorders.forEach((u, s) -> list.put(obj("user-id", u, "ssrc-id", s)));
        else list.put(obj("user-id", uid, "ssrc-id", ssrcId));
        String out = key.isEmpty() ? body : obj("group-id", r.id, key, list).toString();
        if (!reply) r.peers.forEach((pid, p) -> { if (!pid.equals(from)) peer(p, q -> q.onMessage(r.id, from, TRANSPARENT, body)); });
        OnGroupInfoParam p = new OnGroupInfoParam();
        p.msgBody = out;
        p.rdata.wholeMsg = "INFO sip:" + r.id + " SIP/2.0\r\nFrom: " + contact(from) + "\r\nContent-Type: " + TRANSPARENT
                + "\r\n\r\n" + out;
        for (int id : r.calls.keySet()) {
            if (reply ? id == fromCall : id != fromCall) toCall(id, x -> x.onReceiveGroupInfo(p));
        }
    }

    /** Watching a video stream: the stand-in has it at once (LOAD_FINISHED). */
    static void watch(Call c, long ssrcId) {
        int id = c.id;
        String me = user(member(c));
        post(() -> {
            OnCallMediaEventParam p = new OnCallMediaEventParam();
            p.ev.type = pjmedia_event_type.PJMEDIA_EVENT_LOAD_FINISHED;
            p.ev.vidLoadFinished.roomID = ROOM_OF.getOrDefault(id, "");
            p.ev.vidLoadFinished.selfID = me;
            p.ev.vidLoadFinished.streamID = ssrcId;
            toCall(id, x -> { if (x.videoWins.containsKey(ssrcId)) x.onCallMediaEvent(p); });
        });
    }

    static int newWindow() { return WINDOW_IDS.getAndIncrement(); }

    static void bindWindow(int id, Object surface) {
        if (surface == null) WINDOWS.remove(id);
        else WINDOWS.put(id, surface);
    }

    // ======== small helpers ========

    private static Room room(String id, boolean group) { return ROOMS.computeIfAbsent(id, k -> new Room(k, group)); }

    private static Room roomOf(int callId) {
        String rid = ROOM_OF.get(callId);
        return rid == null ? null : ROOMS.get(rid);
    }

    /** "\"n\" <sip:n@host;transport=tcp>" -> "n@host" (a plain id stays as it is). */
    static String norm(String uri) {
        if (uri == null) return "";
        String s = uri.trim();
        int lt = s.indexOf('<'), gt = s.indexOf('>', lt + 1);
        if (lt >= 0) s = s.substring(lt + 1, gt < 0 ? s.length() : gt);
        if (s.startsWith("sip:")) s = s.substring(4);
        else if (s.startsWith("sips:")) s = s.substring(5);
        int semi = s.indexOf(';');
        return semi < 0 ? s : s.substring(0, semi);
    }

    static String user(String id) {
        int at = id.indexOf('@');
        return at < 0 ? id : id.substring(0, at);
    }

    /** Same party: equal ids, or equal users when one of them has no host. */
    static boolean same(String a, String b) {
        return a.equalsIgnoreCase(b) || (a.indexOf('@') < 0 || b.indexOf('@') < 0) && user(a).equalsIgnoreCase(user(b));
    }

    private static String peerId(String id) {
        if (PEERS.containsKey(id)) return id;
        for (String k : PEERS.keySet()) if (same(k, id)) return k;
        return null;
    }

    private static List<Account> accounts(String id) {
        List<Account> l = new ArrayList<>();
        for (Account a : ACCOUNTS) if (same(a.id, id)) l.add(a);
        return l;
    }

    private static String member(Call c) { return c.acc == null ? "" : c.acc.id; }

    private static String contact(String id) {
        return "\"" + user(id) + "\" <sip:" + (id.indexOf('@') < 0 ? id + "@" + PEER_DOMAIN : id) + ">";
    }

    private static String withDomain(String id) { return id.indexOf('@') < 0 ? id + "@" + PEER_DOMAIN : id; }

    private static String owner(String talker) { return obj("owner", talker).toString(); }

    private static Map<String, String> copy(Map<String, String> m) {
        return m == null ? Collections.emptyMap() : new LinkedHashMap<>(m);
    }

    private static String unbase64(String s) {
        try {
            return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static JSONObject parse(String s) {
        try {
            return s == null || s.isEmpty() ? null : new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }

    static String newCallId() { return UUID.randomUUID() + "@pjsua2-standin"; }

    static String newTag() { return Integer.toHexString(ThreadLocalRandom.current().nextInt()); }

    static long randomId() { return ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE); }

    /** The enum constant of a status code; codes the enum lacks count as 100, 200 or 500. */
    static pjsip_status_code status(int code) {
        try {
            return pjsip_status_code.swigToEnum(code);
        } catch (IllegalArgumentException e) {
            return code < 200 ? pjsip_status_code.PJSIP_SC_TRYING : code < 300 ? pjsip_status_code.PJSIP_SC_OK
                    : pjsip_status_code.PJSIP_SC_INTERNAL_SERVER_ERROR;
        }
    }

    static String reason(int code) {
        switch (code) {
            case 100: return "Trying";
            case 180: return "Ringing";
            case 200: return "OK";
            case 403: return "Forbidden";
            case 408: return "Request Timeout";
            case 480: return "Temporarily Unavailable";
            case 481: return "Call/Transaction Does Not Exist";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 603: return "Decline";
            default: return code == OTHER_ACQUIRED ? "Other Acquired" : "";
        }
    }
}
