package com.daltedex.telecom.voip.engine.groupcall;

import java.util.HashSet;

/**
 * What GroupCallStateController has the group call (GroupCore) do, and the results it gets back.
 */
public interface IGroupCallStateChangeDelegate {
    /**
     * groupType is passed with the target and invitees.
     */
    void doMakeGroupCall(String targetUri, HashSet<String> inviteeIds, int groupType);

    void doQuitGroup();

    /**
     * retCode gives the result of the create operation |operationId|.
     */
    void onCreateNewGroupResult(int operationId, int retCode, String groupId, GroupBasicInfo basicInfo);

    void onQuitGroupResult(int retCode);

    /**
     * The status of the kernel the group call runs on.
     */
    int getKernelStatus();
}
