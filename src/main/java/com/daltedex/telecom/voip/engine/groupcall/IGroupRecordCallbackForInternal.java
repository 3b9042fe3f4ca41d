/*
 * Receives changes to a group record, as sets of GroupMemberInfo or a new group name, and reports
 * its group id. GroupRecordHandler registers these through its comparator.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import java.util.HashSet;

public interface IGroupRecordCallbackForInternal {

    void onGroupMemberChanged(HashSet<GroupMemberInfo> addedMembers, HashSet<GroupMemberInfo> removedMembers);

    void onGroupRoleChanged(HashSet<GroupMemberInfo> membersRoleChanged);

    void onGroupOnlineStateChanged(HashSet<GroupMemberInfo> onlineMembers, HashSet<GroupMemberInfo> offlineMembers);

    void onGroupMemberOptionsChanged(HashSet<GroupMemberInfo> membersInfoChanged);

    void onGroupAdded();

    void onGroupDeleted();

    void onGroupNameChanged(String newGroupName);

    String getGroupId();
}
