/*
 * Holds the data passed with an async voice message callback. The three constructors fill
 * different subsets of the fields and leave the rest at Java defaults, for example messageIndex
 * stays 0 when the sendStatus constructor is used. The message id comes from
 * ChatMessageManager.generateMessageId, using the generator id, the generation timestamp, the room
 * id and the sentence id. Audio comes either from bytes held in memory or from the file at
 * audioFilePath.
 */
package com.daltedex.telecom.actionmanager.asyncmessage;

import com.daltedex.telecom.actionmanager.chatmessage.ChatMessageManager;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.utils.storage.FileUtils;

import java.io.File;

/**
 * 异步语音消息接口回调的参数类
 */
@SuppressWarnings("unused")
public class AsyncVoiceInfo {
    public static final String MESSAGE_ID_CONNECTOR = "_";

    public byte[] audioBytes;
    public String generatorId;
    public String pullUrl;
    public String audioFilePath;
    public long generateTimestamp;
    /**
     * Compared for exact equality with the locally recorded duration in
     * AsyncVoiceDownloadCoordinator, where zero means unknown.
     */
    public long duration;
    /**
     * Together with sentenceId, forms the key that pairs this message with a quality report; both
     * being zero skips that pairing.
     */
    public long roomId;
    public long sentenceId;
    public String sendStatus;
    public int senderRole;
    public long messageIndex;
    public boolean isResend;
    public boolean isFromApplyTalk;

    /**
     * @param generatorId 消息生成者的id
     * @param generateTimestamp 消息生成时间
     * @param roomId 包含该条异步消息的房间id
     * @param sentenceId 区分单条异步消息的句子id
     * @param messageIndex 异步消息序号
     */
    public AsyncVoiceInfo(String generatorId, long generateTimestamp, long duration, final long roomId,
                          final long sentenceId, long messageIndex, boolean isResend, boolean isFromApplyTalk) {
        this.generatorId = generatorId;
        this.generateTimestamp = generateTimestamp;
        this.duration = duration;
        this.roomId = roomId;
        this.sentenceId = sentenceId;
        this.messageIndex = messageIndex;
        this.isResend = isResend;
        this.isFromApplyTalk = isFromApplyTalk;
    }

    /**
     * @param generatorId 消息生成者id
     * @param generateTimestamp 消息生成时间
     * @param duration 语音时长
     * @param roomId 消息所处房间id
     * @param sentenceId 语音id
     * @param messageIndex 消息序号
     */
    public AsyncVoiceInfo(String generatorId, long generateTimestamp, long duration, final long roomId,
                          final long sentenceId, long messageIndex) {
        // Leaves isResend and isFromApplyTalk false and sendStatus null.
        this.generatorId = generatorId;
        this.generateTimestamp = generateTimestamp;
        this.duration = duration;
        this.roomId = roomId;
        this.sentenceId = sentenceId;
        this.messageIndex = messageIndex;
    }

    public AsyncVoiceInfo(String generatorId, long generateTimestamp, long duration, final long roomId,
                          final long sentenceId, String sendStatus) {
        // Sets sendStatus instead of messageIndex, which stays 0, and leaves both flags false.
        this.generatorId = generatorId;
        this.generateTimestamp = generateTimestamp;
        this.duration = duration;
        this.roomId = roomId;
        this.sentenceId = sentenceId;
        this.sendStatus = sendStatus;
    }

    public String getMessageId() {
        return ChatMessageManager.generateMessageId(generatorId, generateTimestamp, roomId, sentenceId);
    }

    public void setAudioFilePath(String audioFilePath) {
        this.audioFilePath = audioFilePath;
    }

    public String getAudioFilePath() {
        return this.audioFilePath;
    }

    public void setAudioBytes(byte[] audioBytes) {
        this.audioBytes = audioBytes;
    }

    public byte[] getAudioBytes() {
        // Bytes already in memory take priority over the file path.
        if (audioBytes != null) {
            return audioBytes;
        }

        // This local variable hides the field, so bytes read from the file are not cached and each
        // call reads the file again; with no bytes and an empty path the result is null.
        byte[] audioBytes = null;
        if (!TextUtils.isEmpty(audioFilePath)) {
            audioBytes = FileUtils.readAudioBytesFromFile(new File(audioFilePath));
        }
        return audioBytes;
    }

    @Override
    public String toString() {
        // Prints the byte count rather than the audio contents, labels generatorId as senderId,
        // and leaves out sendStatus and isResend.
        return "AsyncVoiceInfo{" +
                "audioBytes=" + (audioBytes == null ? null : audioBytes.length) +
                ", senderId='" + generatorId + '\'' +
                ", pullUrl='" + pullUrl + '\'' +
                ", audioFilePath='" + audioFilePath + '\'' +
                ", generateTimestamp=" + generateTimestamp +
                ", duration=" + duration +
                ", roomId=" + roomId +
                ", sentenceId=" + sentenceId +
                ", senderRole=" + senderRole +
                ", messageIndex=" + messageIndex +
                ", isFromApplyTalk=" + isFromApplyTalk +
                '}';
    }
}
