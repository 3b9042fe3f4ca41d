/*
 * Relays voice, group, messaging, playback and video events from the calling engine to the
 * application callback held by WalkieTalkie, as one process-wide instance. Many methods follow the
 * same shape: if WalkieTalkie.getCallback() is null they log an error and return, otherwise they
 * forward the arguments. Group create or join results enter through onCreateOrJoinGroup, which
 * reads a per-operation info map from MicroCallManager.getCreateHandle(), keyed by the operation
 * id as a string. The keys read from it are "is-create-code", "invite_code" and "join-group-type",
 * and the entry is removed once the result is reported. Meta info and group status updates go to a
 * single MetaInfoUpdater created with the instance.
 */
package com.daltedex.telecom.actionmanager.engine;

import com.daltedex.telecom.MicroCallManager;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.actionmanager.JoinGroupType;
import com.daltedex.telecom.actionmanager.MetaInfoUpdater;
import com.daltedex.telecom.actionmanager.invitecode.ITempGroupCallback;
import com.daltedex.telecom.actionmanager.invitecode.InviteCodeManager;
import com.daltedex.telecom.actionmanager.playback.LocalAudioInfo;
import com.daltedex.telecom.db.helper.SqliteDBOpenHelper;
import com.daltedex.telecom.db.model.ChatMessageInfo;
import com.daltedex.telecom.db.sqlutils.ChatMessageSqlUtil;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.voip.MicroCallState;
import com.daltedex.telecom.voip.engine.groupcall.GroupCallInterface;

import java.util.Map;

import org.pjsip.pjsua2.ErrorCategory;

public class StateDriver {

    private static final String TAG = "StateDriver";
    /**
     * Created lazily by getInst; because getInst is synchronized, concurrent first calls still
     * produce only one instance.
     */
    private static StateDriver sInstance;

    /**
     * Created once in the constructor and shared by triggerUpdateMetaInfo, triggerInviteToChat and
     * triggerGroupStatusChange.
     */
    private MetaInfoUpdater mMetaInfoUpdater;

    public synchronized static StateDriver getInst() {
        if (sInstance == null) {
            sInstance = new StateDriver();
        }
        return sInstance;
    }

    /**
     * Private, so instances come only from getInst, which guarantees a single MetaInfoUpdater per
     * process.
     */
    private StateDriver() {
        mMetaInfoUpdater = new MetaInfoUpdater();
    }

