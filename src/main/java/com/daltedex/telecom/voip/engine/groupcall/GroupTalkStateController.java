/*
 * Tracks the local talk state of one group call, between talk requests and the state reports of
 * the pjsua2 layer. The request methods check mTalkState and pass the work to the
 * IGroupTalkStateChangeDelegate, but they never change the state themselves. mTalkState changes
 * only in eventOnReceiveTalkStateChange. That method maps the reported talk state, works out a
 * response result, takes a talker id from the JSON message body, and calls the delegate with the
 * old and new state before it stores the new one.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import android.text.TextUtils;

import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.voip.MicroCallTalkState;
import com.daltedex.telecom.voip.TalkResponseState;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.pjsip.pjsua2.OnTalkStateParam;
import org.pjsip.pjsua2.daltedex_talk_state;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * 作为会话中间控制层，其主要功能是驱动会话底层，将聊天室会话控制操作转换成对应底层事件，再将底层反馈转换成对应操作。
 */
class GroupTalkStateController {

    private static final String TAG = "GroupTalkStateController";
    private static final String MESSAGE_KEY_TALKER = "owner"; // 消息体中说话人字段

    /**
     * Reported as the talker whenever the new state is TALKING, whatever the message body says.
     */
    private final String mHostId;
    /**
     * Starts as IDLE and is written only after the delegate has been told of a transition.
     */
    private MicroCallTalkState mTalkState; // 当前状态
    private IGroupTalkStateChangeDelegate mTalkStateChangeDelegate; // 代理类真正执行状态转换中的事务

    GroupTalkStateController(String hostId, IGroupTalkStateChangeDelegate changeDelegate) {
        this.mHostId = hostId;
        this.mTalkState = MicroCallTalkState.MICROCALL_TALK_STATE_IDLE;
        this.mTalkStateChangeDelegate = changeDelegate;
    }

    MicroCallTalkState getMicroTalkState() {
        return mTalkState;
    }

    /**
     * Allowed only from IDLE; in any other state the request is logged and dropped.
     */
    void eventPreAcquireTalk() {
        if (mTalkState != MicroCallTalkState.MICROCALL_TALK_STATE_IDLE) {
            TLog.w(TAG, String.format("eventPreAcquireTalk: invalid talkState:[%s], return!!!", mTalkState));
            return;
        }
        mTalkStateChangeDelegate.doPreAcquireTalk();
    }

    void eventApplyTalk() {
        if (mTalkState != MicroCallTalkState.MICROCALL_TALK_STATE_IDLE) {
            TLog.w(TAG, String.format("eventApplyTalk: invalid talkState:[%s], return!!!", mTalkState));
            // fall-through, apply talk anyway
        }
        mTalkStateChangeDelegate.doApplyTalk();
    }

    /**
     * Allowed only from APPLYTALK or TALKING; IDLE, LISTENING and PLAYING_SOUND are logged and
     * dropped.
     */
    void eventReleaseTalk() {
        if (mTalkState != MicroCallTalkState.MICROCALL_TALK_STATE_APPLYTALK && mTalkState != MicroCallTalkState.MICROCALL_TALK_STATE_TALKING) {
            TLog.w(TAG, String.format("eventReleaseTalk: invalid talkState:[%s], return!!!", mTalkState));
            return;
        }
        mTalkStateChangeDelegate.doReleaseTalk();
    }

    // 根据底层中状态的变化改变Controller自身的状态
    void eventOnReceiveTalkStateChange(OnTalkStateParam talkStateParam) {
        // Any exception from mapping, parsing or the delegate is logged, and mTalkState keeps its
        // old value, so the next report is compared with that old value.
        try {
            MicroCallTalkState newState = convertTalkState(talkStateParam.getTalkState());
            // Repeated reports of the current state are dropped, so the delegate sees only real
            // transitions.
            if (newState == mTalkState) {
                TLog.w(TAG, String.format("eventOnReceiveTalkStateChange: ignore transit between same status, status=[%s]", newState));
                return;
            }

            // Stays null when the new state is APPLYTALK or PLAYING_SOUND.
            TalkResponseState talkResponseState = null;

            // 会话状态转换成功/失败
            if (newState == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING || newState == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
                talkResponseState = TalkResponseState.TALK_RESPONSE_STATE_SUCCESS;
            } else if (newState == MicroCallTalkState.MICROCALL_TALK_STATE_IDLE) {
                // An IDLE reached through a received response maps the SIP code, and any other
                // IDLE maps the release status. For example, BUSY_HERE gives
                // TALK_RESPONSE_STATE_BUSY in the first case and TALK_RESPONSE_RELEASE_STATE_BUSY
                // in the second.
                if (talkStateParam.getIsRxResponse()) {
                    talkResponseState = convertResponseState(talkStateParam.getCode());
                } else {
                    talkResponseState = convertReleaseStatus(talkStateParam.getReleaseStatus());
                }
            }
            String talkerId = getTalker(talkStateParam.getMsgBody(), newState);
            // The delegate is called before the field is updated, so it receives the true previous
            // state.
            mTalkStateChangeDelegate.onTalkStateChange(mTalkState, newState, talkResponseState, talkerId);
            mTalkState = newState;
        } catch (Exception e) {
            TLog.printStackTrace(e);
        }
    }

