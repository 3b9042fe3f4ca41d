package com.daltedex.telecom.voip.engine.groupcall;

import java.util.HashSet;

/**
 * Makes and joins groups for GroupCallActionManager; returns the operation id.
 */
public interface IGroupOperationDelegate {
    /**
     * Returns the operation id, or -1 on failure.
     */
    int makeGroup(HashSet<String> members, int chatGroupType);

    int joinGroup(String groupId);
}
