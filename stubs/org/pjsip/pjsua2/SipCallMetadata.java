/* Stand-in for pjsua2's SipCallMetadata (the product's own): dialog identity and RTP ids of a call. */
package org.pjsip.pjsua2;

public class SipCallMetadata {
    String callId = "";
    String localTag = "";
    String remoteTag = "";
    long ssrc;
    long ssrcId;

    public String getCallId() { return callId; }
    public String getLocalTag() { return localTag; }
    public String getRemoteTag() { return remoteTag; }
    public long getSsrc() { return ssrc; }
    public long getSsrcId() { return ssrcId; }
}
