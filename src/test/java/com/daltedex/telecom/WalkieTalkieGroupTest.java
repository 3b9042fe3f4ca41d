/*
 * Manages groups through WalkieTalkie and reads each result back from two sides: the SIP side,
 * meaning what a Peer heard and SipStandIn.members, and the group record that StandIns.baker()
 * holds and the phone syncs. meta() flattens getGroupMeta's JSON into a sorted map from member id
 * to "state/options/role", plus the name and type. waitForMeta polls that map because the updates
 * arrive asynchronously. Creation is announced by an onJoinedGroup line carrying the handle that
 * createGroup returned and the group id. Tests clear events between phases so that later waits
 * only match new lines.
 */
package com.daltedex.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.pjsip.pjsua2.SipStandIn;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import standin.ShadowBakerInstance;
import standin.StandIns;

/** Groups through WalkieTalkie: made, joined by invite code, members and settings, all back through baker's records. */
public class WalkieTalkieGroupTest extends SdkTest {

    /** getGroupMeta as {member id -> "state/options/role"}, plus "name" and "type". */
    private static Map<String, String> meta(String group) throws JSONException {
        String json = WalkieTalkie.getGroupMeta(group);
        Map<String, String> m = new TreeMap<>();
        // A null meta gives an empty map, so callers get null from lookups instead of an
        // exception.
        if (json == null) return m;
        JSONObject o = new JSONObject(json);
        m.put("name", o.getString("name"));
        // group_type is an int in the JSON and is stored as text, so every value in the map is a
        // string.
        m.put("type", "" + o.getInt("group_type"));
        JSONArray members = o.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject x = members.getJSONObject(i);
            // optString gives an empty string for an absent field, so a member with neither
            // options nor role reads as "online//".
            m.put(x.getString("id"), x.getString("state") + "/" + x.optString("member_options") + "/" + x.optString("role"));
        }
        return m;
    }

    private static void waitForMeta(String group, String key, String value) {
        waitFor(key + "=" + value + " in the meta of " + group, () -> {
            try {
                // A parse failure counts as not yet, so the poll keeps trying instead of aborting.
                return value.equals(meta(group).get(key));
            } catch (JSONException e) {
                return false;
            }
        });
    }

    private static String messageType(String group, long index) throws JSONException {
        JSONObject m = new JSONObject(WalkieTalkie.getMessage(group, index));
        // Renders a stored message as its numeric type, a space and its content, for example a
        // member-join type followed by the joiner's id.
        return m.getInt("type") + " " + m.optString("content");
    }

    @Test
    public void createGroupInvitesTheMembersAndTheGroupComesBackThroughBaker() throws Exception {
        Peer ann = new Peer("7201");
        // createGroup returns a handle, not the group id; the id appears only in the onJoinedGroup
        // line for that handle.
        int handle = WalkieTalkie.createGroup(new String[]{ann.id}, WalkieTalkie.GROUP_TYPE_ORDINARY);
        String joined = await("onJoinedGroup " + handle + " ");
        // Split on spaces, token 2 is the group id.
        String group = joined.split(" ")[2];
        assertEquals("onJoinedGroup " + handle + " " + group + " null null", joined);
        assertTrue(group.endsWith("@" + SipStandIn.GROUP_DOMAIN));
        assertTrue(ann.heardFirst("call " + group + " " + ME + "@") != null);  // invited by the server
        assertTrue(Arrays.asList(WalkieTalkie.getGroups()).contains(group));
        // the group service's record reached the phone through baker: the members and their state
        String number = group.substring(0, group.indexOf('@'));
        // The record key is groups/<number>.basic.json, where number is the group id before '@'.
        assertTrue(StandIns.baker().records(ME).containsKey("groups/" + number + ".basic.json"));
        Map<String, String> m = meta(group);
        // The creator and the invitee both start online, with no options and no role.
        assertEquals("online//", m.get(ME));
        assertEquals("online//", m.get(ann.id));
        assertEquals("0", m.get("type"));
        assertEquals("{\"id\":\"7201\",\"state\":\"online\"}", WalkieTalkie.getGroupMemberMeta(group, ann.id));
        // No failure line was logged alongside the success.
        assertTrue(lines("onCreateGroupFailed").isEmpty());
    }

    @Test
    public void createGroupWithAnInviteCodeAndJoinItAgainByTheCode() throws Exception {
        Peer bob = new Peer("7202");
        // The third argument is an invite code, which later lets the group be joined again.
        int handle = WalkieTalkie.createGroup(new String[]{bob.id}, WalkieTalkie.GROUP_TYPE_ORDINARY, "482193");
        String joined = await("onJoinedGroup " + handle + " ");
        String group = joined.split(" ")[2];
        assertEquals("onJoinedGroup " + handle + " " + group + " null 482193", joined);   // the code the invite server took
        assertEquals("2", meta(group).get("type"));                                          // a speedy group, whatever the type asked

        String record = "groups/" + group.substring(0, group.indexOf('@')) + ".basic.json";
        waitFor("the group's record on the phone", () -> StandIns.baker().records(ME).containsKey(record)  // a quit while it
                && ShadowBakerInstance.revision(ME) == StandIns.baker().revision(ME));     // syncs sets the group up again
        // Leaving is confirmed four ways: gone from getGroups, no SIP member for this user, the
        // record removed from baker, and the phone's revision caught up.
        WalkieTalkie.quitGroup(group);
        waitFor("out of " + group, () -> !Arrays.asList(WalkieTalkie.getGroups()).contains(group)
                && SipStandIn.members(group).stream().noneMatch(u -> u.startsWith(ME + "@"))
                && !StandIns.baker().records(ME).containsKey(record)                      // the record gone,
                && ShadowBakerInstance.revision(ME) == StandIns.baker().revision(ME));    // on the phone too
        // Cleared so that the join below can only match a new onJoinedGroup line.
        events.clear();

        WalkieTalkie.joinGroupByCode("482193");
        // A join by code logs any handle, the same group id and null for both trailing fields,
        // unlike the create, which echoed the code.
        waitFor("joined by the code", () -> events.stream().anyMatch(e -> e.matches("onJoinedGroup \\d+ " + group + " null null")));
        assertTrue(Arrays.asList(WalkieTalkie.getGroups()).contains(group));
        // who joins by a code comes in silent: offline in the group until it says otherwise
        waitForMeta(group, ME, "offline//");
        // The other member's entry is untouched by this user's leaving and rejoining.
        assertEquals("online//", meta(group).get(bob.id));
    }

    @Test
    public void inviteAndRemoveMembers() throws Exception {
        Peer cat = new Peer("7203"), dan = new Peer("7204");
        String group = createGroupWith(cat);
        // Cleared after setup so the onGroupMessageAppend below can only match this test's own
        // append.
        events.clear();

        WalkieTalkie.inviteGroupMembers(group, new String[]{dan.id});
        // The new member hears a call into the group from this user and then shows up online in
        // the meta.
        dan.await("call " + group + " " + ME + "@");
        waitForMeta(group, dan.id, "online//");
        // Token 2 of the append line is the new message's index, which getMessage then reads as a
        // member-join message carrying the joiner's id.
        long joinedAt = Long.parseLong(await("onGroupMessageAppend " + group).split(" ")[2]);
        assertEquals(WalkieTalkie.MESSAGE_TYPE_GROUP_MEMBER_JOIN + " " + dan.id, messageType(group, joinedAt));

        WalkieTalkie.removeGroupMembers(group, new String[]{cat.id});
        // Removal is checked first on the SIP member list, then in the meta, and both checks poll.
        waitFor("cat out", () -> !SipStandIn.members(group).contains(cat.id));
        waitFor("cat out of the meta", () -> {
            try {
                return !meta(group).containsKey(cat.id);
            } catch (JSONException e) {
                return false;
            }
        });
        // After removal, getGroupMemberMeta returns null for that member.
        assertNull(WalkieTalkie.getGroupMemberMeta(group, cat.id));
        assertTrue(meta(group).containsKey(dan.id));
    }

    @Test
    public void nameRoleOptionsAndOnlineStateGoToTheGroupServiceAndComeBack() throws Exception {
        Peer eve = new Peer("7205"), fay = new Peer("7206");
        String group = createGroupWith(eve, fay);
        events.clear();

        // A rename reaches the meta and also appends a name-changed message whose content is the
        // new name.
        WalkieTalkie.setGroupName(group, "Hikers");
        waitForMeta(group, "name", "Hikers");
        long renamedAt = Long.parseLong(await("onGroupMessageAppend " + group).split(" ")[2]);
        assertEquals(WalkieTalkie.MESSAGE_TYPE_GROUP_NAME_CHANGED + " Hikers", messageType(group, renamedAt));

        WalkieTalkie.setGroupMemberOptions(group, "{\"ring\":false}");
        // Member options belong to this user, so they land in the middle slot of ME's entry.
        waitForMeta(group, ME, "online/{\"ring\":false}/");

        // true grants the role, and it shows in the third slot of the member's entry.
        WalkieTalkie.setGroupRole(group, eve.id, "leader", true);
        waitForMeta(group, eve.id, "online//leader");
        WalkieTalkie.setGroupRole(group, fay.id, "leader", true);      // unique: the role moves
        waitForMeta(group, fay.id, "online//leader");

        // Both calls return 0 and change only the state slot; the ring option stays.
        assertEquals(0, WalkieTalkie.setOfflineInGroup(group));
        waitForMeta(group, ME, "offline/{\"ring\":false}/");
        assertEquals(0, WalkieTalkie.setOnlineInGroup(group));
        waitForMeta(group, ME, "online/{\"ring\":false}/");

        // the group's own attributes stay on the phone, per group and key
        String other = createGroupWith(eve);
        WalkieTalkie.setGroupAttribute(group, "color", "red");
        WalkieTalkie.setGroupAttribute(other, "color", "blue");
        // A later write to the same group and key replaces the earlier one, while the other
        // group's value stays.
        WalkieTalkie.setGroupAttribute(group, "color", "green");
        assertEquals("green", WalkieTalkie.getGroupAttribute(group, "color"));
        assertEquals("blue", WalkieTalkie.getGroupAttribute(other, "color"));
        // A key that was never set gives null.
        assertNull(WalkieTalkie.getGroupAttribute(group, "size"));
        // None of these changes removed this user from a group.
        assertFalse(events.stream().anyMatch(e -> e.startsWith("onRemovedFromGroup")));
    }
}
