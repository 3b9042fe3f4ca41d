/*
 * Plain mutable holder for one chat message's routing and delivery data: peer and sender ids, a
 * message index, a send status string and a flag for messages from an apply-talk flow. It offers
 * getters, setters and a debug toString.
 */
package com.daltedex.telecom.actionmanager.chatmessage;

public class MessageInfo {
    private String peerId;
    private String senderId;
    private long messageIndex;
    /**
     * Kept as free-form text; nothing here limits which values it may take.
     */
    private String sendStatus;
    private boolean isFromApplyTalk;

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public long getMessageIndex() {
        return messageIndex;
    }

    public void setMessageIndex(long messageIndex) {
        this.messageIndex = messageIndex;
    }
    
    public String getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(String sendStatus) {
        this.sendStatus = sendStatus;
    }

    public boolean isFromApplyTalk() {
        return isFromApplyTalk;
    }

    /**
     * The setter name drops the "is" prefix, while the field keeps it.
     */
    public void setFromApplyTalk(boolean fromApplyTalk) {
        isFromApplyTalk = fromApplyTalk;
    }

    @Override
    public String toString() {
        return "MessageInfo{" +
                "peerId=" + peerId +
                "messageIndex=" + messageIndex +
                "senderId=" + senderId +
                "sendStatus=" + sendStatus +
                "senderId=" + senderId +
                "isFromApplyTalk=" + isFromApplyTalk + '}';
    }
}
