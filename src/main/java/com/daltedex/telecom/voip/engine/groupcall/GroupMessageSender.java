/*
 * Builds JSON group-management messages (invite, add or remove members, silence, rename, member
 * options, roles) and hands each one to a CallWrapper to send over SIP. Each send method fills a
 * JSON object with a version and an operate code. It then puts the body on either a CallOpParam
 * (the invite and the silent setting, which go through a call or profile operation) or a
 * CallSendRequestParam set to the INFO method, and calls one CallWrapper method. Both parameter
 * types get the same Accept header and content type from the shared helpers. The rename, options
 * and role bodies are Base64-encoded first when their UTF-8 bytes can be obtained. A JSON error
 * aborts the send before anything goes out, while a send error is only logged.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import android.util.Base64;

import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.voip.engine.CallWrapper;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSendRequestParam;
import org.pjsip.pjsua2.SipHeader;

/**
 * Holds no state; each method builds its own parameter object, so calls don't depend on one
 * another or on any call order.
 */
class GroupMessageSender {
    private final static String TAG = "GroupMessageSender";
    private final static String SIP_HEADER_ACCEPT = "Accept";
    private final static String REQUEST_METHOD_TYPE_INFO = "INFO";
    /**
     * Serves both as the Content-Type of every body and as the value of the Accept header from
     * generateSipHeader, so the two always match.
     */
    private final static String SIP_SCHEMA = "application/json;schema=group";

    private static final String MSG_KEY_VERSION = "version";
    private static final String MSG_KEY_OPERATE = "operate";
    private static final String MSG_KEY_GROUP_NAME = "name";
    private static final String MSG_KEY_ICON = "icon";
    private static final String MSG_KEY_SILENT = "silent";
    private static final String MSG_KEY_MEMBER_IDS = "member_ids";
    private static final String MSG_KEY_REVISION = "client_revision";
    private static final String MSG_KEY_GROUP_TYPE = "group_type";
    private static final String MSG_KEY_GROUP_MEMBER_OPTIONS = "member_options";
    private static final String MSG_KEY_GROUP_ROLE_MEMBER = "role_member";
    private static final String MSG_KEY_GROUP_ROLE_NAME = "role_name";
    private static final String MSG_KEY_GROUP_ROLE_UNIQUE = "role_unique";
    private static final String MSG_VALUE_VERSION = "1.0";

    private static final String OPERATE_INVITE = "add-member";
    private static final String OPERATE_REMOVE = "remove-member";
    private static final String OPERATE_DECLINE = "decline";
    /**
     * The rename message uses this plain set code, while the silent and member-options messages
     * share set-profile and are told apart by their keys.
     */
    private static final String OPERATE_SET_NAME = "set";
    private static final String OPERATE_SET_PROFILE = "set-profile";
    private static final String OPERATE_SET_ROLE = "set-role";

