/*
 * Plain data holder for one message: public fields for ids, peer and sender, transmission status,
 * type, a content Bundle, a string attribute map, keyword and timestamp, plus a toString that
 * prints every field for logging.
 */
package com.daltedex.telecom.pivot.basic;

import android.os.Bundle;

import java.util.HashMap;

public class MessageBundle {
    public HashMap<String, String> attributes = new HashMap<>();
    public long messageIndex;

    public String messageUniqueId;
    public String peerId;
    public String senderId;

    public int transmissionStatus;
    public int messageType;
    public Bundle contentBundle;

    public String keyword;
    public long timestamp;
    /**
     * Stays at -1 unless a caller sets it.
     */
    public long expired = -1L;

    @Override
    public String toString() {
        return "MessageBundle{" + "attributes=" + attributes + ", messageIndex=" + messageIndex
                + ", messageUniqueId='" + messageUniqueId + '\'' + ", peerId='" + peerId + '\''
                + ", senderId='" + senderId + '\'' + ", transmissionStatus=" + transmissionStatus
                + ", messageType=" + messageType + ", contentBundle=" + contentBundle
                + ", keyword='" + keyword + '\'' + ", timestamp=" + timestamp + ", expired="
                + expired + '}';
    }
}
