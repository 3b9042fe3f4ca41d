/* Stand-in for pjsua2's VideoStreamStat (the product's own): counters of a watched video stream (all zero here). */
package org.pjsip.pjsua2;

public class VideoStreamStat {
    public long getFrmLostCnt() { return 0; }
    public long getFrmPauseCnt() { return 0; }
    public long getFrmRecvBrokenCnt() { return 0; }
    public long getFrmRecvBrokenKeyFrmCnt() { return 0; }
    public long getFrmRecvCompleteCnt() { return 0; }
    public long getFrmRecvCompleteKeyFrmCnt() { return 0; }
    public long getFrmRecvFirstNo() { return 0; }
    public long getFrmRecvLastNo() { return 0; }
    public long getFrmRecvSkipCnt() { return 0; }
    public long getFrmRecvTotalCnt() { return 0; }
    public long getFrmRecvTotalKeyFrmCnt() { return 0; }
    public int getRtpCycleCnt() { return 0; }
    public long getRtpDelCnt() { return 0; }
    public int getRtpFirstSeq() { return 0; }
    public int getRtpLastSeq() { return 0; }
    public long getRtpLostCnt() { return 0; }
    public long getRtpRecvPktsCnt() { return 0; }
    public long getRtpRecvResendCnt() { return 0; }
    public long getRtpRecvSrcCnt() { return 0; }
    public long getRtpResendAfterSrcCnt() { return 0; }
    public long getRtpResendBefSrcCnt() { return 0; }
    public long getRtpResendReqCmdCnt() { return 0; }
    public long getRtpResendReqPktCnt() { return 0; }
    public long getRtpUsedResendCnt() { return 0; }
    public long getRtpUsedSrcCnt() { return 0; }
}
