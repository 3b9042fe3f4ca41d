/*
 * The contract for taking in a message bundle, setting the UI callback wrapper, and receiving the
 * begin and end notices that per-message jobs report by message id.
 */
package com.daltedex.telecom.pivot.receiver;

import com.daltedex.telecom.pivot.basic.IMessageCallbackWrapper;
import com.daltedex.telecom.pivot.basic.MessageBundle;

public interface IMessageReceiver {
    public void setMessageCallback(IMessageCallbackWrapper messageCallbackWrapper);

    public void receiveMessage(MessageBundle messageBundle);

    public void onReceiveMessageBegin(String messageId);

    public void onReceiveMessageEnd(String messageId, int resultCode);
}
