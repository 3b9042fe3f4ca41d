// Stands in for the product's group service, for the groups app users make (a "sip:new@..." call to the engine
// stand-in): it hears of each such group as it is made, listens in it as a peer ("group-service") and keeps, for
// each app member, the group's record in baker: "groups/<n>.basic.json" = {"gid","name","type","members":[{"uid",
// "state","member_options","role"}]} (as telecom's BakerInfoParser reads it), written when the group is made or
// changes, deleted for a member who leaves. It applies the group requests that members send (GroupMessageSender):
// "set" (name), "set-profile" (member_options; silent: the sender's state "offline", else "online"), "set-role"
// (role_member gets role_name; role_unique takes it from the others) and "remove-member" (a peer leaves the
// group, an app user's call ends with 403). "add-member" is the engine stand-in's: invited peers come in.
// It also serves the groups' invite codes, per app key: http://invite-api.example/invite/gen_code
// {"app_key","group_id"[,"test_code"]} and /invite/query_code {"app_key","invite_code"}, answered
// {"result_code":2000,"result":{"invite_code"|"group_id"}}, or 4402 (an unknown code, a code another group has)
// and 4400 (no app key, an unknown group) with an "err_msg".
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import org.pjsip.pjsua2.SipPeer;
import org.pjsip.pjsua2.SipStandIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import static standin.Site.obj;

public final class GroupService implements SipPeer, SipStandIn.GroupWatcher {
    public static final String HOST = "invite-api.example";
    static final String ID = "group-service";
    private static final Gson GSON = new Gson();

    private static final class Member {
        String state = "online", options = "", role = "";
    }

    private static final class Group {
        final String id;
        String name = "";
        int type;
        final Map<String, Member> members = new LinkedHashMap<>();   // id as the engine has it -> member
        final Set<String> recorded = new LinkedHashSet<>();          // app members that have the record

        Group(String id) {
            this.id = id;
        }
    }

    private final BakerServer baker;
    private final Map<String, Group> groups = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();        // app key + " " + code -> group

    GroupService(BakerServer baker) {
        this.baker = baker;
        SipStandIn.watchNewGroups(this);
    }

    void registerOn(Site site) {
        site.register(HOST, "/invite/gen_code", this::genCode);
        site.register(HOST, "/invite/query_code", this::queryCode);
    }

    private static String user(String id) {
        int at = id.indexOf('@');
        return at < 0 ? id : id.substring(0, at);
    }

