/*
 * Keeps the app's live one-to-one and group push-to-talk sessions in one map, keyed by peer id or
 * group id, and sends user actions such as answer, hang up, apply or release talk and quit group
 * to the session found there. Each action runs through executeMicroCallAction, which calls the
 * caller's listener before and after the session call. Most actions also report the outcome to
 * StateEngine or StateDriver. Sessions enter the map through onMicroCallEstablished and leave
 * through hangup, onGroupCallQuit or a newer call for the same peer. App foreground and background
 * changes choose a strategy from what the map holds, and a second map keeps each peer's last
 * disconnect time and state.
 */
package com.daltedex.telecom.actionmanager.microcall;

import com.daltedex.telecom.actionmanager.AppStateManager;
import com.daltedex.telecom.actionmanager.MetaInfoUpdater;
import com.daltedex.telecom.actionmanager.engine.PeerInfo;
import com.daltedex.telecom.actionmanager.engine.StateDriver;
import com.daltedex.telecom.actionmanager.engine.StateEngine;
import com.daltedex.telecom.actionmanager.engine.UserEndState;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PackageUtil;
import com.daltedex.telecom.utils.PrefUtil;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.voip.MicroCallDisconnectedState;
import com.daltedex.telecom.voip.MicroCallInterface;
import com.daltedex.telecom.voip.MicroCallState;
import com.daltedex.telecom.voip.MicroCallTalkState;
import com.daltedex.telecom.voip.engine.groupcall.GroupCallInterface;
import com.daltedex.telecom.voip.engine.groupcall.GroupMemberInfo;
import com.daltedex.telecom.voip.util.AudioUtils;
import com.daltedex.telecom.voip.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.pjsip.pjsua2.ErrorCategory;

/**
 * Single shared instance that also listens for app foreground and background changes; all session
 * state lives in its instance fields, so callers reach it through getInst.
 */
public class MicroCallActionManager implements IAppStateChangeListener {

    private static final String TAG = "MicroCallActionManager";
    /**
     * Built lazily by getInst and set back to null by close, after which the next getInst builds a
     * fresh instance with empty maps.
     */
    private static MicroCallActionManager sInstance = null;
    /**
     * Static, and replaced by a new MetaInfoUpdater each time getInst creates an instance; no
     * other method in this class reads it.
     */
    private static MetaInfoUpdater mUpdater;
    /**
     * Values are MicroCallInterface or GroupCallInterface, so the map holds Object; the key is the
     * peer side id for single calls and the group id for group calls. Readers check the type with
     * instanceof before casting, so asking the wrong getter for a key returns null instead of
     * throwing.
     */
    private HashMap<String, Object> mMicroCallInterfaceMap = new HashMap<String, Object>();
    private HashMap<String, byte[]> mRecordVoiceMap = new HashMap<>();
    /**
     * Phone number whose recording is in progress; stopRecord acts only when its argument equals
     * this value.
     */
    private String mCurrentRecordingPhoneNumber;

    /**
     * Last disconnect per peer id; a newer disconnect for the same id overwrites the older entry.
     */
    private HashMap<String,DisconnectInfo> mDisconnectInfoMap=new HashMap<>();

    /**
     * Non-static inner class, so each instance is tied to a manager; recordDisconnectInfo is where
     * they are created.
     */
    public class DisconnectInfo{
        /**
         * Wall-clock milliseconds taken from System.currentTimeMillis when the disconnect was
         * recorded.
         */
        public long disconnectTimestamp;
        public MicroCallDisconnectedState disconnectedState;
    }

    /**
     * Synchronized so that two threads cannot each create an instance; only this method is
     * synchronized, and the other methods take no lock.
     */
    public static synchronized MicroCallActionManager getInst() {
        if (sInstance == null) {
            sInstance = new MicroCallActionManager();
            mUpdater = new MetaInfoUpdater();
        }
        return sInstance;
    }

    private MicroCallActionManager() {
    }

    /**
     * Returns null for an empty number, for a number with no entry, and for a number stored with a
     * group session.
     */
    public MicroCallInterface getMicroCallInterface(String phoneNumber) {
        MicroCallInterface microCallInterface = null;
        if (!TextUtils.isEmpty(phoneNumber)) {
            if (mMicroCallInterfaceMap.get(phoneNumber) instanceof MicroCallInterface) {
                microCallInterface = (MicroCallInterface) mMicroCallInterfaceMap.get(phoneNumber);
            }
        }
        return microCallInterface;
    }

