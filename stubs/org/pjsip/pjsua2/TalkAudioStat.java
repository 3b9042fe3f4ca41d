/* Stand-in for pjsua2's TalkAudioStat (the product's own): talk audio counters of a call. */
package org.pjsip.pjsua2;

public class TalkAudioStat {
    long recvPkt;
    long sendPkt;

    public long getRecvPkt() { return recvPkt; }
    public long getSendPkt() { return sendPkt; }
    public long getStartRecvFail() { return 0; }
    public long getStartRecvSucc() { return 0; }
    public long getStartSendFail() { return 0; }
    public long getStartSendSucc() { return 0; }
}
