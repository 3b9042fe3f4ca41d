package com.daltedex.telecom.actionmanager.chatmessage;

/**
 * The content of a chat message, stored as JSON.
 */
public abstract class MessageContentBase {
    /**
     * Returns the JSON stored as the message's content.
     */
    public abstract String toJsonString();
}
