/*
 * Single process-wide entry point for chat messages. It wires a sender proxy and a receiver proxy
 * around one shared bundle store and updater, and exposes send, retry, lookup, paging, delete and
 * attribute calls keyed by peer id and message index. Outgoing messages are built here as
 * MessageBundle objects and handed to the sender proxy with a SendMessageAction that selects how
 * each is handled. Per-type preprocessors are registered on both proxies at construction.
 * setWalkieTalkieCallback gives both proxies one shared callback wrapper, and an in-memory map
 * tracks which unique message ids are currently transferring.
 */
package com.daltedex.telecom.pivot;

import android.os.Bundle;

import com.daltedex.telecom.IWalkieTalkieCallback;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.pivot.basic.IMessageCallbackWrapper;
import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.pivot.basic.MessageBundleUtils;
import com.daltedex.telecom.pivot.basic.MessageCallbackWrapper;
import com.daltedex.telecom.pivot.basic.PivotThreadSwitcher;
import com.daltedex.telecom.pivot.basic.UniqueIdGenerator;
import com.daltedex.telecom.pivot.feature.asyncvoice.DownloadAsyncVoicePreprocessor;
import com.daltedex.telecom.pivot.feature.asyncvoice.UploadAsyncVoicePreprocessor;
import com.daltedex.telecom.pivot.feature.picture.DownloadPicturePreprocessor;
import com.daltedex.telecom.pivot.feature.picture.UploadPicturePreprocessor;
import com.daltedex.telecom.pivot.model.IMessageBundleAccessor;
import com.daltedex.telecom.pivot.model.MessageBundleAccessor;
import com.daltedex.telecom.pivot.model.MessageBundleUpdater;
import com.daltedex.telecom.pivot.preprocessor.IMessagePreprocessor;
import com.daltedex.telecom.pivot.receiver.MessageReceiverProxy;
import com.daltedex.telecom.pivot.sender.MessageSenderProxy;
import com.daltedex.telecom.pivot.sender.SendMessageAction;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageManager {
    private static final String TAG = "MessageManager";

    private final MessageSenderProxy mMessageSenderProxy;
    private final MessageReceiverProxy mMessageReceiverProxy;

    /**
     * Message callback, shared by the sender and receiver proxies.
     */
    private IMessageCallbackWrapper mMessageCallback;

    /**
     * Thread switcher handed to the message receiver proxy.
     */
    private final PivotThreadSwitcher mThreadSwitcher;

    /**
     * Store for message bundles, addressed by peer id and message index. The updater handed to
     * both proxies is built on this same instance.
     */
    private final IMessageBundleAccessor mMessageBundleAccessor;

    /**
     * Holds only ids that are currently transferring, each mapped to true;
     * updateTransmissionStatus removes an id instead of storing false.
     */
    private HashMap<String, Boolean> mTransmissionStatusMap = new HashMap<>();

    /**
     * Peer and options for the next async voice message; consumed and
     * cleared by sendAsyncVoice.
     */

    private String mCurrentAsyncVoicePeerId;


    private String mAsyncVoiceOptions;

    private static MessageManager sMessageManager;

    /**
     * Created lazily under a class lock, so concurrent first calls build one instance, and later
     * calls return that same instance.
     */
    public static MessageManager getInst() {
        synchronized (MessageManager.class) {
            if (sMessageManager == null) {
                sMessageManager = new MessageManager();
            }
        }
        return sMessageManager;
    }

    /**
     * Both proxies share one updater. The preprocessor tables are set up after both proxies exist
     * because each setup method writes to both of them.
     */
    private MessageManager() {
        mThreadSwitcher = new PivotThreadSwitcher();
        mMessageBundleAccessor = new MessageBundleAccessor(WalkieTalkie.getContext());

        MessageBundleUpdater messageBundleUpdater = new MessageBundleUpdater(mMessageBundleAccessor);
        mMessageSenderProxy = new MessageSenderProxy(messageBundleUpdater);
        mMessageReceiverProxy = new MessageReceiverProxy(mThreadSwitcher, messageBundleUpdater);

        setupPreprocessorTableForReceiving();
        setupPreprocessorTableForSending();
    }

    /**
     * Registers the async-sound upload step on the sender proxy and the picture download step on
     * the receiver proxy; setupPreprocessorTableForSending registers the other step of each pair.
     */
    private void setupPreprocessorTableForReceiving() {
        ArrayList<IMessagePreprocessor> preprocessorsForAsyncVoice = new ArrayList<>();
        preprocessorsForAsyncVoice.add( new UploadAsyncVoicePreprocessor() );
        mMessageSenderProxy.setupPreprocessorTable(WalkieTalkie.MESSAGE_TYPE_ASYNC_SOUND, preprocessorsForAsyncVoice);
        ArrayList<IMessagePreprocessor> preprocessorsForPicture = new ArrayList<>();
        preprocessorsForPicture.add( new DownloadPicturePreprocessor() );
        mMessageReceiverProxy.setupPreprocessorTable(WalkieTalkie.MESSAGE_TYPE_PLAIN_PICTURE, preprocessorsForPicture);
    }

    /**
     * Registers the async-sound download step on the receiver proxy and the picture upload step on
     * the sender proxy. Together with the other setup method, this gives each media type one
     * upload and one download preprocessor.
     */
    private void setupPreprocessorTableForSending() {
        ArrayList<IMessagePreprocessor> preprocessorsForAsyncVoice = new ArrayList<>();
        preprocessorsForAsyncVoice.add( new DownloadAsyncVoicePreprocessor() );
        mMessageReceiverProxy.setupPreprocessorTable(WalkieTalkie.MESSAGE_TYPE_ASYNC_SOUND, preprocessorsForAsyncVoice);
        ArrayList<IMessagePreprocessor> preprocessorsForPicture = new ArrayList<>();
        preprocessorsForPicture.add( new UploadPicturePreprocessor() );
        mMessageSenderProxy.setupPreprocessorTable(WalkieTalkie.MESSAGE_TYPE_PLAIN_PICTURE, preprocessorsForPicture);
    }

    /**
     * Passes the user id to the bundle store; deinitialize is the matching call on the same
     * accessor.
     */
    public void initialize(String userId) {
        TLog.d(TAG, String.format("initialize: userId=[%s]", userId) );
        mMessageBundleAccessor.initialize(userId);
    }

    public void deinitialize() {
        TLog.d(TAG, "deinitialize");
        mMessageBundleAccessor.deinitialize();
    }

    /**
     * Each call wraps the callback afresh and replaces the wrapper in both proxies, so both report
     * through the same object.
     */
    public void setWalkieTalkieCallback(IWalkieTalkieCallback walkieTalkieCallback) {
        mMessageCallback = new MessageCallbackWrapper(walkieTalkieCallback);
        mMessageSenderProxy.setMessageCallback(mMessageCallback);
        mMessageReceiverProxy.setMessageCallback(mMessageCallback);
    }

    public MessageReceiverProxy getReceiverProxy() {
        return mMessageReceiverProxy;
    }

    /**
     * Stores a pending peer and options pair for the next sendAsyncVoice; a second call before
     * sending overwrites the first.
     */
    public void setAsyncVoiceInfo(String peerId, String options) {
        this.mCurrentAsyncVoicePeerId = peerId;
        this.mAsyncVoiceOptions = options;
    }

    public MessageBundle findMessageByUniqueId(String peerId, String uniqueId) {
        return mMessageBundleAccessor.findMessageBundleByUniqueId(peerId, uniqueId);
    }

    public long sendTextMessage(String recipientId, String textContent, String options, long expired) {
        return mMessageSenderProxy.sendTextMessage(recipientId, textContent, options, expired);
    }

    public long sendAsyncVoice(String recipient, long roomId, long sentenceId, byte[] soundStream,
                               long duration, long generateTimestamp) {

        String options = null;
        // Options apply only when the recipient matches the stored peer, e.g. after
        // setAsyncVoiceInfo("a", "x") a send to "a" carries "x", while a send to "b" carries null.
        if (TextUtils.equals(recipient, mCurrentAsyncVoicePeerId)) {
            options = mAsyncVoiceOptions;
        }
        // The pending info is cleared whether or not it matched, so it serves at most one send. In
        // the example above, a send to "b" followed by one to "a" leaves both without options.
        setAsyncVoiceInfo(null, null);

        return mMessageSenderProxy.sendAsyncVoice(recipient, roomId, sentenceId,
                soundStream, duration, generateTimestamp, options);
    }

    public long sendUserDefineMessage(String peerId, String messageContent, String keyword, long expired) {
        // Starts from the common unsent bundle, then sets the type, keyword and expiry before
        // sending over SIP; the returned value comes straight from the sender proxy.
        MessageBundle messageBundle = generateBasicBundleForSending(peerId, messageContent);
        messageBundle.messageType = WalkieTalkie.MESSAGE_TYPE_USER_DEFINE;
        messageBundle.keyword = keyword;
        messageBundle.expired = expired;

        return mMessageSenderProxy.sendMessage(messageBundle, SendMessageAction.SEND_SIP_MESSAGE);
    }

    public long insertLocalMessage(String peerId, String messageContent, String keyword) {
        MessageBundle messageBundle = generateBasicBundleForSending(peerId, messageContent);
        // Marked as sent up front, overriding the unsent default from
        // generateBasicBundleForSending, and passed with the local-generation action rather than a
        // SIP send.
        messageBundle.transmissionStatus = WalkieTalkie.SENT;
        messageBundle.keyword = keyword;
        messageBundle.messageType = WalkieTalkie.MESSAGE_TYPE_LOCAL_MESSAGE;

        return mMessageSenderProxy.sendMessage(messageBundle, SendMessageAction.GENERATE_LOCAL_MESSAGE);
    }

    /**
     * Builds a resource-type bundle and hands it to the sender proxy with the resource-generation
     * action instead of a SIP send; sendResourceMessage later sends a stored message found by peer
     * and index.
     */
    public long generateResourceMessage(String peerId, String messageContent) {
        MessageBundle messageBundle = generateBasicBundleForSending(peerId, messageContent);
        messageBundle.messageType = WalkieTalkie.MESSAGE_TYPE_KEY_RESOURCE;

        return mMessageSenderProxy.sendMessage(messageBundle, SendMessageAction.GENERATE_RES_MESSAGE);

    }

    public void sendResourceMessage(String peerId, long messageIndex, String messageContent,
                                    String keyword, long expired) {
        // An unknown peer/index pair logs a warning and returns with nothing sent.
        MessageBundle messageBundle = mMessageBundleAccessor.findMessageBundleByIndex(peerId, messageIndex);
        if (messageBundle == null) {
            TLog.w(TAG, "sendResourceMessage: do not find message for peerId=[%s], messageIndex=[%d], return!!!", peerId, messageIndex);
            return;
        }

        // The content bundle is replaced by a new one holding only messageContent, so other keys
        // in the stored content are dropped; type, peer and unique id stay as stored.
        Bundle bundle = new Bundle();
        bundle.putString("messageContent", messageContent);

        messageBundle.contentBundle = bundle;
        messageBundle.keyword = keyword;
        messageBundle.expired = expired;

        mMessageSenderProxy.sendMessage(messageBundle, SendMessageAction.SEND_SIP_MESSAGE);
    }

    /**
     * Common defaults for new bundles: the sender is the stored account id (empty string when
     * unset), the status is unsent, the unique id is fresh and the timestamp is the current time
     * in milliseconds. Callers then override the fields they need.
     */
    private MessageBundle generateBasicBundleForSending(String peerId, String messageContent) {
        MessageBundle messageBundle = new MessageBundle();

        Bundle bundle = new Bundle();
        bundle.putString("messageContent", messageContent);
        messageBundle.contentBundle = bundle;

        messageBundle.peerId = peerId;
        messageBundle.senderId = PrefEssentialUtil.getKeyString("account_user_id", "");
        messageBundle.transmissionStatus = WalkieTalkie.UNSENT;
        messageBundle.messageUniqueId = UniqueIdGenerator.generateUniqueMessageId();
        messageBundle.timestamp = System.currentTimeMillis();

        return messageBundle;
    }

    public void retrySendMessage(String peerId, long messageIndex) {
        MessageBundle messageBundle = mMessageBundleAccessor.findMessageBundleByIndex(peerId, messageIndex);
        if (messageBundle == null) {
            TLog.w(TAG, "retrySendMessage: do not find message for peerId=[%s], messageIndex=[%d], return!!!", peerId, messageIndex);
            return;
        }

        // The stored bundle is resent as it is with the retry action; no field is reset here.
        mMessageSenderProxy.sendMessage(messageBundle, SendMessageAction.RETRY_SEND);
    }

    /**
     * Feeds a stored bundle back into the receiver proxy's handling with the flag set to true; an
     * unknown peer/index pair only logs a warning.
     */
    public void retryDownloadMessage(String peerId, long messageIndex) {
        MessageBundle messageBundle = mMessageBundleAccessor.findMessageBundleByIndex(peerId, messageIndex);
        if (messageBundle == null) {
            TLog.w(TAG, "handleReceivedMessage: do not find message for peerId=[%s], messageIndex=[%d], return!!!", peerId, messageIndex);
            return;
        }

        mMessageReceiverProxy.handleReceivedMessage(messageBundle, true);
    }

    /**
     * Each bundle in the page is converted with MessageBundleUtils.toString, so callers get
     * strings in the accessor's order; pageCount is passed through unchanged.
     */
    public ArrayList<String> loadMessages(String peerId, long fromMessageIndex, int pageCount) {
        ArrayList<MessageBundle> messageBundles =
                mMessageBundleAccessor.findMessageBundlesByIndex(peerId, fromMessageIndex, pageCount);

        ArrayList<String> messageStrArr = new ArrayList<>();
        for (MessageBundle messageBundle : messageBundles) {
            messageStrArr.add(MessageBundleUtils.toString(messageBundle));
        }
        return messageStrArr;
    }

    public void deleteMessages(String peerId, long[] messageIndexes) {
        mMessageBundleAccessor.deleteMessageBundle(peerId, messageIndexes);
    }

    public long getMessageMaxIndex(String peerId) {
        return mMessageBundleAccessor.getMessageMaxIndex(peerId);
    }

    public String getMessage(String peerId, long messageIndex) {
        // Attributes are loaded separately and attached only when the message exists; a missing
        // message is still passed to toString as null.
        MessageBundle messageBundle = mMessageBundleAccessor.findMessageBundleByIndex(peerId, messageIndex);
        if (messageBundle != null) {
            messageBundle.attributes = 
            		mMessageBundleAccessor.getMessageAttribute(peerId, messageIndex);
        }
        return MessageBundleUtils.toString(messageBundle);
    }

    public void setMessageAttribute(String peerId, long[] messageIndexes, String key, String value) {
        mMessageBundleAccessor.setMessageAttributes(peerId, messageIndexes, key, value);
    }

    public ArrayList<String> findMessageByAttribute(String peerId, String key, String value) {
        ArrayList<MessageBundle> messageBundles =
                mMessageBundleAccessor.findMessageByAttribute(peerId, key, value);

        ArrayList<String> messageStrArr = new ArrayList<>();
        for (MessageBundle messageBundle : messageBundles) {
            messageStrArr.add(MessageBundleUtils.toString(messageBundle));
        }

        return messageStrArr;
    }

    public void onSendSipMessageResult(int requestId, int resultCode,
                                       long serverAckTimestamp) {

        mMessageSenderProxy.onSendSipMessageResult(requestId, resultCode, serverAckTimestamp);
    }

    /**
     * Because only true is ever stored, presence alone decides the answer. The containsKey check
     * also stops get from returning null into the unboxing.
     */
    public boolean isInTransmission(String messageId) {
        return mTransmissionStatusMap.containsKey(messageId)
                && mTransmissionStatusMap.get(messageId);
    }

    /**
     * @param messageId        unique id of the message.
     * @param isInTransmission true means entering transmission, false means exiting transmission.
     */
    public void updateTransmissionStatus(String messageId, boolean isInTransmission) {
        // Leaving transmission removes the entry, so the map does not keep finished ids; removing
        // an unknown id has no effect.
        if (isInTransmission)
            mTransmissionStatusMap.put(messageId, true);
        else
            mTransmissionStatusMap.remove(messageId);
    }

    public void insertGroupChangeMessage(String groupId, int messageType, String extraInfo) {
        TLog.d(TAG, String.format("insertGroupChangeMessage: groupId=[%s], messageType=[%d], extraInfo=[%s]", groupId, messageType, extraInfo));
        // The group id fills the peer id slot and extraInfo becomes the message content. The
        // caller's type and the undefined status replace the defaults before the bundle goes out
        // with the local-generation action.
        MessageBundle messageBundle = generateBasicBundleForSending(groupId, extraInfo);
        messageBundle.messageType = messageType;
        messageBundle.transmissionStatus = WalkieTalkie.UNDEFINE;
        mMessageSenderProxy.sendMessage(messageBundle, SendMessageAction.GENERATE_LOCAL_MESSAGE);
    }
}
