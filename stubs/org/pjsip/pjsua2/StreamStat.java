/* Stand-in for pjsua2's StreamStat: statistics of a call's media stream. */
package org.pjsip.pjsua2;

public class StreamStat {
    RtcpStat rtcp = new RtcpStat();

    public RtcpStat getRtcp() { return rtcp; }
}
