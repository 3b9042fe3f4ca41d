/*
 * Listener contract fed by WalkieTalkieCallback: initialization outcome, group joins, join
 * failures, removals and message content.
 */
package com.daltedex.cootekcrane.wtsdk;

public interface IWalkieTalkieNotify {
    void onInitializationSuccessfully();

    void onInitializatiionFailed();

    void onJoinedGroup(String groupId);

    void onJoinGroupFailed(String groupId, int errorCode);

    void onMessageReceived(String message);

    void onRemovedFromGroup(String groupId);
}
