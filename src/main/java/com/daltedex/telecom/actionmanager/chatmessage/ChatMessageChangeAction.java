/*
 * Tells whether a chat message change added a new message or updated an existing one.
 */
package com.daltedex.telecom.actionmanager.chatmessage;

public enum ChatMessageChangeAction {
    ADD,
    UPDATE
}
