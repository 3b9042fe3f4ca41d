package com.daltedex.telecom.actionmanager.asyncmessage;

import com.daltedex.telecom.MicroCallManager;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.actionmanager.chatmessage.MessageContentAsyncVoice;
import com.daltedex.telecom.actionmanager.engine.PeerInfo;
import com.daltedex.telecom.db.model.ChatMessageInfo;
import com.daltedex.telecom.db.sqlutils.ChatMessageSqlUtil;
import com.daltedex.telecom.pivot.MessageManager;
import com.daltedex.telecom.pivot.receiver.MessageReceiverProxy;
import com.daltedex.telecom.pivot.sender.MessageSenderProxy;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.utils.storage.FileUtils;

import java.io.File;

/**
 * The async voice messages of the talks: uploads the voice recorded here when the engine asks for it (so that
 * members who were not listening get it as an offline voice), sends again a voice message whose sending failed,
 * and hands the quality of the voices heard to the AsyncVoiceDownloadCoordinator, which decides whether the
 * server's copy must be downloaded.
 */
public class AsyncVoiceMgr {
    private static final String TAG = "AsyncVoiceMgr";

    private final MessageSenderProxy mSenderProxy;
    private final AsyncVoiceDownloadCoordinator mDownloadCoordinator;

    /**
     * @param senderProxy   sends the voice messages; null: the pivot MessageManager's.
     * @param receiverProxy receives the voice messages; null: the pivot MessageManager's (they reach it directly).
     */
    public AsyncVoiceMgr(MessageSenderProxy senderProxy, MessageReceiverProxy receiverProxy) {
        mSenderProxy = senderProxy;
        mDownloadCoordinator = new AsyncVoiceDownloadCoordinator();
    }

    /**
     * The engine asks for the voice of sentence (roomId, sentenceId) that was talked here: with |uploadFile| the
     * voice recorded here (asyncVoiceInfo's audio file) is uploaded as an async voice message of |peerId|; without
     * it the server has the voice already.
     */
    public void sendHighQualityVoiceMessage(String peerId, AsyncVoiceInfo asyncVoiceInfo, boolean uploadFile) {
        TLog.d(TAG, "sendHighQualityVoiceMessage: peerId=[%s], asyncVoiceInfo=[%s], uploadFile=[%s]", peerId, asyncVoiceInfo,
                uploadFile);
        // Without uploadFile nothing is sent, because the server has the voice already. An empty
        // peer or a null info is ignored as well.
        if (TextUtils.isEmpty(peerId) || asyncVoiceInfo == null || !uploadFile) {
            return;
        }
        byte[] audioBytes = asyncVoiceInfo.getAudioBytes();
        // With no recorded bytes there is nothing to upload, so the request is only logged.
        if (audioBytes == null) {
            TLog.w(TAG, "sendHighQualityVoiceMessage: no audio recorded at [%s], return!!!", asyncVoiceInfo.getAudioFilePath());
            return;
        }
        sendAsyncVoice(peerId, asyncVoiceInfo.roomId, asyncVoiceInfo.sentenceId, audioBytes, asyncVoiceInfo.duration,
                asyncVoiceInfo.generateTimestamp);
    }

    /**
     * The quality of the voice of |talkerId| heard for sentence (roomId, sentenceId).
     */
    public void onReceivedRecordByteQualityInfo(String talkerId, long roomId, long sentenceId, boolean isGoodQuality,
                                                long duration) {
        mDownloadCoordinator.onReceivedRecordByteQualityInfo(talkerId, roomId, sentenceId, isGoodQuality, duration);
    }

    /**
     * Sends again the async voice message |chatMessageInfo| (|messageId|) of |peerInfo|, unless it is being sent.
     */
    public void retrySendAsyncVoiceMessage(PeerInfo peerInfo, String messageId, ChatMessageInfo chatMessageInfo) {
        TLog.d(TAG, "retrySendAsyncVoiceMessage: peerInfo=[%s], messageId=[%s], info=[%s]", peerInfo, messageId,
                chatMessageInfo);
        if (peerInfo == null || chatMessageInfo == null) {
            return;
        }
        // A message still in transmission is not sent a second time.
        if (MessageManager.getInst().isInTransmission(messageId)) {
            TLog.w(TAG, "retrySendAsyncVoiceMessage: [%s] is being sent, return!!!", messageId);
            return;
        }
        MessageContentAsyncVoice content = new MessageContentAsyncVoice(chatMessageInfo.getAsyncMessageContent());
        // An empty path or an unreadable file ends the retry before the stored status changes.
        byte[] audioBytes = TextUtils.isEmpty(content.audioFilePath) ? null
                : FileUtils.readAudioBytesFromFile(new File(content.audioFilePath));
        if (audioBytes == null) {
            TLog.w(TAG, "retrySendAsyncVoiceMessage: no audio at [%s], return!!!", content.audioFilePath);
            return;
        }
        // The status is set to SENDING and stored before the send, so the stored record shows the
        // retry. Without MicroCallManager the send still goes ahead, just without this update.
        if (MicroCallManager.getInstance() != null) {
            chatMessageInfo.setSendStatus(WalkieTalkie.MESSAGE_SEND_STATUS_SENDING);
            ChatMessageSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName())
                    .saveOrUpdate(chatMessageInfo, ChatMessageSqlUtil.getTableName(peerInfo.peerId));
        }
        // The retry reuses the message's room, sentence, duration and original timestamp, so it
        // resends the same sentence rather than a new one.
        sendAsyncVoice(peerInfo.peerId, chatMessageInfo.getRoomId(), chatMessageInfo.getSentenceId(), audioBytes,
                chatMessageInfo.getDuration(), chatMessageInfo.getTimestamp());
    }

    private void sendAsyncVoice(String peerId, long roomId, long sentenceId, byte[] audioBytes, long duration,
                                long generateTimestamp) {
        // A sender proxy given to the constructor takes precedence over the pivot MessageManager;
        // its last argument is passed as null.
        if (mSenderProxy != null) {
            mSenderProxy.sendAsyncVoice(peerId, roomId, sentenceId, audioBytes, duration, generateTimestamp, null);
        } else {
            MessageManager.getInst().sendAsyncVoice(peerId, roomId, sentenceId, audioBytes, duration, generateTimestamp);
        }
    }
}