    private MicroCallTalkState convertTalkState(daltedex_talk_state s) {
        MicroCallTalkState state;
        if (s == daltedex_talk_state.DALTEDEX_TALK_STATE_IDLE) {
            state = MicroCallTalkState.MICROCALL_TALK_STATE_IDLE;
        } else if (s == daltedex_talk_state.DALTEDEX_TALK_STATE_APPLYTALK) {
            state = MicroCallTalkState.MICROCALL_TALK_STATE_APPLYTALK;
        } else if (s == daltedex_talk_state.DALTEDEX_TALK_STATE_LISTENING) {
            state = MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING;
        } else if (s == daltedex_talk_state.DALTEDEX_TALK_STATE_TALKING) {
            state = MicroCallTalkState.MICROCALL_TALK_STATE_TALKING;
        } else if (s == daltedex_talk_state.DALTEDEX_TALK_STATE_RECORD_PLAYING) {
            state = MicroCallTalkState.MICRO_CALL_TALK_STATE_PLAYING_SOUND;
        } else {
            // An unknown value fails here only when assertions are enabled; otherwise it falls
            // through to IDLE.
            assert false;
            state = MicroCallTalkState.MICROCALL_TALK_STATE_IDLE;
        }
        return state;
    }

    /**
     * Both REQUEST_TIMEOUT and TEMPORARILY_UNAVAILABLE map to TIMEOUT; any code not listed maps to
     * NONE.
     */
    private TalkResponseState convertResponseState(int responseCode) {
        TalkResponseState r;
        if (responseCode == pjsip_status_code.PJSIP_SC_OTHER_ACQUIRED.swigValue()) {
            r = TalkResponseState.TALK_RESPONSE_STATE_OCCUPIED;
        } else if (responseCode == pjsip_status_code.PJSIP_SC_BUSY_HERE.swigValue()) {
            r = TalkResponseState.TALK_RESPONSE_STATE_BUSY;
        } else if (responseCode == pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT.swigValue()) {
            r = TalkResponseState.TALK_RESPONSE_STATE_TIMEOUT;
        } else if (responseCode == pjsip_status_code.PJSIP_SC_TEMPORARILY_UNAVAILABLE.swigValue()) {
            r = TalkResponseState.TALK_RESPONSE_STATE_TIMEOUT;
        } else {
            r = TalkResponseState.TALK_RESPONSE_STATE_NONE;
        }
        return r;
    }

    /**
     * The same codes map differently than in convertResponseState: REQUEST_TIMEOUT gives
     * UNAVAILABLE, TEMPORARILY_UNAVAILABLE gives NOT_ONLINE, and REQUEST_TERMINATED gives TIMEOUT.
     */
    private TalkResponseState convertReleaseStatus(long releaseStatus) {
        TalkResponseState r;
        if (releaseStatus == pjsip_status_code.PJSIP_SC_BUSY_HERE.swigValue()) {
            r = TalkResponseState.TALK_RESPONSE_RELEASE_STATE_BUSY;
        } else if (releaseStatus == pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT.swigValue()) {
            r = TalkResponseState.TALK_RESPONSE_RELEASE_STATE_UNAVAILABLE;
        } else if (releaseStatus == pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED.swigValue()) {
            r = TalkResponseState.TALK_RESPONSE_RELEASE_STATE_TIMEOUT;
        } else if (releaseStatus == pjsip_status_code.PJSIP_SC_TEMPORARILY_UNAVAILABLE.swigValue()) {
            r = TalkResponseState.TALK_RESPONSE_RELEASE_STATE_NOT_ONLINE;
        } else if (releaseStatus == pjsip_status_code.PJSIP_SC_GONE.swigValue()) {
            r = TalkResponseState.TALK_RESPONSE_RELEASE_STATE_INTERRUPT;
        } else {
            r = TalkResponseState.TALK_RESPONSE_STATE_NONE;
        }
        return r;
    }

    /**
     * Returns the first talker found, or null. The "owner" field may hold a single string or an
     * array of strings, and in both forms only the part before '@' is kept.
     */
    private String getTalker(String messageBody, MicroCallTalkState currentTalkState) {
        ArrayList<String> talkers = new ArrayList<>();
        if (currentTalkState == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING) {
            talkers.add(mHostId);
        } else if (!messageBody.isEmpty()) {
            JSONObject jsonObject = null;
            String owner = null;
            try {
                jsonObject = (JSONObject) new JSONTokener(messageBody).nextValue();
                // When owner is an array, the string stays null and the array branch below handles
                // it; a missing key gives an empty string, so no talker is added.
                owner = jsonObject.optJSONArray(MESSAGE_KEY_TALKER) == null ? jsonObject.optString(MESSAGE_KEY_TALKER) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (owner != null && !owner.isEmpty()) {
                // For example, "1001@host" gives "1001". The string "@" splits into an empty
                // array, which is why the length is checked, and it adds no talker.
                String[] ownerArray = owner.split("@");
                if (ownerArray.length >= 1) {
                    talkers.add(ownerArray[0]);
                }
            } else if (jsonObject != null && jsonObject.optJSONArray(MESSAGE_KEY_TALKER) != null) {
                JSONArray ownerList = jsonObject.optJSONArray(MESSAGE_KEY_TALKER);
                // Empty items are skipped. For example, ["", "2002@h", "3003@h"] collects 2002 and
                // 3003, but only "2002" is returned.
                for (int i = 0; i < ownerList.length(); i++) {
                    String ownerItem = ownerList.optString(i);
                    if (TextUtils.isEmpty(ownerItem)) {
                        TLog.e(TAG, "Invalid owner:"+ownerItem);
                        continue;
                    }
                    String[] ownerArray = ownerItem.split("@");
                    if (ownerArray.length >= 1) {
                        talkers.add(ownerArray[0]);
                    }
                }
            }
        }
        return talkers.size() >= 1 ? talkers.get(0) : null;
    }
}
