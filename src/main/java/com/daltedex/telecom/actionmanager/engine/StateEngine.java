/*
 * Receives the SIP kernel's callbacks for micro calls, group calls, recordings, offline and async
 * voice, arbitrary and transient messages and local audio playback, and turns them into calls on
 * StateDriver, ChatMessageManager, MessageManager and the playback and async-voice helpers.
 * Talk-state callbacks feed a small state machine in mCurrentState. Its changeToState runs leave
 * and enter hooks that move audio focus and raise driver triggers. CurrentStateTrigger remembers
 * which peer caused the present state, so idle and disconnect events end a talk or listen only for
 * the peer that started it. Recorded and offline voices are dropped when the peer's chat table
 * already holds their room and sentence pair.
 */
package com.daltedex.telecom.actionmanager.engine;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.daltedex.telecom.MicroCallManager;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.actionmanager.GroupInfoManager;
import com.daltedex.telecom.actionmanager.asyncmessage.AsyncVoiceInfo;
import com.daltedex.telecom.actionmanager.asyncmessage.AsyncVoiceMgr;
import com.daltedex.telecom.actionmanager.chatmessage.ChatMessageChangeAction;
import com.daltedex.telecom.actionmanager.chatmessage.ChatMessageManager;
import com.daltedex.telecom.actionmanager.chatmessage.ChatMessageTalkStatus;
import com.daltedex.telecom.actionmanager.chatmessage.IChatMessageChangeListener;
import com.daltedex.telecom.actionmanager.chatmessage.MessageContentAsyncVoice;
import com.daltedex.telecom.actionmanager.groupcall.GroupCallActionManager;
import com.daltedex.telecom.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.telecom.actionmanager.miscellany.blockingoperation.BlockingOperationType;
import com.daltedex.telecom.actionmanager.playback.LocalAudioInfo;
import com.daltedex.telecom.actionmanager.playback.LocalAudioType;
import com.daltedex.telecom.actionmanager.playback.PlaybackAudioManager;
import com.daltedex.telecom.db.model.ChatMessageInfo;
import com.daltedex.telecom.db.sqlutils.ChatMessageSqlUtil;
import com.daltedex.telecom.pivot.MessageManager;
import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.pivot.receiver.MessageReceiverProxy;
import com.daltedex.telecom.pivot.usage.MessageUsageCollector;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.tools.voice.VibrateManager;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.voip.MicroCallDisconnectedState;
import com.daltedex.telecom.voip.MicroCallInterface;
import com.daltedex.telecom.voip.MicroCallState;
import com.daltedex.telecom.voip.MicroCallTalkState;
import com.daltedex.telecom.voip.MicroCoreNotifyCallback;
import com.daltedex.telecom.voip.RawRequestCallbackInterface;
import com.daltedex.telecom.voip.RawRequestType;
import com.daltedex.telecom.voip.TalkPromptType;
import com.daltedex.telecom.voip.TalkResponseState;
import com.daltedex.telecom.voip.TalkStateChangeCallbackInterface;
import com.daltedex.telecom.voip.engine.groupcall.GroupCallInterface;
import com.daltedex.telecom.voip.engine.groupcall.GroupMemberInfo;
import com.daltedex.telecom.voip.engine.groupcall.IGroupKernelNotifyCallbackForUI;
import com.daltedex.telecom.voip.engine.groupcall.IGroupOperationCallbackForUI;
import com.daltedex.telecom.voip.engine.groupcall.IGroupRecordCallbackForUI;
import com.daltedex.telecom.voip.util.AudioUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.ErrorCategory;

/**
 * This class implements methods defined in interface {@link ICallStateChangeUICallback}, {@link TalkStateChangeCallbackInterface},
 * {@link RawRequestCallbackInterface}, {@link MicroCoreNotifyCallback}, {@link ILocalAudioPlayListener}, {@link IGroupOperationCallbackForUI},
 * {@link IGroupRecordCallbackForUI}, {@link IGroupKernelNotifyCallbackForUI}, {@link CreateGroupCoordinator.ICreateGroupActionCallback},
 * {@link IChatMessageChangeListener}, and handles various callbacks from the sip kernel.
 */
