/*
 * Holds one set of per-call voice quality counters as plain mutable fields: receive and transmit
 * packet totals, FEC and resend counts, audio buffer outcomes, RTP sequence figures, and six
 * device stage groups of timeout, all, count and max. Callers fill the fields through the setters.
 * add() merges another instance by summing the receive, transmit, send and a few FEC and resend
 * counters, and by overwriting most other fields with the other instance's values. reset() zeros a
 * subset of the fields, and qulity() turns the theoretical source count and the count handed on
 * from the jitter buffer into one float score. No method is synchronized and no field is volatile.
 */
package com.daltedex.telecom.voip;

import com.daltedex.telecom.tools.debug.TLog;

/**
 * Before any setter or reset() runs, every numeric field is zero and both String fields are null;
 * reset() then gives finalPostKidAddr an empty string and audioStopSectionCount six pipe-separated
 * zeros.
 */
public class VoipCallQuality {
    /**
     * The five receive counters are summed by add() and are never touched by reset(), so across
     * repeated add() calls they only grow, unless a setter assigns them a lower value.
     */
    private long rxTol; //收到总包
    private long rxLoss;//丢包数
    private long rxDis;
    private long rxDup;
    private long rxReorder;

    /**
     * The transmit counters behave like the receive ones: add() sums them and reset() leaves them
     * as they are.
     */
    private long txTol;//发出总包
    private long txLoss;
    private long txDis;
    private long txDup;
    private long txReorder;

    //for fec.
    private long fecRxTol;
    /**
     * add() sums this counter, like fecRxTol above, and reset() zeros it.
     */
    private long fecLossPkt;
    /**
     * From this field down to abufBufferLength, add() copies each value from the other instance
     * instead of summing it, so after a merge they hold the other instance's figures. For example,
     * 50 here and 30 in the argument leave 30, not 80.
     */
    private long rtpPutSrcPktCnt;//从RTP层收包
    private long fecPutSrcCnt;//从FEC层收包
    private long fecPutFakeCnt;//往解码器放空包
    private long rtpPutDecoderCnt;//进解码器包
    private long fecPutDecoderCnt;//进解码器包
    /**
     * reset() zeros all eight abuf fields, and add() overwrites them.
     */
    private long abufTotal;//缓冲器，入总包,audio buffer
    private long abufNormal;//缓冲器，正常出包
    private long abufPrefetch;//缓冲器, 预缓冲
    private long abufEmpty;//缓冲器，无包
    private long abufSkip;//缓冲器，因为包全部是空，跳过该次解码
    private long abufDrop;//缓冲器，丢包
    private long abufAccelerate;//缓冲器，加速
    /**
     * Unlike the other abuf fields, this one holds a length rather than a running count, but add()
     * still overwrites it and reset() still zeros it.
     */
    private long abufBufferLength;//缓冲包长度
    // rand fecList
    private long fecListEmptyCnt;
    /**
     * fecListEmptyCnt and this field are zeroed by reset() and overwritten by add().
     */
    private long fecListPrefetchCnt;
    // fec stats
    private long fecSsrcJumpCnt;
    /**
     * fecSsrcJumpCnt, declared just above, is overwritten by add() but is not zeroed by reset(),
     * while this field is zeroed by reset().
     */
    private long fecSeqJumpCnt;
    /**
     * This is the one field in the fec stats group that add() sums rather than copies.
     */
    private long fecLowRecvRateCnt;

    /**
     * add() sums all three send counters, and reset() zeros them.
     */
    private long sendSrcCnt; // send src packet pktCnt
    private long send1stFecCnt;// send 1st fec pktCnt;
    private long send2ndFecCnt;// send 2nd fec pktCnt;

    /**
     * recv first fec cnt, after fec --> rtpRecvSrcCnt, before jitterbuffer
     */
    private long rtpRecv1stfecCnt;
    /**
     * recv second fec cnt, after fec --> rtpRecvSrcCnt, before jitterbuffer
     */
    private long rtpRecv2ndfecCnt;
    /**
     * recv src count, after fec --> rtpRecvSrcCnt, before jitterbuffer
     */
    private long rtpRecvSrcCnt;
    /**
     * from jitterBuffer give a frame to voc_api loop from recvThread, frame's number (packet's number)
     */
    private long rtpFec2jbCnt;//从jitterbuffer送去解码

    // resend stats
    private long rtpResendCnt;// cnt of pkt which is resent
    /**
     * The rtpResendCnt field above is summed by add(), while this field and the next two are
     * overwritten by add(). reset() zeros all four resend counters.
     */
    private long rtpRxResendCnt;// received by rtp layer, and this packet is resent by sender
    private long repairedCnt; // repaired for pkt from resvResend of fec, and put to jb
    private long rtpRecvResendCnt; // recv by jb

