/*
 * Handles one incoming bundle. It drops a bundle with no unique id, or one whose id is already in
 * progress. A new bundle (index 0) is recorded through the update delegate, and the UI is told on
 * the main thread. An async sound message is tracked by unique id in two maps and handed to a
 * ReceiveMessageJob, whose end arrives at onReceiveMessageEnd. That method marks a success as
 * received, logs usage, notifies the UI and clears both maps. Other message types only log usage
 * straight away.
 */
package com.daltedex.telecom.pivot.receiver;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.pivot.basic.IMessageCallbackWrapper;
import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.pivot.basic.PivotThreadSwitcher;
import com.daltedex.telecom.pivot.basic.TimeoutThresholdProvider;
import com.daltedex.telecom.pivot.model.IMessageUpdateDelegate;
import com.daltedex.telecom.pivot.preprocessor.PreprocessorTable;
import com.daltedex.telecom.pivot.usage.MessageUsageCollector;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.utils.consts.ResultCodeConsts;

import java.util.HashMap;

class MessageReceiver implements IMessageReceiver {
    private final static String TAG = "MessageReceiver";

    private final PivotThreadSwitcher mPivotMessageSwitcher;
    /**
     * Jobs in progress, keyed by unique id; while an entry exists, a repeat receiveMessage for
     * that id returns early, until onReceiveMessageEnd removes it.
     */
    private final HashMap<String, IReceiveMessageJob> mReceiveMessageJobMap;
    private final PreprocessorTable mPreprocessorTable;
    private final IMessageUpdateDelegate mMessageUpdateDelegate;
    private final TimeoutThresholdProvider mTimeoutThresholdProvider;
    /**
     * Bundles kept for onReceiveMessageEnd, which is given only the id; filled and cleared
     * together with the job map.
     */
    private final HashMap<String, MessageBundle> mMessageBundleMap;

    private IMessageCallbackWrapper mMessageCallbackWrapper;

    MessageReceiver(PivotThreadSwitcher pivotThreadSwitcher,
                    PreprocessorTable preprocessorTable,
                    IMessageUpdateDelegate messageUpdateDelegate) {
        mPivotMessageSwitcher = pivotThreadSwitcher;
        mPreprocessorTable = preprocessorTable;
        mMessageUpdateDelegate = messageUpdateDelegate;

        mTimeoutThresholdProvider = new TimeoutThresholdProvider();
        mReceiveMessageJobMap = new HashMap<String, IReceiveMessageJob>();
        mMessageBundleMap = new HashMap<String, MessageBundle>();
    }

    @Override
    public void setMessageCallback(IMessageCallbackWrapper messageCallbackWrapper) {
        mMessageCallbackWrapper = messageCallbackWrapper;
    }

    @Override
    public void receiveMessage(final MessageBundle messageBundle) {
        if (messageBundle == null || TextUtils.isEmpty(messageBundle.messageUniqueId)) {
            TLog.w(TAG, "receiveMessage: empty messageBundle=[%s], return!!!!", messageBundle);
            return;
        }

        TLog.d(TAG, String.format("receiveMessage: messageBundle=[%s]", messageBundle));

        final String messageUniqueId = messageBundle.messageUniqueId;
        ReceiveMessageJob receiveMessageJob = (ReceiveMessageJob) mReceiveMessageJobMap.get(messageUniqueId);
        if (receiveMessageJob != null) {
            TLog.w(TAG, "receiveMessage: duplicated receiveMessage request, return!!");
            return;
        }

        // Index 0 marks a bundle not yet stored; a bundle with a nonzero index is neither stored
        // again nor announced as appended.
        boolean isNewMessage = (messageBundle.messageIndex == 0);

        if (isNewMessage) {
            // 记录message至DB
            messageBundle.messageIndex = mMessageUpdateDelegate.onMessageCreated(1, messageBundle);

            mPivotMessageSwitcher.runInMainThread(new Runnable() {
                @Override
                public void run() {
                    // notify ui
                    mMessageCallbackWrapper.onMessageAppend(messageBundle.peerId, messageBundle.messageIndex);
                }
            });
        }

        // Only async sound goes through a job and a pipeline; its usage is logged at the end,
        // together with the voice duration.
        if (messageBundle.messageType == WalkieTalkie.MESSAGE_TYPE_ASYNC_SOUND) {
            mMessageBundleMap.put(messageUniqueId, messageBundle);
            receiveMessageJob = new ReceiveMessageJob(this, messageBundle,
                    mTimeoutThresholdProvider, mPreprocessorTable, mMessageUpdateDelegate);
            mReceiveMessageJobMap.put(messageUniqueId, receiveMessageJob);
            // Both maps are filled before the job starts, so an end reported during this call
            // still finds the bundle and clears the entries.
            receiveMessageJob.receiveMessage();
        } else {
            // 非语音消息用户埋点
            MessageUsageCollector.onApplicationReceivedMessage(messageBundle.peerId,
                    messageBundle.messageUniqueId, messageBundle.messageType, null);
        }
    }

    @Override
    public void onReceiveMessageBegin(String messageId) {
        TLog.d(TAG, String.format("onReceiveMessageBegin: messageId=[%s]", messageId));
    }

    @Override
    public void onReceiveMessageEnd(final String messageId, final int resultCode) {
        TLog.i(TAG, String.format("onReceiveMessageEnd: messageId=[%s], resultCode=[%d]", messageId, resultCode));
        // A null bundle (an unknown or already finished id) skips the status, usage and UI steps,
        // but the removals below still run.
        final MessageBundle messageBundle = mMessageBundleMap.get(messageId);
        if (messageBundle != null) {
            // Only success sets the transmission status to received; other codes still reach usage
            // logging and the UI, carrying their own code.
            if (resultCode == ResultCodeConsts.RESULT_CODE_SUCCESS) {
                mMessageUpdateDelegate.onTransmissionStatusUpdated(messageBundle.peerId, messageId, WalkieTalkie.RECVED);
            }

            String voiceDuration = null;
            // The duration is read only when the content bundle has the key; otherwise null goes
            // to usage logging, as it does for non-voice types.
            if (messageBundle.messageType == WalkieTalkie.MESSAGE_TYPE_ASYNC_SOUND && messageBundle.contentBundle != null &&
                    messageBundle.contentBundle.containsKey("duration")) {
                voiceDuration = messageBundle.contentBundle.getString("duration", "");
            }
            MessageUsageCollector.onApplicationReceivedMessage(messageBundle.peerId,
                    messageBundle.messageUniqueId, messageBundle.messageType, voiceDuration);

            mPivotMessageSwitcher.runInMainThread(new Runnable() {
                @Override
                public void run() {
                    // notify ui
                    mMessageCallbackWrapper.onMessageReceived(messageBundle.peerId, messageBundle.messageIndex, resultCode);
                }
            });
        }
        // Removing both entries lets the same unique id be received again later.
        mReceiveMessageJobMap.remove(messageId);
        mMessageBundleMap.remove(messageId);
    }
}
