/*
 * Public entry point that wraps one MessageSender and shares this proxy's PreprocessorTable with
 * it, so preprocessors registered through setupPreprocessorTable are seen by jobs, which look up
 * the table when they are constructed. The text and async voice helpers build a bundle with their
 * generators and send it with SEND_SIP_MESSAGE. Every send returns the message index from
 * MessageSender, or -1 when the bundle is rejected or already in flight.
 */
package com.daltedex.telecom.pivot.sender;

import com.daltedex.telecom.pivot.basic.IMessageCallbackWrapper;
import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.pivot.feature.asyncvoice.AsyncVoiceMessageBundleGenerator;
import com.daltedex.telecom.pivot.feature.text.TextMessageBundleGenerator;
import com.daltedex.telecom.pivot.model.IMessageUpdateDelegate;
import com.daltedex.telecom.pivot.preprocessor.IMessagePreprocessor;
import com.daltedex.telecom.pivot.preprocessor.PreprocessorTable;

import java.util.ArrayList;

public class MessageSenderProxy {
    private static final String TAG = "MessageSenderProxy";

    private final PreprocessorTable mPreprocessorTable = new PreprocessorTable();
    private IMessageSender mMessageSender;

    public MessageSenderProxy(IMessageUpdateDelegate metaInfoUpdateListener) {
        mMessageSender = new MessageSender(mPreprocessorTable, metaInfoUpdateListener);
    }

    public void setMessageCallback(IMessageCallbackWrapper messageCallback) {
        mMessageSender.setMessageCallback(messageCallback);
    }

    /**
     * Registering after a job has been created does not change that job, because each
     * SendMessageJob looks up its preprocessors in its constructor.
     */
    public void setupPreprocessorTable(int messageType, ArrayList<IMessagePreprocessor> preprocessors) {
        mPreprocessorTable.setupTable(messageType, preprocessors);
    }

    /**
     * The int request id is widened to long and compared with each job's int id in
     * findJobWithRequestId.
     */
    public void onSendSipMessageResult(int requestId, int resultCode, long serverAckTimestamp) {
        mMessageSender.onSendSipMessageResult(requestId, resultCode, serverAckTimestamp);
    }

    public long sendMessage(MessageBundle messageBundle, SendMessageAction action) {
        return mMessageSender.sendMessage(messageBundle, action);
    }

    public long sendTextMessage(String recipient, String text, String options, long expired) {
        MessageBundle messageBundle = TextMessageBundleGenerator.generateBundleForSend(recipient, text, options);
        // Set after generation, so it overrides any value the generator stored, and it is
        // serialized as "expired" in the SIP JSON.
        messageBundle.expired = expired;
        return mMessageSender.sendMessage(messageBundle, SendMessageAction.SEND_SIP_MESSAGE);
    }

    public long sendAsyncVoice(String recipient, long roomId, long sentenceId, byte[] soundStream, long duration, long generateTimestamp, String options) {
        MessageBundle messageBundle = AsyncVoiceMessageBundleGenerator.generateMessageBundle(recipient, roomId, sentenceId, soundStream, duration, generateTimestamp, options);
        return mMessageSender.sendMessage(messageBundle, SendMessageAction.SEND_SIP_MESSAGE);
    }
}