    // RTP sequence stats
    private long rtpFirstSeq;
    /**
     * add() copies the RTP sequence fields in this group from the other instance, and reset() does
     * not touch them, so they keep their last values across a reset.
     */
    private long rtpLastSeq;
    private long rtpRemainInBufferCnt;
    private long rtpSeqDelCnt;
    private long rtpCycleCnt;
    /**
     * qulity() divides by this field scaled by five, so a value of zero makes qulity() return 0.
     */
    private long rtpRecvSrcTheoryCnt;
    // audio lost stats
    private long rtpLostCnt;
    /**
     * rtpLostCnt and this field are copied by add() and left alone by reset().
     */
    private long rtpJumpLostCnt;

    // bad call quality counters
    private int badCallQualityCBCnt;
    /**
     * These two counters are int rather than long; reset() zeros them and add() overwrites them.
     */
    private int badCallQualityDingCnt;

    // final postKid addr
    private String finalPostKidAddr;//最终传包的地址 1| 2|
    // stats for postkid.
    private long postkidSingle2DoubleCnt;
    /**
     * Neither reset() nor add() touches the two postkid counters, so only their setters change
     * them.
     */
    private long postkidDouble2SingleCnt;

    /**
     * add() overwrites every audio field from here through audioStopSectionCount with the other
     * instance's values, and reset() zeros them.
     */
    private long audioAllNormal;
    private long audioAllNone;
    private long audioAllAccelerate;
    private long audioWorstNormal;
    private long audioWorstNone;
    private long audioWorstAccelerate;
    private long audioStopCount;
    /**
     * This field holds text rather than a number. reset() sets it to six "0" fields joined by
     * pipes, and add() copies the other instance's reference.
     */
    private String audioStopSectionCount;

    /**
     * Each of the six device stages below has a Timeout, All, Count and Max field. reset() zeros
     * all 24 fields, and add() overwrites them.
     */
    private long devRecorderTimeout;
    private long devRecorderAll;
    private long devRecorderCount;
    private long devRecorderMax;

    private long devDbuflockTimeout;
    private long devDbuflockAll;
    private long devDbuflockCount;
    private long devDbuflockMax;

    private long devPlaybackTimeout;
    private long devPlaybackAll;
    private long devPlaybackCount;
    private long devPlaybackMax;

    private long devNetworkTimeout;
    private long devNetworkAll;
    private long devNetworkCount;
    private long devNetworkMax;

    private long devEncodeTimeout;
    private long devEncodeAll;
    private long devEncodeCount;
    private long devEncodeMax;

    private long devDecodeTimeout;
    private long devDecodeAll;
    private long devDecodeCount;
    private long devDecodeMax;

    public long getRxTol() {
        return rxTol;
    }

    /**
     * No range check is done, so a negative value is stored as given and is later summed by add().
     */
    public void setRxTol(long rxTol) {
        this.rxTol = rxTol;
    }

    public long getRxLoss() {
        return rxLoss;
    }

    public void setRxLoss(long rxLoss) {
        this.rxLoss = rxLoss;
    }

    public long getRxDis() {
        return rxDis;
    }

    public void setRxDis(long rxDis) {
        this.rxDis = rxDis;
    }

    public long getRxDup() {
        return rxDup;
    }

    public void setRxDup(long rxDup) {
        this.rxDup = rxDup;
    }

    public long getRxReorder() {
        return rxReorder;
    }

    public void setRxReorder(long rxReorder) {
        this.rxReorder = rxReorder;
    }

    public long getTxTol() {
        return txTol;
    }

    public void setTxTol(long txTol) {
        this.txTol = txTol;
    }

    public long getTxLoss() {
        return txLoss;
    }

    public void setTxLoss(long txLoss) {
        this.txLoss = txLoss;
    }

    public long getTxDis() {
        return txDis;
    }

    public void setTxDis(long txDis) {
        this.txDis = txDis;
    }

    public long getTxDup() {
        return txDup;
    }

    public void setTxDup(long txDup) {
        this.txDup = txDup;
    }

    public long getTxReorder() {
        return txReorder;
    }

    public void setTxReorder(long txReorder) {
        this.txReorder = txReorder;
    }

    /**
     * fecRepairPkt is declared further down among the accessors, and this getter reads it like any
     * other field.
     */
    public long getFecRepairPkt() {
        return fecRepairPkt;
    }

    public void setFecRepairPkt(long fecRepairPkt) {
        this.fecRepairPkt = fecRepairPkt;
    }


