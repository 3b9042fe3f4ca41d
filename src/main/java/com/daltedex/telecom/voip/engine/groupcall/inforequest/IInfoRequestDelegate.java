/*
 * Connects the senders to whatever performs the work. Each do method issues one request under the
 * given id, and the matching result method reports the outcome, including for requests that were
 * folded into another and never sent on their own.
 */
package com.daltedex.telecom.voip.engine.groupcall.inforequest;

import java.util.HashSet;

public interface IInfoRequestDelegate {
    void doSetSilent(int requestId, boolean isSilent);
    void doSetGroupName(int requestId, String groupName);
    void doAddGroupMember(int requestId, HashSet<String> memberIds);
    void doRemoveGroupMember(int requestId, HashSet<String> memberIds);
    void doSetGroupMemberOptions(int requestId, String options);
    void doSetGroupRole(int requestId, String member, String role, boolean unique);
    /**
     * retCode is passed on as received for the sent id, or as the derived code for merged ids.
     */
    void onSetSilentResult(int requestId, int retCode, boolean isSilent);
    void onSetGroupNameResult(int requestId, int retCode, String groupName);
    void onAddGroupMemberResult(int requestId, int retCode, HashSet<String> memberIds);
    void onRemoveGroupMemberResult(int requestId, int retCode, HashSet<String> memberIds);
    void onSetGroupMemberOptionsResult(int requestId, int retCode, String options);
    void onSetGroupRoleResult(int requestId, int retCode, String member, String role, boolean unique);
}
