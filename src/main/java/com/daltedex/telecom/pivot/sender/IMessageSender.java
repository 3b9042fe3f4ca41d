package com.daltedex.telecom.pivot.sender;

import com.daltedex.telecom.pivot.basic.IMessageCallbackWrapper;
import com.daltedex.telecom.pivot.basic.MessageBundle;

/**
 * Sends message bundles. Not the nested voip.ArbitraryMessageSender.IMessageSender, which sends the raw SIP
 * message.
 */
public interface IMessageSender {
    long sendMessage(MessageBundle messageBundle, SendMessageAction action);

    void onSendMessageBegin(String messageId);

    void onSendMessageEnd(String messageId, int resultCode, long serverAckTimestamp);

    /**
     * The raw SIP message's result comes back by request id, while a whole message's result comes
     * back by message id in onSendMessageEnd.
     */
    void onSendSipMessageResult(long requestId, int resultCode, long serverAckTimestamp);

    void setMessageCallback(IMessageCallbackWrapper messageCallback);
}