    /**
     * This is an ordinary instance field even though it sits among the methods. reset() zeros it,
     * and add() overwrites it with the other instance's value.
     */
    private long fecRepairPkt;

    public long getFecRxTol() {
        return fecRxTol;
    }

    public void setFecRxTol(long fecRxTol) {
        this.fecRxTol = fecRxTol;
    }

    public long getFecLossPkt() {
        return fecLossPkt;
    }

    public void setFecLossPkt(long fecLossPkt) {
        this.fecLossPkt = fecLossPkt;
    }

    public long getFecPutDecoderCnt() {
        return fecPutDecoderCnt;
    }

    public void setFecPutDecoderCnt(long fecPutDecoderCnt) {
        this.fecPutDecoderCnt = fecPutDecoderCnt;
    }

    public long getFecListEmptyCnt() {
        return fecListEmptyCnt;
    }

    public void setFecListEmptyCnt(long fecListEmptyCnt) {
        this.fecListEmptyCnt = fecListEmptyCnt;
    }

    public long getFecListPrefetchCnt() {
        return fecListPrefetchCnt;
    }

    public void setFecListPrefetchCnt(long fecListPrefetchCnt) {
        this.fecListPrefetchCnt = fecListPrefetchCnt;
    }

    public long getFecSeqJumpCnt() {
        return fecSeqJumpCnt;
    }

    public void setFecSeqJumpCnt(long fecSeqJumpCnt) {
        this.fecSeqJumpCnt = fecSeqJumpCnt;
    }

    public long getFecPutSrcCnt() {
        return fecPutSrcCnt;
    }

    public void setFecPutSrcCnt(long fecPutSrcCnt) {
        this.fecPutSrcCnt = fecPutSrcCnt;
    }

    public long getRtpLostCnt() {
        return rtpLostCnt;
    }

    public void setRtpLostCnt(long rtpLostCnt) {
        this.rtpLostCnt = rtpLostCnt;
    }

    public long getRtpFirstSeq() {
        return rtpFirstSeq;
    }

    /**
     * add() replaces this value from the other instance and reset() keeps it, so a value set here
     * survives a reset.
     */
    public void setRtpFirstSeq(long rtpFirstSeq) {
        this.rtpFirstSeq = rtpFirstSeq;
    }

    public long getRtpLastSeq() {
        return rtpLastSeq;
    }

    public void setRtpLastSeq(long rtpLastSeq) {
        this.rtpLastSeq = rtpLastSeq;
    }

    public long getRtpRemainInBufferCnt() {
        return rtpRemainInBufferCnt;
    }

    public void setRtpRemainInBufferCnt(long rtpRemainInBufferCnt) {
        this.rtpRemainInBufferCnt = rtpRemainInBufferCnt;
    }

    public long getRtpSeqDelCnt() {
        return rtpSeqDelCnt;
    }

    public void setRtpSeqDelCnt(long rtpSeqDelCnt) {
        this.rtpSeqDelCnt = rtpSeqDelCnt;
    }

    public long getRtpCycleCnt() {
        return rtpCycleCnt;
    }

    public void setRtpCycleCnt(long rtpCycleCnt) {
        this.rtpCycleCnt = rtpCycleCnt;
    }

    public long getRtpRecvSrcTheoryCnt() {
        return rtpRecvSrcTheoryCnt;
    }

    /**
     * Setting zero here disables the division in qulity(), which then returns 0.
     */
    public void setRtpRecvSrcTheoryCnt(long rtpRecvSrcTheoryCnt) {
        this.rtpRecvSrcTheoryCnt = rtpRecvSrcTheoryCnt;
    }

    public long getFecSsrcJumpCnt() {
        return fecSsrcJumpCnt;
    }

    public void setFecSsrcJumpCnt(long fecSsrcJumpCnt) {
        this.fecSsrcJumpCnt = fecSsrcJumpCnt;
    }

    public long getRtpJumpLostCnt() {
        return rtpJumpLostCnt;
    }

    public void setRtpJumpLostCnt(long rtpJumpLostCnt) {
        this.rtpJumpLostCnt = rtpJumpLostCnt;
    }

    public long getFecLowRecvRateCnt() {
        return fecLowRecvRateCnt;
    }

    public void setFecLowRecvRateCnt(long fecLowRecvRateCnt) {
        this.fecLowRecvRateCnt = fecLowRecvRateCnt;
    }

    public String getFinalPostKidAddr() {
        return finalPostKidAddr;
    }

    /**
     * Any string is stored, null included. reset() replaces the value with an empty string, and
     * add() never changes it.
     */
    public void setFinalPostKidAddr(String finalPostKidAddr) {
        this.finalPostKidAddr = finalPostKidAddr;
    }

