/*
 * Tracks outgoing messages by their unique id. sendMessage checks the bundle, creates a local
 * record when needed, and, for types that are not local-only, starts a SendMessageJob and keeps
 * the job and the bundle in two maps keyed by that id. The job reports back through
 * onSendMessageBegin and onSendMessageEnd, and the end callback notifies the callback wrapper and
 * drops both map entries. SIP results arrive keyed by request id and are routed to the job whose
 * current request id matches. setMessageCallback must run before any send that creates a record or
 * ends, because mMessageCallbackWrapper is used without a null check.
 */
package com.daltedex.telecom.pivot.sender;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.pivot.MessageManager;
import com.daltedex.telecom.pivot.basic.IMessageCallbackWrapper;
import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.pivot.basic.TimeoutThresholdProvider;
import com.daltedex.telecom.pivot.model.IMessageUpdateDelegate;
import com.daltedex.telecom.pivot.preprocessor.PreprocessorTable;
import com.daltedex.telecom.pivot.usage.MessageUsageCollector;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.utils.consts.ResultCodeConsts;

import java.util.HashMap;

class MessageSender implements IMessageSender{
    private static final String TAG = "MessageSender";

    private final PreprocessorTable mPreprocessorTable;
    private final IMessageUpdateDelegate mMessageUpdateDelegate;
    private final TimeoutThresholdProvider mTimeoutThresholdProvider;
    /**
     * In-flight jobs keyed by messageUniqueId; an entry here makes a second sendMessage with the
     * same id return -1 until onSendMessageEnd removes it.
     */
    private final HashMap<String, ISendMessageJob> mSendMessageJobMap;
    /**
     * Bundles of in-flight sends, kept so onSendMessageEnd can read peerId, messageType and
     * messageIndex for its notifications.
     */
    private final HashMap<String, MessageBundle> mMessageBundleMap;
    private IMessageCallbackWrapper mMessageCallbackWrapper;

    MessageSender(PreprocessorTable preprocessorTable, IMessageUpdateDelegate messageUpdateDelegate) {
        mPreprocessorTable = preprocessorTable;
        mMessageUpdateDelegate = messageUpdateDelegate;
        mTimeoutThresholdProvider = new TimeoutThresholdProvider();
        mSendMessageJobMap = new HashMap<>();
        mMessageBundleMap = new HashMap<>();
    }

    @Override
    public void setMessageCallback(IMessageCallbackWrapper messageCallback) {
        mMessageCallbackWrapper = messageCallback;
    }