    /**
     * Mirror of getMicroCallInterface: null unless the entry under this id is a group session.
     */
    public GroupCallInterface getGroupCallInterface(String phoneNumber) {
        GroupCallInterface groupCall = null;
        if (!TextUtils.isEmpty(phoneNumber)) {
            if (mMicroCallInterfaceMap.get(phoneNumber) instanceof GroupCallInterface) {
                groupCall = (GroupCallInterface) mMicroCallInterfaceMap.get(phoneNumber);
            }
        }
        return groupCall;
    }


    /**
     * The ids come from each group session's getGroupId rather than from the map keys, and their
     * order follows HashMap iteration, so it is unspecified.
     */
    public ArrayList<String> getAllGroupIds() {
        ArrayList<String> groupIds = new ArrayList<>();
        for(Map.Entry<String, Object> callInterfaceEntry : mMicroCallInterfaceMap.entrySet()){
            if(callInterfaceEntry.getValue() instanceof GroupCallInterface){
                groupIds.add(((GroupCallInterface)callInterfaceEntry.getValue()).getGroupId());
            }
        }
        TLog.i(TAG, "getAllGroupIds: groupIds=[%s]", groupIds.toString());
        return groupIds;
    }

    /**
     * Uses the group id as the map key and filters on isOnline; the result is an empty list, never
     * null, when no group session is stored.
     */
    public ArrayList<GroupMemberInfo> getGroupOnlineMemberList(String groupId) {
        ArrayList<GroupMemberInfo> onlineGroupMemberList = new ArrayList<>();
        GroupCallInterface groupCallInterface = getGroupCallInterface(groupId);
        if(groupCallInterface != null){
            HashSet<GroupMemberInfo> members = groupCallInterface.getAllMembers();
            for(GroupMemberInfo member : members){
                if(member.isOnline){
                    onlineGroupMemberList.add(member);
                }
            }
        }
        return onlineGroupMemberList;
    }

    public void onMicroCallEstablished(Object callInterface) {
        onMicroCallEstablished(callInterface, false);
    }

    /**
     * Finds the key from the session type, then stores the session under that key. If a single
     * call is already stored there and isFromEcho is false, the old call is hung up and removed
     * and the new one answered; if isFromEcho is true, the new one is only answered. For example,
     * with call A stored for a peer, call B for the same peer replaces it: A.hangup, B.answer, and
     * the map then maps the peer to B.
     */
    public void onMicroCallEstablished(Object callInterface, boolean isFromEcho) {
        if(callInterface!=null) {
            int prevInterfaceCount = mMicroCallInterfaceMap.size();
            // Any object that is not a MicroCallInterface is cast as a GroupCallInterface, so
            // another type would make the cast throw ClassCastException.
            boolean isMicroCallInterface = isMicroCallInterface(callInterface);
            String peerId;
            if (isMicroCallInterface) {
                peerId = ((MicroCallInterface) callInterface).getPeersideId();
            } else {
                peerId = ((GroupCallInterface) callInterface).getGroupId();
            }
            TLog.d(TAG, "onMicroCallEstablished: peerId = " + peerId);
            // An empty id stores nothing, so the map size stays the same for the background check
            // below.
            if(!TextUtils.isEmpty(peerId)) {
                Object existingCall = mMicroCallInterfaceMap.get(peerId);
                // Only an existing single call is hung up; a group session under the same id is
                // overwritten by the put below without being told.
                if(existingCall != null && existingCall instanceof MicroCallInterface){
                    try {
                        if(!isFromEcho){
                            TLog.d(TAG, "hangup the existing call and answer automatically");
                            ((MicroCallInterface)existingCall).hangup();
                            mMicroCallInterfaceMap.remove(peerId);
                            ((MicroCallInterface) callInterface).answer();
                        }
                        else{
                            ((MicroCallInterface) callInterface).answer();
                        }
                    }catch(Exception e){
                        // Errors from hangup or answer are only printed, and the new session is
                        // still stored afterwards.
                        e.printStackTrace();
                    }
                }
                mMicroCallInterfaceMap.put(peerId, callInterface);
            }

            // Runs only when the map goes from empty to non-empty while the app is in the
            // background. For example, the first session arriving in the background gives
            // applyMicroCallStrategy(true), while a second session finds prevInterfaceCount equal
            // to 1 and skips it.
            if (prevInterfaceCount == 0 && mMicroCallInterfaceMap.size() > 0 && !AppStateManager.getInst().isAppAtForeground()) {
                applyMicroCallStrategy(true);
            }
        }
    }

