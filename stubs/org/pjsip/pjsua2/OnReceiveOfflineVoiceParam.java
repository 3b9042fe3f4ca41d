/* Stand-in for pjsua2's OnReceiveOfflineVoiceParam (the product's own): an offline voice message arrived. */
package org.pjsip.pjsua2;

public class OnReceiveOfflineVoiceParam {
    int duration;
    String from = "";
    String owner = "";
    String pullUrl = "";
    long roomId;
    int senderRole;
    long sentenceId;
    String timestampMs = "";

    public int getDuration() { return duration; }
    public String getFrom() { return from; }
    public String getOwner() { return owner; }
    public String getPullUrl() { return pullUrl; }
    public long getRoomId() { return roomId; }
    public int getSenderRole() { return senderRole; }
    public long getSentenceId() { return sentenceId; }
    public String getTimestampMs() { return timestampMs; }
}