    @Override
    public long sendMessage(MessageBundle messageBundle, SendMessageAction action) {
        // A null bundle or an empty unique id is rejected with -1 before anything is recorded or
        // sent.
        if (messageBundle == null || TextUtils.isEmpty(messageBundle.messageUniqueId)) {
            TLog.d(TAG, "sendMessage: empty messageBundle=[%s], return!!!!", messageBundle);
            return -1;
        }
        TLog.d(TAG, String.format("sendMessage: messageBundle=[%s], action=[%s]", messageBundle, action));
        final String messageId = messageBundle.messageUniqueId;

        final ISendMessageJob job = mSendMessageJobMap.get(messageId);
        if (job != null) {
            TLog.w(TAG, "duplicated send message request, messageBundle=[%s], return!!", messageBundle);
            return -1;
        }

        MessageUsageCollector.onApplicationSendMessage(messageBundle.peerId, messageId, messageBundle.messageType, action);
        SendMessageJob sendMessageJob = new SendMessageJob(this, messageBundle,
                mTimeoutThresholdProvider, mPreprocessorTable, mMessageUpdateDelegate);

        long messageIndex = messageBundle.messageIndex;
        // A record is created when the bundle has no index yet (0) or is a key resource; a key
        // resource that already has an index gets a new record but keeps its old index, because
        // the returned index is only stored when the old one was 0.
        final boolean shouldCreateMessageRecord = (messageIndex == 0 || messageBundle.messageType == WalkieTalkie.MESSAGE_TYPE_KEY_RESOURCE);
        final boolean createOnly = (messageBundle.messageType == WalkieTalkie.MESSAGE_TYPE_KEY_RESOURCE);
        if (shouldCreateMessageRecord) {
            long newMessageIndex = mMessageUpdateDelegate.onMessageCreated(0, messageBundle);
            if (messageIndex == 0) {
                messageBundle.messageIndex = newMessageIndex;
            }
            mMessageCallbackWrapper.onMessageAppend(messageBundle.peerId, messageBundle.messageIndex);
        }

        // These types are only stored locally and never reach a job; types 11 and 12 are matched
        // by raw value.
        boolean onlySaveLocally = (messageBundle.messageType == WalkieTalkie.MESSAGE_TYPE_LOCAL_MESSAGE
            || messageBundle.messageType == WalkieTalkie.MESSAGE_TYPE_GROUP_MEMBER_JOIN
            || messageBundle.messageType == WalkieTalkie.MESSAGE_TYPE_GROUP_MEMBER_QUIT
            || messageBundle.messageType == WalkieTalkie.MESSAGE_TYPE_GROUP_MEMBER_ONLINE
            || messageBundle.messageType == WalkieTalkie.MESSAGE_TYPE_GROUP_MEMBER_OFFLINE
            || messageBundle.messageType == WalkieTalkie.MESSAGE_TYPE_GROUP_NAME_CHANGED
            || messageBundle.messageType == 11
            || messageBundle.messageType == 12);
        // Example: a key resource with index 0 is created, appended and returned here without
        // being sent; with a nonzero index it is recorded again and then sent.
        if (onlySaveLocally || (messageIndex == 0 && createOnly)) {
            return messageBundle.messageIndex;
        }

        sendMessageJob.sendMessage();
        // Registering the job lets findJobWithRequestId reach it, and registering the bundle lets
        // onSendMessageEnd report on it.
        mSendMessageJobMap.put(messageId, sendMessageJob);
        mMessageBundleMap.put(messageId, messageBundle);

        return messageBundle.messageIndex;
    }

    @Override
    public void onSendMessageBegin(String messageId) {
        TLog.d(TAG, String.format("onSendMessageBegin: messageId=[%s]", messageId));
        MessageManager.getInst().updateTransmissionStatus(messageId, true);
    }

    @Override
    public void onSendMessageEnd(String messageId, int resultCode, long serverAckTimestamp) {
        TLog.d(TAG, String.format("onSendMessageEnd: messageId=[%s], resultCode=[%d]", messageId, resultCode));
        // An unknown id has no bundle, so only the map removals below take effect.
        MessageBundle messageBundle = mMessageBundleMap.get(messageId);
        if (messageBundle != null) {
            MessageUsageCollector.onSDKReceivedRegResponse(messageId, messageBundle.messageType, resultCode, serverAckTimestamp);
            // Only success marks the record SENT, but every result clears the transmission flag
            // and is passed to onMessageSent with its result code.
            if (resultCode == ResultCodeConsts.RESULT_CODE_SUCCESS) {
                mMessageUpdateDelegate.onTransmissionStatusUpdated(messageBundle.peerId, messageId, WalkieTalkie.SENT);
            }
            MessageManager.getInst().updateTransmissionStatus(messageId, false);
            mMessageCallbackWrapper.onMessageSent(messageBundle.peerId, messageBundle.messageIndex, resultCode);
        }
        mSendMessageJobMap.remove(messageId);
        mMessageBundleMap.remove(messageId);
    }

    @Override
    public void onSendSipMessageResult(long requestId, int resultCode, long serverAckTimestamp) {
        TLog.d(TAG, String.format("onSendSipMessageResult: requestId=[%d], resultCode=[%d], serverAckTimestamp=[%d]", requestId, resultCode, serverAckTimestamp));
        ISendMessageJob job = findJobWithRequestId(requestId);
        if (job != null) {
            job.onSendSipMessageResult(resultCode, serverAckTimestamp);
        } else {
            TLog.w(TAG, "onSendSipMessageResult: findJobWithRequestId failed!!!");
        }
    }

    /**
     * Linear scan that returns the first job whose current request id matches; a job that has not
     * sent yet holds -1, which generated ids (starting at 1) do not reach before overflow.
     */
    private ISendMessageJob findJobWithRequestId(long requestId) {
        for (ISendMessageJob job : mSendMessageJobMap.values()) {
            if (job.getRequestId() == requestId) {
                return job;
            }
        }
        return null;
    }
}
