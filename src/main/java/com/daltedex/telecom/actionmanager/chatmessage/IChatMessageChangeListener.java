/*
 * Notifications come at two levels of detail: per message, by talk, speaker and index, or by whole
 * ChatMessageInfo objects with an add or update action. Image messages get their own batch
 * callback.
 */
package com.daltedex.telecom.actionmanager.chatmessage;

import com.daltedex.telecom.db.model.ChatMessageInfo;

import java.util.List;

/**
 * Told by ChatMessageManager when the chat messages of a talk change.
 */
public interface IChatMessageChangeListener {
    /**
     * talkStatus is one of ChatMessageTalkStatus's values: finished, talking async or talking
     * online.
     */
    void onTalkStatusChange(String talkId, String speakerId, ChatMessageTalkStatus talkStatus);

    void onChatMessageChanged(String talkId, String speakerId, long messageIndex);

    void onChatMessageChangedAndRefreshView(ChatMessageInfo chatMessageMetaInfo, ChatMessageChangeAction changeAction);

    void onChatMessageDataUpdate(ChatMessageInfo chatMessageMetaInfo);

    void onImagesChatMessageChanged(List<ChatMessageInfo> imagesChatMessageInfos, ChatMessageChangeAction changeAction);
}