    public long getPostkidSingle2DoubleCnt() {
        return postkidSingle2DoubleCnt;
    }

    /**
     * This is the only way the counter changes, because add() and reset() both skip it.
     */
    public void setPostkidSingle2DoubleCnt(long postkidSingle2DoubleCnt) {
        this.postkidSingle2DoubleCnt = postkidSingle2DoubleCnt;
    }

    public long getPostkidDouble2SingleCnt() {
        return postkidDouble2SingleCnt;
    }

    public void setPostkidDouble2SingleCnt(long postkidDouble2SingleCnt) {
        this.postkidDouble2SingleCnt = postkidDouble2SingleCnt;
    }

    public long getRtpResendCnt() {
        return rtpResendCnt;
    }

    public void setRtpResendCnt(long rtpResendCnt) {
        this.rtpResendCnt = rtpResendCnt;
    }

    public long getRtpRxResendCnt() {
        return rtpRxResendCnt;
    }

    public void setRtpRxResendCnt(long rtpRxResendCnt) {
        this.rtpRxResendCnt = rtpRxResendCnt;
    }

    public long getRepairedCnt() {
        return repairedCnt;
    }

    public void setRepairedCnt(long repairedCnt) {
        this.repairedCnt = repairedCnt;
    }

    public long getRtpRecvResendCnt() {
        return rtpRecvResendCnt;
    }

    public void setRtpRecvResendCnt(long rtpRecvResendCnt) {
        this.rtpRecvResendCnt = rtpRecvResendCnt;
    }

    public long getRtpPutDecoderCnt() {
        return rtpPutDecoderCnt;
    }

    public void setRtpPutDecoderCnt(long rtpPutDecoderCnt) {
        this.rtpPutDecoderCnt = rtpPutDecoderCnt;
    }

    public long getRtpRecv1stfecCnt() {
        return rtpRecv1stfecCnt;
    }

    public void setRtpRecv1stfecCnt(long rtpRecv1stfecCnt) {
        this.rtpRecv1stfecCnt = rtpRecv1stfecCnt;
    }

    public long getRtpRecv2ndfecCnt() {
        return rtpRecv2ndfecCnt;
    }

    public void setRtpRecv2ndfecCnt(long rtpRecv2ndfecCnt) {
        this.rtpRecv2ndfecCnt = rtpRecv2ndfecCnt;
    }

    public long getRtpRecvSrcCnt() {
        return rtpRecvSrcCnt;
    }

    public void setRtpRecvSrcCnt(long rtpRecvSrcCnt) {
        this.rtpRecvSrcCnt = rtpRecvSrcCnt;
    }

    public long getRtpPutSrcPktCnt() {
        return rtpPutSrcPktCnt;
    }

    public void setRtpPutSrcPktCnt(long rtpPutSrcPktCnt) {
        this.rtpPutSrcPktCnt = rtpPutSrcPktCnt;
    }

    public long getRtpFec2jbCnt() {
        return rtpFec2jbCnt;
    }

    /**
     * qulity() subtracts this count from rtpRecvSrcTheoryCnt. A value above the theory count makes
     * the score negative.
     */
    public void setRtpFec2jbCnt(long rtpFec2jbCnt) {
        this.rtpFec2jbCnt = rtpFec2jbCnt;
    }

    public long getSendSrcCnt() {
        return sendSrcCnt;
    }

    public void setSendSrcCnt(long sendSrcCnt) {
        this.sendSrcCnt = sendSrcCnt;
    }

    public long getSend1stFecCnt() {
        return send1stFecCnt;
    }

    public void setSend1stFecCnt(long send1stFecCnt) {
        this.send1stFecCnt = send1stFecCnt;
    }

    public long getSend2ndFecCnt() {
        return send2ndFecCnt;
    }

    public void setSend2ndFecCnt(long send2ndFecCnt) {
        this.send2ndFecCnt = send2ndFecCnt;
    }

    public long getAbufTotal() {
        return abufTotal;
    }

    public void setAbufTotal(long abufTotal) {
        this.abufTotal = abufTotal;
    }

    public long getAbufNormal() {
        return abufNormal;
    }

    public void setAbufNormal(long abufNormal) {
        this.abufNormal = abufNormal;
    }

    public long getAbufPrefetch() {
        return abufPrefetch;
    }

    public void setAbufPrefetch(long abufPrefetch) {
        this.abufPrefetch = abufPrefetch;
    }

    public long getAbufEmpty() {
        return abufEmpty;
    }

    public void setAbufEmpty(long abufEmpty) {
        this.abufEmpty = abufEmpty;
    }

    public long getAbufSkip() {
        return abufSkip;
    }

