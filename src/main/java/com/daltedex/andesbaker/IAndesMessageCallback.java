/*
 * Receives batches of new messages between two versions, with their dispatch time, and fetch
 * errors starting from a version.
 */
package com.daltedex.andesbaker;

import com.daltedex.baker.MessageItem;

import java.util.ArrayList;

public interface IAndesMessageCallback {

    void onNewMessagesReceived(long fromVersion, long toVersion, long dispatchTimestamp,
                               ArrayList<MessageItem> messageItems);

    void onFetchMessageError(long fromVersion, String reason, String extraInfo);

}
