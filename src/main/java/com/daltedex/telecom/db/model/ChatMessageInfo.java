/*
 * Row model for a chat message, holding a long primary key, group and sender ids, timing, read
 * state and audio download fields. toContentValues passes this object to its own getContentValues
 * override, which leaves the @PrimaryKey field messageIndex out of the values.
 * getAsyncMessageContent turns the audio fields into a JSON string pointing at the local playback
 * file.
 */
package com.daltedex.telecom.db.model;

import android.content.ContentValues;

import com.daltedex.telecom.actionmanager.engine.StateEngine;
import com.daltedex.telecom.actionmanager.facility.StorageManager;
import com.daltedex.telecom.db.annotation.PrimaryKey;
import com.daltedex.telecom.tools.debug.TLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageInfo extends BaseDBInfo{
    /**
     * With a table name containing ChatMessage_, getCreateTableSql makes this INTEGER primary key
     * autoincrement; getContentValues here never writes it.
     */
    @PrimaryKey
    private long messageIndex;
    private String format;
    private String messageContent;
    /**
     * Also read directly by getAsyncMessageContent to choose the playback directory.
     */
    public String groupId;
    private String sendStatus;
    private String senderId;
    private long roomId;
    private long sentenceId;
    private long timestamp;
    /**
     * Mapped to an INTEGER column; getContentValues reaches it through isRead(), since no
     * getIsRead is declared.
     */
    private boolean isRead;
    private int messageType;
    private String downloadUrl;
    private long duration;
    private String extra;
    /**
     * Read through isAdditionalDownloaded() for the same reason as isRead.
     */
    private boolean isAdditionalDownloaded;

    public long getMessageIndex() {
        return messageIndex;
    }

    public void setMessageIndex(long messageIndex) {
        this.messageIndex = messageIndex;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(String sendStatus) {
        this.sendStatus = sendStatus;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public long getRoomId() {
        return roomId;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public long getSentenceId() {
        return sentenceId;
    }

    public void setSentenceId(long sentenceId) {
        this.sentenceId = sentenceId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public boolean isAdditionalDownloaded() {
        return isAdditionalDownloaded;
    }

    public void setAdditionalDownloaded(boolean additionalDownloaded) {
        isAdditionalDownloaded = additionalDownloaded;
    }

    @Override
    public String toString() {
        return "ChatMessageInfo{" +
                "messageIndex=" + messageIndex +
                "format=" + format  +
                "messageContent=" + messageContent +
                "groupId=" + groupId +
                "sendStatus=" + sendStatus +
                "senderId=" + senderId +
                "roomId=" + roomId +
                "sentenceId=" + sentenceId +
                "timestamp=" + timestamp +
                "isRead=" + isRead +
                "messageType=" + messageType +
                "isAdditionalDownloaded=" + isAdditionalDownloaded +
                "}";
    }

    /**
     * Dispatches to the override below, not the base version, so the key column is dropped.
     */
    @Override
    public ContentValues toContentValues(){
        return getContentValues(this);
    }

    @Override
    public ContentValues getContentValues(Object obj) {

        ContentValues contentValues = new ContentValues();
        try {
            Class cls = obj.getClass();
            Field[] fields = cls.getDeclaredFields();
            int len = fields.length;
            Method[] methods = cls.getDeclaredMethods();
            for (int i = 0; i < len; i++) {
                if (fields[i].getAnnotation(PrimaryKey.class) == null) {
                    Object fieldVal = null;
                    String fieldGetName = parGetName(fields[i].getName());
                    if (checkGetMet(methods, fieldGetName)) {
                        Method fieldGetMet = cls.getMethod(fieldGetName);
                        fieldVal = fieldGetMet.invoke(obj);
                    } else if (fields[i].getName().startsWith(IS)) {
                        Method fieldIsMethod = cls.getMethod(fields[i].getName());
                        fieldVal = fieldIsMethod.invoke(obj);
                    }

                    if (fieldVal != null) {
                        String result = String.valueOf(fieldVal);
                        contentValues.put(fields[i].getName(), result);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contentValues;


    }

    /**
     * Builds JSON with audio_duration from duration and audio_url from downloadUrl.
     * audio_file_path joins the playback directory for groupId with messageContent, which is read
     * as the file name. If a put fails, the error is logged and the string holds only the keys
     * added before it.
     */
    public String getAsyncMessageContent(){
        JSONObject jMessageInfo = new JSONObject();
        try {
            String dirName = StateEngine.getInst().getPlaybackAudioManager().getPlaybackDirName(groupId);
            String filePath = StorageManager.getInst().getDirInPlayback(dirName).getAbsolutePath() + "/" + messageContent;
            jMessageInfo.put("audio_duration", duration);
            jMessageInfo.put("audio_file_path", filePath);
            jMessageInfo.put("audio_url", downloadUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TLog.i(getClass().getSimpleName(), "JSONMessageContent: [%s]", jMessageInfo.toString());
        return jMessageInfo.toString();
    }
}
