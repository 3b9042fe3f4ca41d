package com.daltedex.telecom.actionmanager.chatmessage;

/**
 * Whether a speaker's message is still being talked, online or as async voice, or is finished.
 */
public enum ChatMessageTalkStatus {
    TALK_FINISHED,
    /**
     * TALKING_ASYNC and TALKING_ONLINE both mean the speaker has not finished yet.
     */
    TALKING_ASYNC,
    TALKING_ONLINE
}
