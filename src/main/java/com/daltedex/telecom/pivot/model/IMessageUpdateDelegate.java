/*
 * Callbacks that report message creation, content updates and transmission status changes; each
 * returns an int.
 */
package com.daltedex.telecom.pivot.model;

import android.os.Bundle;

import com.daltedex.telecom.pivot.basic.MessageBundle;

public interface IMessageUpdateDelegate
{
    int onMessageCreated(int mimeType, MessageBundle messageBundle);

    int onMessageContentUpdated(String peerId, String messageId, Bundle contentBundle);

    int onTransmissionStatusUpdated(String messageId, String peerId, int transmissionStatus);
}
