/*
 * Loads or creates the stored GroupInfo of a group, applies one change to it and saves it back to
 * the current database. addOrUpdateMetaInfo only makes sure the record exists and refreshes its
 * name. updateGroupMetaInfo moves member ids between the member list and the pending-invitee list,
 * sets the silent flag or refreshes the name. Names come from the live group call when
 * MicroCallActionManager has one. Each public method checks for a database once on entry, and the
 * private helpers rely on that check.
 */
package com.daltedex.telecom.actionmanager;

import com.daltedex.telecom.MicroCallManager;
import com.daltedex.telecom.actionmanager.engine.GroupStatusChangeInfo;
import com.daltedex.telecom.actionmanager.engine.GroupStatusChangeType;
import com.daltedex.telecom.actionmanager.engine.PeerInfo;
import com.daltedex.telecom.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.telecom.db.model.GroupInfo;
import com.daltedex.telecom.db.sqlutils.GroupSqlUtil;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.voip.engine.groupcall.GroupCallInterface;

/**
 * Keeps the stored GroupInfo record of a group in step with what happens to the group: members joining and
 * leaving, the user's silent state, the group's name.
 */
public class MetaInfoUpdater {
    private static final String TAG = "MetaInfoUpdater";
    /**
     * These are the indexes of the two user-id lists inside a GroupInfo record.
     */
    private static final int USER_LIST_MEMBERS = 0;
    private static final int USER_LIST_PENDING_INVITEES = 1;

    /**
     * Makes sure the group |peerInfo| names has a record; |role| is the user's role in it, logged only.
     */
    public void addOrUpdateMetaInfo(PeerInfo peerInfo, String role) {
        TLog.d(TAG, "addOrUpdateMetaInfo: peerInfo = [%s], role = [%s]", peerInfo, role);
        // Peers that are not groups are ignored, and so is every call made while no database is
        // available.
        if (peerInfo == null || peerInfo.peerType != PeerInfo.PEER_TYPE_GROUP || getSqlUtil() == null) {
            return;
        }
        // For an unknown group this saves a fresh record holding just the id, plus the name when a
        // live call exists.
        GroupInfo groupInfo = loadOrCreate(peerInfo.peerId);
        updateGroupName(groupInfo);
        getSqlUtil().saveOrUpdate(groupInfo);
    }

    public void updateGroupMetaInfo(PeerInfo peerInfo, GroupStatusChangeType type, GroupStatusChangeInfo info) {
        if (peerInfo == null || type == null || getSqlUtil() == null) {
            return;
        }
        // A missing record is created even for change types that alter nothing, and it is then
        // saved at the end.
        GroupInfo groupInfo = loadOrCreate(peerInfo.peerId);
        switch (type) {
            case MEMBER_JOIN:
                // A null info or member list leaves membership untouched, but the record is still
                // saved.
                if (info != null && info.changedGroupMembers != null) {
                    for (String userId : info.changedGroupMembers) {
                        // The pending entry is removed before the member entry is added, so an
                        // invitee who joins moves from list 1 to list 0.
                        groupInfo.removeUserIdFromList(USER_LIST_PENDING_INVITEES, userId);
                        groupInfo.addUserIdToList(USER_LIST_MEMBERS, userId);
                    }
                }
                break;
            case MEMBER_LEAVE:
                if (info != null && info.changedGroupMembers != null) {
                    for (String userId : info.changedGroupMembers) {
                        // Leaving removes the id from the member list only; the pending-invitee
                        // list is not touched.
                        groupInfo.removeUserIdFromList(USER_LIST_MEMBERS, userId);
                    }
                }
                break;
            case ENABLE_SILENT:
                groupInfo.setSilent(true);
                break;
            case DISABLE_SILENT:
                groupInfo.setSilent(false);
                break;
            case NAME_CHANGED:
                updateGroupName(groupInfo);
                break;
            default:
                // online states, options and roles are not part of the record
                break;
        }
        // The record is saved for every change type, including the default branch.
        getSqlUtil().saveOrUpdate(groupInfo);
        TLog.d(TAG, "updateGroupMetaInfo: type = [%s], info = [%s], groupInfo = [%s]", type, info, groupInfo);
    }

    /**
     * This relies on the caller's earlier non-null check of getSqlUtil.
     */
    private GroupInfo loadOrCreate(String groupId) {
        GroupInfo groupInfo = getSqlUtil().findById(groupId);
        if (groupInfo == null) {
            groupInfo = new GroupInfo();
            // A new record has only its group id set until the caller fills in more.
            groupInfo.setGroupId(groupId);
        }
        return groupInfo;
    }

    private void updateGroupName(GroupInfo groupInfo) {
        MicroCallActionManager actionManager = MicroCallActionManager.getInst();
        // Without a live call the stored name is kept as it is.
        GroupCallInterface groupCall = actionManager == null ? null : actionManager.getGroupCallInterface(groupInfo.getGroupId());
        if (groupCall != null) {
            groupInfo.setGroupName(groupCall.getDisplayName());
        }
    }

    private GroupSqlUtil getSqlUtil() {
        // Returns null when MicroCallManager is absent; otherwise it resolves the current database
        // on every call.
        return MicroCallManager.getInstance() == null ? null
                : GroupSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName());
    }
}