    /**
     * Returns null when nothing is stored for the key or when the session throws; the exception is
     * logged and not rethrown.
     */
    public MicroCallTalkState getMicroTalkState(String key) {
        MicroCallTalkState ret = null;

        try {
            Object callInterface = mMicroCallInterfaceMap.get(key);
            if (callInterface != null) {
                if (isMicroCallInterface(callInterface))
                    ret = ((MicroCallInterface)callInterface).getMicroTalkState();
                else
                    ret = ((GroupCallInterface)callInterface).getMicroTalkState();
            }

        } catch(Exception e)
        {
            LogUtil.e("VOIP", "getMicroTalkState exception:" + e.getMessage());
        }
        return ret;
    }

    /**
     * Stops at the first session that is talking, playing a sound or listening; an empty map gives
     * false.
     */
    public boolean isPlaying() {
        boolean playing = false;
        Set<String> set = mMicroCallInterfaceMap.keySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            MicroCallTalkState state  = getMicroTalkState(key);
            if(state == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING
                    || state == MicroCallTalkState.MICRO_CALL_TALK_STATE_PLAYING_SOUND
                    || state == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
                playing = true;
                break;
            }
        }
        return playing;
    }

    /**
     * A number that differs from the current recording number, or a null current number, leaves
     * both fields untouched; a match removes that number's recorded voice entry and clears the
     * current number.
     */
    public void stopRecord(String phoneNumber) {
        LogUtil.d(TAG, "releaseRecord: mCurrentRecordingPhoneNumber = " + mCurrentRecordingPhoneNumber + ", phoneNumber = "
                + phoneNumber);
        if (mCurrentRecordingPhoneNumber != null && mCurrentRecordingPhoneNumber.equals(phoneNumber)) {
            byte[] recordContent = null;
            mRecordVoiceMap.remove(phoneNumber);
            LogUtil.d(TAG, "releaseRecord: recordContent = " + recordContent);
            if (recordContent != null) {
                mRecordVoiceMap.put(phoneNumber, recordContent);
            }
            mCurrentRecordingPhoneNumber = null;
        }
    }

    /**
     * When a single call is found, StateEngine hears of the answer even if answer threw. When none
     * is found, only the listener callbacks run.
     */
    public void answer(final String peerId, IMicroCallActionListener listener) {
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                MicroCallInterface microCallInterface = getMicroCallInterface(peerId);
                if (microCallInterface != null) {
                    try {
                        TLog.d(TAG, "answer: peerId = " + peerId);
                        microCallInterface.answer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    StateEngine.getInst().onUserAnswer(peerId);
                }
            }
        }, listener);
    }

    /**
     * Hangs up with a null reason.
     */
    public void hangup(String peerId, IMicroCallActionListener listener) {
        hangup(peerId, listener, null);
    }

    /**
     * StateEngine is told only when a single call was found, but the map entry for the id is
     * removed in every case.
     */
    public void hangup(final String peerId, IMicroCallActionListener listener, final String reason) {
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                MicroCallInterface microCallInterface = getMicroCallInterface(peerId);
                if(microCallInterface != null) {
                    try {
                        TLog.d(TAG, "hangup: peerId = " + peerId);
                        microCallInterface.hangup(reason);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    StateEngine.getInst().onUserHangup(peerId);
                }
                // Also runs when no single call was found, so a group session stored under the
                // same id is dropped from the map too.
                mMicroCallInterfaceMap.remove(peerId);
            }
        }, listener);
    }

    public void preAcquireTalk(final String peerId, IMicroCallActionListener listener) {
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                // peerType 1 routes to the group session and 0 to the single call; any other type
                // does nothing.
                PeerInfo peerInfo = PeerInfo.generatePeerInfo(peerId);
                if (peerInfo.peerType == 1) {
                    GroupCallInterface groupCallInterface = MicroCallActionManager.getInst().getGroupCallInterface(peerId);
                    if (groupCallInterface != null) {
                        try {
                            LogUtil.d(TAG, "preAcquireTalk: phoneNumber = " + peerId);
                            groupCallInterface.preAcquireTalk();
                        } catch (Exception e) {
                            LogUtil.e(TAG, "preAcquireTalk in group talk exception:" + e.getMessage());
                        }
                    }
                } else if (peerInfo.peerType == 0) {
                    MicroCallInterface microCallInterface = MicroCallActionManager.this.getMicroCallInterface(peerId);
                    if (microCallInterface != null) {
                        try {
                            LogUtil.d(TAG, "preAcquireTalk: phoneNumber = " + peerId);
                            microCallInterface.preAcquireTalk();
                        } catch (Exception e) {
                            LogUtil.e(TAG, "preAcquireTalk in single talk exception:" + e.getMessage());
                        }
                    }
                }
            }
        }, listener);
    }

    /**
     * The permission check comes before executeMicroCallAction, so on denial neither listener
     * callback runs and only an audio device error for a single peer (type 0) is reported.
     */
    public void applyMicroTalk(final String peerId, IMicroCallActionListener listener) {
        // permission deny
        if(PackageUtil.isAudioRecordPermissionDeny()){
            TLog.d(TAG, "applyMicroTalk permisssion deny ="+ peerId);
            PeerInfo info = new PeerInfo(0, peerId);
            StateDriver.getInst().onAudioErrorReport(info, ErrorCategory.ERROR_CATEGORY_AUDIO_DEVICE);
            return;
        }
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                // Called before the lookup, so it runs even when no single call exists for the
                // peer.
                AudioUtils.recordWillStart();
                MicroCallInterface microCallInterface = getMicroCallInterface(peerId);
                if(microCallInterface != null){
                    try{
                        TLog.d(TAG, String.format("applyMicroTalk: peerId=[%s]", peerId));
                        microCallInterface.applyTalk();
                    } catch (Exception e){
                        TLog.printStackTrace(e);
                    }
                }
            }
        }, listener);
    }

    /**
     * Asks the single call to give up the floor; errors are logged, and a missing call means only
     * the listener callbacks run.
     */
    public void releaseMicroTalk(final String peerId, IMicroCallActionListener listener) {
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                MicroCallInterface microCallInterface = getMicroCallInterface(peerId);
                if(microCallInterface != null){
                    try {
                        TLog.d(TAG, String.format("releaseMicroTalk: peerId=[%s]", peerId));
                        microCallInterface.releaseTalk();
                    } catch(Exception e){
                        TLog.printStackTrace(e);
                    }
                }
            }
        }, listener);
    }

    /**
     * Fixed order: listener pre, then the action, then listener post; a null listener or executor
     * is skipped. If the executor throws, onPostExecuteAction is not reached.
     */
    private void executeMicroCallAction(IMicroCallActionExecutor executor, IMicroCallActionListener listener) {
        if (listener != null) {
            listener.onPreExecuteAction();
        }
        if (executor != null) {
            executor.executeMicroCallAction();
        }
        if (listener != null) {
            listener.onPostExecuteAction();
        }
    }

    /**
     * Sets the maps and the singleton to null; after this, any method on this instance that reads
     * a map throws NullPointerException, and getInst builds a new instance.
     */
    public void close() {
        mMicroCallInterfaceMap = null;
        mRecordVoiceMap = null;
        mDisconnectInfoMap=null;
        sInstance = null;
    }

    /**
     * Coming to the foreground always applies the foreground strategy, whatever sessions exist.
     */
    @Override
    public void onAppMoveToForeground() {
        applyMicroCallStrategy(true);
    }

    /**
     * Applies the background strategy only when every stored session is a silent group. Any single
     * call or non-silent group blocks it, and an empty map allows it. For example, one silent
     * group plus one single call gives false at the single call.
     */
    @Override
    public void onAppMoveToBackground() {
        boolean canApplyBgStrategy = true;
        if (mMicroCallInterfaceMap.size() != 0) {
            // Iterates over a snapshot of the values, not over the live map.
            ArrayList<Object> interfaces = new ArrayList<>(mMicroCallInterfaceMap.values());
            for(Object kernelInterface : interfaces) {
                if (kernelInterface instanceof GroupCallInterface && !((GroupCallInterface)kernelInterface).isSilent()) {
                    canApplyBgStrategy = false;
                    break;
                }
                if (kernelInterface instanceof MicroCallInterface) {
                    canApplyBgStrategy = false;
                    break;
                }
            }
        }

        if (canApplyBgStrategy) {
            applyMicroCallStrategy(false);
        }
    }

    /**
     * Only logs the chosen mode; both app state callbacks and onMicroCallEstablished end up here.
     */
    private void applyMicroCallStrategy(boolean isForeground) {
        TLog.d(TAG, "applyMicroCallStrategy: isForeground = " + isForeground);
    }

    /**
     * Removes the group session and also deletes the preference entry stored under the same group
     * id, if one exists.
     */
    public void onGroupCallQuit(String groupId) {
        TLog.d(TAG, "onGroupCallQuit: groupId = " + groupId);
        if (!TextUtils.isEmpty(groupId)) {
            mMicroCallInterfaceMap.remove(groupId);
            if(PrefUtil.containsKey(groupId)) {
                PrefUtil.deleteKey(groupId);
            }
        }
    }

    /**
     * 群组对讲模式下，向群组内的其他成员广播当前用户在说话的状态
     *
     * @param groupId 群组id
     * @param isEnd true 表示停止对讲状态；false 表示当前在对讲状态
     */
    public void sendTalkerInfo(String groupId, boolean isEnd) {

        // A group with fewer than two members publishes nothing; for example, a group with one
        // member only logs. If getAllMembers returns null, the size check is skipped and the state
        // is published.
        GroupCallInterface groupCall = getGroupCallInterface(groupId);
        if (groupCall == null) {
            TLog.d(TAG, "publishTalkerState doing nothing, group call null of id: " + groupId);
        } else {
            if(groupCall.getAllMembers() != null && groupCall.getAllMembers().size() < 2){
                TLog.d(TAG, String.format("publishTalkerState: groupId=[%s] has less than 2 members", groupId));
            } else{
                TLog.d(TAG, String.format("publishTalkerState: groupId=[%s]", groupId));
                groupCall.publishTalkerState(isEnd);
            }
        }

    }

    /**
     * 申请群组对讲的发言权
     *
     * @return -1 表示没有录音权限；0 表示已执行申请
     */
    public int applyGroupTalk(final String groupId, IMicroCallActionListener listener) {
        // permission deny
        if(PackageUtil.isAudioRecordPermissionDeny()){
            // Reports an audio device error for a group peer (type 1) without running the listener
            // callbacks. Otherwise the method returns 0, even when the group is missing, too small
            // or silent, so the result reflects only the permission check.
            PeerInfo info = new PeerInfo(1, groupId);
            StateDriver.getInst().onAudioErrorReport(info, ErrorCategory.ERROR_CATEGORY_AUDIO_DEVICE);
            return -1;
        }
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                // Runs before the group lookup, so it runs even when the early return below
                // follows.
                AudioUtils.recordWillStart();
                GroupCallInterface groupCall = getGroupCallInterface(groupId);
                if (groupCall == null) {
                    TLog.d(TAG, "applyTalk doing nothing, group call null of id: " + groupId);
                    return;
                }

                // Same two-member rule as sendTalkerInfo: fewer than two known members means no
                // request is made.
                if(groupCall.getAllMembers() != null && groupCall.getAllMembers().size() < 2){
                    TLog.d(TAG, String.format("applyGroupTalk: groupId=[%s] has less than 2 members", groupId));
                } else{
                    // A silent group never requests the floor; isConnectWithPeer also treats a
                    // silent group as not connected.
                    if (!groupCall.isSilent()) {
                        try {
                            TLog.d(TAG, String.format("applyMicroTalk: groupId=[%s]", groupId));
                            groupCall.applyTalk();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        TLog.d(TAG, "applyTalk doing nothing, groupId=[" + groupId + "], isSlient=[" + groupCall.isSilent() + "]");
                    }
                }
            }
        }, listener);
        return 0;
    }

    /**
     * 放弃群组对讲的发言权，意味着停止发言的操作
     *
     * @param groupid 群组id
     * @param listener 监听器
     */
    public void releaseGroupTalk(final String groupid, IMicroCallActionListener listener) {
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                // Gives up the group floor when a session exists; errors are printed and not
                // passed to the listener.
                GroupCallInterface groupCall = getGroupCallInterface(groupid);
                if (groupCall != null) {
                    try {
                        LogUtil.d(TAG, "releaseMicroTalk: groupid = " + groupid);
                        groupCall.releaseTalk();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, listener);
    }

    /**
     * 退出群组对讲
     *
     * @param groupid 群组id
     * @param listener 监听器
     */
    public void quitGroup(final String groupid, IMicroCallActionListener listener) {
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                // Releases the floor first if this user is talking, or moves StateEngine to VACANT
                // for this group if listening, and only then quits. An exception at any step skips
                // the steps after it, including quit. The session stays in the map;
                // onGroupCallQuit is the method that removes it.
                GroupCallInterface groupCall = getGroupCallInterface(groupid);
                if (groupCall != null) {
                    MicroCallTalkState state = MicroCallTalkState.MICROCALL_TALK_STATE_IDLE;
                    try {
                        TLog.d(TAG, "quitGroup: groupid = " + groupid);
                        state = groupCall.getMicroTalkState();

                        if (state == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING) {
                            groupCall.releaseTalk();
                        } else if (state == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
                            StateEngine.getInst().changeToState(UserEndState.VACANT, new PeerInfo(1, groupid));
                        }
                        groupCall.quit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, listener);
    }

    /**
     * A null argument gives false, since instanceof is false for null.
     */
    public boolean isMicroCallInterface(Object inter) {
        return inter instanceof MicroCallInterface;
    }

    /**
     * False both for an unknown id and for an id stored with a group session.
     */
    public boolean isSingleId(String id) {
        return isMicroCallInterface(mMicroCallInterfaceMap.get(id));
    }

    /**
     * Reports each session to StateEngine, as a group quit with its current talk state or as a
     * single hangup. It neither hangs up the sessions nor clears the map itself.
     */
    public void onLogout() {
        TLog.d(TAG, "onLogout");
        ArrayList<Object> interfaces = new ArrayList<>(mMicroCallInterfaceMap.values());
        for(Object kernelInterface : interfaces) {
            if (kernelInterface instanceof GroupCallInterface ) {
                    StateEngine.getInst().onUserQuitGroup(((GroupCallInterface)kernelInterface).getGroupId(), ((GroupCallInterface) kernelInterface).getMicroTalkState());
            }
            else if(kernelInterface instanceof MicroCallInterface){
                StateEngine.getInst().onUserHangup(((MicroCallInterface)kernelInterface).getPeersideId());
            }
        }
    }

    /**
     * A null peerInfo is ignored. Entries are keyed by peerId alone, so a single peer and a group
     * with the same id share one entry.
     */
    public void recordDisconnectInfo(PeerInfo peerInfo, MicroCallDisconnectedState disconnectedState){
        if(peerInfo!=null){
            DisconnectInfo disconnectInfo=new DisconnectInfo();
            disconnectInfo.disconnectTimestamp=System.currentTimeMillis();
            disconnectInfo.disconnectedState=disconnectedState;
            mDisconnectInfoMap.put(peerInfo.peerId,disconnectInfo);
        }
    }

    /**
     * Null when peerInfo is null or when no disconnect has been recorded for its id.
     */
    public DisconnectInfo getDisconnectInfo(PeerInfo peerInfo){
        if(peerInfo==null){
            return null;
        }
        return mDisconnectInfoMap.get(peerInfo.peerId);
    }

    /**
     * A single call counts as connected in any state except disconnected, ringing or calling; a
     * group counts as connected when it is not silent. A missing session or another peer type
     * gives false.
     */
    public boolean isConnectWithPeer(PeerInfo peerInfo){
        boolean isConnectedWithPeer=false;
        if(peerInfo!=null && peerInfo.peerType==0) {
            MicroCallInterface microCallInterface = MicroCallActionManager.getInst().getMicroCallInterface(peerInfo.peerId);
            if (microCallInterface != null) {
                MicroCallState callState = microCallInterface.getMicroCallState();
                if (callState != MicroCallState.MICROCALL_STATE_DISCONNECTED && callState != MicroCallState.MICROCALL_STATE_RINGING && callState != MicroCallState.MICROCALL_STATE_CALLING) {
                    isConnectedWithPeer = true;
                } else {
                    isConnectedWithPeer = false;
                }
            }
        }else if(peerInfo!=null && peerInfo.peerType==1) {
            GroupCallInterface groupCallInterface = MicroCallActionManager.getInst().getGroupCallInterface(peerInfo.peerId);
            if (groupCallInterface != null) {
                if (!groupCallInterface.isSilent()) {
                    isConnectedWithPeer = true;
                } else {
                    isConnectedWithPeer = false;
                }
            }
        }
        return isConnectedWithPeer;
    }

    /**
     * peerInfo must not be null, since its peerId is read directly; the result is true only for an
     * existing silent group.
     */
    public boolean isGroupSilent(PeerInfo peerInfo){
        GroupCallInterface groupCallInterface = getGroupCallInterface(peerInfo.peerId);
        if(groupCallInterface!=null && groupCallInterface.isSilent()) {
            return true;
        }
        return false;
    }

    /**
     * The single action that executeMicroCallAction runs between the listener's pre and post
     * callbacks; each public action supplies it as an anonymous class.
     */
    private interface IMicroCallActionExecutor {
        void executeMicroCallAction();
    }
}