    public void setAbufSkip(long abufSkip) {
        this.abufSkip = abufSkip;
    }

    public long getAbufDrop() {
        return abufDrop;
    }

    public void setAbufDrop(long abufDrop) {
        this.abufDrop = abufDrop;
    }

    public long getAbufAccelerate() {
        return abufAccelerate;
    }

    public void setAbufAccelerate(long abufAccelerate) {
        this.abufAccelerate = abufAccelerate;
    }

    public long getAbufBufferLength() {
        return abufBufferLength;
    }

    public void setAbufBufferLength(long abufBufferLength) {
        this.abufBufferLength = abufBufferLength;
    }

    public long getAudioAllNormal() {
        return audioAllNormal;
    }

    public void setAudioAllNormal(long audioAllNormal) {
        this.audioAllNormal = audioAllNormal;
    }

    public long getAudioAllNone() {
        return audioAllNone;
    }

    public void setAudioAllNone(long audioAllNone) {
        this.audioAllNone = audioAllNone;
    }

    public long getAudioAllAccelerate() {
        return audioAllAccelerate;
    }

    public void setAudioAllAccelerate(long audioAllAccelerate) {
        this.audioAllAccelerate = audioAllAccelerate;
    }

    public long getAudioWorstNormal() {
        return audioWorstNormal;
    }

    public void setAudioWorstNormal(long audioWorstNormal) {
        this.audioWorstNormal = audioWorstNormal;
    }

    public long getAudioWorstNone() {
        return audioWorstNone;
    }

    public void setAudioWorstNone(long audioWorstNone) {
        this.audioWorstNone = audioWorstNone;
    }

    public long getAudioWorstAccelerate() {
        return audioWorstAccelerate;
    }

    public void setAudioWorstAccelerate(long audioWorstAccelerate) {
        this.audioWorstAccelerate = audioWorstAccelerate;
    }

    public long getAudioStopCount() {
        return audioStopCount;
    }

    public void setAudioStopCount(long audioStopCount) {
        this.audioStopCount = audioStopCount;
    }

    public String getAudioStopSectionCount() {
        return audioStopSectionCount;
    }

    /**
     * The text is stored without any format check. reset() writes six pipe-separated zero fields,
     * but callers may store any shape.
     */
    public void setAudioStopSectionCount(String audioStopSectionCount) {
        this.audioStopSectionCount = audioStopSectionCount;
    }

    public long getDevRecorderTimeout() {
        return devRecorderTimeout;
    }

    public void setDevRecorderTimeout(long devRecorderTimeout) {
        this.devRecorderTimeout = devRecorderTimeout;
    }

    public long getDevRecorderAll() {
        return devRecorderAll;
    }

    public void setDevRecorderAll(long devRecorderAll) {
        this.devRecorderAll = devRecorderAll;
    }

    public long getDevRecorderCount() {
        return devRecorderCount;
    }

    public void setDevRecorderCount(long devRecorderCount) {
        this.devRecorderCount = devRecorderCount;
    }

    public long getDevRecorderMax() {
        return devRecorderMax;
    }

    public void setDevRecorderMax(long devRecorderMax) {
        this.devRecorderMax = devRecorderMax;
    }

    public long getDevDbuflockTimeout() {
        return devDbuflockTimeout;
    }

    public void setDevDbuflockTimeout(long devDbuflockTimeout) {
        this.devDbuflockTimeout = devDbuflockTimeout;
    }

    public long getDevDbuflockAll() {
        return devDbuflockAll;
    }

    public void setDevDbuflockAll(long devDbuflockAll) {
        this.devDbuflockAll = devDbuflockAll;
    }

    public long getDevDbuflockCount() {
        return devDbuflockCount;
    }

    public void setDevDbuflockCount(long devDbuflockCount) {
        this.devDbuflockCount = devDbuflockCount;
    }

    public long getDevDbuflockMax() {
        return devDbuflockMax;
    }

    public void setDevDbuflockMax(long devDbuflockMax) {
        this.devDbuflockMax = devDbuflockMax;
    }

    public long getDevPlaybackTimeout() {
        return devPlaybackTimeout;
    }

    public void setDevPlaybackTimeout(long devPlaybackTimeout) {
        this.devPlaybackTimeout = devPlaybackTimeout;
    }

    public long getDevPlaybackAll() {
        return devPlaybackAll;
    }

    public void setDevPlaybackAll(long devPlaybackAll) {
        this.devPlaybackAll = devPlaybackAll;
    }

    public long getDevPlaybackCount() {
        return devPlaybackCount;
    }

    public void setDevPlaybackCount(long devPlaybackCount) {
        this.devPlaybackCount = devPlaybackCount;
    }

