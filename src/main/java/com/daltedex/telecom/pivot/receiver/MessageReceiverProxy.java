/*
 * The entry point for received messages. Each handle method filters out null bundles and ids that
 * were seen recently or are already stored, records the id, shapes the bundle for its kind, then
 * posts it to the worker thread for the receiver. The proxy owns the preprocessor table and builds
 * the default receiver around it. Another receiver can be swapped in, and callbacks and table
 * setup are forwarded to the current one.
 */
package com.daltedex.telecom.pivot.receiver;

import com.daltedex.telecom.pivot.MessageManager;
import com.daltedex.telecom.pivot.basic.IMessageCallbackWrapper;
import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.pivot.basic.MessageBundleUtils;
import com.daltedex.telecom.pivot.basic.PivotThreadSwitcher;
import com.daltedex.telecom.pivot.feature.text.TextMessageBundleGenerator;
import com.daltedex.telecom.pivot.model.IMessageUpdateDelegate;
import com.daltedex.telecom.pivot.preprocessor.IMessagePreprocessor;
import com.daltedex.telecom.pivot.preprocessor.PreprocessorTable;
import com.daltedex.telecom.tools.datastructure.CapacityLimitedFifoSet;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.TextUtils;

import java.util.ArrayList;

public class MessageReceiverProxy {
    private static final String TAG = "MessageReceiverProxy";

    /**
     * Capacity of the recent-id set, which screens out repeats before the stored-message lookup.
     */
    private static final int MESSAGE_ID_SET_CAPACITY = 20;

    private final PivotThreadSwitcher mThreadSwitcher;
    private IMessageReceiver mMessageReceiver;
    private final PreprocessorTable mPreprocessorTable;
    private final CapacityLimitedFifoSet<String> mMessageIdSet;

    public MessageReceiverProxy(PivotThreadSwitcher pivotThreadSwitcher,
                                IMessageUpdateDelegate messageUpdateDelegate) {
        mThreadSwitcher = pivotThreadSwitcher;
        mMessageIdSet = new CapacityLimitedFifoSet<String>(MESSAGE_ID_SET_CAPACITY);

        mPreprocessorTable = new PreprocessorTable();
        // The default receiver shares this table, so setupPreprocessorTable affects it; a receiver
        // set later through setMessageReceiver is not given the table.
        setMessageReceiver(new MessageReceiver(mThreadSwitcher, mPreprocessorTable, messageUpdateDelegate));
    }

    public void setMessageReceiver(IMessageReceiver messageReceiver) {
        mMessageReceiver = messageReceiver;
    }

    public void setMessageCallback(IMessageCallbackWrapper messageCallbackWrapper) {
        // Forwards only to the current receiver, so it must be called again after the receiver is
        // replaced.
        mMessageReceiver.setMessageCallback(messageCallbackWrapper);
    }

    public void setupPreprocessorTable(int messageType, ArrayList<IMessagePreprocessor> preprocessors) {
        mPreprocessorTable.setupTable(messageType, preprocessors);
    }

    /**
     * Checks the recent-id set first, then looks up the stored message by peer and unique id.
     */
    private boolean isHandlingDuplicatedMessage(String peerId, String messageId) {
        if (mMessageIdSet.contains(messageId)) {
            return true;
        }
        return MessageManager.getInst().findMessageByUniqueId(peerId, messageId) != null;
    }


    public void handleReceivedMessage(MessageBundle messageBundle, boolean isRetryDownload) {
        // A retry download bypasses both the null check and the duplicate check, so a bundle with
        // an already known id is processed again.
        if (isRetryDownload || checkReceivedMessage(messageBundle)) {
            // The id is recorded on the calling thread before the worker thread runs, so a second
            // delivery arriving in between is rejected by the set.
            mMessageIdSet.add(messageBundle.messageUniqueId);
            receiverMessageInWorkerThread(messageBundle);
        }
    }

    public void handleReceivedTextMessage(MessageBundle emptyMessageBundle,
                                          String message, String options) {
        if (checkReceivedMessage(emptyMessageBundle)) {
            mMessageIdSet.add(emptyMessageBundle.messageUniqueId);

            // The generated bundle, not emptyMessageBundle, is what the worker thread receives.
            final MessageBundle messageBundle = TextMessageBundleGenerator.generateMessageBundle(emptyMessageBundle,
                    message, options);

            receiverMessageInWorkerThread(messageBundle);
        }
    }

    public void handleReceivedAsyncVoiceMessage(MessageBundle emptyMessageBundle,
                                                String rawVoiceContent,
                                                String options) {
        TLog.d(TAG, String.format("handleReceivedAsyncVoiceMessage: messageBundle=[%s], rawContent=[%s]",
                emptyMessageBundle, rawVoiceContent));
        if (checkReceivedMessage(emptyMessageBundle)) {
            mMessageIdSet.add(emptyMessageBundle.messageUniqueId);

            // The raw voice content replaces any existing content bundle; options are added under
            // the key options only when they are not empty.
            emptyMessageBundle.contentBundle = MessageBundleUtils.toBundle(rawVoiceContent);
            if (!TextUtils.isEmpty(options)) {
                emptyMessageBundle.contentBundle.putString("options", options);
            }

            receiverMessageInWorkerThread(emptyMessageBundle);
        }
    }

    /**
     * Returns true only for a non-null bundle whose id is neither in the recent set nor among
     * stored messages; the callers record the id, not this method.
     */
    private boolean checkReceivedMessage(MessageBundle messageBundle) {
        if (messageBundle == null) {
            TLog.w(TAG, "checkReceivedMessage: empty messageBundle, return!!!");
            return false;
        }

        if (isHandlingDuplicatedMessage(messageBundle.peerId, messageBundle.messageUniqueId)) {
            TLog.w(TAG, "checkReceivedMessage: duplicated message=[%s], return!!!",
                    messageBundle.messageUniqueId);
            return false;
        }
        return true;
    }


    private void receiverMessageInWorkerThread(final MessageBundle messageBundle) {
        // receiveMessage runs on the worker thread, where the receiver does its delegate writes
        // and starts its jobs.
        mThreadSwitcher.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mMessageReceiver.receiveMessage(messageBundle);
            }
        });
    }
}
