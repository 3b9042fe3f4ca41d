// Stands in for the baker server (http://baker.dialer-service.example/patch and /getmessage, which the app
// reaches through looop's HTTP proxy): for each user, records (path -> content; every change is a new revision)
// and a message inbox (seq 1, 2, ...). /patch {"user_id","from_revision"} answers the changes since that
// revision as the patch text the baker shadow applies ({"created"|"updated"|"deleted":[{"path","content"}]});
// /getmessage {"user_id","start","count"} answers up to count messages after start, each
// {"seq","msg_id","group_id","ts","msg"}. A group's message goes into the inbox of each app member of the group
// (as the engine stand-in has them); new messages and record changes are announced to the user's phone with a
// baker notice through the engine stand-in (NEW_MESSAGE, FILES_CHANGED).
// It also keeps, as the product's group service does, the group record of each app member of the groups it is
// asked to keep (keepGroup: it listens in them as a peer): "groups/<group number>.basic.json" =
// {"gid","name","type","members":[{"uid","state"}]}, written when a member joins, rewritten when the members
// change, deleted when the member leaves.
package standin;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import org.pjsip.pjsua2.BakerNotifyType;
import org.pjsip.pjsua2.SipPeer;
import org.pjsip.pjsua2.SipStandIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static standin.Site.obj;

public final class BakerServer {
    public static final String HOST = "baker.dialer-service.example";
    private static final Gson GSON = new Gson();

    private static final class Box {
        final List<Object[]> changes = new ArrayList<>();          // {revision, path, content or null}
        final List<Map<String, Object>> messages = new ArrayList<>();
    }

    private static final String KEEPER = "group-records";
    private final Map<String, Box> boxes = new HashMap<>();
    private final Map<String, Set<String>> kept = new HashMap<>();    // group -> app members with a record
    private final SipPeer keeper = new SipPeer() {
        @Override
        public void onMember(String room, String user, boolean joined) {
            members(room);
        }
    };

    void registerOn(Site site) {
        site.register(HOST, "/patch", this::patch);
        site.register(HOST, "/getmessage", this::getMessage);
    }

    private static String user(String id) {
        int at = id.indexOf('@');
        return at < 0 ? id : id.substring(0, at);
    }

    private Box box(String id) { return boxes.computeIfAbsent(user(id), k -> new Box()); }

    /** Writes (content != null) or deletes a record of a user and tells the user's phone. */
    public void putRecord(String user, String path, String content) {
        synchronized (this) {
            Box b = box(user);
            b.changes.add(new Object[]{(long) b.changes.size() + 1, path, content});
        }
        SipStandIn.bakerNotice(user(user), BakerNotifyType.FILES_CHANGED, "");
    }

    /** Keeps the group records of a group's app members from now on. */
    public void keepGroup(String group) {
        if (!SipStandIn.members(group).contains(KEEPER)) SipStandIn.join(group, KEEPER, keeper);
    }

    /** The group's app members changed (on the engine thread): their records follow. */
    private void members(String group) {
        Set<String> now = SipStandIn.members(group).stream().filter(m -> m.indexOf('@') > 0).collect(Collectors.toSet());
        String number = user(group), path = "groups/" + number + ".basic.json";
        List<Object> list = now.stream().sorted().map(m -> obj("uid", user(m), "state", "online")).collect(Collectors.toList());
        String content = GSON.toJson(obj("gid", number, "name", "", "type", 0, "members", list));
        Set<String> before;
        synchronized (this) {
            before = kept.put(group, now);
        }
        for (String m : now) {
            if (!Objects.equals(content, records(m).get(path))) putRecord(m, path, content);
        }
        if (before != null) for (String m : before) if (!now.contains(m)) putRecord(m, path, null);
    }

    /** A message from {@code from} to a group: into the inbox of each app member of the group. */
    public void toGroup(String group, String from, String messageContent) {
        String gid = user(group);
        long now = System.currentTimeMillis();
        for (String member : SipStandIn.members(group)) {
            if (member.indexOf('@') < 0 || member.equals(from)) continue;   // peers are plain ids; app users are user@host
            String id = UUID.randomUUID().toString();
            Map<String, Object> msg = obj("messageType", 0, "messageContent", messageContent, "senderId", from, "uniqueId", id, "timestamp", now);
            synchronized (this) {
                List<Map<String, Object>> inbox = box(member).messages;
                inbox.add(obj("seq", inbox.size() + 1, "msg_id", id, "group_id", gid, "ts", now / 1000, "msg", GSON.toJson(msg)));
            }
            SipStandIn.bakerNotice(user(member), BakerNotifyType.NEW_MESSAGE, "");
        }
    }