    /**
     * Starts a new call to microUri whose body is an add-member message carrying the group name
     * and the member addresses, rather than sending INFO inside an existing session.
     */
    void sendMessageInvite(CallWrapper callWrapper, String microUri, String name, HashSet<String> members,int groupType) {
        CallOpParam prm = new CallOpParam();
        // One audio stream and no video, so the call that carries the group message is audio-only.
        prm.getOpt().setAudioCount(1);
        prm.getOpt().setVideoCount(0);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(MSG_KEY_VERSION, MSG_VALUE_VERSION);
            jsonObject.put(MSG_KEY_OPERATE, OPERATE_INVITE);
            jsonObject.put(MSG_KEY_GROUP_NAME, TextUtils.isEmpty(name) ? "" : name);
            // The client revision is sent as the constant 1 here and in the add and remove
            // messages.
            jsonObject.put(MSG_KEY_REVISION, 1);
            // -1 means no group type: groupType 2 adds "group_type":2 to the body, while -1 leaves
            // the key out entirely.
            if (groupType != -1) {
                jsonObject.put(MSG_KEY_GROUP_TYPE, groupType);
            }
            JSONArray jsonArray = generateMemberJsonArray(members);
            jsonObject.put(MSG_KEY_MEMBER_IDS, jsonArray);
        } catch (JSONException e) {
            TLog.printStackTrace(e);
            return;
        }
        setCallOpParamTxOption(prm, jsonObject.toString());
        try {
            callWrapper.makeMicroCall(microUri, prm);
        } catch (Exception e) {
            TLog.printStackTrace(e);
        }
    }

    /**
     * Same add-member operation as the invite, but sent as an INFO request over the account route
     * instead of opening a call, and with no group name or type.
     */
    void sendMessageAddMember(CallWrapper callWrapper, int callId, HashSet<String> members) {
        CallSendRequestParam prm = new CallSendRequestParam();
        prm.setMethod(REQUEST_METHOD_TYPE_INFO);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(MSG_KEY_VERSION, MSG_VALUE_VERSION);
            jsonObject.put(MSG_KEY_OPERATE, OPERATE_INVITE);
            JSONArray jsonArray = generateMemberJsonArray(members);
            jsonObject.put(MSG_KEY_MEMBER_IDS, jsonArray);
            jsonObject.put(MSG_KEY_REVISION, 1);
        } catch (Exception e) {
            TLog.printStackTrace(e);
            return ;
        }

        setRequestParamTxOption(prm, jsonObject.toString());
        try {
            callWrapper.sendRequestUseAccRoute(prm);
        } catch (Exception e) {
            TLog.printStackTrace(e);
        }
    }


    /**
     * Mirrors sendMessageAddMember; the bodies differ only in the operate value, so a receiver
     * tells add from remove by that field alone.
     */
    void sendMessageRemoveMember(CallWrapper callWrapper, int callId, HashSet<String> members) {
        CallSendRequestParam prm = new CallSendRequestParam();
        prm.setMethod(REQUEST_METHOD_TYPE_INFO);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(MSG_KEY_VERSION, MSG_VALUE_VERSION);
            jsonObject.put(MSG_KEY_OPERATE, OPERATE_REMOVE);
            JSONArray jsonArray = generateMemberJsonArray(members);
            jsonObject.put(MSG_KEY_MEMBER_IDS, jsonArray);
            jsonObject.put(MSG_KEY_REVISION, 1);
        } catch (Exception e) {
            TLog.printStackTrace(e);
            return ;
        }

        setRequestParamTxOption(prm, jsonObject.toString());
        try {
            callWrapper.sendRequestUseAccRoute(prm);
        } catch (Exception e) {
            TLog.printStackTrace(e);
        }
    }

    /**
     * The silent flag goes through setGroupUserProfile with a CallOpParam, so it carries
     * audio-only media options. Name and icon are sent as empty strings beside the flag, and a
     * send error is logged with its message rather than a stack trace.
     */
    void sendMessageSetSilent(CallWrapper callWrapper, int callId, boolean value) {
        CallOpParam prm = new CallOpParam();
        prm.getOpt().setAudioCount(1);
        prm.getOpt().setVideoCount(0);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(MSG_KEY_VERSION, MSG_VALUE_VERSION);
            jsonObject.put(MSG_KEY_OPERATE, OPERATE_SET_PROFILE);
            jsonObject.put(MSG_KEY_GROUP_NAME, "");
            jsonObject.put(MSG_KEY_ICON, "");
            jsonObject.put(MSG_KEY_SILENT, value);
        } catch (Exception e) {
            TLog.printStackTrace(e);
            return ;
        }

        setCallOpParamTxOption(prm, jsonObject.toString());
        try {
            callWrapper.setGroupUserProfile(value, prm);
        } catch (Exception e) {
            TLog.e(TAG, "exception" + e.getMessage());
        }
    }

    /**
     * Sends the new group name as an INFO request whose body is Base64 text when encoding works,
     * or the raw JSON otherwise.
     */
    void sendMessageSetGroupName(CallWrapper callWrapper, int callId, String name) {
        CallSendRequestParam prm = new CallSendRequestParam();
        prm.setMethod(REQUEST_METHOD_TYPE_INFO);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(MSG_KEY_VERSION, MSG_VALUE_VERSION);
            jsonObject.put(MSG_KEY_OPERATE, OPERATE_SET_NAME);
            jsonObject.put(MSG_KEY_GROUP_NAME, name);
        } catch (Exception e) {
            TLog.printStackTrace(e);
            return ;
        }

        String body = jsonObject.toString();
        boolean bBase64Encoded = false;
        try {
            // Encodes the JSON's UTF-8 bytes with NO_WRAP, so the Base64 text has no line breaks.
            // For example, a body of {} becomes e30=.
            body = Base64.encodeToString(body.getBytes("UTF-8"), Base64.NO_WRAP);
            // The flag is set only after encoding succeeds and later picks the sender: Base64
            // bodies go through sendRequestWithB64Body, raw JSON through sendRequestUseAccRoute.
            bBase64Encoded = true;
        } catch (UnsupportedEncodingException e) {
            TLog.w(TAG, "This ridiculous system doesn't support UTF-8!");
        }
        setRequestParamTxOption(prm, body);
        try {
            if (bBase64Encoded) {
                callWrapper.sendRequestWithB64Body(prm);
            } else {
                callWrapper.sendRequestUseAccRoute(prm);
            }
        } catch (Exception e) {
            TLog.printStackTrace(e);
        }
    }

    /**
     * Uses the same set-profile code as the silent message, but as an INFO request on the Base64
     * path. The options argument is put in as a string value, not parsed as nested JSON.
     */
    void sendMessageSetGroupMemberOptions(CallWrapper callWrapper, int callId, String options) {
        CallSendRequestParam prm = new CallSendRequestParam();
        prm.setMethod(REQUEST_METHOD_TYPE_INFO);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(MSG_KEY_VERSION, MSG_VALUE_VERSION);
            jsonObject.put(MSG_KEY_OPERATE, OPERATE_SET_PROFILE);
            jsonObject.put(MSG_KEY_GROUP_MEMBER_OPTIONS, options);
        } catch (Exception e) {
            TLog.printStackTrace(e);
            return ;
        }

        String body = jsonObject.toString();
        boolean bBase64Encoded = false;
        try {
            body = Base64.encodeToString(body.getBytes("UTF-8"), Base64.NO_WRAP);
            bBase64Encoded = true;
        } catch (UnsupportedEncodingException e) {
            TLog.w(TAG, "This ridiculous system doesn't support UTF-8!");
        }
        setRequestParamTxOption(prm, body);
        try {
            if (bBase64Encoded) {
                callWrapper.sendRequestWithB64Body(prm);
            } else {
                callWrapper.sendRequestUseAccRoute(prm);
            }
        } catch (Exception e) {
            TLog.printStackTrace(e);
        }
    }

    /**
     * 设置群角色
     * @param callWrapper callWrapper
     * @param requestId requestId
     * @param memberUuid 成员uuid
     * @param role 群角色
     * @param unique 是否唯一
     */
    void sendMessageSetGroupRole(CallWrapper callWrapper, int requestId, String memberUuid, String role, boolean unique) {
        // Builds a set-role message naming one member, the role and whether the role is unique,
        // then follows the same Base64-or-raw send path as the rename message.
        CallSendRequestParam prm = new CallSendRequestParam();
        prm.setMethod(REQUEST_METHOD_TYPE_INFO);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(MSG_KEY_VERSION, MSG_VALUE_VERSION);
            jsonObject.put(MSG_KEY_OPERATE, OPERATE_SET_ROLE);
            jsonObject.put(MSG_KEY_GROUP_ROLE_MEMBER, memberUuid);
            jsonObject.put(MSG_KEY_GROUP_ROLE_NAME, role);
            jsonObject.put(MSG_KEY_GROUP_ROLE_UNIQUE, unique);
        } catch (Exception e) {
            TLog.printStackTrace(e);
            return ;
        }

        String body = jsonObject.toString();
        boolean bBase64Encoded = false;
        try {
            body = Base64.encodeToString(body.getBytes("UTF-8"), Base64.NO_WRAP);
            bBase64Encoded = true;
        } catch (UnsupportedEncodingException e) {
            TLog.w(TAG, "This ridiculous system doesn't support UTF-8!");
        }
        setRequestParamTxOption(prm, body);
        try {
            if (bBase64Encoded) {
                callWrapper.sendRequestWithB64Body(prm);
            } else {
                callWrapper.sendRequestUseAccRoute(prm);
            }
        } catch (Exception e) {
            TLog.printStackTrace(e);
        }
    }

    /**
     * Used by the invite and silent messages: adds the Accept header, sets the content type and
     * places the body in the call operation's transmit options.
     */
    private static void setCallOpParamTxOption(CallOpParam prm, String body) {
        prm.getTxOption().getHeaders().add(generateSipHeader());

        prm.getTxOption().setContentType(SIP_SCHEMA);
        prm.getTxOption().setMsgBody(body);
    }

    /**
     * Fills the transmit options of INFO request parameters in the same way setCallOpParamTxOption
     * fills a CallOpParam.
     */
    private static void setRequestParamTxOption(CallSendRequestParam prm, String body) {
        prm.getTxOption().getHeaders().add(generateSipHeader());

        prm.getTxOption().setContentType(SIP_SCHEMA);
        prm.getTxOption().setMsgBody(body);
    }

    /**
     * Builds a new header on each call, so each parameter object gets its own instance.
     */
    private static SipHeader generateSipHeader() {
        SipHeader header = new SipHeader();
        header.setHName(SIP_HEADER_ACCEPT);
        header.setHValue(SIP_SCHEMA);
        return header;
    }

    private static JSONArray generateMemberJsonArray(HashSet<String> members) {
        JSONArray jsonArray = new JSONArray();
        if (members != null) {
            for (String member : members) {
                jsonArray.put(String.format("%s@%s", member, "sip.example"));
            }
        }
        return jsonArray;
    }
}