    /**
     * Reads peerInfo.peerId only after the callback check, so a null peerInfo throws only when a
     * callback is registered.
     */
    public void triggerStartTalk(PeerInfo peerInfo) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "triggerStartTalk : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onBeginTalk(peerInfo.peerId);
    }

    /**
     * The apply-talking flag is cleared before the callback check, so it is reset even when no
     * application callback is registered; only the notification is skipped.
     */
    public void triggerEndTalk(String peerId) {
        if (MicroCallManager.getInstance() != null) {
            MicroCallManager.getInstance().setApplyTalking(false);
        }
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "triggerEndTalk : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onEndTalk(peerId, -1);

    }

    public void triggerStartListen(PeerInfo peerInfo) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "triggerStartListen : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onBeginListen(peerInfo.peerId);
    }

    public void triggerEndListen(String peerId) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "triggerEndListen : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onEndListen(peerId, -1);
    }

    public void triggerUserPickupIncoming(PeerInfo peerInfo) {
    }

    public void triggerEnterTalkIdle(PeerInfo peerInfo) {
        triggerEnterTalkIdle(peerInfo, null, false);
    }

    public void triggerEnterTalkIdle(PeerInfo peerInfo, MicroCallState stateBeforeDisconn, boolean disconnAsCaller) {
    }

    public void triggerEnterCallDisconnect(PeerInfo peerInfo) {
    }

    public void triggerMissCall(PeerInfo peerInfo) {
    }

    public void triggerLocalAudioRecorded(PeerInfo peerInfo) {
    }

    public void triggerLocalAudioPlayStart(LocalAudioInfo localAudioInfo) {
    }

    public void triggerLocalAudioPlayStop(LocalAudioInfo localAudioInfo) {
    }

    public void triggerLocalAudioPlayFailed(LocalAudioInfo localAudioInfo) {
    }

    public void triggerLocalAudioPlayProgressChange(LocalAudioInfo localAudioInfo, int position, int fileLength) {
    }

    public void triggerUpdateMetaInfo(PeerInfo peerInfo, String role) {
        mMetaInfoUpdater.addOrUpdateMetaInfo(peerInfo, role);
    }

    /**
     * Delegates to triggerUpdateMetaInfo with the same role, so an invite is recorded exactly like
     * a meta info update.
     */
    public void triggerInviteToChat(PeerInfo peerInfo, String role) {
        triggerUpdateMetaInfo(peerInfo, role);
    }

    /**
     * Deletes the group record keyed by the peer id; when StateEngine has no group info manager
     * the call does nothing.
     */
    public void triggerQuitChat(PeerInfo peerInfo) {
        if (StateEngine.getInst().getGroupInfoManager() != null) {
            StateEngine.getInst().getGroupInfoManager().deleteGroupRecord(peerInfo.peerId);
        }
    }

    /**
     * A null peerInfo is dropped without logging or updating meta info.
     */
    public void triggerGroupStatusChange(PeerInfo peerInfo, GroupStatusChangeType type, GroupStatusChangeInfo info) {
        if (peerInfo != null) {
            TLog.d(TAG, String.format("triggerGroupStatusChange: peerInfo=[%s], changeType=[%s], info=[%s]", peerInfo, type, info));
            mMetaInfoUpdater.updateGroupMetaInfo(peerInfo, type, info);
        }
    }

    public void triggerAsyncRecordStatusChange(PeerInfo peerInfo, int state) {
        TLog.d(TAG, "StateDriver:triggerAsyncRecordStatusChange  peerInfo:" + peerInfo);
    }

    public void triggerAsyncRecordUpdated(PeerInfo peerInfo, boolean flag) {
        TLog.d(TAG, "StateDriver:triggerAsyncRecordUpdated  peerInfo:" + peerInfo +" & isSendingEnd:" + flag);
    }

    public void onAudioErrorReport(PeerInfo peerInfo, ErrorCategory errorCategory) {
        TLog.d(TAG, "StateDriver:onAudioErrorReport  peerInfo:" + peerInfo +" & errorCategory:" + errorCategory);
    }

    public void onIncomingTraditionalCall() {
    }

    public void onRemovedFromGroup(String groupId) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onGroupMetaChanged : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onRemovedFromGroup(groupId);
    }

    public void onGroupMessageAppend(String groupId, long timestamp) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onGroupMessageAppend : null callback!!");
            return;
        }

        WalkieTalkie.getCallback().onGroupMessageAppend(groupId, (int) timestamp);
    }

    public void onKernelCreateFailed() {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onKernelCreateFailed : null callback!!");
            return;
        }
    }

    /**
     * Clears the initializing flag and sets the manager state to 0 before announcing success, so
     * the app sees a settled state inside onSuccessfullyInitialized; with no callback these flags
     * are left unchanged.
     */
    public void onKernelCreateSuccess() {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onKernelCreateSuccess : null callback!!");
            return;
        }
        if (WalkieTalkie.getCallback() != null) {
            MicroCallManager.setInitializing(false);

            MicroCallManager.setState(0);
            WalkieTalkie.getCallback().onSuccessfullyInitialized();
        }

    }

    public void onIncomingCall(int operationId, int groupCallCode, String groupId, boolean isSelfCreated, String statusDescription) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onIncomingCall : null callback!!");
            return;
        }
        TLog.i(TAG, "onIncomingCall; type = [%s]; cid = [%s]; phoneNumber = [%s];", operationId, groupCallCode, groupId);
        WalkieTalkie.getCallback().onIncomingCall(operationId, groupCallCode, groupId, isSelfCreated, statusDescription);
    }

    public void onIncomingCallInfo(String callback) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onIncomingCallInfo : null callback!!");
            return;
        }

        WalkieTalkie.getCallback().onIncomingCallInfo(callback);
    }

    public void onCallQualityChange(int operationId, boolean isBad) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onCallQualityChange : null callback!!");
            return;
        }

        WalkieTalkie.getCallback().onCallQualityChange(operationId, isBad);
    }

    public void onCallStatusChanged(int cid, int from, int to, String callback) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onCallStatusChanged : null callback!!");
            return;
        }
        TLog.i(TAG, "onCallStatusChanged; cid = [%s]; from = [%s]; to = [%s]; param =[%s];", cid, from, to, callback);
        WalkieTalkie.getCallback().onCallStatusChanged(cid, from, to, callback);
    }

    /**
     * groupCallInterface.getGroupId() is called before the callback check, so groupCallInterface
     * must be non-null even when no callback is registered. Code 0 is success; any other value
     * goes to the failure path.
     */
    public void onCreateOrJoinGroup(int operationId, int code, GroupCallInterface groupCallInterface) {
        TLog.i(TAG, "onJoinedGroup; groupId = [%s]", groupCallInterface.getGroupId());
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onCreateGroup : null callback!!");
            return;
        }

        switch (code) {
            case 0:
                // Creating the group's message table comes before onJoinGroup so that the table
                // exists by the time the application is told it joined.
                onCreateOrJoinSuccessExecSQL(groupCallInterface);
                onJoinGroup(operationId, groupCallInterface);
                break;
            default:
                onCreateOrJoinGroupFailed(groupCallInterface, code, operationId);
                break;
        }
    }

    /**
     * Chooses between two reporting paths: when the operation asked for an invite code, the join
     * result is reported asynchronously from the InviteCodeManager callback, otherwise it is
     * reported immediately. Either way the handle entry for this operation id is removed after
     * onJoinedGroup.
     */
    private void onJoinGroup(int operationId, GroupCallInterface groupCallInterface) {
        if (isNeedGenInviteCode(operationId)) {
            Map<String, Map<String, Object>> actionMap = MicroCallManager.getInstance().getCreateHandle();
            // isNeedGenInviteCode returns true only when the entry exists, so the inner lookup is
            // non-null here; a missing "invite_code" key yields a null tipCode.
            String tipCode = (String) actionMap.get("" + operationId).get("invite_code");
            InviteCodeManager.getInst().genInviteCode(PrefEssentialUtil.getKeyString("app_key", ""), groupCallInterface.getGroupId(), tipCode, new ITempGroupCallback() {
                @Override
                public void onInviteCodeResponse(String code) {
                    MicroCallManager.getInstance().removeHandleValue("" + operationId);
                    WalkieTalkie.getCallback().onJoinedGroup(operationId, groupCallInterface.getGroupId(), null, code);
                    MicroCallManager.getInstance().removeHandleValue("" + operationId);
                }

                @Override
                public void onQueryCodeResponse(String s) {

                }

                // On failure the join is still reported, with a null invite code, so the caller
                // gets a result for the operation either way.
                @Override
                public void onError(String errorMessage, String peerId) {
                    TLog.i(this.getClass().getSimpleName(), "errorMessage = [%s]", errorMessage);
                    WalkieTalkie.getCallback().onJoinedGroup(operationId, groupCallInterface.getGroupId(), null, null);
                    MicroCallManager.getInstance().removeHandleValue("" + operationId);
                }
            });
        } else {
            String groupId = groupCallInterface.getGroupId();
            Map<String, Map<String, Object>> actionMap = MicroCallManager.getInstance().getCreateHandle();
            // Stays null when the handle map or the entry is missing, which the JOIN comparison
            // below treats as not-JOIN.
            JoinGroupType type = null;
            if (actionMap != null) {
                Map<String, Object> actionInfo = actionMap.get("" + operationId);
                if (actionInfo != null) {
                    type = (JoinGroupType) actionInfo.get("join-group-type");
                }
            }

            TLog.d(TAG, String.format("onJoinGroup: groupId=[%s], joinGroupType=[%s]", groupId, type));
            // Example: an entry {"join-group-type": JOIN} sets the group silent before
            // onJoinedGroup; any other type or a missing entry leaves it unchanged.
            if (type == JoinGroupType.JOIN) {
                groupCallInterface.setSilent(true);
            }
            WalkieTalkie.getCallback().onJoinedGroup(operationId, groupCallInterface.getGroupId(), null, null);
            MicroCallManager.getInstance().removeHandleValue("" + operationId);
        }
    }

    /**
     * Example: an entry {"is-create-code": true} gives true; a missing entry or key gives false.
     * The value is unboxed from Boolean, so storing a non-Boolean under this key throws
     * ClassCastException.
     */
    private boolean isNeedGenInviteCode(int operationId) {
        Map<String, Map<String, Object>> actionMap = MicroCallManager.getInstance().getCreateHandle();
        Map<String, Object> actionInfo = actionMap.get("" + operationId);
        boolean genCode = false;
        if (actionInfo != null && actionInfo.get("is-create-code") != null)
            genCode = (boolean) actionInfo.get("is-create-code");
        TLog.e(this.getClass().getSimpleName(), "isNeedGenCode = [%s]", genCode);
        return genCode;
    }

    /**
     * Returns without any callback when the manager instance or its handle map is null. The
     * callback is not rechecked here because onCreateOrJoinGroup has already verified it.
     */
    private void onCreateOrJoinGroupFailed(GroupCallInterface groupCallInterface, int code, int operationId) {
        if (MicroCallManager.getInstance() == null) {
            return;
        }
        boolean isNeedJoin = false;
        Map<String, Map<String, Object>> actionMap = MicroCallManager.getInstance().getCreateHandle();
        if (actionMap != null) {
            Map<String, Object> actionInfo = actionMap.get("" + operationId);
            if (actionInfo != null && actionInfo.get("join-group-type") == JoinGroupType.JOIN) {
                isNeedJoin = true;
            }
            // A JOIN operation reports onJoinGroupFailed with the group id and removes the handle
            // entry whose key is the group id; every other case reports onCreateGroupFailed with
            // the operation id and removes nothing.
            if (isNeedJoin) {
                WalkieTalkie.getCallback().onJoinGroupFailed(groupCallInterface.getGroupId(), code);
                MicroCallManager.getInstance().removeHandleValue(groupCallInterface.getGroupId());
            } else {
                WalkieTalkie.getCallback().onCreateGroupFailed(operationId, code);
            }
        }
    }

    /**
     * Builds the chat-message table for this group in the database chosen by the "account_user_id"
     * preference, then calls notifyChanged on the ChatMessageSqlUtil for the manager's current
     * database name.
     */
    private void onCreateOrJoinSuccessExecSQL(GroupCallInterface groupCallInterface) {
        String dbKey = PrefEssentialUtil.getKeyString("account_user_id", "");
        String dbName = SqliteDBOpenHelper.getDBName(dbKey);
        // No database name for the account means there is nowhere to create the table, so the
        // method returns before both the table creation and the change notification.
        if (TextUtils.isEmpty(dbName)) {
            return;
        }
        SqliteDBOpenHelper.getInstance(dbName).getWritableDatabase()
                .execSQL(SqliteDBOpenHelper.getCreateTableSql(ChatMessageInfo.class, ChatMessageSqlUtil.getTableName(groupCallInterface.getGroupId())));
        if (MicroCallManager.getInstance() != null) {
            String currentDBName = MicroCallManager.getInstance().getCurrentDBName();
            ChatMessageSqlUtil.getInstance(currentDBName).notifyChanged();
        }
    }

    /**
     * Forwarded to the application as onEndAsyncSound with the same conversation id and reason.
     */
    public void onEndRecordSound(String conversationId, int reason) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onEndAsyncSound : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onEndAsyncSound(conversationId, reason);
    }

    public void onSuccessfullySentMessage(String conversationId, int messageId) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onSuccessfullySentMessage : null callback!!");
            return;
        }
        // The message content is looked up only to enrich this debug line; the callback receives
        // just the ids.
        TLog.d(TAG, "onSuccessfullySentMessage: groupId=[%s], messageIndex=[%d], messageContent=[%s]",
                conversationId, messageId, WalkieTalkie.getMessage(conversationId, messageId));
        // Status 0 marks success here; onFailSentMessage reports the same message ids with -1.
        WalkieTalkie.getCallback().onSentMessage(conversationId, messageId, 0);
    }

    public void onFailSentMessage(String conversationId, int messageId) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onFailSentMessage : null callback!!");
            return;
        }
        TLog.d(TAG, "onFailSentMessage: groupId=[%s], messageIndex=[%d], messageContent=[%s]",
                conversationId, messageId, WalkieTalkie.getMessage(conversationId, messageId));
        WalkieTalkie.getCallback().onSentMessage(conversationId, messageId, -1);
    }

    public void onBeginPlaybackSound(String groupId) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onBeginPlaybackSound : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onBeginPlaybackSound(groupId);
    }

    public void onEndPlaybackSound(String groupId) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onBeginPlaybackSound : null callback!!");
            return;
        }
        // The reported play state is always COMPLETE, whatever ended playback.
        WalkieTalkie.getCallback().onEndPlaybackSound(groupId, LocalAudioPlayer.PlayState.COMPLETE.getState());
    }

    /**
     * 播放本地语音时的回调
     *
     * @param filePath 播放的本地语音文件路径
     */
    public void onBeginPlayLocalSound(String filePath) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onBeginPlayLocalSound : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onBeginPlayLocalSound(filePath);
    }

    /**
     * 停止播放本地语音时的回调
     *
     * @param filePath 播放的本地语音文件路径
     */
    public void onEndPlayLocalSound(String filePath) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onEndPlayLocalSound : null callback!!");
            return;
        }
        // As with group playback, the end of local playback is always reported with the COMPLETE
        // state.
        WalkieTalkie.getCallback().onEndPlayLocalSound(filePath, LocalAudioPlayer.PlayState.COMPLETE.getState());
    }

    /**
     * 收到推送消息时的回调
     *
     * @param message 推送的消息
     */
    public void onPushMessage(String message) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onPushMessage : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onPushMessage(message);
    }

    public void onBeginRecordSound(String groupId) {
        // Logged before the callback check so the event is recorded even when no application
        // callback is registered.
        TLog.d(TAG, "onBeginRecordSound: groupId=[%s]", groupId);
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onBeginAsyncSound : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onBeginAsyncSound(groupId);
    }

    /**
     * The application is notified before MicroCallManager is closed; with no callback the method
     * returns early and the manager is not closed.
     */
    public void onUnregister() {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onUnregister : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onUnregister();
        if (MicroCallManager.getInstance() != null) {
            MicroCallManager.getInstance().close();
        }
    }

    /**
     * This and the following video methods forward their arguments one-to-one to the callback
     * method of the same name.
     */
    public void onVideoInGroupStart(String groupId) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onVideoInGroupStart : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onVideoInGroupStart(groupId);
    }

    public void onVideoInGroupEnd(String groupId, int result) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onVideoInGroupEnd : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onVideoInGroupEnd(groupId, result);
    }

    public void onInComingVideoStart(String groupId, String peerId) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onInComingVideoStart : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onInComingVideoStart(groupId, peerId);
    }

    public void onInComingVideoEnd(String groupId, String peerId, int result) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onInComingVideoEnd : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onInComingVideoEnd(groupId, peerId, result);
    }

    public void onWatchingVideoStart(String groupId, String peerId) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onWatchingVideoStart : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onWatchingVideoStart(groupId, peerId);
    }

    public void onWatchingVideoEnd(String groupId, String peerId, int result) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onWatchingVideoEnd : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onWatchingVideoEnd(groupId, peerId, result);
    }
}
