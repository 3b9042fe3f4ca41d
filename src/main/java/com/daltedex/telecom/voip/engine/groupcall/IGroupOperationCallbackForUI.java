/*
 * Public variant of the operation result callbacks. Each method takes the GroupCallInterface, and
 * the create result gives that call object in place of a group id and GroupBasicInfo. It has no
 * quit or silent result.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import com.daltedex.telecom.voip.MicroCallTalkState;
import com.daltedex.telecom.voip.TalkResponseState;

import java.util.HashSet;

public interface IGroupOperationCallbackForUI {

    void onSetGroupNameResult(GroupCallInterface groupCall, int requestId, int result, String newGroupName);

    void onSetGroupMemberOptionsResult(GroupCallInterface groupCall, int requestId, int result, String memberId);

    void onSetGroupRoleResult(GroupCallInterface groupCall, int requestId, int result, String groupId, String memberId, boolean isAdmin);

    void onAddGroupMemberResult(GroupCallInterface groupCall, int requestId, int result, HashSet<String> addedMembers);

    void onRemoveGroupMemberResult(GroupCallInterface groupCall, int requestId, int result, HashSet<String> removedMembers);

    void onCreateGroupResult(int requestId, int result, GroupCallInterface groupCall);

    void onTalkStateChange(GroupCallInterface groupCall, MicroCallTalkState oldState, MicroCallTalkState newState, TalkResponseState responseState, String talker);
}
