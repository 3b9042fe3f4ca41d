package com.daltedex.telecom.actionmanager;

/**
 * The base of the SDK's message managers (ChatMessageManager). Not pivot.MessageManager, the message
 * singleton WalkieTalkie uses.
 */
public abstract class MessageManager {
}