    /**
     * A 1:1 message from another client to an app user: its body (the JSON the sending client makes) into the user's
     * inbox under the pair's id ("<a>_<b>", which the phone reads as the other one).
     */
    public void toUser(String user, String from, String body) {
        String u = user(user), f = user(from), pair = u.compareTo(f) < 0 ? u + "_" + f : f + "_" + u;
        long now = System.currentTimeMillis();
        synchronized (this) {
            List<Map<String, Object>> inbox = box(u).messages;
            inbox.add(obj("seq", inbox.size() + 1, "msg_id", UUID.randomUUID().toString(), "group_id", pair, "ts", now / 1000, "msg", body));
        }
        SipStandIn.bakerNotice(u, BakerNotifyType.NEW_MESSAGE, "");
    }

    /** A user's records now (path -> content). */
    public synchronized Map<String, String> records(String user) {
        return state(box(user), Long.MAX_VALUE);
    }

    /** The revision of a user's records (the number of changes so far). */
    public synchronized long revision(String user) {
        return box(user).changes.size();
    }

    private void patch(HttpExchange ex) throws IOException {
        JsonObject in = Activation.body(ex);
        String uid = Activation.str(in, "user_id");
        long from = in.has("from_revision") ? in.get("from_revision").getAsLong() : 0;
        if (uid.isEmpty()) {
            Site.send(ex, 400, "application/json", "{\"error\":\"user_id\"}");
            return;
        }
        Map<String, Object> result;
        long to;
        synchronized (this) {
            Box b = box(uid);
            to = b.changes.size();
            if (from > to) {
                Site.send(ex, 400, "application/json", "{\"error\":\"from_revision is ahead\"}");
                return;
            }
            Map<String, String> before = state(b, from), after = state(b, to);
            List<Object> created = new ArrayList<>(), updated = new ArrayList<>(), deleted = new ArrayList<>();
            after.forEach((p, c) -> {
                if (!before.containsKey(p)) created.add(obj("path", p, "content", c));
                else if (!before.get(p).equals(c)) updated.add(obj("path", p, "content", c));
            });
            before.keySet().forEach(p -> { if (!after.containsKey(p)) deleted.add(obj("path", p)); });
            String text = GSON.toJson(obj("created", created, "updated", updated, "deleted", deleted));
            result = obj("from_revision", from, "to_revision", to, "dispatch-timestamp", System.currentTimeMillis(), "patch_text", text);
        }
        Site.json(ex, obj("result", result));
        // a notice that came while the phone was still fetching is not lost: told again if it is still behind
        CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS).execute(() -> {
            if (revision(uid) > to) SipStandIn.bakerNotice(user(uid), BakerNotifyType.FILES_CHANGED, "");
        });
    }

    private static Map<String, String> state(Box b, long revision) {
        Map<String, String> s = new LinkedHashMap<>();
        for (Object[] c : b.changes) {
            if ((long) c[0] > revision) break;
            if (c[2] == null) s.remove((String) c[1]);
            else s.put((String) c[1], (String) c[2]);
        }
        return s;
    }

    private void getMessage(HttpExchange ex) throws IOException {
        JsonObject in = Activation.body(ex);
        String uid = Activation.str(in, "user_id");
        long start = in.has("start") ? in.get("start").getAsLong() : 0;
        int count = in.has("count") ? in.get("count").getAsInt() : 50;
        List<Map<String, Object>> page;
        synchronized (this) {
            List<Map<String, Object>> all = box(uid).messages;
            int from = (int) Math.min(Math.max(start, 0), all.size());
            page = new ArrayList<>(all.subList(from, Math.min(all.size(), from + Math.max(count, 0))));
        }
        Site.json(ex, obj("result", obj("start", start, "count", page.size(), "dispatch-timestamp", System.currentTimeMillis(),
                "content", GSON.toJson(page))));
    }
}