    public long getDevPlaybackMax() {
        return devPlaybackMax;
    }

    public void setDevPlaybackMax(long devPlaybackMax) {
        this.devPlaybackMax = devPlaybackMax;
    }

    public long getDevNetworkTimeout() {
        return devNetworkTimeout;
    }

    public void setDevNetworkTimeout(long devNetworkTimeout) {
        this.devNetworkTimeout = devNetworkTimeout;
    }

    public long getDevNetworkAll() {
        return devNetworkAll;
    }

    public void setDevNetworkAll(long devNetworkAll) {
        this.devNetworkAll = devNetworkAll;
    }

    public long getDevNetworkCount() {
        return devNetworkCount;
    }

    public void setDevNetworkCount(long devNetworkCount) {
        this.devNetworkCount = devNetworkCount;
    }

    public long getDevNetworkMax() {
        return devNetworkMax;
    }

    public void setDevNetworkMax(long devNetworkMax) {
        this.devNetworkMax = devNetworkMax;
    }

    public long getDevEncodeTimeout() {
        return devEncodeTimeout;
    }

    public void setDevEncodeTimeout(long devEncodeTimeout) {
        this.devEncodeTimeout = devEncodeTimeout;
    }

    public long getDevEncodeAll() {
        return devEncodeAll;
    }

    public void setDevEncodeAll(long devEncodeAll) {
        this.devEncodeAll = devEncodeAll;
    }

    public long getDevEncodeCount() {
        return devEncodeCount;
    }

    public void setDevEncodeCount(long devEncodeCount) {
        this.devEncodeCount = devEncodeCount;
    }

    public long getDevEncodeMax() {
        return devEncodeMax;
    }

    public void setDevEncodeMax(long devEncodeMax) {
        this.devEncodeMax = devEncodeMax;
    }

    public long getDevDecodeTimeout() {
        return devDecodeTimeout;
    }

    public void setDevDecodeTimeout(long devDecodeTimeout) {
        this.devDecodeTimeout = devDecodeTimeout;
    }

    public long getDevDecodeAll() {
        return devDecodeAll;
    }

    public void setDevDecodeAll(long devDecodeAll) {
        this.devDecodeAll = devDecodeAll;
    }

    public long getDevDecodeCount() {
        return devDecodeCount;
    }

    public void setDevDecodeCount(long devDecodeCount) {
        this.devDecodeCount = devDecodeCount;
    }

    public long getDevDecodeMax() {
        return devDecodeMax;
    }

    public void setDevDecodeMax(long devDecodeMax) {
        this.devDecodeMax = devDecodeMax;
    }

    public long getFecPutFakeCnt() {
        return fecPutFakeCnt;
    }

    public void setFecPutFakeCnt(long fecPutFakeCnt) {
        this.fecPutFakeCnt = fecPutFakeCnt;
    }

    /**
     * Returned as an int, unlike the long counters, so callers that widen it need no cast.
     */
    public int getBadCallQualityCBCnt() {
        return badCallQualityCBCnt;
    }

    public void setBadCallQualityCBCnt(int badCallQualityCBCnt) {
        this.badCallQualityCBCnt = badCallQualityCBCnt;
    }

    public int getBadCallQualityDingCnt() {
        return badCallQualityDingCnt;
    }

    public void setBadCallQualityDingCnt(int badCallQualityDingCnt) {
        this.badCallQualityDingCnt = badCallQualityDingCnt;
    }