public class StateEngine implements ICallStateChangeUICallback, TalkStateChangeCallbackInterface,
        RawRequestCallbackInterface, MicroCoreNotifyCallback, ILocalAudioPlayListener, IGroupOperationCallbackForUI,
        IGroupRecordCallbackForUI, IGroupKernelNotifyCallbackForUI, CreateGroupCoordinator.ICreateGroupActionCallback,
        IChatMessageChangeListener {
    private static final String TAG = "StateEngine";
    // group id postfix
    private static final String GROUP_ID_POSTFIX = "@groups.example";

    /**
     * Keys of the transient message body read by onReceivedTransientMessage. The body holds a
     * result object with a content array and a dispatch timestamp, and each array element carries
     * a seq, a group id, a msg string and a ts value.
     */
    private static final String KEY_RESULT = "result";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_MSG_SEQ = "seq";
    private static final String KEY_GROUP_ID = "group_id";
    private static final String KEY_MSG_CONTENT = "msg";
    private static final String KEY_TIMESTAMP = "ts";
    private static final String KEY_DISPATCH_TIMESTAMP = "dispatch-timestamp";
    /**
     * Created lazily by getInst and dropped by deInitStateEngine; creation through getInst is
     * synchronized on the class.
     */
    private static StateEngine sInstance;
    /**
     * Receives most of the forwarded kernel events. close sets it to null, after which the
     * callbacks that check it for null do nothing.
     */
    private StateDriver mStateDriver;
    private PlaybackAudioManager mPlaybackAudioManager;
    private ChatMessageManager mChatMessageManager;
    private LocalAudioPlayer mLocalAudioPlayer;
    /**
     * Holds the peer and state of the latest transition into a state other than VACANT or
     * PLAYING_LOCAL_AUDIO. Idle and disconnect events compare against it before ending a talk or
     * listen.
     */
    private CurrentStateTrigger mCurrentStateTrigger;
    /**
     * Besides the constructor and close, only changeToState assigns this field, and each real
     * transition runs the old state's leave hook before the new state's enter hook.
     */
    private UserEndState mCurrentState;
    /**
     * Stays null and is handed to AsyncVoiceMgr as such. Received messages are routed through
     * MessageManager's receiver proxy instead.
     */
    private MessageReceiverProxy mMessageReceiverProxy;
    // Action Online State Change
    public static final String ACTION_ONLINE_STATE_CHANGE = "com.daltedex.andes.actionmanager.microcall.online_state_change";
    /**
     * Boolean extra carried by the ACTION_ONLINE_STATE_CHANGE broadcast that onOnlineStatusChanged
     * sends.
     */
    public static final String ACTION_EXTRA_IS_ONLINE = "is_online";

    private AsyncVoiceMgr mAsyncVoiceMgr;
    private CreateGroupCoordinator mCreateGroupCoordinator;
    private StateEngineExceptionHandler mExceptionHandler;
    private GroupInfoManager mGroupInfoManager;
    /**
     * ids of groups created successfully from here, mapped to the create operation id
     */
    private Map<String, Integer> mGroupCallInterfaceMap;

    /**
     * The chat message manager registers this instance as its change listener, and
     * LocalAudioPlayer and CreateGroupCoordinator take this instance as their callback, so all
     * three report back into the methods below. The machine starts in VACANT with an empty
     * created-group map.
     */
    private StateEngine() {
        mStateDriver = StateDriver.getInst();
        mPlaybackAudioManager = new PlaybackAudioManager();
        mChatMessageManager = new ChatMessageManager();
        mChatMessageManager.registerMessageChangeListener(this);
        mLocalAudioPlayer = new LocalAudioPlayer(this);
        mCurrentStateTrigger = new CurrentStateTrigger();
        mCurrentState = UserEndState.VACANT;
        mMessageReceiverProxy = null;
        mAsyncVoiceMgr = new AsyncVoiceMgr(null, mMessageReceiverProxy);
        mCreateGroupCoordinator = new CreateGroupCoordinator(this);
        mExceptionHandler = new StateEngineExceptionHandler();
        mGroupInfoManager = new GroupInfoManager();
        mGroupCallInterfaceMap = new HashMap<>();
    }

    /**
     * Synchronized, so concurrent first calls build a single instance. Later calls return that
     * same object until deInitStateEngine clears it.
     */
    public synchronized static StateEngine getInst() {
        if (sInstance == null) {
            sInstance = new StateEngine();
        }
        return sInstance;
    }

    /**
     * Only drops the static reference and does not call close. The next getInst call builds a
     * fresh engine with new collaborators.
     */
    public static void deInitStateEngine() {
        if (sInstance != null) {
            sInstance = null;
        }
    }

    /**
     * Unregisters from the chat message manager before that field is nulled, and closes
     * MicroCallActionManager. Then it clears every collaborator and resets the state to VACANT.
     * Callbacks that test mStateDriver for null become no-ops afterwards; the others dereference
     * the nulled fields, so callers must stop kernel callbacks from reaching this object once
     * close has run.
     */
    public void close() {
        if (mChatMessageManager != null) {
            mChatMessageManager.unregisterMessageChangeListener(this);
        }
        if (MicroCallActionManager.getInst() != null) {
            MicroCallActionManager.getInst().close();
        }

        mStateDriver = null;
        mPlaybackAudioManager = null;
        mChatMessageManager = null;
        mLocalAudioPlayer = null;
        mCurrentStateTrigger = null;
        mCurrentState = UserEndState.VACANT;
        mMessageReceiverProxy = null;
        mAsyncVoiceMgr = null;
        mCreateGroupCoordinator = null;
        mExceptionHandler = null;
        mGroupInfoManager = null;
        mGroupCallInterfaceMap = null;
    }

    public LocalAudioPlayer getLocalAudioPlayer() {
        return mLocalAudioPlayer;
    }

    public PlaybackAudioManager getPlaybackAudioManager() {
        return mPlaybackAudioManager;
    }

    public ChatMessageManager getChatMessageManager() {
        return mChatMessageManager;
    }

    public StateDriver getStateDriver() {
        return mStateDriver;
    }

    public AsyncVoiceMgr getAsyncVoiceMgr() {
        return mAsyncVoiceMgr;
    }

    public GroupInfoManager getGroupInfoManager() {
        return mGroupInfoManager;
    }

    /**
     * Talk prompts are accepted and ignored.
     */
    @Override
    public void onTalkPrompt(MicroCallInterface microCallInterface, TalkPromptType talkPromptType) {
    }

    /**
     * Entry point for arbitrary kernel messages and for each element that
     * onReceivedTransientMessage unpacks. The message is analysed only when the peer id yields a
     * PeerInfo and is non-empty. Otherwise it is only logged, and no usage report is made.
     */
    @Override
    public void onArbitraryMessage(long index, String peerId, String title, long serverDispatchTimestamp) {
        PeerInfo peerInfo = PeerInfo.generatePeerInfo(peerId);
        TLog.d(TAG, "onArbitraryMessage from:[%s], peerInfo:[%s], content:[%s]", peerId, peerInfo, title);
        if (peerInfo != null && !TextUtils.isEmpty(peerId)) {
            analyzeArbitraryMessage(index, peerId, title, serverDispatchTimestamp);
        }
    }

    /**
     * Parses title as a JSON object and fills a MessageBundle from its senderId, uniqueId,
     * timestamp and expired fields. A missing expired becomes -1, and through optInt a missing
     * messageType becomes 0. A payload that is not JSON goes to MessageUsageCollector as a parse
     * failure and is handled no further.
     */
    private void analyzeArbitraryMessage(long index, String peerId, String title, long serverDispatchTimestamp) {
        JSONObject jsonContent = null;
        try {
            jsonContent = new JSONObject(title);
        } catch (JSONException e) {
            TLog.printStackTrace(e);
        }
        // jsonContent stays null only when the constructor above threw a JSONException.
        if (jsonContent == null) {
            MessageUsageCollector.onSDKParseBakerMessageFailed(index, peerId, title);
        } else {
            String messageContent = jsonContent.optString("messageContent");
            int messageType = jsonContent.optInt("messageType");
            MessageBundle messageBundle = new MessageBundle();
            messageBundle.peerId = peerId;
            // Defaults to UNRECV. The text branch and the generic branch below switch it to
            // RECVED, while async voice keeps UNRECV when it reaches the receiver proxy.
            messageBundle.transmissionStatus = WalkieTalkie.UNRECV;
            messageBundle.messageType = messageType;
            messageBundle.senderId = jsonContent.optString("senderId");
            messageBundle.messageUniqueId = jsonContent.optString("uniqueId");
            messageBundle.timestamp = jsonContent.optLong("timestamp");
            messageBundle.expired = jsonContent.optLong("expired", -1);
            // Receipt is recorded with the server dispatch timestamp before any handler runs.
            MessageUsageCollector.onSDKReceivedBakerMessage(peerId, messageBundle.messageUniqueId, messageBundle.messageType,
                    serverDispatchTimestamp);
            TLog.i(TAG, "analyzeArbitraryMessage: jsonContent=[%s]", jsonContent.toString());
            // A push-message operate field is handled in addition to the messageType dispatch
            // below, not in place of it. The same payload still reaches one of the three
            // receiver-proxy branches.
            if (jsonContent.has("operate")) {
                if ("push-message".equals(jsonContent.optString("operate"))) {
                    String msg = jsonContent.optString("content");
                    mStateDriver.onPushMessage(msg);
                }
            }
            // Plain text hands its text and options fields to the proxy, and async voice hands
            // messageContent and options. Every other type is wrapped in a Bundle under
            // messageContent and handed over as a generic message.
            if (messageType == WalkieTalkie.MESSAGE_TYPE_PLAIN_TEXT) {
                String text = jsonContent.optString("text");
                messageBundle.transmissionStatus = WalkieTalkie.RECVED;
                MessageManager.getInst().getReceiverProxy().handleReceivedTextMessage(messageBundle, text, jsonContent.optString("options"));
            } else if (messageType == WalkieTalkie.MESSAGE_TYPE_ASYNC_SOUND) {
                MessageManager.getInst().getReceiverProxy().handleReceivedAsyncVoiceMessage(messageBundle, messageContent, jsonContent.optString("options"));
            } else {
                messageBundle.contentBundle = new Bundle();
                messageBundle.transmissionStatus = WalkieTalkie.RECVED;
                messageBundle.contentBundle.putString("messageContent", messageContent);
                MessageManager.getInst().getReceiverProxy().handleReceivedMessage(messageBundle, false);
            }
        }
    }

    /**
     * Incoming micro calls are only logged here.
     */
    @Override
    public void onIncomingMicroCall(MicroCallInterface microCallInterface, Map<String, String> map) {
        TLog.d(TAG, "onIncomingMicroCall, microCallInterface = " + microCallInterface);
    }

    /**
     * Kernel creation results, here and in onKernelCreateSuccess, are forwarded to the state
     * driver only when a driver is present.
     */
    @Override
    public void onKernelCreateFailed() {
        TLog.i(TAG, "onKernelCreateFailed; ");
        if (mStateDriver != null) {
            mStateDriver.onKernelCreateFailed();
        }
    }

    @Override
    public void onKernelCreateSuccess() {
        TLog.i(TAG, "onKernelCreateSuccess ;");
        if (mStateDriver != null) {
            mStateDriver.onKernelCreateSuccess();
        }
    }

    /**
     * Forwards type, ring count, peer id, video flag and extra headers unchanged to
     * StateDriver.onIncomingCall.
     */
    @Override
    public void onInComingCall(int type, int ringCount, String peerId, boolean isVideo, String xHeaders) {
        TLog.i(TAG, "onIncomingCall; type = [%s]; cid = [%s];", type, ringCount);
        if (mStateDriver != null) {
            mStateDriver.onIncomingCall(type, ringCount, peerId, isVideo, xHeaders);
        }
    }

    @Override
    public void onInComingCallInfo(String phone) {
        TLog.i(TAG, "onIncomingCallInfo phone:" + phone);
        if (mStateDriver != null) {
            mStateDriver.onIncomingCallInfo(phone);
        }
    }

    @Override
    public void onCallQualityChange(int level, boolean isRemote) {
        TLog.i(TAG, "onCallQualityChange isBad: " + isRemote);
        if (mStateDriver != null) {
            mStateDriver.onCallQualityChange(level, isRemote);
        }
    }

    /**
     * Media, SIP and conference status codes pass through unchanged to
     * StateDriver.onCallStatusChanged. No state-machine transition happens here.
     */
    @Override
    public void onCallStateChange(int localMediaStatus, int sipStatus, int vconfStatus, String xHeaders) {
        TLog.d(TAG, "onCallStatusChanged; cid = [%s]; from = [%s]; to = [%s]; param =[%s];", localMediaStatus, sipStatus, vconfStatus, xHeaders);
        if (mStateDriver != null) {
            mStateDriver.onCallStatusChanged(localMediaStatus, sipStatus, vconfStatus, xHeaders);
        }
    }

    /**
     * Announces connectivity with a broadcast that carries ACTION_EXTRA_IS_ONLINE. Any exception
     * from obtaining the context or from sendBroadcast is printed and swallowed, so it does not
     * reach the caller.
     */
    @Override
    public void onOnlineStatusChanged(boolean isOnline) {
        TLog.d(TAG, "onOnlineStatusChanged, isOnline = " + isOnline);
        Intent intent = new Intent();
        intent.setAction(ACTION_ONLINE_STATE_CHANGE);
        intent.putExtra(ACTION_EXTRA_IS_ONLINE, isOnline);
        try {
            WalkieTalkie.getContext().sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ------------ group call -----------------

    @Override
    public void onNotifyTalker(GroupCallInterface groupCallInterface, String talkerId, long roomId, long sentenceId, boolean notifyWhenBusy) {
        // A null group or a null talker id ends the callback after an error log. Otherwise
        // everything from the first occurrence of the user suffix onward is cut from the talker
        // id, so the chat manager sees a bare user id. A missed chat for that user in the group is
        // recorded only when the notification has notifyWhenBusy set.
        String realTalkerId = talkerId;
        if (groupCallInterface == null || realTalkerId == null) {
            TLog.e(TAG, "onNotifyTalker, group = " + groupCallInterface + ", talkerId:" + talkerId + ", roomId:" + roomId + ", sentenceId:" + sentenceId + ", notifyWhenBusy:" + notifyWhenBusy);
            return;
        }
        if (realTalkerId.contains("@users.example")) {
            realTalkerId = realTalkerId.substring(0, realTalkerId.indexOf("@users.example"));
        }
        TLog.d(TAG, "onNotifyTalker, group = " + groupCallInterface + ", talkerId:" + talkerId + ", roomId:" + roomId + ", sentenceId:" + sentenceId + ", notifyWhenBusy:" + notifyWhenBusy);
        if (notifyWhenBusy) {
            mChatMessageManager.onChatMissed(groupCallInterface.getGroupId(), realTalkerId);
        }
    }

    /**
     * Micro-call errors are checked for null and then only logged. Unlike the group overload, they
     * are not forwarded to the state driver.
     */
    @Override
    public void onErrorReport(MicroCallInterface microCallInterface, ErrorCategory errorCategory, int orgErrCode, int pjsipModuleErrCode) {
        if (microCallInterface == null || errorCategory == null) {
            return;
        }
        TLog.i(TAG, "onErrorReport, microCallInterface = " + microCallInterface + ", category:" + errorCategory + ", orgErrorCode:" + orgErrCode + ", pjErrorCode:" + pjsipModuleErrCode);

    }

    /**
     * Group errors reach the state driver as audio errors on a peer-type-1 PeerInfo built from the
     * group id, the same peer type that every group callback here uses.
     */
    @Override
    public void onErrorReport(GroupCallInterface groupCallInterface, ErrorCategory errorCategory, int orgErrCode, int pjsipModuleErrCode) {
        if (groupCallInterface == null || errorCategory == null) {
            return;
        }
        TLog.i(TAG, "onErrorReport, group = " + groupCallInterface + ", category:" + errorCategory + ", orgErrorCode:" + orgErrCode + ", pjErrorCode:" + pjsipModuleErrCode);
        PeerInfo peerInfo = new PeerInfo(1, groupCallInterface.getGroupId());
        mStateDriver.onAudioErrorReport(peerInfo, errorCategory);
    }

    /**
     * Group raw requests are only logged. The interface and the type are both dereferenced for the
     * log line, so both must be non-null.
     */
    @Override
    public void onReceiveRawRequest(GroupCallInterface groupCallInterface, RawRequestType rawRequestType, String content) {
        TLog.d(TAG, String.format("onReceiveRawRequest.  peerId=[%s] type=[%s] content=[%s]", groupCallInterface.getGroupId(), rawRequestType.toString(), content));
    }

    /**
     * Talker info from the kernel is ignored.
     */
    @Override
    public void onReceiverTalkerInfo(String groupId, String talkerId, boolean needNotifyTalker) {
        // do nothing...
    }

    /**
     * This callback and the other group video, incoming video and watching video callbacks below
     * only log their ids and result code and pass them to the matching StateDriver method when a
     * driver is present.
     */
    @Override
    public void onVideoInGroupStart(String id) {
        TLog.i(TAG, "onVideoInGroupStart; to_id = " + id);
        if (mStateDriver != null) {
            mStateDriver.onVideoInGroupStart(id);
        }
    }

    @Override
    public void onVideoInGroupEnd(String id, int code) {
        TLog.i(TAG, "onVideoInGroupEnd; to_id = " + id + ", code = " + code);
        if (mStateDriver != null) {
            mStateDriver.onVideoInGroupEnd(id, code);
        }
    }

    @Override
    public void onInComingVideoStart(String recver, String sender) {
        TLog.i(TAG, "onInComingVideoStart; to_id = " + recver + ", member = " + sender);
        if (mStateDriver != null) {
            mStateDriver.onInComingVideoStart(recver, sender);
        }
    }

    @Override
    public void onInComingVideoEnd(String recver, String sender, int code) {
        TLog.i(TAG, "onInComingVideoEnd; to_id = " + recver + ", member = " + sender + ", code = " + code);
        if (mStateDriver != null) {
            mStateDriver.onInComingVideoEnd(recver, sender, code);
        }
    }

    @Override
    public void onWatchingVideoStart(String owner, String watcher) {
        TLog.i(TAG, "onWatchingVideoStart; to_id = " + owner + ", member = " + watcher);
        if (mStateDriver != null) {
            mStateDriver.onWatchingVideoStart(owner, watcher);
        }
    }

    @Override
    public void onWatchingVideoEnd(String owner, String watcher, int code) {
        TLog.i(TAG, "onWatchingVideoEnd; to_id = " + owner + ", member = " + watcher + ", code = " + code);
        if (mStateDriver != null) {
            mStateDriver.onWatchingVideoEnd(owner, watcher, code);
        }
    }

    // end

    @Override
    public void onBadPassword() {
        // A rejected password leads to unregistering through the state driver.
        TLog.d(TAG, "onBadPassword");
        mStateDriver.onUnregister();
    }

    /**
     * Unsupported-version notices are only logged.
     */
    @Override
    public void onUnsupportedVersion() {
        TLog.d(TAG, "onUnsupportedVersion");
    }


    /**
     * Adapts a micro-call talk change to the shared handler, using peer type 0 for the peer side.
     * The talker is the stored account user id when this side is TALKING and the peer side when it
     * is LISTENING. For idle or playing-sound the talker is null, and the chat manager receives
     * that null as the speaker.
     */
    @Override
    public void onTalkStateChange(MicroCallInterface microCallInterface, MicroCallTalkState prevState, MicroCallTalkState currentState, TalkResponseState talkResponseState) {
        if (microCallInterface == null) {
            return;
        }

        PeerInfo peerInfo = new PeerInfo(0, microCallInterface.getPeersideId());
        String talkerId = null;
        if (currentState == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING) {
            talkerId = PrefEssentialUtil.getKeyString("account_user_id", "");
        } else if (currentState == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
            talkerId = peerInfo.peerId;
        }
        onTalkStateChange(peerInfo, prevState, currentState, talkResponseState, talkerId);
    }

    /**
     * Micro-call recordings use the peer side id both as the conversation and as the talker.
     * isMine is passed on as isLocal, so the shared handler can replace the talker with the host
     * user.
     */
    @Override
    public void onRecordSoundCallback(MicroCallInterface microCallInterface, byte[] soundStream, long startTime, long duration, boolean isUnread, boolean isMine, long roomId, long sentenceId, boolean isGoodQuality) {
        if (microCallInterface == null) {
            return;
        }

        PeerInfo peerInfo = new PeerInfo(0, microCallInterface.getPeersideId());
        onRecordSoundCallback(peerInfo, peerInfo.peerId, soundStream, startTime, duration, isUnread, isMine, roomId, sentenceId, isGoodQuality);
    }

    /**
     * Group recordings keep the talker id that the kernel supplied and use the group id as a
     * peer-type-1 conversation.
     */
    @Override
    public void onRecordSoundCallback(GroupCallInterface groupCallInterface, String peerId, byte[] soundStream, long startTime, long duration, boolean isUnread, boolean isLocal, long roomId, long sentenceId, boolean isGoodQuality) {
        if (groupCallInterface == null) {
            return;
        }
        PeerInfo peerInfo = new PeerInfo(1, groupCallInterface.getGroupId());
        onRecordSoundCallback(peerInfo, peerId, soundStream, startTime, duration, isUnread, isLocal, roomId, sentenceId, isGoodQuality);
    }

    /**
     * Stores a recorded sentence at most once and then reports it. A local recording is attributed
     * to the host account and never counts as unread. The sentence is skipped when its arguments
     * are empty, when no MicroCallManager exists, when the peer's chat table is missing, or when a
     * row with the same group, room and sentence ids already exists.
     */
    private void onRecordSoundCallback(PeerInfo peerInfo, String talkerId, byte[] soundStream, long startTime, long duration, boolean isUnread, boolean isLocal, long roomId, long sentenceId, boolean isGoodQuality) {
        if (isLocal) {
            talkerId = PrefEssentialUtil.getKeyString("account_user_id", "");
            isUnread = false;
        }
        TLog.d(TAG, String.format("onRecordSoundCallback: peerInfo = [%s], talkerId = [%s], startTime = [%s], duration = [%s], isMine = [%s], roomId = [%s], sentenceId = [%s]",
                peerInfo, talkerId, startTime, duration, isLocal, roomId, sentenceId));

        // This check runs after the local rewrite above, so a local recording passes it whenever
        // an account user id is stored, even if the kernel gave no talker.
        if (peerInfo == null || TextUtils.isEmpty(talkerId) || soundStream == null || soundStream.length == 0) {
            TLog.w(TAG, "onRecordSoundCallback: invalid argument, return");
            return;
        }
        if (MicroCallManager.getInstance() == null) {
            return;
        }
        // The chat table must already exist for this peer. A recording for a conversation without
        // a table ends here.
        if (!ChatMessageSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).isTableExist(ChatMessageSqlUtil.getTableName(peerInfo.peerId))) {
            return;
        }
        // Lookup key for the stored sentence. The peer id goes under groupId for micro and group
        // peers alike, and the room and sentence ids are decimal strings; for example, roomId 12
        // becomes "12".
        Map<String, String> props = new HashMap<>();
        props.put("groupId", peerInfo.peerId);
        props.put("roomId", roomId + "");
        props.put("sentenceId", sentenceId + "");

        List<ChatMessageInfo> metaInfoList = ChatMessageSqlUtil
                .getInstance(MicroCallManager.getInstance().getCurrentDBName())
                .findByProps(props,
                        ChatMessageSqlUtil.getTableName(peerInfo.peerId));
        ChatMessageInfo metaInfo = null;
        if (metaInfoList != null && metaInfoList.size() > 0) {
            metaInfo = metaInfoList.get(0);
        }
        // An existing row means this sentence was delivered before, so nothing is saved, stored or
        // reported a second time.
        if (metaInfo != null) {
            TLog.w(TAG, "onRecordSoundCallback: record sound has been serialized already");
            return;
        }
        // The bytes are written to a file first. The local-audio-recorded trigger fires even when
        // no path comes back, but the chat entry is updated only when the path is non-empty.
        String savedFilePath = mPlaybackAudioManager.handleRecordedAudioBytes(peerInfo, roomId, sentenceId, soundStream, startTime);
        mStateDriver.triggerLocalAudioRecorded(peerInfo);
        if (!TextUtils.isEmpty(savedFilePath)) {
            mChatMessageManager.onPlaybackAudioUpdated(peerInfo.peerId, talkerId, savedFilePath, isUnread, startTime, duration, roomId, sentenceId);
            TLog.i(getClass().getSimpleName(), "onPlaybackAudioUpdated: ");
        }
        TLog.e(TAG, "onRecordSoundCallback");
        // Whatever the save result, the talker's status becomes TALK_FINISHED. The quality flag
        // and the duration then go to the async voice manager, keyed by talker, room and sentence.
        mChatMessageManager.onUserTalkStatusChanged(peerInfo.peerId, talkerId, ChatMessageTalkStatus.TALK_FINISHED);
        mAsyncVoiceMgr.onReceivedRecordByteQualityInfo(talkerId, roomId, sentenceId, isGoodQuality, duration);
    }

    /**
     * Both overloads map the kernel object to a PeerInfo and share the handler below: peer type 0
     * for the micro-call peer and type 1 for a group.
     */
    @Override
    public void onNeedAdditionalOfflineVoice(MicroCallInterface microCallInterface, long roomId, long sentenceId, boolean uploadFile) {
        if (microCallInterface == null) {
            return;
        }

        PeerInfo peerInfo = new PeerInfo(0, microCallInterface.getPeersideId());
        onNeedAdditionalOfflineVoice(peerInfo, roomId, sentenceId, uploadFile);
    }

    @Override
    public void onNeedAdditionalOfflineVoice(GroupCallInterface groupCallInterface, long roomId, long sentenceId, boolean uploadFile) {
        if (groupCallInterface == null) {
            return;
        }

        PeerInfo peerInfo = new PeerInfo(1, groupCallInterface.getGroupId());
        onNeedAdditionalOfflineVoice(peerInfo, roomId, sentenceId, uploadFile);
    }

    /**
     * Resends a stored sentence as a high-quality async voice message. The row for this peer, room
     * and sentence must exist. Its async content supplies the duration and the local file path,
     * and the row supplies the sender, timestamp, room, sentence and message index. When
     * uploadFile is requested, the path must be non-empty or nothing is sent.
     */
    private void onNeedAdditionalOfflineVoice(PeerInfo peerInfo, long roomId, long sentenceId, boolean uploadFile) {
        TLog.d(TAG, String.format("onNeedAdditionalOfflineVoice: peerInfo = [%s], roomId = [%d], sentenceId = [%d], needUpload = [%s]",
                peerInfo, roomId, sentenceId, uploadFile));
        if (MicroCallManager.getInstance() == null ||
                !ChatMessageSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).isTableExist(ChatMessageSqlUtil.getTableName(peerInfo.peerId))) {
            return;
        }

        Map<String, String> props = new HashMap<>();
        props.put("groupId", peerInfo.peerId);
        props.put("roomId", roomId + "");
        props.put("sentenceId", sentenceId + "");

        List<ChatMessageInfo> metaInfoList = ChatMessageSqlUtil
                .getInstance(MicroCallManager.getInstance().getCurrentDBName())
                .findByProps(props,
                        ChatMessageSqlUtil.getTableName(peerInfo.peerId));
        ChatMessageInfo metaInfo = null;
        if (metaInfoList != null && metaInfoList.size() > 0) {
            metaInfo = metaInfoList.get(0);
        }
        if (metaInfo == null) {
            TLog.w(TAG, "onNeedAdditionalOfflineVoice: metaInfo is null");
            return;
        }

        MessageContentAsyncVoice messageContent = new MessageContentAsyncVoice(metaInfo.getAsyncMessageContent());
        AsyncVoiceInfo asyncVoiceInfo = new AsyncVoiceInfo(
                metaInfo.getSenderId(),
                metaInfo.getTimestamp(),
                messageContent.audioDuration,
                metaInfo.getRoomId(),
                metaInfo.getSentenceId(),
                metaInfo.getMessageIndex(),
                false,
                true);

        // Without an upload the path may be empty and is still copied onto the info; only the
        // upload case requires a non-empty path.
        if (uploadFile && TextUtils.isEmpty(messageContent.audioFilePath)) {
            TLog.e(TAG, "onNeedAdditionalOfflineVoice: metaInfo local audio file path is null");
            return;
        }

        asyncVoiceInfo.setAudioFilePath(messageContent.audioFilePath);
        mAsyncVoiceMgr.sendHighQualityVoiceMessage(peerInfo.peerId, asyncVoiceInfo, uploadFile);
    }

    /**
     * Screens an offline voice notice. The conversation id and the owner id must both yield a
     * PeerInfo, and a group voice is rejected when the group info manager does not know the group.
     * Room and sentence ids that are both 0, or a group whose interface reports isSilent, mark the
     * voice anonymous. Only non-anonymous voices are checked against the chat table, and one
     * already stored with the same room and sentence returns early.
     */
    @Override
    public void onOfflineVoice(final String peerId, final String owner, final String path, final long timestamp,
                               final int duration, final long roomId, final long sentenceId, final int senderRole) {
        TLog.d(TAG, String.format("onOfflineVoice peerId:[%s], owner:[%s], pullUrl:[%s], timestamp:[%d], duration:[%d],"
                        + " roomId:[%d], sentenceId:[%d], senderRole:[%d]",
                peerId, owner, path, timestamp, duration, roomId, sentenceId, senderRole));
        PeerInfo peerInfo = PeerInfo.generatePeerInfo(peerId);
        PeerInfo ownerInfo = PeerInfo.generatePeerInfo(owner);
        if (peerInfo == null || ownerInfo == null) {
            return;
        }
        Log.d(TAG, "onOfflineVoice: " + peerInfo.peerId);
        if (peerInfo.peerType == 1 &&
                StateEngine.getInst().getGroupInfoManager() != null &&
                !StateEngine.getInst().getGroupInfoManager().existsAndesGroup(peerId)) {
            TLog.d(TAG, "do not exist andes group, reject offline voice");
            return;
        }
        boolean isAnonymity = false;
        // For example, roomId 0 with sentenceId 5 is not anonymous; only both being 0 is.
        if (roomId == 0 && sentenceId == 0) {
            isAnonymity = true;
        }
        if (peerInfo.peerType == 1) {
            GroupCallInterface groupCallInterface = MicroCallActionManager.getInst().getGroupCallInterface(peerInfo.peerId);
            if (groupCallInterface != null && groupCallInterface.isSilent()) {
                isAnonymity = true;
            }
        }
        // A missing MicroCallManager skips the duplicate check instead of ending the callback.
        if (!isAnonymity && MicroCallManager.getInstance() != null) {
            String dbName = MicroCallManager.getInstance().getCurrentDBName();
            Map<String, String> props = new HashMap<>();
            props.put("roomId", roomId + "");
            props.put("sentenceId", sentenceId + "");
            props.put("groupId", peerId);
            List<ChatMessageInfo> chatMessageInfoList = ChatMessageSqlUtil.getInstance(dbName).findByProps(props,
                    ChatMessageSqlUtil.getTableName(peerId));
            if (chatMessageInfoList != null && chatMessageInfoList.size() > 0) {
                ChatMessageInfo chatMessageInfo = chatMessageInfoList.get(0);
                if (chatMessageInfo != null) {
                    return;
                }
            }

        }

        AsyncVoiceInfo asyncVoiceInfo = new AsyncVoiceInfo(ownerInfo.peerId, timestamp, duration, roomId, sentenceId, null);
        asyncVoiceInfo.pullUrl = path;
    }

    /**
     * True while no asynchronous recording is in progress. onRecordStatus clears it on status 0
     * and sets it on any other accepted status, and updateRecordState lets other code override it.
     */
    private boolean isRecordEnd = true;

    /**
     * Drives the async voice recording flow for the peer named in callbackParam. Status 0 starts
     * recording with a quick vibration, and status 1 ends it with result -1 and sends nothing. Any
     * other status ends it with result 0 and sends the recorded stream as an async voice stamped
     * with the current time. Statuses 2 and 4 are rejected unless the duration is positive and the
     * stream non-empty.
     */
    @Override
    public void onRecordStatus(int status, String callbackParam, final int duration, final byte[] stream) {
        TLog.d(TAG, "onRecordStatus: status=[%d], userData=[%s], duration=[%d], stream.length=[%d]", status, callbackParam, duration,
                stream == null ? null : stream.length);
        PeerInfo peerInfo = PeerInfo.generatePeerInfo(callbackParam);
        if (peerInfo == null ||
                ((status == 4 || status == 2) &&
                        (duration <= 0 || stream == null || stream.length == 0))) {
            TLog.w(TAG, "onRecordStatus: arguments invalid, return!!!");
            return;
        }

        // The status-change trigger fires before the per-status work and the record-updated
        // trigger fires after it, so listeners see both for every accepted status.
        mStateDriver.triggerAsyncRecordStatusChange(peerInfo, status);
        final int retCode;
        final String hostUserId = PrefEssentialUtil.getKeyString("account_user_id", "");
        if (status == 0) {
            VibrateManager.getInst().startVibrate(VibrateManager.VibrateType.QUICK_VIBRATE);
            isRecordEnd = false;
            mStateDriver.onBeginRecordSound(peerInfo.peerId);
        } else if (status == 1) {
            isRecordEnd = true;
            mStateDriver.onEndRecordSound(peerInfo.peerId, -1);
        } else {
            isRecordEnd = true;
            long generateTimestamp = System.currentTimeMillis();
            // A locally recorded async voice uses room and sentence ids of 0, both here and in the
            // sendAsyncVoice call below.
            AsyncVoiceInfo asyncVoiceInfo = new AsyncVoiceInfo(hostUserId, generateTimestamp, duration, 0, 0, "sending");
            asyncVoiceInfo.senderRole = 0;
            asyncVoiceInfo.audioBytes = stream;
            // Status is never 1 in this branch, so retCode evaluates to 0 and the driver sees a
            // successful end.
            retCode = (status == 1) ? -1 : 0;
            mStateDriver.onEndRecordSound(peerInfo.peerId, retCode);
            MessageManager.getInst().sendAsyncVoice(peerInfo.peerId, 0, 0, stream, duration, generateTimestamp);
        }
        TLog.d(TAG, "onRecordStatus : status=[%d]", status);
        // The talk status is keyed by the raw callbackParam rather than by peerInfo.peerId. The
        // host user becomes TALKING_ASYNC on status 0 and TALK_FINISHED on every other status.
        mChatMessageManager.onUserTalkStatusChanged(callbackParam, hostUserId,
                status == 0 ? ChatMessageTalkStatus.TALKING_ASYNC : ChatMessageTalkStatus.TALK_FINISHED);
        mStateDriver.triggerAsyncRecordUpdated(peerInfo, true);
    }

    /**
     * Answering first runs the idle transition with no response state. That moves a ringtone, a
     * local playback or a vacant state to VACANT, and ends a talk or listen only if this peer
     * started it. The driver is then told the user picked up.
     */
    @Override
    public void onUserAnswer(final String peerId) {
        TLog.d(TAG, "onUserAnswer, userId = " + peerId);
        PeerInfo peerInfo = PeerInfo.generatePeerInfo(peerId);
        if (peerInfo == null) {
            TLog.e(TAG, "peerInfo == null !! return");
            return;
        }
        kernelEventEnterIdle(peerInfo, null);
        mStateDriver.triggerUserPickupIncoming(peerInfo);
    }

    /**
     * Hangup and a declined group invite share one sequence. First the driver learns that the chat
     * was quit. Then the disconnect event ends any talk, listen, ringtone or matching playback
     * that is tied to this peer.
     */
    @Override
    public void onUserHangup(String peerId) {
        TLog.d(TAG, "onUserHangup, userId = " + peerId);
        PeerInfo peerInfo = PeerInfo.generatePeerInfo(peerId);
        mStateDriver.triggerQuitChat(peerInfo);
        kernelEventDisconnectChat(peerInfo);
    }

    @Override
    public void onUserDeclineGroupInvite(String peerId) {
        TLog.d(TAG, "onUserDeclineGroupInvite, groupId = " + peerId);
        PeerInfo peerInfo = new PeerInfo(1, peerId);
        mStateDriver.triggerQuitChat(peerInfo);
        kernelEventDisconnectChat(peerInfo);
    }

    /**
     * Joining a group runs only the idle transition for the group peer, with no driver notice of
     * its own.
     */
    @Override
    public void onUserJoinGroup(String peerId) {
        TLog.d(TAG, "onUserJoinGroup, groupId = " + peerId);
        PeerInfo peerInfo = new PeerInfo(1, peerId);
        kernelEventEnterIdle(peerInfo, null);
    }

    /**
     * An empty group id is ignored. Otherwise the driver first gets a quit for the conversation
     * and then a removed-from-group notice, and the talk state machine is left untouched.
     */
    @Override
    public void onUserQuitGroup(final String peerId, MicroCallTalkState microCallTalkState) {
        TLog.d(TAG, "onUserQuitGroup, groupId = " + peerId);
        if (!TextUtils.isEmpty(peerId)) {
            PeerInfo peerInfo = PeerInfo.generatePeerInfo(peerId);
            if (peerInfo == null) {
                TLog.e(TAG, "peerInfo == null !! return");
                return;
            }

            mStateDriver.triggerQuitChat(peerInfo);

            mStateDriver.onRemovedFromGroup(peerId);
        }
    }

    // --------------------------- state machine ----------------------------------------------

    public UserEndState getCurrentState() {
        return mCurrentState;
    }


    /**
     * Call-state changes are only logged; the state machine follows talk states instead.
     */
    @Override
    public void onMicroCallStateChange(MicroCallInterface microCallInterface, MicroCallState prevState, MicroCallState currState) {
        if (microCallInterface != null) {
            TLog.d(TAG, "onMicroCallStateChange, microCallInterface = " + microCallInterface + ", preState = " + prevState + ", currentState = " + currState);
        }
    }

    /**
     * Shared handler for micro-call and group talk changes. It maps the new kernel talk state to a
     * state-machine event: listen, talk, idle or playing sound. It then reports the talker to the
     * chat manager as TALKING_ONLINE while listening or talking, and as TALK_FINISHED otherwise.
     * For idle, the driver is told the talk went idle after the state machine has already moved.
     */
    private void onTalkStateChange(final PeerInfo peerInfo, MicroCallTalkState prevTalkState, MicroCallTalkState currTalkState, TalkResponseState talkResponseState, String talkerId) {
        TLog.d(TAG, "onTalkStateChange, peerInfo = " + peerInfo + ", prevState = " + prevTalkState + ", currentState = " + currTalkState + ", talkResponseState = " + talkResponseState + ", speaker = " + talkerId);

        if (currTalkState == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
            kernelEventStartListen(peerInfo);
        } else if (currTalkState == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING) {
            kernelEventStartTalk(peerInfo);
        } else if (currTalkState == MicroCallTalkState.MICROCALL_TALK_STATE_IDLE) {
            kernelEventEnterIdle(peerInfo, talkResponseState);
            mStateDriver.triggerEnterTalkIdle(peerInfo);
        } else if (currTalkState == MicroCallTalkState.MICRO_CALL_TALK_STATE_PLAYING_SOUND) {
            kernelEventEnterPlayingSound(peerInfo);
        }

        boolean isListeningOrTalking = false;
        if (currTalkState == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING
                || currTalkState == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING) {
            isListeningOrTalking = true;
        }
        TLog.d(TAG, "onTalkStateChange currentState=[%s], isListeningOrTalking=[%b]", currTalkState, isListeningOrTalking);
        mChatMessageManager.onUserTalkStatusChanged(peerInfo.peerId, talkerId, isListeningOrTalking ? ChatMessageTalkStatus.TALKING_ONLINE : ChatMessageTalkStatus.TALK_FINISHED);
    }


    /**
     * A local playback in progress is stopped before this side takes the floor. changeToState then
     * moves to TALKING; if the state is still PLAYING_LOCAL_AUDIO at that point, its leave hook
     * first releases focus and reports the stop.
     */
    private void kernelEventStartTalk(PeerInfo peerInfo) {
        TLog.d(TAG, "kernelEventStartTalk, peerInfo = " + peerInfo);

        if (mCurrentState == UserEndState.PLAYING_LOCAL_AUDIO) {
            onLocalAudioPlayFailed(mLocalAudioPlayer.getCurrentPlayingAudio());
        }
        changeToState(UserEndState.TALKING, peerInfo);
    }

    /**
     * Same as starting to talk, but the target is LISTENING. Moving from TALKING to LISTENING
     * skips the talking leave hook, so audio focus is kept across the switch.
     */
    private void kernelEventStartListen(PeerInfo peerInfo) {
        TLog.d(TAG, "kernelEventStartListen, peerInfo = " + peerInfo);
        if (mCurrentState == UserEndState.PLAYING_LOCAL_AUDIO) {
            onLocalAudioPlayFailed(mLocalAudioPlayer.getCurrentPlayingAudio());
        }
        changeToState(UserEndState.LISTENING, peerInfo);
    }

    /**
     * Talking or listening is ended only when this peer started it, and a ringtone only when this
     * peer triggered it. Any other state releases audio focus. A release timeout adds a quick
     * vibration. Finally every state other than talking or listening is forced to VACANT, so a
     * talk or listen started by another peer survives, while a local-playback state is left
     * through its leave hook.
     */
    private void kernelEventEnterIdle(PeerInfo peerInfo, TalkResponseState talkResponseState) {
        TLog.d(TAG, "kernelEventEnterIdle, peerInfo = " + peerInfo + ", mCurrentState = " + mCurrentState);

        if (mCurrentState == UserEndState.TALKING || mCurrentState == UserEndState.LISTENING) {
            onListenOrTalkEnd(peerInfo, talkResponseState);
        } else if (mCurrentState == UserEndState.PLAYING_RINGTONE) {
            if (mCurrentStateTrigger.isEqualToCurrentStateTrigger(peerInfo, UserEndState.PLAYING_RINGTONE)) {
                changeToState(UserEndState.VACANT, peerInfo);
            }
        } else {
            // Runs for every state other than talking, listening or ringtone, such as VACANT or
            // PLAYING_LOCAL_AUDIO, without checking whether focus is held.
            toggleAudioMode(false);
        }
        if (talkResponseState != null) {
            switch (talkResponseState) {
                case TALK_RESPONSE_RELEASE_STATE_TIMEOUT:
                    VibrateManager.getInst().startVibrate(VibrateManager.VibrateType.QUICK_VIBRATE);
                    break;
                default:
                    break;
            }
        }
        // change state to VACANT
        if (mCurrentState != UserEndState.TALKING && mCurrentState != UserEndState.LISTENING) {
            // Example: a ringtone triggered by peer A receives an idle from peer B. The ringtone
            // branch above changes nothing, but this step still moves to VACANT. The ringtone
            // hooks are empty, so only the trigger is cleared.
            changeToState(UserEndState.VACANT, peerInfo);
        }
    }

    /**
     * The kernel playing a sound takes audio focus without any state transition. When the previous
     * state was VACANT, a later idle event releases that focus through its fallback branch.
     */
    private void kernelEventEnterPlayingSound(PeerInfo peerInfo) {
        TLog.d(TAG, "kernelEventEnterPlayingSound, peerInfo = " + peerInfo);
        // do not change state to PLAYING_SOUND
        toggleAudioMode(true);
    }

    /**
     * Disconnect without a specific disconnected state, reported as not being the caller.
     */
    private void kernelEventDisconnectChat(PeerInfo peerInfo) {
        kernelEventDisconnectChat(peerInfo, null, false);
    }

    /**
     * Tears down what this peer holds. A talk or listen goes through onListenOrTalkEnd, and a
     * ringtone ends when this peer triggered it. A local playback stops only when it is a
     * PLAYBACK_SEQUENCE whose voiceId equals the peer id; other local audio keeps playing. The
     * beep hint runs last in every case.
     */
    private void kernelEventDisconnectChat(PeerInfo peerInfo, MicroCallDisconnectedState disconnectedState, boolean isCaller) {
        TLog.d(TAG, "kernelEventDisconnectChat, peerInfo = " + peerInfo + ", disconnectedState = " + disconnectedState
                + ", isCaller = " + isCaller + ", mCurrentState = " + mCurrentState);

        if (mCurrentState == UserEndState.TALKING || mCurrentState == UserEndState.LISTENING) {
            onListenOrTalkEnd(peerInfo, null);
        } else if (mCurrentState == UserEndState.PLAYING_LOCAL_AUDIO) {
            LocalAudioInfo localAudioInfo = mLocalAudioPlayer.getCurrentPlayingAudio();
            if (localAudioInfo != null
                    && localAudioInfo.localAudioType == LocalAudioType.PLAYBACK_SEQUENCE
                    && TextUtils.equals(localAudioInfo.voiceId, peerInfo.peerId)) {
                onLocalAudioPlayFailed(localAudioInfo);
            }
        } else if (mCurrentState == UserEndState.PLAYING_RINGTONE) {
            if (mCurrentStateTrigger.isEqualToCurrentStateTrigger(peerInfo, UserEndState.PLAYING_RINGTONE)) {
                changeToState(UserEndState.VACANT, peerInfo);
            }
        }

        doPlayDisconnectBeepHint(peerInfo, disconnectedState, isCaller);
    }

    /**
     * Only logs; this method plays no beep.
     */
    private void doPlayDisconnectBeepHint(PeerInfo peerInfo, MicroCallDisconnectedState disconnectedState, boolean isCaller) {
        TLog.i(TAG, "doPlayDisconnectBeepHint");
    }

    /**
     * Moves to VACANT only when the ending peer is the one recorded as the trigger of the current
     * TALKING or LISTENING state. Example: peer A is talking when peer B's idle arrives. The
     * trigger comparison fails, the empty ringtone-leave hook runs, and the state stays TALKING
     * for A.
     */
    private void onListenOrTalkEnd(PeerInfo peerInfo, TalkResponseState talkResponseState) {
        TLog.d(TAG, "onListenOrTalkEnd, peerInfo = " + peerInfo + ", mCurrentState = " + mCurrentState);

        if (mCurrentState == UserEndState.LISTENING || mCurrentState == UserEndState.TALKING) {
            if (mCurrentState == UserEndState.TALKING) {
                if (mCurrentStateTrigger.isEqualToCurrentStateTrigger(peerInfo, UserEndState.TALKING)) {
                    changeToState(UserEndState.VACANT, peerInfo);
                } else {
                    onLeaveStatePlayingRingtone();
                }
            } else if (mCurrentState == UserEndState.LISTENING) {
                if (mCurrentStateTrigger.isEqualToCurrentStateTrigger(peerInfo, UserEndState.LISTENING)) {
                    changeToState(UserEndState.VACANT, peerInfo);
                } else {
                    onLeaveStatePlayingRingtone();
                }
            }
        }
    }

    /**
     * From VACANT, local playback or an existing ringtone, an invite moves to PLAYING_RINGTONE.
     * For playback that runs the local-audio leave hook; for a ringtone it only records this peer
     * as the new trigger. During a talk or listen, only a ring vibration is given.
     */
    private void kernelEventInviteToChat(PeerInfo peerInfo) {
        TLog.d(TAG, "kernelEventInviteToChat, peerInfo = " + peerInfo);

        if (mCurrentState == UserEndState.VACANT || mCurrentState == UserEndState.PLAYING_LOCAL_AUDIO || mCurrentState == UserEndState.PLAYING_RINGTONE) {
            changeToState(UserEndState.PLAYING_RINGTONE, peerInfo);
        } else if (mCurrentState == UserEndState.LISTENING || mCurrentState == UserEndState.TALKING) {
            // vibrate as a hint
            VibrateManager.getInst().startVibrate(VibrateManager.VibrateType.RING);
        }
    }

    /**
     * Local playback may start only from VACANT or a ringtone. During a talk or listen, the driver
     * is told the playback failed and the player is stopped. When the state is already
     * PLAYING_LOCAL_AUDIO nothing changes, so the enter hook, the focus request and the start
     * trigger are not repeated.
     */
    private void eventPlayLocalAudioStart(LocalAudioInfo localAudioInfo) {
        TLog.i(TAG, "eventPlayLocalAudioStart: localAudioInfo = " + localAudioInfo + ", mCurrentState = " + mCurrentState);

        if (mCurrentState == UserEndState.VACANT || mCurrentState == UserEndState.PLAYING_RINGTONE) {
            // The peer may be null here: PLAYING_LOCAL_AUDIO clears the trigger, and neither the
            // ringtone leave hook nor the local-audio enter hook reads a peer.
            changeToState(UserEndState.PLAYING_LOCAL_AUDIO, null);
        } else if (mCurrentState == UserEndState.TALKING || mCurrentState == UserEndState.LISTENING) {
            // cancel playing local audio task
            // trigger listener
            mStateDriver.triggerLocalAudioPlayFailed(localAudioInfo);
            onLocalAudioPlayFailed(localAudioInfo);
        }
    }

    /**
     * Only a stop that arrives in PLAYING_LOCAL_AUDIO returns to VACANT. A completion that arrives
     * after a talk or listen has taken over changes nothing.
     */
    private void eventPlayLocalAudioStop(LocalAudioInfo localAudioInfo) {
        TLog.d(TAG, "eventPlayLocalAudioStop: localAudioInfo = " + localAudioInfo);

        if (mCurrentState == UserEndState.PLAYING_LOCAL_AUDIO) {
            changeToState(UserEndState.VACANT, null);
        }
    }

    /**
     * Re-entering the current state only replaces the trigger. Otherwise the old state's leave
     * hook runs, the field is updated, and the new state's enter hook runs. The trigger is then
     * cleared for VACANT and PLAYING_LOCAL_AUDIO and set to this peer for every other state.
     * peerInfo must be non-null when leaving TALKING or LISTENING or when entering
     * PLAYING_RINGTONE, because those hooks read its peerId.
     */
    public void changeToState(UserEndState endState, PeerInfo peerInfo) {
        TLog.i(TAG, "changeToState: state = " + endState + ", mCurrentState = " + mCurrentState + ", triggerInfo = " + peerInfo);

        if (endState == mCurrentState) {
            mCurrentStateTrigger.setCurrentStateTrigger(peerInfo, endState);
            return;
        }
        switch (mCurrentState) {
            case PLAYING_RINGTONE:
                onLeaveStatePlayingRingtone();
                break;
            case PLAYING_LOCAL_AUDIO:
                onLeaveStatePlayingLocalAudio();
                break;
            case LISTENING:
                // A switch between LISTENING and TALKING skips the leave hook, so focus is not
                // released and no end-listen or end-talk trigger fires between the two; only the
                // enter hook of the new state runs.
                if (endState != UserEndState.TALKING) { // Not going from Listening to Talking
                    onLeaveStateListening(peerInfo.peerId);
                }
                break;
            case TALKING:
                if (endState != UserEndState.LISTENING) { // Not going from Talking to Listening
                    onLeaveStateTalking(peerInfo.peerId);
                }
                break;
            default:
                break;
        }

        // The field is updated before the enter hook, so anything the enter triggers call back
        // reads the new state through getCurrentState.
        mCurrentState = endState;
        switch (endState) {
            case PLAYING_RINGTONE:
                onEnterStatePlayingRingtone(peerInfo.peerId);
                break;
            case PLAYING_LOCAL_AUDIO:
                onEnterStatePlayingLocalAudio();
                break;
            case LISTENING:
                onEnterStateListening(peerInfo);
                break;
            case TALKING:
                onEnterStateTalking(peerInfo);
                break;
            default:
                break;
        }

        // Example: entering TALKING for group G stores the pair (G, TALKING), which lets a later
        // idle from G end it. Entering VACANT clears the pair, so no peer matches until the next
        // transition.
        if (endState == UserEndState.VACANT || endState == UserEndState.PLAYING_LOCAL_AUDIO) {
            mCurrentStateTrigger.clearCurrentStateTrigger();
        } else {
            mCurrentStateTrigger.setCurrentStateTrigger(peerInfo, endState);
        }
    }

    /**
     * The talk and listen enter hooks each request audio focus and then notify the driver with the
     * full peer; the listen hook below mirrors this one.
     */
    private void onEnterStateTalking(PeerInfo peerInfo) {
        TLog.d(TAG, "onEnterStateTalking: peerInfo = " + peerInfo);
        toggleAudioMode(true);

        mStateDriver.triggerStartTalk(peerInfo);
    }

    private void onEnterStateListening(PeerInfo peerInfo) {
        TLog.d(TAG, "onEnterStateListening: peerInfo = " + peerInfo);
        toggleAudioMode(true);

        mStateDriver.triggerStartListen(peerInfo);
    }

    private void onEnterStatePlayingRingtone(final String chatId) {
        // do nothing..
    }

    /**
     * Focus is requested before the driver is told which item the player is currently playing.
     */
    private void onEnterStatePlayingLocalAudio() {
        toggleAudioMode(true);
        mStateDriver.triggerLocalAudioPlayStart(mLocalAudioPlayer.getCurrentPlayingAudio());
    }

    /**
     * The talk and listen leave hooks release focus before telling the driver, and they pass only
     * the chat id.
     */
    private void onLeaveStateTalking(final String chatId) {
        toggleAudioMode(false);
        mStateDriver.triggerEndTalk(chatId);
    }

    private void onLeaveStateListening(final String chatId) {
        toggleAudioMode(false);
        mStateDriver.triggerEndListen(chatId);
    }

    /**
     * Leaving the ringtone has no side effect. onListenOrTalkEnd also calls it for a talk or
     * listen owned by another peer, which leaves the state as it is.
     */
    private void onLeaveStatePlayingRingtone() {

    }

    /**
     * Releases focus and reports the player's current item as stopped.
     */
    private void onLeaveStatePlayingLocalAudio() {
        toggleAudioMode(false);
        mStateDriver.triggerLocalAudioPlayStop(mLocalAudioPlayer.getCurrentPlayingAudio());
    }

    /**
     * Every audio focus change in this class goes through here, with the same argument 1 for both
     * request and release.
     */
    private void toggleAudioMode(boolean enterTalkingOrListeningMode) {
        TLog.d("CHAT", "toggleAudioMode = " + enterTalkingOrListeningMode);
        if (enterTalkingOrListeningMode) {
            AudioUtils.requestAudioFocus(1);
        } else {
            AudioUtils.releaseAudioFocus(1);
        }
    }

    // ---------------------------------------- BEGIN ILocalAudioPlayListener implementation -------------------------
    @Override
    public void onLocalAudioPlayStart(LocalAudioInfo localAudioInfo) {
        // The state event runs before the driver is notified, and the begin notice is sent even
        // when the state event refused the start during a talk or listen. A voiceId of
        // "local_sound_tag" separates local sounds, reported by voicePath, from other playback,
        // reported by voiceId. voiceId must be non-null.
        if (localAudioInfo != null) {
            TLog.d(TAG, "onLocalAudioPlayStart: localAudioInfo = " + localAudioInfo);
            eventPlayLocalAudioStart(localAudioInfo);
            if (localAudioInfo.voiceId.equals("local_sound_tag")) {
                mStateDriver.onBeginPlayLocalSound(localAudioInfo.voicePath);
            } else {
                mStateDriver.onBeginPlaybackSound(localAudioInfo.voiceId);
            }
        }
    }

    @Override
    public void onLocalAudioPlayCompleted(LocalAudioInfo localAudioInfo) {
        // Mirrors the start callback. The state machine returns to VACANT if it was playing local
        // audio, and the driver then receives the end event keyed the same way as the begin event.
        if (localAudioInfo != null) {
            TLog.d(TAG, "onLocalAudioPlayCompleted: localAudioInfo = " + localAudioInfo);
            eventPlayLocalAudioStop(localAudioInfo);
            if (localAudioInfo.voiceId.equals("local_sound_tag")) {
                mStateDriver.onEndPlayLocalSound(localAudioInfo.voicePath);
            } else {
                mStateDriver.onEndPlaybackSound(localAudioInfo.voiceId);
            }
        }
    }

    @Override
    public void onLocalAudioPlayFailed(LocalAudioInfo localAudioInfo) {
        // Only stops the player and does not change state itself; kernelEventStartTalk and
        // kernelEventStartListen call it and then change state on their own.
        if (localAudioInfo != null) {
            TLog.d(TAG, "onLocalAudioPlayFailed: localAudioInfo = " + localAudioInfo);
            // stop playing local audio
            mLocalAudioPlayer.stopPlayLocalAudio();
        }
    }

    @Override
    public void onProgressUpdated(LocalAudioInfo localAudioInfo, int currentProgress, int totalProgress) {
        // Progress values are passed to the driver unchanged.
        if (localAudioInfo != null) {
            mStateDriver.triggerLocalAudioPlayProgressChange(localAudioInfo, currentProgress, totalProgress);
        }
    }
    // ---------------------------------------- END ILocalAudioPlayListener implementation -------------------------

    // ---------------------------------------- group operation results ----------------------------------------

    @Override
    public void onCreateGroupResult(int operationId, int retCode, GroupCallInterface groupCallInterface) {
        // Hands the result to the create-group coordinator. On retCode 0 it then records the group
        // id with its operation id, so that the following onGroupAdded for the same group is not
        // reported as a join. groupCallInterface is read for the log line, so it must be non-null
        // even when creation failed.
        TLog.d(TAG, String.format("onCreateGroupResult: groupId=[%s], operationId=[%d], retCode=[%d]",
                groupCallInterface.getGroupId(), operationId, retCode));
        mCreateGroupCoordinator.eventCreateGroupOperationResult(operationId, retCode, groupCallInterface);

        // remember the group so that onGroupAdded does not report it again
        if (retCode == 0) {
            String groupId = groupCallInterface.getGroupId();
            // The entry is removed by onGroupAdded or onGroupDeleted. A success that is never
            // followed by onGroupAdded keeps its entry until the group is deleted.
            mGroupCallInterfaceMap.put(groupId, operationId);
        }
    }

    @Override
    public void onSetGroupNameResult(GroupCallInterface groupCallInterface, int operationId, int retCode, String groupName) {
        // The name, member-options and role setter results each close the matching blocking
        // operation in GroupCallActionManager, identified by group id, operation id and return
        // code.
        TLog.d(TAG, String.format("onSetGroupNameResult: groupId=[%s], operationId=[%d], retCode=[%d], groupName=[%s]",
                groupCallInterface.getGroupId(), operationId, retCode, groupName));

        GroupCallActionManager.getInst().onOperationEnd(groupCallInterface.getGroupId(),
                BlockingOperationType.SET_GROUP_NAME, operationId, retCode);
    }

    @Override
    public void onSetGroupMemberOptionsResult(GroupCallInterface groupCallInterface, int operationId, int retCode, String options) {
        TLog.d(TAG, String.format("onSetGroupMemberOptionsResult: groupId=[%s], operationId=[%d], retCode=[%d], options=[%s]",
                groupCallInterface.getGroupId(), operationId, retCode, options));

        GroupCallActionManager.getInst().onOperationEnd(groupCallInterface.getGroupId(),
                BlockingOperationType.SET_GROUP_MEMBER_OPTIONS, operationId, retCode);
    }

    @Override
    public void onSetGroupRoleResult(GroupCallInterface groupCallInterface, int operationId, int retCode, String member, String role, boolean unique) {
        TLog.d(TAG, String.format("onSetGroupRoleResult: groupId=[%s], operationId=[%d], retCode=[%d], member=[%s], role=[%s], unique=[%s]",
                groupCallInterface.getGroupId(), operationId, retCode, member, role, unique));

        GroupCallActionManager.getInst().onOperationEnd(groupCallInterface.getGroupId(),
                BlockingOperationType.SET_GROUP_ROLE, operationId, retCode);
    }

    /**
     * Adding and removing members close their blocking operations the same way. memberIds serves
     * only the log line, but it must be non-null.
     */
    @Override
    public void onAddGroupMemberResult(GroupCallInterface groupCallInterface, int operationId, int retCode, HashSet<String> memberIds) {
        TLog.d(TAG, String.format("onSetGroupNameResult: groupId=[%s], operationId=[%d], retCode=[%d], memberIds=[%s]",
                groupCallInterface.getGroupId(), operationId, retCode, memberIds.toString()));
        GroupCallActionManager.getInst().onOperationEnd(groupCallInterface.getGroupId(),
                BlockingOperationType.ADD_GROUP_MEMBER, operationId, retCode);
    }

    @Override
    public void onRemoveGroupMemberResult(GroupCallInterface groupCallInterface, int operationId, int retCode, HashSet<String> memberIds) {
        TLog.d(TAG, String.format("onRemoveGroupMemberResult: groupId=[%s], operationId=[%d], retCode=[%d], memberIds=[%s]",
                groupCallInterface.getGroupId(), operationId, retCode, memberIds.toString()));
        GroupCallActionManager.getInst().onOperationEnd(groupCallInterface.getGroupId(),
                BlockingOperationType.REMOVE_GROUP_MEMBER, operationId, retCode);
    }

    /**
     * Group talk changes use the kernel-supplied talker id as it is and the group id as a
     * peer-type-1 peer. The micro-call overload derives its talker instead.
     */
    @Override
    public void onTalkStateChange(GroupCallInterface groupCallInterface, MicroCallTalkState preTalkState, MicroCallTalkState currentTalkState, TalkResponseState talkResponseState, String talkerId) {
        TLog.d(TAG, String.format("onTalkStateChange: groupId=[%s], state=[%s->%s], talkResponseState=[%s], talkerId=[%s]",
                groupCallInterface.getGroupId(), preTalkState, currentTalkState, talkResponseState, talkerId));
        PeerInfo peer = new PeerInfo(1, groupCallInterface.getGroupId());
        onTalkStateChange(peer, preTalkState, currentTalkState, talkResponseState, talkerId);
    }


    // ---------------------------------------- group notifications ----------------------------------------
    @Override
    public void onGroupAdded(GroupCallInterface groupCallInterface) {
        // The call action manager learns of the established call and the create coordinator gets
        // the group's record data, even for restored groups, which stop at that point. For any
        // other group, a stored id from onCreateGroupResult is only removed from the map.
        // Otherwise the driver receives a create-or-join, and the member list goes to the chat
        // manager.
        if (groupCallInterface == null) {
            TLog.e(TAG, "onGroupAdded  : groupCallInterface  == null");
            return;
        }
        MicroCallActionManager.getInst().onMicroCallEstablished(groupCallInterface);
        TLog.d(TAG, String.format("onGroupAdded: groupId=[%s]", groupCallInterface.getGroupId()));
        String groupId = groupCallInterface.getGroupId();
        mCreateGroupCoordinator.eventGroupRecordDataReady(groupCallInterface);
        if (groupCallInterface.isAddedFromRestore()) {
            TLog.d(TAG, "onGroupAdded: isAddedFromRestore, return!!!");
            return;
        }
        if (mGroupCallInterfaceMap == null) {
            return;
        }
        // groups already reported through onCreateGroupResult are only removed from the map
        if (!mGroupCallInterfaceMap.containsKey(groupId)) {
            ArrayList<String> joinMemberIds = new ArrayList<>();
            for (GroupMemberInfo groupMemberinfo : groupCallInterface.getAllMembers()) {
                joinMemberIds.add(groupMemberinfo.userId);
            }
            String[] jm = joinMemberIds.toArray(new String[joinMemberIds.size()]);
            // The group is not in the map, so no successful create from here is known for it, and
            // the driver gets operation id -1 with retCode 0.
            mStateDriver.onCreateOrJoinGroup(-1, 0, groupCallInterface);
            mChatMessageManager.onUserJoinGroup(groupId, jm, null);
        } else {
            TLog.d(TAG, "onGroupAdded: remove from mGroupCallInterfaceMap");
            mGroupCallInterfaceMap.remove(groupId);
        }
    }

    @Override
    public void onGroupDeleted(GroupCallInterface groupCallInterface) {
        // Clears any pending created-group entry, so a later group with the same id is handled as
        // new by onGroupAdded. It then reuses onUserQuitGroup for the driver notices and tells the
        // call action manager the group call ended. A null interface is only logged.
        TLog.d(TAG, "onGroupDeleted: groupCallInterface=[%s], gid=[%s]", groupCallInterface,
                groupCallInterface == null ? null : groupCallInterface.getGroupId());
        if (groupCallInterface != null) {
            String groupId = groupCallInterface.getGroupId();
            if (mGroupCallInterfaceMap.containsKey(groupId)) {
                mGroupCallInterfaceMap.remove(groupId);
            }
            onUserQuitGroup(groupId, groupCallInterface.getMicroTalkState());
            MicroCallActionManager.getInst().onGroupCallQuit(groupId);

        }

    }

    @Override
    public void onGroupMemberChanged(GroupCallInterface groupCallInterface, HashSet<GroupMemberInfo> joinMembers, HashSet<GroupMemberInfo> leaveMembers) {
        // Converts the join and leave member sets to user id lists. Each non-empty list updates
        // the chat manager, raises MEMBER_JOIN or MEMBER_LEAVE with those ids, and adds a group
        // change record whose text is the ids joined by colons. Both sets must be non-null, since
        // they are logged and iterated without a check.
        if (groupCallInterface == null) {
            TLog.w(TAG, "onGroupMemberChanged: groupCallInterface is null, return!!!");
            return;
        }

        TLog.d(TAG, String.format("onGroupMemberChanged: groupId=[%s], joinMemberIds=[%s], leaveMemberIds=[%s]",
                groupCallInterface.getGroupId(), joinMembers.toString(), leaveMembers.toString()));

        ArrayList<String> joinMemberIds = new ArrayList<>();
        ArrayList<String> leaveMemberIds = new ArrayList<>();
        for (GroupMemberInfo joinMember : joinMembers) {
            joinMemberIds.add(joinMember.userId);
        }
        for (GroupMemberInfo leaveMember : leaveMembers) {
            leaveMemberIds.add(leaveMember.userId);
        }

        String groupId = groupCallInterface.getGroupId();
        PeerInfo peerInfo = new PeerInfo(1, groupId);

        if (joinMemberIds.size() > 0) {
            String[] jm = joinMemberIds.toArray(new String[joinMemberIds.size()]);
            mChatMessageManager.onUserJoinGroup(peerInfo.peerId, jm, null);
            GroupStatusChangeInfo groupStatusChangeInfo = new GroupStatusChangeInfo(joinMemberIds);
            mStateDriver.triggerGroupStatusChange(peerInfo, GroupStatusChangeType.MEMBER_JOIN, groupStatusChangeInfo);
        }

        if (leaveMemberIds.size() > 0) {
            String[] lm = leaveMemberIds.toArray(new String[leaveMemberIds.size()]);
            mChatMessageManager.onUserQuitGroup(peerInfo.peerId, lm);
            GroupStatusChangeInfo groupStatusChangeInfo = new GroupStatusChangeInfo(leaveMemberIds);
            mStateDriver.triggerGroupStatusChange(peerInfo, GroupStatusChangeType.MEMBER_LEAVE, groupStatusChangeInfo);
        }

        // These record inserts test the original sets, which have the same sizes as the id lists
        // built from them.
        if (joinMembers.size() > 0) {
            MessageManager.getInst().insertGroupChangeMessage(groupId, 6, formatChangedGroupMemberInfo(joinMembers));
        }

        if (leaveMembers.size() > 0) {
            MessageManager.getInst().insertGroupChangeMessage(groupId, 7, formatChangedGroupMemberInfo(leaveMembers));
        }
    }

    @Override
    public void onGroupOnlineStateChanged(GroupCallInterface groupCallInterface, HashSet<GroupMemberInfo> onlineMembers, HashSet<GroupMemberInfo> offlineMembers) {
        // The chat manager is updated for each member first, and the status changes are raised
        // after that. The host account is split out: it going online raises DISABLE_SILENT and it
        // going offline raises ENABLE_SILENT. The host is also removed from the list sent as
        // GROUP_MEMBER_ONLINE_STATE, which is raised only when other members remain. Online and
        // offline change records are inserted last.
        if (groupCallInterface == null) {
            TLog.w(TAG, "onGroupOnlineStateChanged: groupCallInterface is null, return!!!");
            return;
        }

        TLog.d(TAG, String.format("onGroupOnlineStateChanged: groupId=[%s], onlineMembers=[%s], offlineMembers=[%s]",
                groupCallInterface.getGroupId(), onlineMembers.toString(), offlineMembers.toString()));

        ArrayList<String> onlineMemberIds = new ArrayList<>();
        ArrayList<String> offlineMemberIds = new ArrayList<>();

        for (GroupMemberInfo joinMember : onlineMembers) {
            onlineMemberIds.add(joinMember.userId);
        }

        for (GroupMemberInfo leaveMember : offlineMembers) {
            offlineMemberIds.add(leaveMember.userId);
        }

        String groupId = groupCallInterface.getGroupId();
        PeerInfo peerInfo = new PeerInfo(1, groupId);

        ArrayList<String> changedUserIds = new ArrayList<>();
        changedUserIds.addAll(onlineMemberIds);
        changedUserIds.addAll(offlineMemberIds);

        String hostUserId = PrefEssentialUtil.getKeyString("account_user_id", "");

        if (!onlineMemberIds.isEmpty()) {
            for (String memberId : onlineMemberIds) {
                mChatMessageManager.onGroupMemberBecomeOnline(groupId, memberId);
            }
        }
        if (!offlineMemberIds.isEmpty()) {
            for (String memberId : offlineMemberIds) {
                mChatMessageManager.onGroupMemberBecomeOffline(groupId, memberId);
            }
        }

        // Example: online {host, u1} and offline {u2} give changedUserIds [host, u1, u2]. The host
        // raises DISABLE_SILENT, and the online-state change carries [u1, u2]. ArrayList.remove
        // drops only the first occurrence, so a host listed in both sets stays once in that list.
        if (changedUserIds.contains(hostUserId)) {
            changedUserIds.remove(hostUserId);
            ArrayList<String> changedHostUserInfo = new ArrayList<>();
            changedHostUserInfo.add(hostUserId);
            GroupStatusChangeInfo groupStatusChangeInfo = new GroupStatusChangeInfo(changedHostUserInfo);
            if (onlineMemberIds.contains(hostUserId)) {
                mStateDriver.triggerGroupStatusChange(peerInfo, GroupStatusChangeType.DISABLE_SILENT, groupStatusChangeInfo);
            }
            if (offlineMemberIds.contains(hostUserId)) {
                mStateDriver.triggerGroupStatusChange(peerInfo, GroupStatusChangeType.ENABLE_SILENT, groupStatusChangeInfo);
            }
        }

        if (!changedUserIds.isEmpty()) {
            GroupStatusChangeInfo groupStatusChangeInfo = new GroupStatusChangeInfo(changedUserIds);
            mStateDriver.triggerGroupStatusChange(peerInfo, GroupStatusChangeType.GROUP_MEMBER_ONLINE_STATE, groupStatusChangeInfo);
        }

        if (onlineMemberIds.size() > 0) {
            MessageManager.getInst().insertGroupChangeMessage(groupId, 8,
                    formatChangedGroupMemberInfo(onlineMembers));
        }
        if (offlineMemberIds.size() > 0) {
            MessageManager.getInst().insertGroupChangeMessage(groupId, 9,
                    formatChangedGroupMemberInfo(offlineMembers));
        }
    }

    /**
     * Raises one GROUP_MEMBER_OPTIONS status change and inserts one change record for the whole
     * set. An empty set does neither.
     */
    @Override
    public void onGroupMemberOptionsChanged(GroupCallInterface groupCallInterface, HashSet<GroupMemberInfo> optionsMembers) {
        if (groupCallInterface == null) {
            TLog.w(TAG, "onGroupMemberOptionsChanged: groupCallInterface is null, return!!!");
            return;
        }

        TLog.d(TAG, String.format("onGroupMemberOptionsChanged: groupId=[%s], optionsMembers=[%s]",
                groupCallInterface.getGroupId(), optionsMembers.toString()));

        ArrayList<String> optionsMemberIds = new ArrayList<>();

        for (GroupMemberInfo joinMember : optionsMembers) {
            optionsMemberIds.add(joinMember.userId);
        }

        String groupId = groupCallInterface.getGroupId();
        PeerInfo peerInfo = new PeerInfo(1, groupId);

        if (!optionsMemberIds.isEmpty()) {
            GroupStatusChangeInfo groupStatusChangeInfo = new GroupStatusChangeInfo(optionsMemberIds);
            mStateDriver.triggerGroupStatusChange(peerInfo, GroupStatusChangeType.GROUP_MEMBER_OPTIONS, groupStatusChangeInfo);
        }
        if (optionsMemberIds.size() > 0) {
            MessageManager.getInst().insertGroupChangeMessage(groupId, 11, formatChangedGroupMemberInfo(optionsMembers));
        }
    }

    /**
     * Follows the same path as option changes, including the GROUP_MEMBER_OPTIONS status type; the
     * only difference is the code of the inserted change record.
     */
    @Override
    public void onGroupRoleChanged(GroupCallInterface groupCallInterface, HashSet<GroupMemberInfo> roleMembers) {
        if (groupCallInterface == null) {
            TLog.w(TAG, "onGroupRoleChanged: groupCallInterface is null, return!!!");
            return;
        }

        TLog.d(TAG, String.format("onGroupRoleChanged: groupId=[%s], roleMembers=[%s]",
                groupCallInterface.getGroupId(), roleMembers.toString()));

        ArrayList<String> roleMemberIds = new ArrayList<>();

        for (GroupMemberInfo roleMember : roleMembers) {
            roleMemberIds.add(roleMember.userId);
        }

        String groupId = groupCallInterface.getGroupId();
        PeerInfo peerInfo = new PeerInfo(1, groupId);

        if (!roleMemberIds.isEmpty()) {
            GroupStatusChangeInfo groupStatusChangeInfo = new GroupStatusChangeInfo(roleMemberIds);
            mStateDriver.triggerGroupStatusChange(peerInfo, GroupStatusChangeType.GROUP_MEMBER_OPTIONS, groupStatusChangeInfo);
        }

        if (roleMemberIds.size() > 0) {
            MessageManager.getInst().insertGroupChangeMessage(groupId, 12, formatChangedGroupMemberInfo(roleMembers));
        }

    }

    /**
     * Raises NAME_CHANGED with no member ids and stores the new name as the text of the change
     * record.
     */
    @Override
    public void onGroupNameChanged(GroupCallInterface groupCallInterface, String groupName) {
        if (groupCallInterface == null) {
            TLog.w(TAG, "onGroupNameChanged: groupCallInterface is null, return!!!");
            return;
        }

        String groupId = groupCallInterface.getGroupId();
        TLog.d(TAG, String.format("onGroupNameChanged: groupId=[%s], groupName=[%s]", groupId, groupName));


        PeerInfo peerInfo = new PeerInfo(1, groupId);
        GroupStatusChangeInfo groupStatusChangeInfo = new GroupStatusChangeInfo(null);
        mStateDriver.triggerGroupStatusChange(peerInfo, GroupStatusChangeType.NAME_CHANGED, groupStatusChangeInfo);

        MessageManager.getInst().insertGroupChangeMessage(groupId, 10, groupName);
    }

    // joins the member user ids with ":"
    private String formatChangedGroupMemberInfo(HashSet<GroupMemberInfo> changedMemberInfo) {
        // The separator is left out after the last element by comparing a running index with the
        // set size. Example: members a, b and c give "a:b:c" in the set's iteration order, and a
        // single member gives its id alone.
        StringBuilder stringBuilder = new StringBuilder();
        int index = 0;
        for (GroupMemberInfo groupMemberInfo :changedMemberInfo) {
            stringBuilder.append(groupMemberInfo.userId);
            if (index < changedMemberInfo.size() - 1) {
                stringBuilder.append(":");
            }
            index++;
        }
        return stringBuilder.toString();
    }

    /**
     * Final result of a make-group or join request. In every case the blocking MAKE_GROUP
     * operation is closed and the driver learns the outcome. On retCode 0 all current members are
     * added to the chat conversation, so success requires a non-null interface. On failure the
     * public callback, if one is set, hears onCreateGroupFailed when no group id is known and
     * onJoinGroupFailed otherwise.
     */
    @Override
    public void onGroupCreated(int operationId, int retCode, GroupCallInterface groupCallInterface) {
        // trigger result callback
        String groupId = groupCallInterface == null ? null : groupCallInterface.getGroupId();
        TLog.i(TAG, String.format("onGroupCreated: groupId=[%s], operationId=[%d], retCode=[%d]",
                groupId, operationId, retCode));
        GroupCallActionManager.getInst().onOperationEnd(groupId, BlockingOperationType.MAKE_GROUP, operationId, retCode);
        mStateDriver.onCreateOrJoinGroup(operationId, retCode, groupCallInterface);

        if (retCode == 0) {
            PeerInfo peerInfo = new PeerInfo(1, groupId);

            ArrayList<String> newMemberIds = new ArrayList<>();
            HashSet<GroupMemberInfo> allMembers = groupCallInterface.getAllMembers();
            for (GroupMemberInfo memberInfo : allMembers) {
                newMemberIds.add(memberInfo.userId);
            }
            String[] nm = newMemberIds.toArray(new String[newMemberIds.size()]);
            mChatMessageManager.onUserJoinGroup(peerInfo.peerId, nm,null);
        } else {
            if (WalkieTalkie.getCallback() != null) {
                if (TextUtils.isEmpty(groupId)) {
                    WalkieTalkie.getCallback().onCreateGroupFailed(operationId, retCode);
                } else {
                    WalkieTalkie.getCallback().onJoinGroupFailed(groupId, retCode);
                }
            }
        }
    }

    // ------------------------------- IChatMessageChangeListener ---------------------
    @Override
    public void onTalkStatusChange(String talkId, String speakerId, ChatMessageTalkStatus talkStatus) {
    }

    /**
     * These chat message listener callbacks do nothing, like onTalkStatusChange above;
     * onChatMessageChanged below only logs.
     */
    @Override
    public void onChatMessageChangedAndRefreshView(ChatMessageInfo chatMessageMetaInfo, ChatMessageChangeAction changeAction) {
    }

    @Override
    public void onChatMessageDataUpdate(ChatMessageInfo chatMessageMetaInfo) {
    }

    @Override
    public void onImagesChatMessageChanged(List<ChatMessageInfo> imagesChatMessageInfos, ChatMessageChangeAction changeAction) {
    }

    @Override
    public void onChatMessageChanged(String talkId, String speakerId, long messageIndex) {
        TLog.i(TAG, "onChatMessageChanged; peerId = [%s]; talkerId = [%s]; messageIndex = [%s]", talkId, speakerId, messageIndex);
    }


    /**
     * A regular phone call is passed to the driver unless local audio is playing. In every other
     * state, talking included, the driver is told.
     */
    public void onIncomingTraditionalCall() {
        TLog.d(TAG, "onIncomingTraditionalCall mCurrentState=[%s]", mCurrentState);
        if (UserEndState.PLAYING_LOCAL_AUDIO != mCurrentState
                        || mCurrentState == UserEndState.TALKING) {
            mStateDriver.onIncomingTraditionalCall();
        }
    }

    /**
     * Logged only. The interface and the type are both dereferenced for the log line.
     */
    @Override
    public void onReceiveRawRequest(MicroCallInterface microCallInterface, RawRequestType type,String content) {
        TLog.d(TAG, String.format("onReceiveRawRequest.  peerId=[%s] type=[%s] content=[%s]", microCallInterface.getPeersideId(), type.toString(), content));
    }

    @Override
    public void onReceive3rdPartyVideoMessage(String peerId, String message) {
        TLog.d(TAG, String.format("onReceive3rdPartyVideoMessage.  peerId=[%s] content=[%s]", peerId, message));
        PeerInfo.generatePeerInfo(peerId);
    }

    /**
     * Delivery results of arbitrary messages go to MessageManager under their request id, together
     * with the status and the server acknowledgement time.
     */
    @Override
    public void onArbitraryMessageSent(int requestId, int status, long serverAckTimestamp) {
        TLog.d(TAG, String.format("onArbitraryMessageSent: requestId=[%d], status=[%d], serverAckTimestamp=[%d]",
                requestId, status, serverAckTimestamp));
        MessageManager.getInst().onSendSipMessageResult(requestId, status, serverAckTimestamp);
    }

    /**
     * Unpacks a batch of transient messages and replays each one through onArbitraryMessage with
     * its sequence id, its normalised peer id and the batch's dispatch timestamp. A body that is
     * not JSON, has no result object or has an empty content array is logged and dropped. Elements
     * that are not objects are skipped, and the remaining elements are still processed.
     */
    @Override
    public void onReceivedTransientMessage(String messageBody) {
        TLog.d(TAG, "onReceivedTransientMessage: messageBody=[%s]", messageBody);
        JSONArray contents = null;
        long dispatchTimestamp = 0;
        try {
            JSONObject jsonBody = new JSONObject(messageBody);
            JSONObject contentBody = jsonBody.optJSONObject(KEY_RESULT);
            if (contentBody != null) {
                contents = contentBody.optJSONArray(KEY_CONTENT);
                dispatchTimestamp = contentBody.optLong(KEY_DISPATCH_TIMESTAMP);
            }
            TLog.d(TAG, "contentBody=[%s], contents=[%s]", contentBody, contents);
        } catch (JSONException e) {
            TLog.w(TAG, "onReceivedTransientMessage: parse messageBody error!!!");
        }
        if (contents == null || contents.length() == 0) {
            TLog.w(TAG, "onReceivedTransientMessage: parse messageBody=[%s] error, return!!!", messageBody);
            return;
        }

        for (int index = 0; index < contents.length(); ++index) {
            JSONObject content = null;
            try {
                content = contents.getJSONObject(index);
            } catch (JSONException e) {
                TLog.w(TAG, "onReceivedTransientMessage: parse messageBody index=[%d] error!!!", index);
            }
            if (content == null) {
                continue;
            }
            // A missing seq falls back to 0.
            long sequenceId = content.optLong(KEY_MSG_SEQ, 0);
            String rawGroupId = content.optString(KEY_GROUP_ID, "");
            String hostUserId = WalkieTalkie.getUserID();
            String peerId = parsePeerId(rawGroupId, hostUserId);
            String messageContent = content.optString(KEY_MSG_CONTENT, "");
            // The element's ts field overwrites timestamp inside the message JSON, which
            // analyzeArbitraryMessage reads. A msg that is not a JSON object is passed on
            // unchanged and, if its peer id is accepted, is reported there as a parse failure.
            try {
                JSONObject messageObj = new JSONObject(messageContent);
                long timeStamp = content.optLong(KEY_TIMESTAMP);
                messageObj.put("timestamp", timeStamp);
                messageContent = messageObj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onArbitraryMessage(sequenceId, peerId, messageContent, dispatchTimestamp);
        }
    }

    /**
     * Ids that already carry the group postfix are kept. Ids that contain an underscore have the
     * host id and every underscore removed, and any other id gets the group postfix appended.
     * Example: host "100" and raw "100_200" give "_200" and then "200". replaceAll treats hostId
     * as a regular expression, so regex metacharacters in it change what is matched.
     */
    private static String parsePeerId(String rawGroupId, String hostId) {
        String peerId = rawGroupId;
        if (!rawGroupId.contains(GROUP_ID_POSTFIX)) {
            if (rawGroupId.contains("_")) {
                peerId = rawGroupId.replaceAll(hostId, "").replaceAll("_", "");
            } else {
                peerId = rawGroupId + GROUP_ID_POSTFIX;
            }
        }
        return peerId;
    }

    /**
     * Pairs the current state with the peer that caused it. isEqualToCurrentStateTrigger needs a
     * non-null peer that equals the stored one by isEqualTo, plus the same state. After a clear
     * the stored state is null, so no query with a non-null state matches.
     */
    private class CurrentStateTrigger {
        private UserEndState mState;
        private PeerInfo mPeerInfo;

        void setCurrentStateTrigger(PeerInfo peerInfo, UserEndState state) {
            mState = state;
            mPeerInfo = peerInfo;
        }

        void clearCurrentStateTrigger() {
            mState = null;
            mPeerInfo = null;
        }

        public boolean isEqualToCurrentStateTrigger(PeerInfo peerInfo, UserEndState state) {
            TLog.d(TAG, "peerInfo = " + peerInfo + ", mPeerInfo = " + mPeerInfo);
            TLog.d(TAG, "state = " + state + ", mState = " + mState);

            return (peerInfo != null) && peerInfo.isEqualTo(mPeerInfo) && (state == mState);
        }
    }

    /*记录录音是否结束*/
    public boolean isRecordEnd() {
        return isRecordEnd;
    }

    /**
     * Lets callers force the flag that isRecordEnd reads; the next accepted onRecordStatus
     * overwrites it again.
     */
    public void updateRecordState(boolean isEnd) {
        isRecordEnd = isEnd;
    }
}
