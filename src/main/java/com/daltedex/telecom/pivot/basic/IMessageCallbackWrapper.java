package com.daltedex.telecom.pivot.basic;

/**
 * Receives message events from the messaging layer. Peers are identified by peerId, and stored
 * messages by their index within that peer.
 */
public interface IMessageCallbackWrapper {
    /**
     * Called when receiving or sending a transient message.
     */
    void onTransientMessageAppend(String peerId, String message);

    /**
     * Called when receiving a message via asynchronously way.
     */
    void onMessageAppend(String peerId, long messageIndex);

    /**
     * Called when a message send.
     */
    void onMessageSent(String peerId, long messageIndex, int retCode);

    /**
     * Called when received a message from message center.
     */
    void onMessageReceived(String peerId, long messageIndex, int retCode);
}
