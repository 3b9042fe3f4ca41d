/*
 * Runs one message through preprocessing and SIP sending. sendMessage starts the UI timer, tells
 * the sender the send has begun, and runs the pipeline chosen by message type at construction. The
 * pipeline calls back onPreprocessMessageCompleted, which either sends over SIP or ends the send
 * with the pipeline's code. SIP results either trigger a resend while still within the per-type
 * timeout or end the send through the owning MessageSender. The job also passes the pipeline's
 * record updates on to the update delegate.
 */
package com.daltedex.telecom.pivot.sender;

import android.os.Bundle;

import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.pivot.basic.TimeoutThresholdProvider;
import com.daltedex.telecom.pivot.model.IMessageUpdateDelegate;
import com.daltedex.telecom.pivot.preprocessor.PreprocessorPipeline;
import com.daltedex.telecom.pivot.preprocessor.PreprocessorTable;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.consts.ResultCodeConsts;

class SendMessageJob implements ISendMessageJob {
    private static final String TAG = "SendMessageJob";

    private final String mMessageId;
    private final PreprocessorPipeline mPreprocessorPipeline;
    private final IMessageSender mMessageSender;
    private final TimeoutThresholdProvider mTimeoutThresholdProvider;
    private final IMessageUpdateDelegate mMessageUpdateDelegate;
    private MessageBundle mMessageBundle;
    private long mStartTimestamp;
    /**
     * -1 until the first SIP send, then replaced by a fresh id on every attempt, so only the
     * latest attempt's result can be matched to this job.
     */
    private int mSipRequestId = -1;

    SendMessageJob(IMessageSender messageSender, MessageBundle messageBundle,
                   TimeoutThresholdProvider timeoutThresholdProvider,
                   PreprocessorTable preprocessorTable, IMessageUpdateDelegate messageUpdateDelegate) {
        mMessageId = messageBundle.messageUniqueId;
        mMessageSender = messageSender;
        mMessageBundle = messageBundle;
        mTimeoutThresholdProvider = timeoutThresholdProvider;
        mMessageUpdateDelegate = messageUpdateDelegate;
        int messageType = messageBundle.messageType;
        // The job passes itself to the pipeline, which reports completion and record updates back
        // through this object's callbacks.
        mPreprocessorPipeline = new PreprocessorPipeline(this, preprocessorTable.lookupTable(messageType, false));
    }

    @Override
    public void sendMessage() {
        // The timer starts before preprocessing, so preprocessing time counts against the UI
        // timeout used for retries.
        startUITimer();
        mMessageSender.onSendMessageBegin(mMessageId);
        mPreprocessorPipeline.executePipeline(mMessageBundle);
    }

    @Override
    public void onPreprocessMessageStarted() {

    }

    @Override
    public void onPreprocessMessageCompleted(int retCode, MessageBundle messageBundle) {
        TLog.d(TAG, String.format("onPreprocessMessageCompleted: retCode=[%d], messageBundle=[%s]", retCode, messageBundle));
        if (retCode == ResultCodeConsts.RESULT_CODE_SUCCESS) {
            // The pipeline may hand back a changed bundle; storing it means the SIP send and
            // isUITimeout use the processed version.
            mMessageBundle = messageBundle;
            sendSipMessage();
            return;
        }
        // A failed preprocessing ends the send with the pipeline's code and no server timestamp
        // (-1).
        mMessageSender.onSendMessageEnd(mMessageId, retCode, -1);
    }

    @Override
    public void onSendSipMessageResult(int resultCode, long serverAckTimestamp) {
        TLog.d(TAG, String.format("onSendSipMessageResult: messageId=[%s], resultCode=[%d]", mMessageId, resultCode));
        // result code 2 is retried until the UI timeout expires
        if (resultCode == ResultCodeConsts.RESULT_CODE_TIMEOUT && !isUITimeout()) {
            TLog.d(TAG, String.format("onSendSipMessageResult: retry again!!! messageId=[%s]", mMessageId));
            sendSipMessage();
            return;
        }

        mMessageSender.onSendMessageEnd(mMessageId, resultCode, serverAckTimestamp);
    }

    @Override
    public int getRequestId() {
        return mSipRequestId;
    }

    @Override
    public boolean isUITimeout() {
        // Elapsed time since startUITimer, compared with the threshold for this message type.
        long uiTimeCost = System.currentTimeMillis() - mStartTimestamp;
        int messageType = mMessageBundle.messageType;
        return uiTimeCost >= mTimeoutThresholdProvider.getTimeoutThreshold(messageType);
    }

    private void startUITimer() {
        mStartTimestamp = System.currentTimeMillis();
    }

    private void sendSipMessage() {
        mSipRequestId = SipMessageSender.RequestIdGenerator.generateRequestId();
        int retCode = SipMessageSender.sendSipMessage(mMessageBundle, mSipRequestId);
        // A nonzero code, such as -1 when no transport is available, ends the send at once; 0
        // means the outcome will arrive later through onSendSipMessageResult.
        if (retCode != 0) {
            mMessageSender.onSendMessageEnd(mMessageId, retCode, -1);
        }
    }

    @Override
    public int onMessageCreated(int transmissionType, MessageBundle messageBundle) {
        // Each of these forwarders returns -1 when no delegate was supplied.
        if (mMessageUpdateDelegate != null) {
            return mMessageUpdateDelegate.onMessageCreated(transmissionType, messageBundle);
        }
        return -1;
    }

    @Override
    public int onMessageContentUpdated(String peerId, String messageId, Bundle extra) {
        if (mMessageUpdateDelegate != null) {
            return mMessageUpdateDelegate.onMessageContentUpdated(peerId, messageId, extra);
        }
        return -1;
    }

    @Override
    public int onTransmissionStatusUpdated(String peerId, String messageId, int status) {
        if (mMessageUpdateDelegate != null) {
            return mMessageUpdateDelegate.onTransmissionStatusUpdated(peerId, messageId, status);
        }
        return -1;
    }
}
