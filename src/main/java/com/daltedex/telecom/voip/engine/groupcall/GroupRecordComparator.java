/*
 * Compares before and after snapshots of group records and turns the differences into callbacks on
 * the registered listener whose getGroupId matches each group. onGroupsUpdated walks two parallel
 * lists pair by pair and reports name changes directly. It asks compareChangedMembers for the ids
 * that joined, left, went online or offline, or changed options or role, then maps those ids back
 * to member objects and fires only the callbacks that have something to report. onGroupsDeleted
 * notifies every matching listener, while onGroupsCreated only forwards ids to the lifecycle
 * callback. The listener list and the lifecycle callback are the only state shared between calls.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class GroupRecordComparator {
    private final static String TAG = "GroupRecordComparator";
    /**
     * Registration rejects null and duplicates, so each listener object appears at most once,
     * though two listeners may still report the same group id.
     */
    private final ArrayList<IGroupRecordCallbackForInternal> mRecordChangeCallbacks = new ArrayList<>();

    /**
     * One bucket per kind of change: JOIN/LEAVE come from membership and hasJoinedGroup,
     * ONLINE/OFFLINE from isOnline, and the last two from the options and role strings.
     */
    private enum MemberStatusChangeType {
        JOIN,
        LEAVE,

        ONLINE,
        OFFLINE,

        MEMBER_OPTIONS,

        GROUP_ROLE,
    }

    /**
     * Maps each change type to the user ids affected. The constructor creates every bucket up
     * front, so a get for any enum value never returns null.
     */
    private static class ChangedGroupMemberInfo {
        HashMap<MemberStatusChangeType, ArrayList<String>> changedInfoMap = new HashMap<>();

        ChangedGroupMemberInfo() {
            for (MemberStatusChangeType changeType : MemberStatusChangeType.values()) {
                changedInfoMap.put(changeType, new ArrayList<String>());
            }
        }

        void addMember(MemberStatusChangeType changeType, GroupMemberInfo groupMemberInfo) {
            ArrayList<String> memberInfoList = changedInfoMap.get(changeType);
            // Skips an id already recorded, so a member reached twice lands in a bucket only once.
            if (!memberInfoList.contains(groupMemberInfo.userId)) {
                memberInfoList.add(groupMemberInfo.userId);
            }
        }
    }

    void registerRecordChangeCallback(IGroupRecordCallbackForInternal callback) {
        if (callback != null && !mRecordChangeCallbacks.contains(callback)) {
            mRecordChangeCallbacks.add(callback);
        }
    }

    void unregisterRecordChangeCallback(IGroupRecordCallbackForInternal callback) {
        if (callback != null && mRecordChangeCallbacks.contains(callback)) {
            mRecordChangeCallbacks.remove(callback);
        }
    }

    private ICoreWrapperLifeCycleCallback mCoreWrapperLifeCycleCallback;
    /**
     * Only onGroupsCreated reads this; while it is null, created-group notices are dropped.
     */
    void setGroupCoreLifeCycleCallback(ICoreWrapperLifeCycleCallback coreLifeCycleCallback) {
        mCoreWrapperLifeCycleCallback = coreLifeCycleCallback;
    }

    void onGroupsCreated(ArrayList<String> groupIds) {
        TLog.i(TAG, "onGroupsCreated: groupIds=[%s]", groupIds == null ? null : groupIds.toString());
        // A null list or a missing lifecycle callback means no notification; otherwise each id,
        // duplicates included, is forwarded once per occurrence.
        if (groupIds != null && mCoreWrapperLifeCycleCallback != null) {
            for (String id: groupIds) {
                mCoreWrapperLifeCycleCallback.onNotifiedGroupAdded(id);
            }
        }
    }

    void onGroupsDeleted(ArrayList<String> groupIds) {
        if (groupIds == null) {
            TLog.w(TAG, "onGroupsDeleted: illegal arguments, return!!!");
            return;
        }

        TLog.d(TAG, String.format("onGroupsDeleted: groupIds=[%s]", groupIds));

        for (String groupId: groupIds) {
            // Iterates over a copy, so a listener that unregisters itself inside onGroupDeleted
            // doesn't disturb the loop. Every listener whose id matches is told, not just the
            // first.
            ArrayList<IGroupRecordCallbackForInternal> copyCallbacks = new ArrayList<>();
            copyCallbacks.addAll(mRecordChangeCallbacks);
            for (IGroupRecordCallbackForInternal callback: copyCallbacks) {
                if (TextUtils.equals(callback.getGroupId(), groupId)) {
                    callback.onGroupDeleted();
                }
            }
        }
    }

    void onGroupsUpdated(ArrayList<GroupBasicInfo> prevInfo, ArrayList<GroupBasicInfo> currentInfo) {
        // Lists are paired by index, so unequal sizes reject the whole update. For example, two
        // previous records against three current ones produce no callbacks at all.
        if (currentInfo == null || prevInfo == null || currentInfo.size() != prevInfo.size()) {
            TLog.w(TAG, "onGroupsUpdated: illegal arguments, return!!!");
            return;
        }

        TLog.d(TAG, String.format("onGroupsUpdated: prevInfos=[%s], currentInfos=[%s]", prevInfo.toString(), currentInfo.toString()));

        for (int index = 0; index < currentInfo.size(); ++index) {
            GroupBasicInfo prevBasicInfo = prevInfo.get(index);
            GroupBasicInfo curBasicInfo = currentInfo.get(index);
            // Pairs are matched only by position: if index 0 holds group A before and group B
            // after, that pair is logged and skipped, not searched for elsewhere.
            if (prevBasicInfo == null || curBasicInfo == null || !TextUtils.equals(prevBasicInfo.groupId, curBasicInfo.groupId)) {
                TLog.w(TAG, "onGroupsUpdated: prevBasicInfo=[%s], curBasicInfo=[%s] unmatched!!!", prevBasicInfo, curBasicInfo);
                continue;
            }

            String groupId = curBasicInfo.groupId;
            IGroupRecordCallbackForInternal foundCallback = null;
            // Unlike deletion, only the first listener with a matching id receives the update
            // callbacks.
            for (IGroupRecordCallbackForInternal callback: mRecordChangeCallbacks) {
                if (TextUtils.equals(callback.getGroupId(), groupId)) {
                    foundCallback = callback;
                    break;
                }
            }
            if (foundCallback == null) {
                TLog.w(TAG, "onGroupsUpdated: failed to find callback for groupId=[%s]", groupId);
                continue;
            }

            if (!TextUtils.equals(prevBasicInfo.groupName, curBasicInfo.groupName)) {
                foundCallback.onGroupNameChanged(curBasicInfo.groupName);
            }

            ChangedGroupMemberInfo changedGroupMemberInfo = compareChangedMembers(prevBasicInfo.groupMemberInfoList, curBasicInfo.groupMemberInfoList);
            HashMap<MemberStatusChangeType, ArrayList<String>> changedInfoMap = changedGroupMemberInfo.changedInfoMap;
            ArrayList<String> joinedInfoList = changedInfoMap.get(MemberStatusChangeType.JOIN);
            ArrayList<String> leavedInfoList = changedInfoMap.get(MemberStatusChangeType.LEAVE);
            ArrayList<String> onlineInfoList = changedInfoMap.get(MemberStatusChangeType.ONLINE);
            ArrayList<String> offlineInfoList = changedInfoMap.get(MemberStatusChangeType.OFFLINE);
            ArrayList<String> optionsInfoList = changedInfoMap.get(MemberStatusChangeType.MEMBER_OPTIONS);
            ArrayList<String> roleInfoList = changedInfoMap.get(MemberStatusChangeType.GROUP_ROLE);

            HashSet<GroupMemberInfo> joinMembers = new HashSet<>();
            HashSet<GroupMemberInfo> leaveMembers = new HashSet<>();
            HashSet<GroupMemberInfo> onlineMembers = new HashSet<>();
            HashSet<GroupMemberInfo> offlineMembers = new HashSet<>();
            HashSet<GroupMemberInfo> optionsMembers = new HashSet<>();
            HashSet<GroupMemberInfo> roleMembers = new HashSet<>();
            ArrayList<GroupMemberInfo> curMemberList = curBasicInfo.groupMemberInfoList;
            // Buckets hold only ids, so member objects are rebuilt from the current list for join,
            // online, offline, options and role. For leave they come from the previous list,
            // because a member that disappeared isn't in the current one.
            for (GroupMemberInfo curInfo : curMemberList) {
                if (joinedInfoList.contains(curInfo.userId)) {
                    joinMembers.add(curInfo);
                }

                if (onlineInfoList.contains(curInfo.userId)) {
                    onlineMembers.add(curInfo);
                } else if (offlineInfoList.contains(curInfo.userId)) {
                    offlineMembers.add(curInfo);
                }

                if (optionsInfoList.contains(curInfo.userId)) {
                    optionsMembers.add(curInfo);
                }

                if (roleInfoList.contains(curInfo.userId)) {
                    roleMembers.add(curInfo);
                }
            }
            ArrayList<GroupMemberInfo> oldMemberList = prevBasicInfo.groupMemberInfoList;
            for (GroupMemberInfo preInfo : oldMemberList) {
                if (leavedInfoList.contains(preInfo.userId)) {
                    leaveMembers.add(preInfo);
                }
            }

            // Member and online callbacks fire when either side has ids and pass the other set
            // even if it is empty; the options and role callbacks test the built sets instead.
            if (!joinedInfoList.isEmpty() || !leavedInfoList.isEmpty()) {
                foundCallback.onGroupMemberChanged(joinMembers, leaveMembers);
            }

            if (!onlineInfoList.isEmpty() || !offlineInfoList.isEmpty()) {
                foundCallback.onGroupOnlineStateChanged(onlineMembers, offlineMembers);
            }

            if (!optionsMembers.isEmpty()) {
                foundCallback.onGroupMemberOptionsChanged(optionsMembers);
            }

            if (!roleMembers.isEmpty()) {
                foundCallback.onGroupRoleChanged(roleMembers);
            }
        }
    }

    /**
     * Indexes both lists by userId, then classifies the ids. Ids only in the current list count as
     * JOIN when already joined, and ids only in the previous list count as LEAVE when they had
     * joined. Ids in both lists are checked for join-flag, online, options and role transitions.
     * Example: prev {u1 joined online}, current {u1 joined offline, u2 joined} gives JOIN [u2] and
     * OFFLINE [u1].
     */
    private static ChangedGroupMemberInfo compareChangedMembers(ArrayList<GroupMemberInfo> prevMemberList, ArrayList<GroupMemberInfo> currentMemberList) {
        TLog.d(TAG, String.format("compareChangedMembers: prevMemberList=[%s], currentMemberList=[%s]", prevMemberList.toString(), currentMemberList.toString()));

        HashMap<String, GroupMemberInfo> prevMemberMap = convertListToMap(prevMemberList);
        HashMap<String, GroupMemberInfo> currentMemberMap = convertListToMap(currentMemberList);

        ChangedGroupMemberInfo changedGroupMemberInfo = new ChangedGroupMemberInfo();

        ArrayList<String> newMemberIds = getNewMemberIds(prevMemberMap, currentMemberMap);
        // Same helper with the maps swapped, which yields the ids present before but absent now.
        ArrayList<String> disappearMemberIds = getNewMemberIds(currentMemberMap, prevMemberMap);
        for (String memberId : newMemberIds) {
            // 记录新增成员
            GroupMemberInfo curInfo = currentMemberMap.get(memberId);
            if (curInfo != null && curInfo.hasJoinedGroup) {
                changedGroupMemberInfo.addMember(MemberStatusChangeType.JOIN, curInfo);
            }
        }
        for (String memberId : disappearMemberIds) {
            // 记录离去成员
            GroupMemberInfo preInfo = prevMemberMap.get(memberId);
            if (preInfo != null && preInfo.hasJoinedGroup) {
                changedGroupMemberInfo.addMember(MemberStatusChangeType.LEAVE, preInfo);
            }
        }

        Set<Map.Entry<String, GroupMemberInfo>> entrySet = currentMemberMap.entrySet();
        for (Map.Entry<String, GroupMemberInfo> entry : entrySet) {
            String memberId = entry.getKey();
            GroupMemberInfo prevMemberInfo = prevMemberMap.get(memberId);
            GroupMemberInfo currentMemberInfo = currentMemberMap.get(memberId);
            // New members are in the current map but not the previous one, so they reach this
            // warning and skip the field checks; their join was already recorded above.
            if (prevMemberInfo == null || currentMemberInfo == null) {
                TLog.w(TAG, String.format("compareChangedMembers: unexpected null value, memberId=[%s], prev=[%s], current=[%s]", memberId, prevMemberInfo, currentMemberInfo));
                continue;
            }

            // A member present in both snapshots whose hasJoinedGroup flag flips counts as a join
            // or a leave, just as if it had appeared or vanished.
            if (!prevMemberInfo.hasJoinedGroup && currentMemberInfo.hasJoinedGroup) {
                changedGroupMemberInfo.addMember(MemberStatusChangeType.JOIN, currentMemberInfo);
            } else if (prevMemberInfo.hasJoinedGroup && !currentMemberInfo.hasJoinedGroup) {
                changedGroupMemberInfo.addMember(MemberStatusChangeType.LEAVE, prevMemberInfo);
            }

            // 1. 是否之前在线，现在不在线
            // 2. 是否之前不在线，现在在线
            if (prevMemberInfo.isOnline && !currentMemberInfo.isOnline) {
                changedGroupMemberInfo.addMember(MemberStatusChangeType.OFFLINE, currentMemberInfo);
            } else if (!prevMemberInfo.isOnline && currentMemberInfo.isOnline) {
                changedGroupMemberInfo.addMember(MemberStatusChangeType.ONLINE, currentMemberInfo);
            }

            // 3. 群成员选项是否有变化
            if (!TextUtils.equals(prevMemberInfo.options, currentMemberInfo.options)) {
                changedGroupMemberInfo.addMember(MemberStatusChangeType.MEMBER_OPTIONS, currentMemberInfo);
            }

            // 4. 群角色是否有变化
            if (!TextUtils.equals(prevMemberInfo.role, currentMemberInfo.role)) {
                changedGroupMemberInfo.addMember(MemberStatusChangeType.GROUP_ROLE, currentMemberInfo);
            }
        }

        return changedGroupMemberInfo;
    }

    /**
     * A set difference: returns the keys of the second map that are absent from the first, in that
     * map's iteration order. compareChangedMembers calls it both ways round.
     */
    private static ArrayList<String> getNewMemberIds(HashMap<String, GroupMemberInfo> prevMemberMap, HashMap<String, GroupMemberInfo> currentMemberMap) {
        ArrayList<String> outList = new ArrayList<>();
        Set<Map.Entry<String, GroupMemberInfo>> entrySet = currentMemberMap.entrySet();
        for (Map.Entry<String, GroupMemberInfo> entry : entrySet) {
            String userId = entry.getKey();
            if (!prevMemberMap.containsKey(userId) && !outList.contains(userId)) {
                outList.add(userId);
            }
        }
        return outList;
    }

    /**
     * A later entry with the same userId replaces an earlier one, so duplicates collapse to the
     * last occurrence; the list must be non-null or the loop throws.
     */
    private static HashMap<String, GroupMemberInfo> convertListToMap(ArrayList<GroupMemberInfo> memberList) {
        HashMap<String, GroupMemberInfo> outMap = new HashMap<>();
        for (GroupMemberInfo groupMemberInfo : memberList) {
            outMap.put(groupMemberInfo.userId, groupMemberInfo);
        }
        return outMap;
    }
}
