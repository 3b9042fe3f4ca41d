/*
 * Turns message lifecycle events into writes through the message accessor. New messages are saved
 * as given. Content and status changes first load the stored message by peer and unique id, set
 * one field, and save it back. Because a loaded message carries its stored index, that save takes
 * the accessor's update path.
 */
package com.daltedex.telecom.pivot.model;

import android.os.Bundle;

import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.tools.debug.TLog;

public class MessageBundleUpdater implements IMessageUpdateDelegate {

    private static final String TAG = "MessageBundleUpdater";

    private final IMessageBundleAccessor mMessageBundleAccessor;

    public MessageBundleUpdater(IMessageBundleAccessor messageBundleAccessor) {
        mMessageBundleAccessor = messageBundleAccessor;
    }

    @Override
    public int onMessageCreated(int mode, MessageBundle messageBundle) {
        TLog.d(TAG, "onMessageCreated: transmissionType=[%d], messageBundle=[%s]", mode, messageBundle);
        return (int) mMessageBundleAccessor.saveMessageBundle(messageBundle);
    }

    @Override
    public int onMessageContentUpdated(String recipient, String messageId, Bundle messageContent) {
        TLog.d(TAG, "onMessageContentUpdated: peerId=[%s], messageId=[%s], messageContent=[%s]", recipient, messageId, messageContent);

        // When no stored message matches, null is passed on to the save, and the accessor returns
        // -1 for it.
        MessageBundle messageBundle = mMessageBundleAccessor.findMessageBundleByUniqueId(recipient, messageId);
        if (messageBundle != null) {
            messageBundle.contentBundle = messageContent;
        } else {
            TLog.w(TAG, "onMessageContentUpdated: messageBundle is null!!");
        }

        return (int) mMessageBundleAccessor.saveMessageBundle(messageBundle);
    }

    @Override
    public int onTransmissionStatusUpdated(String recipient, String messageId, int transmissionStatus) {
        TLog.d(TAG, "onTransmissionStatusUpdated: peerId=[%s], messageId=[%s], transmissionStatus=[%d]", recipient, messageId, transmissionStatus);

        MessageBundle messageBundle = mMessageBundleAccessor.findMessageBundleByUniqueId(recipient, messageId);
        if (messageBundle != null) {
            messageBundle.transmissionStatus = transmissionStatus;
        } else {
            TLog.w(TAG, "onTransmissionStatusUpdated: messageBundle is null!!");
        }

        return (int) mMessageBundleAccessor.saveMessageBundle(messageBundle);
    }

}
