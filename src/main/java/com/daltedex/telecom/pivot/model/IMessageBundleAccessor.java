/*
 * Contract for per-account message storage, where a message is found by peer id together with a
 * long index or time, a unique id, or an attribute name and value.
 */
package com.daltedex.telecom.pivot.model;

import com.daltedex.telecom.pivot.basic.MessageBundle;

import java.util.ArrayList;
import java.util.HashMap;

public interface IMessageBundleAccessor
{
    void initialize(String accountId);

    void deinitialize();

    long saveMessageBundle(MessageBundle messageBundle);

    /**
     * The times array lets one call delete several messages of a single peer.
     */
    boolean deleteMessageBundle(String peerId, long[] times);

    HashMap<String, String> getMessageAttribute(String peerId, long time);

    void setMessageAttributes(String peerId, long[] times, String name, String value);

    ArrayList<MessageBundle> findMessageBundlesByIndex(String peerId, long offset, int count);

    ArrayList<MessageBundle> findMessageByAttribute(String peerId, String name, String value);

    MessageBundle findMessageBundleByIndex(String peerId, long time);

    MessageBundle findMessageBundleByUniqueId(String peerId, String sscsMessageId);

    long getMessageMaxIndex(String peerId);
}
