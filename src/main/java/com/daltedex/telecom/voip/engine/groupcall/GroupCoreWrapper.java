/*
 * Connects one group voice and video session to the UI. Each public operation gets an id from
 * OperationIdGenerator where it needs one, posts the matching GroupCore call to the worker thread,
 * and returns at once, so results arrive later through callbacks carrying that id. GroupCore is
 * built with this wrapper passed in twice, and reports back through the internal callback methods
 * below. Those handlers first update the cached id, name, member map and talk state, then forward
 * to the UI-facing callback with this wrapper as the source. Getters read only that cache, never
 * GroupCore.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import android.view.Surface;

import com.daltedex.telecom.OptionParam;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.voip.MicroCallTalkState;
import com.daltedex.telecom.voip.RawRequestType;
import com.daltedex.telecom.voip.TalkResponseState;
import com.daltedex.telecom.voip.engine.Kernel;
import com.daltedex.telecom.voip.engine.facility.IWorkerThreadTaskRunner;
import com.daltedex.telecom.voip.engine.facility.OperationIdGenerator;

import java.util.HashMap;
import java.util.HashSet;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.ErrorCategory;
import org.pjsip.pjsua2.PjMediaCodecInfo;
import org.pjsip.pjsua2.pjmedia_type;

/**
 * Wrapper for GroupCore, which packaged some common logic.
 */