    private static JsonObject parse(String s) {
        try {
            return JsonParser.parseString(s).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String str(JsonObject o, String key) { return Activation.str(o, key); }

    // ======== the groups (engine thread) ========

    @Override
    public synchronized void onNewGroup(String group, String creator, String body) {
        Group g = new Group(group);
        JsonObject j = parse(body);
        g.name = str(j, "name");
        g.type = j.has("group_type") ? j.get("group_type").getAsInt() : 0;
        g.members.put(creator, new Member());
        for (String m : SipStandIn.members(group)) g.members.putIfAbsent(m, new Member());
        groups.put(group, g);
        SipStandIn.join(group, ID, this);
        write(g);
    }

    @Override
    public synchronized void onMember(String room, String user, boolean joined) {
        Group g = groups.get(room);
        if (g == null || ID.equals(user)) return;
        if (joined) g.members.putIfAbsent(user, new Member());
        else g.members.remove(user);
        write(g);
    }

    @Override
    public synchronized void onMessage(String to, String from, String contentType, String body) {
        Group g = groups.get(to);
        if (g == null || contentType == null || !contentType.contains("schema=group")) return;
        JsonObject j = parse(body);
        Member sender = member(g, from);
        switch (str(j, "operate")) {
            case "set":
                if (j.has("name")) g.name = str(j, "name");
                break;
            case "set-profile":
                if (sender == null) break;
                if (j.has("member_options")) sender.options = str(j, "member_options");
                if (j.has("silent")) sender.state = j.get("silent").getAsBoolean() ? "offline" : "online";
                break;
            case "set-role": {
                Member target = member(g, str(j, "role_member"));
                String role = str(j, "role_name");
                if (target == null) break;
                if (j.has("role_unique") && j.get("role_unique").getAsBoolean()) {
                    for (Member m : g.members.values()) if (role.equals(m.role)) m.role = "";
                }
                target.role = role;
                break;
            }
            case "remove-member": {
                JsonArray ids = j.has("member_ids") && j.get("member_ids").isJsonArray() ? j.getAsJsonArray("member_ids") : new JsonArray();
                for (int i = 0; i < ids.size(); i++) {
                    String id = idOf(g, ids.get(i).getAsString());
                    if (id == null) continue;
                    if (id.indexOf('@') > 0) SipStandIn.disconnect(g.id, id, 403, null);   // an app user's call
                    else SipStandIn.leave(g.id, id);
                }
                break;
            }
            default:
                return;
        }
        write(g);
    }

    private static String idOf(Group g, String someId) {
        for (String id : g.members.keySet()) if (user(id).equalsIgnoreCase(user(someId))) return id;
        return null;
    }

    private static Member member(Group g, String someId) {
        String id = idOf(g, someId);
        return id == null ? null : g.members.get(id);
    }

    /** The record as the members' phones read it, to each app member that lacks it; deleted for those gone. */
    private void write(Group g) {
        String path = "groups/" + user(g.id) + ".basic.json";
        List<Object> list = new ArrayList<>();
        g.members.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            Map<String, Object> m = obj("uid", user(e.getKey()), "state", e.getValue().state);
            if (!e.getValue().options.isEmpty()) m.put("member_options", e.getValue().options);
            if (!e.getValue().role.isEmpty()) m.put("role", e.getValue().role);
            list.add(m);
        });
        String content = GSON.toJson(obj("gid", user(g.id), "name", g.name, "type", g.type, "members", list));
        for (String id : g.members.keySet()) {
            if (id.indexOf('@') < 0) continue;                  // peers are plain ids; app users are user@host
            g.recorded.add(id);
            if (!Objects.equals(content, baker.records(id).get(path))) baker.putRecord(id, path, content);
        }
        for (String id : new ArrayList<>(g.recorded)) {
            if (g.members.containsKey(id)) continue;
            g.recorded.remove(id);
            baker.putRecord(id, path, null);
        }
    }

    // ======== invite codes (http threads) ========

    private synchronized boolean known(String group) {
        return groups.containsKey(group) || !SipStandIn.members(group).isEmpty();
    }

    private void genCode(HttpExchange ex) throws IOException {
        JsonObject in = Activation.body(ex);
        String app = str(in, "app_key"), group = str(in, "group_id"), wanted = str(in, "test_code");
        if (app.isEmpty() || !known(group)) {
            Site.json(ex, obj("result_code", 4400, "err_msg", app.isEmpty() ? "no app_key" : "no such group"));
            return;
        }
        String code;
        synchronized (this) {
            code = wanted.isEmpty() ? null : wanted;
            while (code == null || codes.containsKey(app + " " + code) && wanted.isEmpty()) {
                code = String.valueOf(ThreadLocalRandom.current().nextInt(100000, 1000000));
            }
            String had = codes.putIfAbsent(app + " " + code, group);
            if (had != null && !had.equals(group)) code = null;
        }
        if (code == null) Site.json(ex, obj("result_code", 4402, "err_msg", "invite code in use"));
        else Site.json(ex, obj("result_code", 2000, "result", obj("invite_code", code)));
    }

    private void queryCode(HttpExchange ex) throws IOException {
        JsonObject in = Activation.body(ex);
        String group;
        synchronized (this) {
            group = codes.get(str(in, "app_key") + " " + str(in, "invite_code"));
        }
        if (group == null) Site.json(ex, obj("result_code", 4402, "err_msg", "invalid invite code"));
        else Site.json(ex, obj("result_code", 2000, "result", obj("group_id", group)));
    }
}
