package com.daltedex.telecom.voip.engine.groupcall;

/**
 * Told of the life of the GroupCoreWrappers made from the group records.
 */
public interface ICoreWrapperLifeCycleCallback {
    /**
     * Created, then set up with its basic info, then destroyed.
     */
    void onCoreWrapperCreated(GroupCoreWrapper groupCoreWrapper);

    void onCoreWrapperSetup(GroupCoreWrapper groupCoreWrapper, GroupBasicInfo groupBasicInfo);

    void onCoreWrapperDestroyed(GroupCoreWrapper groupCoreWrapper);

    /**
     * Only the id is known when a group is added.
     */
    void onNotifiedGroupAdded(String groupId);
}
