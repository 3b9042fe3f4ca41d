/*
 * Answers membership questions by checking the live group call held by MicroCallActionManager
 * first, and falling back to the stored GroupInfo record in the current database. It also deletes
 * stored records. Each lookup resolves the database name through MicroCallManager anew, and when
 * that manager is absent the stored side is treated as empty.
 */
package com.daltedex.telecom.actionmanager;

import com.daltedex.telecom.MicroCallManager;
import com.daltedex.telecom.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.telecom.db.model.GroupInfo;
import com.daltedex.telecom.db.sqlutils.GroupSqlUtil;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.voip.engine.groupcall.GroupCallInterface;

/**
 * The groups the user is in: the live group calls (kept from the baker group records) and the stored
 * GroupInfo records (kept by MetaInfoUpdater).
 */
public class GroupInfoManager {
    private static final String TAG = "GroupInfoManager";

    /**
     * Whether the user is in the group |groupId|.
     */
    public boolean existsAndesGroup(String groupId) {
        // An empty or null id is never a group.
        if (TextUtils.isEmpty(groupId)) {
            return false;
        }
        // Either source is enough: a group with a stored record but no live call still counts as
        // existing.
        boolean exists = getGroupCall(groupId) != null || findGroupRecord(groupId) != null;
        TLog.d(TAG, "existsAndesGroup: groupId = [%s], exists = [%s]", groupId, exists);
        return exists;
    }

    /**
     * Whether |userId| is a member of the group |groupId|.
     */
    public boolean isExistsInGroup(String groupId, String userId) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(userId)) {
            return false;
        }
        GroupCallInterface groupCall = getGroupCall(groupId);
        // A member of the live call answers true at once; otherwise the stored record decides.
        if (groupCall != null && groupCall.getGroupMemberInfo(userId) != null) {
            return true;
        }
        GroupInfo groupInfo = findGroupRecord(groupId);
        // List 0 is the member list, the same index that MetaInfoUpdater writes members to.
        return groupInfo != null && groupInfo.getUserIdList(0).contains(userId);
    }

    public void deleteGroupRecord(String groupId) {
        // Without MicroCallManager there is no database name, so nothing is deleted.
        if (TextUtils.isEmpty(groupId) || MicroCallManager.getInstance() == null) {
            return;
        }
        // The count returned by deleteById is only logged; 0 means no record had this id.
        int deleted = GroupSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).deleteById(groupId);
        TLog.d(TAG, "deleteGroupRecord: groupId = [%s], deleted = [%d]", groupId, deleted);
    }

    private GroupCallInterface getGroupCall(String groupId) {
        MicroCallActionManager actionManager = MicroCallActionManager.getInst();
        // A missing action manager is treated as having no live call.
        return actionManager == null ? null : actionManager.getGroupCallInterface(groupId);
    }

    private GroupInfo findGroupRecord(String groupId) {
        // A missing MicroCallManager means there is no stored record to read.
        if (MicroCallManager.getInstance() == null) {
            return null;
        }
        return GroupSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).findById(groupId);
    }
}