public class GroupCoreWrapper implements GroupCallInterface
        , IGroupOperationCallbackForInternal
        , IGroupRecordCallbackForInternal
        , IGroupKernelNotifyCallbackForInternal {

    private static final String TAG = "GroupCoreWrapper";
    /**
     * Values kept in mGroupType. It stays GROUP_TYPE_INVALID until setupWithBasicInfo copies a
     * type in. GROUP_TYPE_SPEEDY_GROUP is the only type that onCreateGroupResult checks, to
     * trigger onCoreWrapperSetup.
     */
    public static final int GROUP_TYPE_INVALID = -1;
    public static final int GROUP_TYPE_ORDINARY = 0;
    public static final int GROUP_TYPE_CHAT_GROUP = 1;
    public static final int GROUP_TYPE_SPEEDY_GROUP = 2;

    /**
     * Every GroupCore call in this class is posted through this runner with false as the second
     * argument, so the public methods never call GroupCore on the caller's thread.
     */
    private final IWorkerThreadTaskRunner mWorkerThreadTaskRunner;
    private final IGroupOperationCallbackForUI mOperationCallback;
    private final IGroupRecordCallbackForUI mRecordChangeCallback;
    private final IGroupKernelNotifyCallbackForUI mKernelNotifyCallback;
    private final ICoreWrapperLifeCycleCallback mLifeCycleCallback;
    /**
     * Built in the constructor with this wrapper as two of its callback arguments, so GroupCore's
     * results come back into the internal callback methods of this class.
     */
    private final GroupCore mGroupCore;
    /**
     * Local user's name, read from the kernel once at construction, or "" when the kernel has no
     * user info. It is the key used to find the host's own entry in mGroupMemberMap for isSilent
     * and the options and role results.
     */
    private final String mHostUserId;

    // GROUP status data
    private String mGroupId = "";
    private String mGroupName = "";
    private int mGroupType = GROUP_TYPE_INVALID;
    /**
     * Keyed by userId and filled by setupWithBasicInfo and onGroupMemberChanged. The online,
     * options and role handlers change the stored GroupMemberInfo objects in place instead of
     * replacing them.
     */
    private HashMap<String, GroupMemberInfo> mGroupMemberMap = new HashMap<>();
    /**
     * Set by makeGroupCall and joinGroup before their worker task is posted, and read only by
     * setupWithBasicInfo.
     */
    private boolean mIsCreateByJoinOrMake = false;  // to indicate GroupCoreWrapper is created by join or make operation, false means create by invite or restore
    private boolean isAddedFromRestore;

    /**
     * Both stay null until the first onTalkStateChange and are then overwritten on every change.
     */
    private MicroCallTalkState mCurrentTalkState;
    private String mCurrentTalkerId;

    public GroupCoreWrapper(Kernel kernel, Account account, String groupId,
                            IWorkerThreadTaskRunner workerThreadTaskRunner,
                            IGroupOperationCallbackForUI operationCallback,
                            IGroupRecordCallbackForUI recordChangeCallback,
                            IGroupKernelNotifyCallbackForUI kernelNotifyCallback,
                            ICoreWrapperLifeCycleCallback lifeCycleCallback,
                            boolean isAddedFromRestore) {
        // A null or empty id is stored as "", but GroupCore below receives the raw groupId
        // argument unchanged.
        this.mGroupId = TextUtils.isEmpty(groupId) ? "" : groupId;
        this.mWorkerThreadTaskRunner = workerThreadTaskRunner;
        this.mOperationCallback = operationCallback;
        this.mRecordChangeCallback = recordChangeCallback;
        this.mKernelNotifyCallback = kernelNotifyCallback;
        this.mLifeCycleCallback = lifeCycleCallback;
        this.mGroupCore = new GroupCore(kernel, account, groupId, GroupCoreWrapper.this, GroupCoreWrapper.this);
        // Calls getUserInfo twice; the null check only guards the first result.
        this.mHostUserId = kernel.getUserInfo() == null ? "" : kernel.getUserInfo().getUserName();
        this.isAddedFromRestore = isAddedFromRestore;
    }

    @Override
    public boolean isAddedFromRestore() {
        return isAddedFromRestore;
    }

    /**
     * Copies a GroupBasicInfo into the cache and pushes its audio parameters to GroupCore. It only
     * works once mGroupId is known (from the constructor, joinGroup or onCreateGroupResult),
     * because basic info for any other id is only logged.
     */
    public void setupWithBasicInfo(GroupBasicInfo basicInfo) {
        TLog.i(TAG, String.format("setupWithBasicInfo: groupId=[%s], mIsCreateByJoinOrMake=[%s]", mGroupId, mIsCreateByJoinOrMake));
        if (basicInfo != null && TextUtils.equals(basicInfo.groupId, mGroupId)) {
            // memberInfo info
            for (GroupMemberInfo memberInfo : basicInfo.groupMemberInfoList) {
                // put overwrites an existing entry with the same userId. Members already cached
                // but missing from the list are kept.
                mGroupMemberMap.put(memberInfo.userId, memberInfo);
            }

            // group info
            mGroupName = basicInfo.groupName;
            mGroupType = basicInfo.groupType;

            // group audio param
            final long ssrc = basicInfo.groupSsrc;
            // The codec and FEC strings are converted on the caller's thread. Only the finished
            // values and the ssrc are captured by the posted task.
            final PjMediaCodecInfo codec = processGroupCodec(basicInfo.groupCodec);
            final String fec = processGroupFec(basicInfo.groupFec);
            mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
                @Override
                public void run() {
                    // mGroupId is read when the task runs on the worker thread, not when it is
                    // posted.
                    mGroupCore.updateAudioParam(mGroupId, ssrc, codec, fec);
                }
            }, false);

            // mark self as offline unless this wrapper was created by join or make
            setSilent(!mIsCreateByJoinOrMake);
        } else {
            // Reached for a null basicInfo or a groupId that does not match mGroupId. Nothing is
            // cached and GroupCore is not called.
            TLog.w(TAG, "setupWithBasicInfo: invalid groupBasicInfo=[%s]", basicInfo);
        }
    }


    /**
     * Initiate a group call
     * @param invitees the users to be added at the beginning
     * @param groupType group type, one of the GROUP_TYPE_* constants
     * @return operationId
     */
    public int makeGroupCall(final HashSet<String> invitees, final int groupType) {
        // invitees may be null here; it is only guarded for logging and is passed to GroupCore as
        // is.
        TLog.d(TAG, String.format("makeGroup: invitees=[%s], groupType=[%d]", (invitees == null ? null : invitees.toString()), groupType));
        // Set before posting, so a later setupWithBasicInfo does not put the host into silent
        // mode.
        mIsCreateByJoinOrMake = true;
        final int operationId = OperationIdGenerator.generateOperationId();
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mGroupCore.makeGroupCall(operationId, invitees, groupType);
            }
        }, false);
        // Returned before GroupCore runs. The outcome comes back in onCreateGroupResult with this
        // same operationId.
        return operationId;
    }

    /**
     * Join a online group
     * @param groupId online group id
     * @return operation id
     */
    public int joinGroup(final String groupId) {
        TLog.d(TAG, String.format("joinGroup: groupId=[%s]", groupId));
        // Stored synchronously, so basic info for this group passes the id check in
        // setupWithBasicInfo even before the join result arrives.
        mGroupId = groupId;
        mIsCreateByJoinOrMake = true;
        final int operationId = OperationIdGenerator.generateOperationId();
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mGroupCore.joinGroup(operationId, groupId);
            }
        }, false);
        return operationId;
    }

    /**
     * Get group id
     * @return
     */
    @Override
    public String getGroupId() {
        return mGroupId;
    }

    /**
     * Get group name
     * @return
     */
    @Override
    public String getDisplayName() {
        return mGroupName;
    }


    /**
     * Get all group members, may change
     * @return
     */
    @Override
    public HashSet<GroupMemberInfo> getAllMembers() {
        HashSet<GroupMemberInfo> mAllMemberInfos = new HashSet<>();
        // Returns a new set each call, so callers can change the set without touching the map. Its
        // elements are the same GroupMemberInfo objects that the change handlers later modify.
        mAllMemberInfos.addAll(mGroupMemberMap.values());
        return mAllMemberInfos;
    }

    /**
     * Get the specified group member
     * @param uid
     * @return
     */
    @Override
    public GroupMemberInfo getGroupMemberInfo(String uid) {
        // Returns null for an unknown uid.
        return mGroupMemberMap.get(uid);
    }

    /**
     * Get the current state.
     * @return
     */
    @Override
    public MicroCallTalkState getMicroTalkState() {
        TLog.i(TAG, "getMicroTalkState state: " + mCurrentTalkState);
        return mCurrentTalkState;
    }

    /**
     * Get current talker id
     * @return
     */
    @Override
    public String getCurrentTalkerId() {
        return mCurrentTalkerId;
    }

    /**
     * Get the type of group
     * @return
     */
    @Override
    public int getGroupType() {
        return mGroupType;
    }

    /**
     * Quit group.
     */
    @Override
    public void quit() {
        TLog.d(TAG, String.format("quitGroup: groupId=[%s]", mGroupId));
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                // The cache is not cleared here; removal happens when onQuitGroupResult calls
                // onGroupDeleted.
                mGroupCore.quitGroup();
            }
        }, false);
    }

    /**
     * Set silent
     * @param isSilent
     */
    @Override
    public void setSilent(final boolean isSilent) {
        TLog.d(TAG, String.format("setSilent: groupId=[%s], isSilent=[%s]", mGroupId, isSilent));
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Does not change the cache. isSilent only reflects the new value after an
                // online-state event updates the host's entry.
                mGroupCore.setSilent(isSilent);
            }
        }, false);
    }

    /**
     * Is silent
     * @return
     */
    @Override
    public boolean isSilent() {
        // Silent means the host's own cached entry exists and is marked offline. With no entry,
        // for example before setup or with an empty host id, the result is false.
        GroupMemberInfo mine = mGroupMemberMap.get(mHostUserId);
        return mine != null && !mine.isOnline;
    }

    /**
     * Send RTP packet
     * @param type
     * @param seq
     * @param ts
     * @param payload
     * @return
     */
    @Override
    public int sendRTP(final int type, final int seq, final long ts, final byte[] payload) {
        // payload must be non-null, since its length is read for the log line on the caller's
        // thread.
        TLog.d(TAG, String.format("sendRTP: type=[%d], seq=[%d], ts=[%d], payload len=[%d]",
                type, seq, ts, payload.length));
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mGroupCore.sendRTP(type, seq, ts, payload);
            }
        }, false);
        // Always 0, because the send has only been posted and its result is not known yet.
        return 0;
    }

    @Override
    public int addMembers(final HashSet<String> memberIds) {
        // A null or empty set returns -1 without posting anything. Otherwise the caller gets a
        // fresh operation id.
        if (memberIds == null || memberIds.isEmpty()) {
            return -1;
        }
        TLog.d(TAG, String.format("addMembers: groupId=[%s], memberIds=[%s]", mGroupId, memberIds.toString()));
        final int operationId = OperationIdGenerator.generateOperationId();
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                // The member map is not touched here. It changes when GroupCore reports the
                // membership change through onGroupMemberChanged.
                mGroupCore.addGroupMember(operationId, memberIds);
            }
        }, false);
        return operationId;
    }

    @Override
    public int removeMembers(final HashSet<String> memberIds) {
        // Same rule as addMembers: a null or empty set returns -1 and nothing is posted.
        if (memberIds == null || memberIds.isEmpty()) {
            return -1;
        }
        TLog.d(TAG, String.format("removeMembers: groupId=[%s], memberIds=[%s]", mGroupId, memberIds.toString()));
        final int operationId = OperationIdGenerator.generateOperationId();
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mGroupCore.removeGroupMember(operationId, memberIds);
            }
        }, false);
        return operationId;
    }

    @Override
    public int setGroupName(final String groupName) {
        TLog.d(TAG, String.format("setGroupName: groupId=[%s], groupName=[%s]", mGroupId, groupName));
        final int operationId = OperationIdGenerator.generateOperationId();
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                // mGroupName changes only when onSetGroupNameResult reports retCode 0, or when
                // onGroupNameChanged arrives.
                mGroupCore.setGroupName(operationId, groupName);
            }
        }, false);
        return operationId;
    }

    @Override
    public int setGroupMemberOptions(final String options) {
        TLog.d(TAG, String.format("setGroupMemberOptions: groupId=[%s], options=[%s]", mGroupId, options));
        final int operationId = OperationIdGenerator.generateOperationId();
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                // The host's cached options are updated only in onSetGroupMemberOptionsResult, on
                // success.
                mGroupCore.setGroupMemberOptions(operationId, options);
            }
        }, false);
        return operationId;
    }

    @Override
    public int setGroupRole(final String member, final String role, final boolean unique) {
        TLog.d(TAG, String.format("setGroupRole: groupId=[%s], member=[%s], role=[%s], unique=[%s]", mGroupId, member, role, unique));
        final int operationId = OperationIdGenerator.generateOperationId();
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                // The cached roles are changed in onSetGroupRoleResult, including clearing the
                // host's role when unique is true.
                mGroupCore.setGroupRole(operationId, member, role, unique);
            }
        }, false);
        return operationId;
    }

    @Override
    public void preAcquireTalk() {
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Posted as is, with no talk state change of its own. Talk state is cached only
                // from onTalkStateChange.
                mGroupCore.preAcquireGroupTalk();
            }
        }, false);
    }

    /**
     * release talk
     */
    @Override
    public void releaseTalk() {
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Both calls run in one worker task, so the release always comes before the
                // end-of-talk publish (true).
                mGroupCore.releaseGroupTalk();
                mGroupCore.publishTalkerState(true);
            }
        }, false);
    }

    /**
     * apply talk
     */
    @Override
    public void applyTalk() {

        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Apply comes first, then the start-of-talk publish (false), in the same task.
                mGroupCore.applyGroupTalk();
                mGroupCore.publishTalkerState(false);
            }
        }, false);
    }

    /**
     * publish talk
     */
    @Override
    public void publishTalkerState(final boolean isEnd) {

        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Posts only the publish, without applying or releasing the talk.
                mGroupCore.publishTalkerState(isEnd);
            }
        },false);
    }

    /**
     * Open group video
     * @param renderer
     */
    @Override
    public void openGroupVideo(final Surface renderer) {
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                // The renderer Surface is handed to the worker thread as is. Start and end are
                // reported through onVideoInGroupStart and onVideoInGroupEnd.
                mGroupCore.openGroupVideo(renderer);
            }
        }, false);
    }

    /**
     * Close group video
     */
    @Override
    public void closeGroupVideo() {
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mGroupCore.closeGroupVideo();
            }
        }, false);
    }

    /**
     * Start watching the specified group member video
     * @param member
     * @param renderer
     */
    @Override
    public void startWatchingVideoInGroup(final String member, final Surface renderer) {
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Progress for watched members is reported through onWatchingVideoStart and
                // onWatchingVideoEnd.
                mGroupCore.startWatchingVideoInGroup(member, renderer);
            }
        }, false);
    }

    @Override
    public void startWatchingVideoInGroup(final String member, final long ssrc_id, final Surface renderer) {
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Same as the two-argument form, but also passes an ssrc id to GroupCore.
                mGroupCore.startWatchingVideoInGroup(member, ssrc_id, renderer);
            }
        }, false);
    }

    /**
     * Stop watching the specified group member video
     * @param member
     */
    @Override
    public void stopWatchingVideoInGroup(final String member) {
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mGroupCore.stopWatchingVideoInGroup(member);
            }
        }, false);
    }

    /**
     * Set video option.
     * @param member
     * @param optionId
     * @param optionParam
     */
    @Override
    public void setVideoInGroupOption(final String member, final int optionId, final OptionParam optionParam) {
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Forwarded unchanged. Nothing is cached.
                mGroupCore.setVideoInGroupOption(member, optionId, optionParam);
            }
        }, false);
    }

    /**
     * Send out raw request
     * @param type
     * @param content
     */
    @Override
    public void sendRawRequest(final RawRequestType type, final String content) {
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Incoming raw requests come back separately through onReceiveRawRequest.
                mGroupCore.sendRawRequest(type, content);
            }
        }, false);
    }

    /**
     * Play local audio
     * @param soundStream
     */
    @Override
    public void playLocalAudio(final byte[] soundStream) {
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the worker thread like the other calls. Nothing here checks
                // soundStream.
                mGroupCore.playLocalAudio(soundStream);
            }
        }, false);
    }

    /***********************************************************************************************
     * IGroupOperationCallbackForInternal
     **********************************************************************************************/
    @Override
    public void onCreateGroupResult(int operationId, int retCode, String groupId, GroupBasicInfo basicInfo) {
        // Reports the result of makeGroupCall. The lifecycle callback is always notified before
        // the UI callback.
        TLog.i(TAG, String.format("onCreateGroupResult: retCode=[%d], groupId=[%s], basicInfo=[%s]", retCode, groupId, basicInfo));
        // Only on success is the server-assigned groupId adopted and the wrapper reported as
        // created. On any other code it is reported destroyed.
        if (retCode == 0) {
            mGroupId = groupId;
            mLifeCycleCallback.onCoreWrapperCreated(this);
        } else {
            mLifeCycleCallback.onCoreWrapperDestroyed(this);
        }
        if (basicInfo != null) {
            // Checked whenever basicInfo is non-null, whatever retCode was.
            if (basicInfo.groupType == GROUP_TYPE_SPEEDY_GROUP) {
                // speedy group: notify the life cycle callback of the setup
                mLifeCycleCallback.onCoreWrapperSetup(this, basicInfo);
            }
        }

        mOperationCallback.onCreateGroupResult(operationId, retCode, this);
    }

    @Override
    public void onSetGroupNameResult(int operationId, int retCode, String groupName) {
        TLog.d(TAG, String.format("onSetGroupNameResult: operationId=[%d], retCode=[%d], groupName=[%s]", operationId, retCode, groupName));
        // The cached name changes only on success, but the UI is told either way.
        if (retCode == 0) {
            mGroupName = groupName;
        }
        mOperationCallback.onSetGroupNameResult(this, operationId, retCode, groupName);
    }

    @Override
    public void onSetGroupMemberOptionsResult(int operationId, int retCode, String options) {
        TLog.d(TAG, String.format("onSetGroupMemberOptionsResult: operationId=[%d], retCode=[%d], options=[%s]", operationId, retCode, options));
        if (retCode == 0) {
            // Only the host's own entry receives the new options. Nothing changes if that entry is
            // missing.
            GroupMemberInfo mine = mGroupMemberMap.get(mHostUserId);
            if (mine != null) {
                mine.options = options;
            }
        }
        mOperationCallback.onSetGroupMemberOptionsResult(this, operationId, retCode, options);
    }

    @Override
    public void onSetGroupRoleResult(int operationId, int retCode, String member, String role, boolean unique) {
        TLog.d(TAG, String.format("onSetGroupNameResult: operationId=[%d], retCode=[%d], member=[%s], role=[%s], unique=[%s]", operationId, retCode, member, role, unique));
        if (retCode == 0) {
            // Example: the host has role "admin" and sets member B to "Admin" with unique true.
            // The case-insensitive match clears the host's role to "", then B's role becomes
            // "Admin". If B is the host itself, the role is cleared and then set again.
            if (unique) {
                // if success and unique is true, the original owner should give up his role
                GroupMemberInfo myGroupMemberInfo = mGroupMemberMap.get(mHostUserId);
                if (myGroupMemberInfo != null && role.equalsIgnoreCase(myGroupMemberInfo.role)) {
                    myGroupMemberInfo.role = "";
                }
            }
            GroupMemberInfo memberInfo = mGroupMemberMap.get(member);
            if (memberInfo != null) {
                memberInfo.role = role;
            }
        }
        mOperationCallback.onSetGroupRoleResult(this, operationId, retCode, member,role,unique);
    }

    @Override
    public void onAddGroupMemberResult(int operationId, int retCode, HashSet<String> memberIds) {
        TLog.d(TAG, String.format("onAddGroupMemberResult: operationId=[%d], retCode=[%d], memberIds=[%s]", operationId, retCode, memberIds.toString()));
        // Forwarded only. Membership in the cache changes through onGroupMemberChanged.
        mOperationCallback.onAddGroupMemberResult(this, operationId, retCode, memberIds);
    }

    @Override
    public void onRemoveGroupMemberResult(int operationId, int retCode, HashSet<String> memberIds) {
        TLog.d(TAG, String.format("onRemoveGroupMemberResult: operationId=[%d], retCode=[%d], memberIds=[%s]", operationId, retCode, memberIds.toString()));
        mOperationCallback.onRemoveGroupMemberResult(this, operationId, retCode, memberIds);
    }

    @Override
    public void onSetSilentResult(int retCode, boolean isSilent) {
        // Only logs. The silent state shown by isSilent comes from online-state events.
        TLog.d(TAG, String.format("onSetSilentResult: retCode=[%d], isSilent=[%s]", retCode, isSilent));
    }

    @Override
    public void onQuitGroupResult(int retCode) {
        TLog.d(TAG, String.format("onQuitGroupResult: retCode=[%d]", retCode));
        // remove the group for every result except code 6
        if (retCode != 6) {
            // Runs the same teardown as a server-side delete: the lifecycle callback first, then
            // the record callback.
            onGroupDeleted();
        }
    }

    @Override
    public void onTalkStateChange(MicroCallTalkState preState, MicroCallTalkState curState, TalkResponseState talkResponseState, String talkerId) {
        TLog.i(TAG, String.format("onTalkStateChange: state=[%s->%s], talkResponseState=[%s], talkerId=[%s]", preState, curState, talkResponseState, talkerId));
        // Cached before forwarding, so getMicroTalkState and getCurrentTalkerId called from inside
        // the UI callback already return the new values.
        mCurrentTalkState = curState;
        mCurrentTalkerId = talkerId;
        mOperationCallback.onTalkStateChange(this, preState, curState, talkResponseState, talkerId);
    }

    /***********************************************************************************************
     * IGroupRecordCallbackForInternal
     **********************************************************************************************/

    @Override
    public void onGroupAdded() {
        TLog.i(TAG, "onGroupAdded");
        // Forwarded only, with no change to the cache.
        mRecordChangeCallback.onGroupAdded(this);
    }

    @Override
    public void onGroupDeleted() {
        TLog.d(TAG, "onGroupDeleted");
        // The lifecycle callback is told before the record callback. The cached members are left
        // in place.
        mLifeCycleCallback.onCoreWrapperDestroyed(this);
        mRecordChangeCallback.onGroupDeleted(this);
    }

    @Override
    public void onGroupMemberChanged(HashSet<GroupMemberInfo> joinMembers, HashSet<GroupMemberInfo> leaveMembers) {
        TLog.d(TAG, String.format("onGroupMemberChanged: joinMembers=[%s], leaveMembers=[%s]", joinMembers == null ? null : joinMembers.toString(), leaveMembers == null ? null : leaveMembers.toString()));

        // refresh group member map
        if (leaveMembers != null) {
            // Leaves are applied before joins. A user found in both sets is removed and then added
            // back with the joining info. A join for a user already cached keeps the old entry.
            for (GroupMemberInfo leaveMember : leaveMembers) {
                String leaveMemberId = leaveMember.userId;
                if (mGroupMemberMap.containsKey(leaveMemberId)) {
                    mGroupMemberMap.remove(leaveMemberId);
                }
            }
        }
        if (joinMembers != null) {
            for (GroupMemberInfo joinMember : joinMembers) {
                if (!mGroupMemberMap.containsKey(joinMember.userId)) {
                    mGroupMemberMap.put(joinMember.userId, joinMember);
                }
            }
        }

        // The UI receives the original sets, including entries that did not change the map.
        mRecordChangeCallback.onGroupMemberChanged(this, joinMembers, leaveMembers);
    }

    @Override
    public void onGroupOnlineStateChanged(HashSet<GroupMemberInfo> onlineMembers, HashSet<GroupMemberInfo> offlineMembers) {
        TLog.d(TAG, String.format("onGroupOnlineStateChanged: onlineMembers=[%s], offlineMembers=[%s]", onlineMembers == null ? null : onlineMembers.toString(), offlineMembers == null ? null : offlineMembers.toString()));

        // refresh group member map
        if (onlineMembers != null) {
            // Online is applied before offline, so a user found in both sets ends up offline.
            // Users not in the map are skipped.
            for (GroupMemberInfo onlineMember : onlineMembers) {
                GroupMemberInfo groupMemberInfo = mGroupMemberMap.get(onlineMember.userId);
                if (groupMemberInfo != null && TextUtils.equals(groupMemberInfo.userId, onlineMember.userId) ) {
                    groupMemberInfo.isOnline = true;
                }
            }
        }
        if (offlineMembers != null) {
            for (GroupMemberInfo offlineMember : offlineMembers) {
                GroupMemberInfo groupMemberInfo = mGroupMemberMap.get(offlineMember.userId);
                if (groupMemberInfo != null && TextUtils.equals(groupMemberInfo.userId, offlineMember.userId) ) {
                    groupMemberInfo.isOnline = false;
                }
            }
        }

        // Because the host's entry is updated above, this event is what changes the result of
        // isSilent.
        mRecordChangeCallback.onGroupOnlineStateChanged(this, onlineMembers, offlineMembers);
    }

    @Override
    public void onGroupMemberOptionsChanged(HashSet<GroupMemberInfo> optionsMembers) {
        TLog.d(TAG, String.format("onGroupMemberOptionsChanged: optionsMembers=[%s]", optionsMembers == null ? null : optionsMembers.toString()));

        // refresh group member map
        if (optionsMembers != null) {
            for (GroupMemberInfo optionsMember : optionsMembers) {
                GroupMemberInfo groupMemberInfo = mGroupMemberMap.get(optionsMember.userId);
                if (groupMemberInfo != null && TextUtils.equals(groupMemberInfo.userId, optionsMember.userId) ) {
                    // Only the options field is copied. The rest of the cached entry stays as it
                    // was.
                    groupMemberInfo.options = optionsMember.options;
                }
            }
        }

        mRecordChangeCallback.onGroupMemberOptionsChanged(this, optionsMembers);
    }

    @Override
    public void onGroupRoleChanged(HashSet<GroupMemberInfo> roleMembers) {
        TLog.d(TAG, String.format("onGroupRoleChanged: roleMembers=[%s]", roleMembers == null ? null : roleMembers.toString()));

        if (roleMembers != null) {
            for (GroupMemberInfo roleMember : roleMembers) {
                GroupMemberInfo groupMemberInfo = mGroupMemberMap.get(roleMember.userId);
                if (groupMemberInfo != null && TextUtils.equals(groupMemberInfo.userId, roleMember.userId) ) {
                    // Only the role field is copied into the cached entry. Users not in the map
                    // are skipped.
                    groupMemberInfo.role = roleMember.role;
                }
            }
        }

        mRecordChangeCallback.onGroupRoleChanged(this, roleMembers);
    }

    @Override
    public void onGroupNameChanged(String groupName) {
        TLog.d(TAG, String.format("onGroupNameChanged: groupName=[%s]", groupName));
        // Applied without any check, unlike onSetGroupNameResult, which needs retCode 0.
        mGroupName = groupName;
        mRecordChangeCallback.onGroupNameChanged(this, groupName);
    }

    /***********************************************************************************************
     * IGroupKernelNotifyCallbackForInternal
     **********************************************************************************************/
    @Override
    public void onRecordSoundCallback(final String talkerId, final byte[] soundStream,
                                      final long startTime, final long duration, final boolean isUnread,
                                      final boolean isMine, final long roomId, final long sentenceId,
                                      final boolean isGoodQuality) {
        // Forwarded unchanged with this wrapper added as the source, as in the other kernel
        // notifications.
        mKernelNotifyCallback.onRecordSoundCallback(this, talkerId, soundStream, startTime, duration,
                isUnread, isMine, roomId, sentenceId, isGoodQuality);
    }

    @Override
    public void onNeedAdditionalOfflineVoice(long roomId, long sentenceId, boolean needUpload) {
        mKernelNotifyCallback.onNeedAdditionalOfflineVoice(this, roomId, sentenceId, needUpload);
    }

    @Override
    public void onNotifyTalker(String talkerId, long roomId, long sentenceId, boolean notifyWhenBusy) {
        mKernelNotifyCallback.onNotifyTalker(this, talkerId, roomId, sentenceId, notifyWhenBusy);
    }

    @Override
    public void onReceiverTalkerInfo(String groupId, String talkerId, boolean finished) {
        // do not notify the app while offline in the group
        if (!isSilent()) {
            // Unlike the other forwards, this one passes only the groupId it received, not this
            // wrapper.
            mKernelNotifyCallback.onReceiverTalkerInfo(groupId, talkerId, finished);
        } else {
            TLog.d(TAG, "onReceiverTalkerInfo don't notify app in offline status");
        }

    }

    @Override
    public void onErrorReport(ErrorCategory category, int orgErrorCode, int pjErrorCode) {
        // Forwarded unchanged, with this wrapper as the source.
        mKernelNotifyCallback.onErrorReport(this, category, orgErrorCode, pjErrorCode);
    }

    @Override
    public void onReceiveRawRequest(RawRequestType type, String content) {
        mKernelNotifyCallback.onReceiveRawRequest(this, type, content);
    }

    private String processGroupFec(String groupFec) {
        // Returns the text from "encoding" to the end with a leading space. For example, "x
        // encoding-id=3" gives " encoding-id=3". If "encoding" is absent, the fixed default string
        // is returned. groupFec must be non-null.
        int index = groupFec.indexOf("encoding");
        if (index >= 0) {
            return " " + groupFec.substring(index);
        }
        return " encoding-id=5; ss-fssi=n:7,k:5";
    }

    private PjMediaCodecInfo processGroupCodec(String groupCodec) {
        // Type audio and one channel are always set. A codec name that matches neither branch
        // returns only those settings.
        PjMediaCodecInfo info = new PjMediaCodecInfo();
        info.setType(pjmedia_type.PJMEDIA_TYPE_AUDIO);
        info.setChannelCnt(1);

        // The opus check is case-sensitive, but the iLBC check lowercases first. For example,
        // "iLBC/8000" becomes "ilbc/8000", which sets clock rate 8000, name "iLBC" and payload
        // type 104.
        if (groupCodec.contains("opus")) {
            info.setClockRate(16000);
            info.setEncodingName("opus");
            info.setPt(124);
        } else if (groupCodec.toLowerCase().contains("ilbc")) {
            info.setClockRate(8000);
            info.setEncodingName("iLBC");
            info.setPt(104);
        }
        return info;
    }


    @Override
    public void onVideoInGroupStart(String to_id) {
        // The video callbacks forward only the ids and codes they receive, without this wrapper.
        mKernelNotifyCallback.onVideoInGroupStart(to_id);
    }

    @Override
    public void onVideoInGroupEnd(String to_id, int code) {
        mKernelNotifyCallback.onVideoInGroupEnd(to_id, code);
    }

    @Override
    public void onInComingVideoStart(String to_id, String member) {
        mKernelNotifyCallback.onInComingVideoStart(to_id, member);
    }

    @Override
    public void onInComingVideoEnd(String to_id, String member, int code) {
        mKernelNotifyCallback.onInComingVideoEnd(to_id, member, code);
    }

    @Override
    public void onWatchingVideoStart(String to_id, String member) {
        mKernelNotifyCallback.onWatchingVideoStart(to_id,member);
    }

    @Override
    public void onWatchingVideoEnd(String to_id, String member, int code) {
        mKernelNotifyCallback.onWatchingVideoEnd(to_id, member, code);
    }

    @Override
    public void onGroupTransientStatusUpdated(String groupId, int status, int operation, String memberId, long ssrcId) {
        // Only logs. No cached state changes and nothing is forwarded.
        TLog.i(TAG, "onGroupTransientStatusUpdated: gid=[%s], status=[%d], operation=[%d], memberId=[%s], ssrcId=[%d]", groupId, status, operation, memberId, ssrcId);
    }
}
