package com.daltedex.telecom.pivot.sender;

import com.daltedex.telecom.pivot.preprocessor.IPreprocessorPipelineDelegate;

/**
 * The sending of one message: its preprocessor pipeline, then the SIP message whose result comes back by the
 * request id.
 */
public interface ISendMessageJob extends IPreprocessorPipelineDelegate {
    void sendMessage();

    /**
     * An int here, while IMessageSender passes request ids as a long.
     */
    int getRequestId();

    void onSendSipMessageResult(int resultCode, long serverAckTimestamp);
}
