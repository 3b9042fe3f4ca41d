/*
 * Package-private result callbacks for group operations. Most report a requestId and an int
 * result. The quit and silent results carry no request id. onTalkStateChange takes the same old
 * state, new state, response and talker values that GroupTalkStateController reports.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import com.daltedex.telecom.voip.MicroCallTalkState;
import com.daltedex.telecom.voip.TalkResponseState;

import java.util.HashSet;

interface IGroupOperationCallbackForInternal {
    void onSetGroupNameResult(int requestId, int result, String groupName);

    void onSetGroupMemberOptionsResult(int requestId, int result, String memberId);

    void onSetGroupRoleResult(int requestId, int result, String groupId, String memberId, boolean isAdmin);

    void onAddGroupMemberResult(int requestId, int result, HashSet<String> addedMembers);

    void onRemoveGroupMemberResult(int requestId, int result, HashSet<String> removedMembers);

    void onQuitGroupResult(int result);

    void onCreateGroupResult(int requestId, int result, String groupId, GroupBasicInfo groupInfo);

    void onSetSilentResult(int result, boolean isSetOk);

    void onTalkStateChange(MicroCallTalkState oldState, MicroCallTalkState newState, TalkResponseState responseState, String talker);
}