    /**
     * Zeros the FEC, resend, decoder, abuf, audio, device and send counters, plus the two
     * bad-quality counts. The rx/tx totals, fecSsrcJumpCnt, the RTP sequence fields, rtpLostCnt,
     * rtpJumpLostCnt and the postkid counters keep their values.
     */
    public void reset() {
        fecLossPkt = 0;
        fecRepairPkt = 0;
        fecRxTol = 0;
        fecListEmptyCnt = 0;
        fecListPrefetchCnt = 0;
        fecPutDecoderCnt = 0;
        fecPutSrcCnt = 0;
        fecPutFakeCnt = 0;
        fecLowRecvRateCnt = 0;
        fecSeqJumpCnt = 0;
        rtpResendCnt = 0;
        rtpRxResendCnt = 0;
        repairedCnt = 0;
        rtpPutSrcPktCnt = 0;
        rtpRecvResendCnt = 0;
        rtpPutDecoderCnt = 0;
        rtpRecv1stfecCnt = 0;
        rtpRecv2ndfecCnt = 0;
        rtpRecvSrcCnt = 0;
        rtpFec2jbCnt = 0;

        abufTotal = 0;
        abufNormal = 0;
        abufPrefetch = 0;
        abufEmpty = 0;
        abufSkip = 0;
        abufDrop = 0;
        abufAccelerate = 0;
        abufBufferLength = 0;

        audioAllNormal = 0;
        audioAllNone = 0;
        audioAllAccelerate = 0;
        audioWorstNormal = 0;
        audioWorstNone = 0;
        audioWorstAccelerate = 0;
        audioStopCount = 0;
        // The stop section text gets six pipe-separated zero fields rather than null, so readers
        // after a reset see a string in that shape.
        audioStopSectionCount = "0|0|0|0|0|0";

        devRecorderTimeout = 0;
        devRecorderAll = 0;
        devRecorderCount = 0;
        devRecorderMax = 0;

        devDbuflockTimeout = 0;
        devDbuflockAll = 0;
        devDbuflockCount = 0;
        devDbuflockMax = 0;

        devPlaybackTimeout = 0;
        devPlaybackAll = 0;
        devPlaybackCount = 0;
        devPlaybackMax = 0;

        devNetworkTimeout = 0;
        devNetworkAll = 0;
        devNetworkCount = 0;
        devNetworkMax = 0;

        devEncodeTimeout = 0;
        devEncodeAll = 0;
        devEncodeCount = 0;
        devEncodeMax = 0;

        devDecodeTimeout = 0;
        devDecodeAll = 0;
        devDecodeCount = 0;
        devDecodeMax = 0;

        sendSrcCnt = 0;
        send1stFecCnt = 0;
        send2ndFecCnt = 0;
        // This field becomes an empty string instead of null, which differs from its initial
        // value.
        finalPostKidAddr = "";

        badCallQualityCBCnt = 0;
        badCallQualityDingCnt = 0;
    }

