/* Stand-in for pjsua2's RtcpStreamStat: packet counters of one direction of a stream. */
package org.pjsip.pjsua2;

public class RtcpStreamStat {
    long pkt;

    public long getPkt() { return pkt; }
    /**
     * Fixed at 0 here, while pjsua2 reports the stream's real discard, duplicate, loss and reorder
     * counts.
     */
    public long getDiscard() { return 0; }
    public long getDup() { return 0; }
    public long getLoss() { return 0; }
    public long getReorder() { return 0; }
}
