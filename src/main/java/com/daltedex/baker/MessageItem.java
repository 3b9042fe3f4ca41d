/*
 * A plain holder of one message: its timestamp, sequence id, message id, peer and content,
 * printable through toString.
 */
package com.daltedex.baker;

public class MessageItem {
    public long timestamp;
    public long sequenceId;
    public String messageId;
    public String peerId;
    public String messageContent;

    @Override
    public String toString() {
        return String.format("MessageItem{timestamp=[%d], sequenceId=[%d], messageId=[%s], peerId=[%s], messageContent=[%s]}",
                timestamp, sequenceId, messageId, peerId, messageContent);
    }
}