    /**
     * Merges rhs into this instance. A few counters are summed, most other fields are replaced by
     * rhs's values, and the postkid fields are left alone. rhs is read but not changed.
     */
    public void add(VoipCallQuality rhs) {
        // A null argument makes the call do nothing.
        if (rhs != null) {
            // The ten receive and transmit counters are summed field by field. For example, rxTol
            // values of 100 here and 40 in rhs give 140.
            rxTol += rhs.rxTol;
            rxLoss += rhs.rxLoss;
            rxDis += rhs.rxDis;
            rxDup += rhs.rxDup;
            rxReorder += rhs.rxReorder;
            txTol += rhs.txTol;
            txLoss += rhs.txLoss;
            txDis += rhs.txDis;
            txDup += rhs.txDup;
            txReorder += rhs.txReorder;
            // The getters used here return the fields directly, so reading through them gives the
            // same values as reading the fields.
            fecLossPkt += rhs.getFecLossPkt();
            fecRxTol += rhs.getFecRxTol();
            fecLowRecvRateCnt += rhs.getFecLowRecvRateCnt();
            rtpResendCnt += rhs.getRtpResendCnt();

            sendSrcCnt += rhs.getSendSrcCnt();
            send1stFecCnt += rhs.getSend1stFecCnt();
            send2ndFecCnt += rhs.getSend2ndFecCnt();

            // Plain assignment starts here: each field below takes rhs's value, and this
            // instance's earlier value is discarded.
            rtpPutSrcPktCnt = rhs.getRtpPutSrcPktCnt();
            fecPutSrcCnt = rhs.getFecPutSrcCnt();
            fecPutFakeCnt = rhs.getFecPutFakeCnt();

            rtpPutDecoderCnt = rhs.getRtpPutDecoderCnt();
            fecPutDecoderCnt = rhs.getFecPutDecoderCnt();

            rtpRecvResendCnt = rhs.getRtpRecvResendCnt();
            rtpRecv1stfecCnt = rhs.getRtpRecv1stfecCnt();
            rtpRecv2ndfecCnt = rhs.getRtpRecv2ndfecCnt();
            rtpRecvSrcCnt = rhs.getRtpRecvSrcCnt();

            // rtpLostCnt is read straight from the field, and it is copied rather than summed.
            rtpLostCnt = rhs.rtpLostCnt;
            fecListEmptyCnt = rhs.getFecListEmptyCnt();
            fecListPrefetchCnt = rhs.getFecListPrefetchCnt();
            fecSsrcJumpCnt = rhs.getFecSsrcJumpCnt();
            fecSeqJumpCnt = rhs.getFecSeqJumpCnt();
            rtpFec2jbCnt = rhs.getRtpFec2jbCnt();
            repairedCnt = rhs.getRepairedCnt();
            fecRepairPkt = rhs.getFecRepairPkt();
            rtpRxResendCnt = rhs.getRtpRxResendCnt();

            // The RTP sequence fields, including the theoretical source count that qulity() uses,
            // are copied from rhs.
            rtpFirstSeq = rhs.rtpFirstSeq;
            rtpLastSeq = rhs.rtpLastSeq;
            rtpRemainInBufferCnt = rhs.rtpRemainInBufferCnt;
            rtpSeqDelCnt = rhs.rtpSeqDelCnt;
            rtpCycleCnt = rhs.rtpCycleCnt;
            rtpRecvSrcTheoryCnt = rhs.rtpRecvSrcTheoryCnt;

            rtpJumpLostCnt = rhs.rtpJumpLostCnt;
            // The audio buffer figures are replaced with the other instance's latest values.
            abufTotal = rhs.abufTotal;
            abufNormal = rhs.abufNormal;
            abufPrefetch = rhs.abufPrefetch;
            abufEmpty = rhs.abufEmpty;
            abufSkip = rhs.abufSkip;
            abufDrop = rhs.abufDrop;
            abufAccelerate = rhs.abufAccelerate;
            abufBufferLength = rhs.abufBufferLength;

            audioAllNormal = rhs.audioAllNormal;
            audioAllNone = rhs.audioAllNone;
            audioAllAccelerate = rhs.audioAllAccelerate;
            audioWorstNormal = rhs.audioWorstNormal;
            audioWorstNone = rhs.audioWorstNone;
            audioWorstAccelerate = rhs.audioWorstAccelerate;
            audioStopCount = rhs.audioStopCount;
            // The reference is copied, so both instances point at the same String. Because strings
            // are immutable, later changes to either field do not affect the other.
            audioStopSectionCount = rhs.audioStopSectionCount;

            // All six device stage groups are overwritten in the same Timeout, All, Count, Max
            // order.
            devRecorderTimeout = rhs.devRecorderTimeout;
            devRecorderAll = rhs.devRecorderAll;
            devRecorderCount = rhs.devRecorderCount;
            devRecorderMax = rhs.devRecorderMax;

            devDbuflockTimeout = rhs.devDbuflockTimeout;
            devDbuflockAll = rhs.devDbuflockAll;
            devDbuflockCount = rhs.devDbuflockCount;
            devDbuflockMax = rhs.devDbuflockMax;

            devPlaybackTimeout = rhs.devPlaybackTimeout;
            devPlaybackAll = rhs.devPlaybackAll;
            devPlaybackCount = rhs.devPlaybackCount;
            devPlaybackMax = rhs.devPlaybackMax;

            devNetworkTimeout = rhs.devNetworkTimeout;
            devNetworkAll = rhs.devNetworkAll;
            devNetworkCount = rhs.devNetworkCount;
            devNetworkMax = rhs.devNetworkMax;

            devEncodeTimeout = rhs.devEncodeTimeout;
            devEncodeAll = rhs.devEncodeAll;
            devEncodeCount = rhs.devEncodeCount;
            devEncodeMax = rhs.devEncodeMax;

            devDecodeTimeout = rhs.devDecodeTimeout;
            devDecodeAll = rhs.devDecodeAll;
            devDecodeCount = rhs.devDecodeCount;
            devDecodeMax = rhs.devDecodeMax;

            // The bad-quality counts are copied last, and the postkid fields are never assigned in
            // this method.
            badCallQualityCBCnt = rhs.badCallQualityCBCnt;
            badCallQualityDingCnt = rhs.badCallQualityDingCnt;
        }
    }

    /**
     * Returns a score built from rtpRecvSrcTheoryCnt and rtpFec2jbCnt. The result is 0 when the
     * theory count is zero. It ranges from 0 to 0.2 when the jitter buffer count lies between zero
     * and the theory count.
     */
    public float qulity(){
        // This value is returned unchanged when the guard below skips the calculation.
        float qulity = 0;
        // A debug line is logged under the VOIPENGINE tag on every call, even when no score is
        // computed.
        TLog.d("VOIPENGINE", "qulity....3");
        // This check prevents division by zero when no theoretical source count has been set.
        if (rtpRecvSrcTheoryCnt != 0) {
            TLog.d("VOIPENGINE", "qulity.... theory: " + rtpRecvSrcTheoryCnt + ", injb: " + rtpFec2jbCnt);
            // The subtraction is done in long, and the multiplication by 5.0 makes the division a
            // double operation before the cast to float. For example, a theory count of 1000 and a
            // jitter buffer count of 900 give 100 / 5000.0, which is 0.02.
            qulity = (float) ((rtpRecvSrcTheoryCnt - rtpFec2jbCnt) / (rtpRecvSrcTheoryCnt * 5.0));
        }
        // A jitter buffer count larger than the theory count gives a negative value here.
        return qulity;
    }

}
