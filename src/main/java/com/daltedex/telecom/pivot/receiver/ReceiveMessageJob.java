/*
 * Carries one received message through its preprocessing pipeline and acts as that pipeline's
 * delegate. receiveMessage stamps the start time, reports the beginning to the receiver and runs
 * the pipeline. The pipeline's final result goes to the receiver's onReceiveMessageEnd under the
 * bundle's unique id. Message update calls from preprocessors are forwarded to the shared
 * delegate, and -1 is returned when that delegate is null.
 */
package com.daltedex.telecom.pivot.receiver;

import android.os.Bundle;

import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.pivot.basic.TimeoutThresholdProvider;
import com.daltedex.telecom.pivot.model.IMessageUpdateDelegate;
import com.daltedex.telecom.pivot.preprocessor.PreprocessorPipeline;
import com.daltedex.telecom.pivot.preprocessor.PreprocessorTable;

public class ReceiveMessageJob implements IReceiveMessageJob {
    private final static String TAG = "ReceiveMessageJob";

    private final String mMessageId;
    private final TimeoutThresholdProvider mTimeoutThresholdProvider;
    private final IMessageUpdateDelegate mMessageUpdateDelegate;
    private final IMessageReceiver mMessageReceiver;
    private final PreprocessorPipeline mPreprocessorPipeline;

    private MessageBundle mMessageBundle;
    private long mStartTimestamp;

    ReceiveMessageJob(IMessageReceiver messageReceiver,
                      MessageBundle messageBundle,
                      TimeoutThresholdProvider timeoutThresholdProvider,
                      PreprocessorTable preprocessorTable,
                      IMessageUpdateDelegate messageUpdateDelegate) {
        mMessageId = messageBundle.messageUniqueId;
        mTimeoutThresholdProvider = timeoutThresholdProvider;
        mMessageUpdateDelegate = messageUpdateDelegate;

        mMessageBundle = messageBundle;
        mMessageReceiver = messageReceiver;

        int messageType = messageBundle.messageType;
        // The lookup with isRecv true picks the receive-side list, for example a download
        // preprocessor for async sound.
        mPreprocessorPipeline = new PreprocessorPipeline(this,
                preprocessorTable.lookupTable(messageType, true));
    }

    @Override
    public void receiveMessage() {
        // The timestamp must be set before the pipeline starts, because a timeout result asks
        // isUITimeout, which measures from it.
        startUITimer();
        mMessageReceiver.onReceiveMessageBegin(mMessageId);

        mPreprocessorPipeline.executePipeline(mMessageBundle);
    }

    private void startUITimer() {
        mStartTimestamp = System.currentTimeMillis();
    }

    @Override
    public boolean isUITimeout() {
        // Compares elapsed time with the type's threshold: for example, 12000 ms elapsed against a
        // 10000 ms threshold gives true, so the pipeline reports failure instead of retrying.
        long timeCost = System.currentTimeMillis() - mStartTimestamp;
        int messageType = mMessageBundle.messageType;
        return (timeCost >= mTimeoutThresholdProvider.getTimeoutThreshold(messageType));
    }

    @Override
    public int onMessageCreated(int transmissionType, MessageBundle messageBundle) {
        return mMessageUpdateDelegate != null ? mMessageUpdateDelegate.onMessageCreated(
                transmissionType, messageBundle) : -1;
    }

    @Override
    public int onMessageContentUpdated(String peerId, String messageId, Bundle messageBundle) {
        return mMessageUpdateDelegate != null ? mMessageUpdateDelegate.onMessageContentUpdated(peerId, messageId, messageBundle) : -1;
    }

    @Override
    public int onTransmissionStatusUpdated(String peerId, String messageId, int newStatus) {
        return mMessageUpdateDelegate != null ? mMessageUpdateDelegate.onTransmissionStatusUpdated(peerId, messageId, newStatus) : -1;
    }

    @Override
    public void onPreprocessMessageStarted() {
    }

    @Override
    public void onPreprocessMessageCompleted(int resultCode, MessageBundle messageBundle) {
        // The id comes from the bundle the pipeline hands back, not from mMessageId.
        mMessageReceiver.onReceiveMessageEnd(messageBundle.messageUniqueId, resultCode);
    }
}
