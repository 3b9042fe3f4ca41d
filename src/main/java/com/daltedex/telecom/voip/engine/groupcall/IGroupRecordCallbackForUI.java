/*
 * Receives changes to the group records for the UI, each naming its group by a GroupCallInterface.
 * The changes are groups added and deleted, members joining and leaving or going online and
 * offline, member options, roles and the group name.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import java.util.HashSet;

/**
 * The UI side (StateEngine) of the changes of the group records.
 */
public interface IGroupRecordCallbackForUI {
    void onGroupAdded(GroupCallInterface groupCallInterface);

    void onGroupDeleted(GroupCallInterface groupCallInterface);

    /**
     * Joins and leaves come together in one call, as two separate sets.
     */
    void onGroupMemberChanged(GroupCallInterface groupCallInterface, HashSet<GroupMemberInfo> joinMembers,
                              HashSet<GroupMemberInfo> leaveMembers);

    void onGroupOnlineStateChanged(GroupCallInterface groupCallInterface, HashSet<GroupMemberInfo> onlineMembers,
                                   HashSet<GroupMemberInfo> offlineMembers);

    void onGroupMemberOptionsChanged(GroupCallInterface groupCallInterface, HashSet<GroupMemberInfo> optionsMembers);

    void onGroupRoleChanged(GroupCallInterface groupCallInterface, HashSet<GroupMemberInfo> roleMembers);

    void onGroupNameChanged(GroupCallInterface groupCallInterface, String groupName);
}
