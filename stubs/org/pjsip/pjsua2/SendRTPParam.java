/* Stand-in for pjsua2's SendRTPParam (the product's own): one RTP payload sent to a call's group; peers get it whole. */
package org.pjsip.pjsua2;

public class SendRTPParam {
    byte[] msgBody = new byte[0];
    int seq;
    long ssrc;
    long ssrcId;
    long ts;
    int type;

    public byte[] getMsgBody() { return msgBody; }
    public void setMsgBody(byte[] v) { msgBody = v; }
    public void setSeq(int v) { seq = v; }
    public long getSsrc() { return ssrc; }
    public void setSsrc(long v) { ssrc = v; }
    public long getSsrcId() { return ssrcId; }
    public void setSsrcId(long v) { ssrcId = v; }
    public void setTs(long v) { ts = v; }
    public int getType() { return type; }
    public void setType(int v) { type = v; }
}
