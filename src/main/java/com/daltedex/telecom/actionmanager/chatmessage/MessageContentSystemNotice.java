/*
 * Builds the stored JSON of a system notice. The constructors accept a single member or an array
 * and take the first member as userId. toJsonString writes only the notice type, the member array
 * and extra under the fixed keys below.
 */
package com.daltedex.telecom.actionmanager.chatmessage;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notice the SDK writes into a group's chat by itself (members joined, quit, came online ...): noticeType says
 * what happened, messageType is the chat message type it is stored as.
 */
public class MessageContentSystemNotice extends MessageContentBase {
    private static final String TAG = "MessageContentSystemNotice";
    public static final String KEY_NOTICE_TYPE = "notice_type";
    public static final String KEY_MEMBER_IDS = "member_ids";
    public static final String KEY_EXTRA = "extra";

    public int noticeType;
    public String[] memberIds;
    public String userId;
    public String extra;
    public int messageType;
    /** a notice is written locally, so it is never pending */
    public String sendStatus = WalkieTalkie.MESSAGE_SEND_STATUS_SENT;

    public MessageContentSystemNotice(int noticeType, String memberId, String extra, int messageType) {
        // The single member is wrapped in a one-element array, so both constructors store members
        // the same way.
        this(noticeType, new String[]{memberId}, extra, messageType);
    }

    public MessageContentSystemNotice(int noticeType, String[] memberIds, String extra, int messageType) {
        this.noticeType = noticeType;
        this.memberIds = memberIds;
        // userId is the first member, or null for a null or empty array; for example, {"a", "b"}
        // gives "a".
        this.userId = memberIds != null && memberIds.length > 0 ? memberIds[0] : null;
        this.extra = extra;
        this.messageType = messageType;
    }

    @Override
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            // userId, messageType and sendStatus are not written to the JSON; they live only on
            // this object.
            jsonObject.put(KEY_NOTICE_TYPE, noticeType);
            JSONArray members = new JSONArray();
            // A null memberIds writes an empty array, so the key is always present.
            if (memberIds != null) {
                for (String memberId : memberIds) {
                    members.put(memberId);
                }
            }
            jsonObject.put(KEY_MEMBER_IDS, members);
            // With org.json, putting a null extra removes the key, so a null extra leaves it out
            // of the output.
            jsonObject.put(KEY_EXTRA, extra);
        } catch (JSONException e) {
            TLog.printStackTrace(e);
        }
        return jsonObject.toString();
    }

    @Override
    public String toString() {
        // userId is left out of the text because it repeats the first entry of memberIds.
        return "MessageContentSystemNotice{" + "noticeType=" + noticeType + ", memberIds=" + Arrays.toString(memberIds)
                + ", extra='" + extra + '\'' + ", messageType=" + messageType + ", sendStatus='" + sendStatus + '\'' + '}';
    }
}
