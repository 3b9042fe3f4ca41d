/*
 * Adapts the pjsua2 call object to the app's own call handler: each library callback is handed to
 * one IInnerCall delegate, some only after the base Call handler has run. collectCallStat reads a
 * snapshot of the first media stream's statistics into a VoipCallQuality, or returns null when
 * there is nothing to read. The delegate is fixed at construction and shared by every forwarded
 * callback, so both constructors must receive it before the library can deliver any event.
 */
package com.daltedex.telecom.voip.engine;

import com.daltedex.telecom.voip.VoipCallQuality;
import com.daltedex.telecom.voip.util.LogUtil;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.On3rdPartyVideoParam;
import org.pjsip.pjsua2.OnCallMediaEventParam;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallQualityChangeParam;
import org.pjsip.pjsua2.OnCallRecycledParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnErrorReportParam;
import org.pjsip.pjsua2.OnGroupInfoParam;
import org.pjsip.pjsua2.OnNotifyTalkerParam;
import org.pjsip.pjsua2.OnRecordAudioParam;
import org.pjsip.pjsua2.OnSendRecordAudioParam;
import org.pjsip.pjsua2.OnStreamDestroyedParam;
import org.pjsip.pjsua2.OnTalkPromptParam;
import org.pjsip.pjsua2.OnTalkStateParam;
import org.pjsip.pjsua2.RtcpStat;
import org.pjsip.pjsua2.RtcpStreamStat;
import org.pjsip.pjsua2.StreamStat;

public class CallWrapper extends Call {

    /**
     * Delegate that receives every forwarded event; it is never null-checked, so a null here makes
     * the first forwarded callback throw NullPointerException.
     */
    private  final IInnerCall mInnerCall;

    public static String finalPostkid = "";

    /**
     * Binds the wrapper to a call id the library already knows of, while the two-argument
     * constructor leaves the id for the library to assign.
     */
    public CallWrapper(IInnerCall call, Account acc, int call_id) {
        super(acc, call_id);
        this.mInnerCall = call;
    }

    public CallWrapper(IInnerCall call, Account acc) {
        super(acc);
        this.mInnerCall = call;
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        // The base handler runs before the delegate, so the delegate sees the event only after the
        // library's own Call handling has returned; the next three overrides keep the same order.
        super.onCallState(prm);
        mInnerCall.onCallState(prm);
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        super.onCallMediaState(prm);
        mInnerCall.onCallMediaState(prm);
    }

    @Override
    public void onCallMediaEvent(OnCallMediaEventParam prm) {
        super.onCallMediaEvent(prm);
        mInnerCall.onCallMediaEvent(prm);
    }

    @Override
    public void onCallQualityChange(OnCallQualityChangeParam prm) {
        super.onCallQualityChange(prm);
        mInnerCall.onCallQualityChange(prm);
    }

    @Override
    public void onRecordAudio(OnRecordAudioParam prm) {
        // Unlike the handlers above, this one and the ones below skip the base class and go
        // straight to the delegate.
        mInnerCall.onRecordAudio(prm);
    }

    @Override
    public void onSendRecordAudio(OnSendRecordAudioParam prm) {
        mInnerCall.onSendRecordAudio(prm);
    }

    /**
     * Overridden with an empty body, so this event reaches neither the base class nor the
     * delegate.
     */
    @Override
    public void onTalkPrompt(OnTalkPromptParam prm){
    }

    @Override
    public void onErrorReport(OnErrorReportParam prm) {
        mInnerCall.onErrorReport(prm);
    }

    @Override
    public void on3rdPartyVideo(On3rdPartyVideoParam prm){
        mInnerCall.on3rdPartyVideo(prm);
    }

    @Override
    public void onTalkState(OnTalkStateParam prm){
        mInnerCall.onTalkState(prm);
    }

    @Override
    public void onReceiveGroupInfo(OnGroupInfoParam prm){
        // The library's group-info event is delivered to the delegate's talker-info method, so
        // renaming either side must keep this pairing.
        mInnerCall.onReceiveTalkerInfo(prm);
    }

    @Override
    public void onNotifyTalker(OnNotifyTalkerParam prm){
        mInnerCall.onNotifyTalker(prm);
    }

    @Override
    public void onCallRecycled(OnCallRecycledParam prm){
        mInnerCall.onCallRecycled(prm);
    }

    /**
     * Returns null in four cases: getInfo throws, the info is null, the media list is empty, or
     * any exception occurs while reading the stream statistics. When the stream statistics exist
     * but carry no RTCP block, a VoipCallQuality with no fields set is returned instead of null.
     */
    public VoipCallQuality collectCallStat() {
        LogUtil.d("VOIPENGINE", "voipcallstat postkid collectCallStat start");
        CallInfo ci = null;
        try {
            ci = this.getInfo();

            // The empty-media check must stay ahead of get(0) below, which would otherwise throw
            // on a call with no media.
            if (ci == null || ci.getMedia().isEmpty()) {
                LogUtil.d("VOIPENGINE", "voipcallstat collectCallStat ci or media is null");
                return null;
            }
        } catch (Exception e){
            LogUtil.d("VOIPENGINE", "voipcallstat, getcallinfo exception " + e.getMessage());
            return null;
        }

        VoipCallQuality voipCallQuality = new VoipCallQuality();
        try {
            // Only the first media entry is sampled; its index, not its list position, is what
            // getStreamStat expects, so a call with several media reports only one stream.
            long idx = ci.getMedia().get(0).getIndex();
            StreamStat streamStat = this.getStreamStat(idx);
            if (streamStat == null) {
                LogUtil.d("VOIPENGINE", "voipcallstat, no stream stat, return");
                return null;
            }

            RtcpStat rtcpStat;
            rtcpStat = streamStat.getRtcp();
            if (rtcpStat != null) {
                // These setters copy the RTCP counters one for one, with no scaling or conversion.
                voipCallQuality.setFecRepairPkt(rtcpStat.getRepaired_cnt());
                voipCallQuality.setFecPutSrcCnt(rtcpStat.getRtp_put_src_pkt_cnt());
                voipCallQuality.setFecPutFakeCnt(rtcpStat.getRtp_put_fake_pkt_cnt());
                voipCallQuality.setFecPutDecoderCnt(rtcpStat.getRtp_put_decoder_cnt());
                voipCallQuality.setFecSsrcJumpCnt(rtcpStat.getRtp_ssrc_jump_cnt());
                voipCallQuality.setFecSeqJumpCnt(rtcpStat.getRtp_seq_jump_cnt());
                voipCallQuality.setFecListEmptyCnt(rtcpStat.getRtp_list_empty_cnt());
                voipCallQuality.setFecListPrefetchCnt(rtcpStat.getRtp_list_prefetch_cnt());
                voipCallQuality.setRtpResendCnt(rtcpStat.getRtp_resend_cnt());
                voipCallQuality.setRtpRxResendCnt(rtcpStat.getRtp_rx_resend_cnt());
                voipCallQuality.setRtpLostCnt(rtcpStat.getRtp_lost_cnt());
                voipCallQuality.setRtpFirstSeq(rtcpStat.getRtp_first_seq());
                voipCallQuality.setRtpLastSeq(rtcpStat.getRtp_last_seq());
                voipCallQuality.setRtpRemainInBufferCnt(rtcpStat.getRtp_remain_in_buffer_cnt());
                voipCallQuality.setRtpSeqDelCnt(rtcpStat.getRtp_seq_del_cnt());
                voipCallQuality.setRtpCycleCnt(rtcpStat.getRtp_cycle_cnt());
                voipCallQuality.setRtpRecvSrcTheoryCnt(rtcpStat.getRtp_recv_src_theory_cnt());
                voipCallQuality.setRtpJumpLostCnt(rtcpStat.getRtp_jump_lost_cnt());
                voipCallQuality.setAbufTotal(rtcpStat.getAbuf_total());
                voipCallQuality.setAbufNormal(rtcpStat.getAbuf_normal());
                voipCallQuality.setAbufPrefetch(rtcpStat.getAbuf_prefetch());
                voipCallQuality.setAbufEmpty(rtcpStat.getAbuf_empty());
                voipCallQuality.setAbufSkip(rtcpStat.getAbuf_skip());
                voipCallQuality.setAbufDrop(rtcpStat.getAbuf_drop());
                voipCallQuality.setAbufAccelerate(rtcpStat.getAbuf_accelerate());
                voipCallQuality.setAbufBufferLength(rtcpStat.getAbuf_buffer_length());
                voipCallQuality.setAudioAllNormal(rtcpStat.getAudio_all_normal());
                voipCallQuality.setAudioAllNone(rtcpStat.getAudio_all_none());
                voipCallQuality.setAudioAllAccelerate(rtcpStat.getAudio_all_accelerate());
                voipCallQuality.setAudioWorstNormal(rtcpStat.getAudio_worst_normal());
                voipCallQuality.setAudioWorstNone(rtcpStat.getAudio_worst_none());
                voipCallQuality.setAudioWorstAccelerate(rtcpStat.getAudio_worst_accelerate());
                voipCallQuality.setAudioStopCount(rtcpStat.getAudio_stop_count());
                voipCallQuality.setAudioStopSectionCount(rtcpStat.getAudio_stop_section_count());
                voipCallQuality.setDevRecorderTimeout(rtcpStat.getDev_recorder_timeout());
                voipCallQuality.setDevRecorderAll(rtcpStat.getDev_recorder_all());
                voipCallQuality.setDevRecorderCount(rtcpStat.getDev_recorder_count());
                voipCallQuality.setDevRecorderMax(rtcpStat.getDev_recorder_max());
                voipCallQuality.setDevDbuflockTimeout(rtcpStat.getDev_dbuflock_timeout());
                voipCallQuality.setDevDbuflockAll(rtcpStat.getDev_dbuflock_all());
                voipCallQuality.setDevDbuflockCount(rtcpStat.getDev_dbuflock_count());
                voipCallQuality.setDevDbuflockMax(rtcpStat.getDev_dbuflock_max());
                voipCallQuality.setDevPlaybackTimeout(rtcpStat.getDev_playback_timeout());
                voipCallQuality.setDevPlaybackAll(rtcpStat.getDev_playback_all());
                voipCallQuality.setDevPlaybackCount(rtcpStat.getDev_playback_count());
                voipCallQuality.setDevPlaybackMax(rtcpStat.getDev_playback_max());
                voipCallQuality.setDevNetworkTimeout(rtcpStat.getDev_network_timeout());
                voipCallQuality.setDevNetworkAll(rtcpStat.getDev_network_all());
                voipCallQuality.setDevNetworkCount(rtcpStat.getDev_network_count());
                voipCallQuality.setDevNetworkMax(rtcpStat.getDev_network_max());
                voipCallQuality.setDevEncodeTimeout(rtcpStat.getDev_encode_timeout());
                voipCallQuality.setDevEncodeAll(rtcpStat.getDev_encode_all());
                voipCallQuality.setDevEncodeCount(rtcpStat.getDev_encode_count());
                voipCallQuality.setDevEncodeMax(rtcpStat.getDev_encode_max());
                voipCallQuality.setDevDecodeTimeout(rtcpStat.getDev_decode_timeout());
                voipCallQuality.setDevDecodeAll(rtcpStat.getDev_decode_all());
                voipCallQuality.setDevDecodeCount(rtcpStat.getDev_decode_count());
                voipCallQuality.setDevDecodeMax(rtcpStat.getDev_decode_max());

                // Three of these reads repeat earlier ones (repaired, put-decoder and put-src
                // counts), so pairs of fields such as FecRepairPkt and RepairedCnt always hold the
                // same value.
                voipCallQuality.setRepairedCnt(rtcpStat.getRepaired_cnt());
                voipCallQuality.setRtpRecvResendCnt(rtcpStat.getRtp_recv_resend_cnt());
                voipCallQuality.setRtpPutDecoderCnt(rtcpStat.getRtp_put_decoder_cnt());
                voipCallQuality.setRtpRecv1stfecCnt(rtcpStat.getRtp_recv_1stfec_cnt());
                voipCallQuality.setRtpRecv2ndfecCnt(rtcpStat.getRtp_recv_2ndfec_cnt());
                voipCallQuality.setRtpRecvSrcCnt(rtcpStat.getRtp_recv_src_cnt());
                voipCallQuality.setRtpPutSrcPktCnt(rtcpStat.getRtp_put_src_pkt_cnt());
                voipCallQuality.setRtpFec2jbCnt(rtcpStat.getRtp_fec2jb_cnt());
                voipCallQuality.setSendSrcCnt(rtcpStat.getSend_src_cnt());
                voipCallQuality.setSend1stFecCnt(rtcpStat.getSend_1st_fec_cnt());
                voipCallQuality.setSend2ndFecCnt(rtcpStat.getSend_2nd_fec_cnt());

                voipCallQuality.setPostkidSingle2DoubleCnt(rtcpStat.getPostkid_single2double_cnt());
                voipCallQuality.setPostkidDouble2SingleCnt(rtcpStat.getPostkid_double2single_cnt());

                // The transmit and receive blocks reuse one variable but are guarded separately,
                // so a missing direction leaves only its five fields unset.
                RtcpStreamStat rtcpStreamStat = rtcpStat.getTxStat();
                if (rtcpStreamStat != null) {
                    voipCallQuality.setTxTol(rtcpStreamStat.getPkt());
                    voipCallQuality.setTxDis(rtcpStreamStat.getDiscard());
                    voipCallQuality.setTxDup(rtcpStreamStat.getDup());
                    voipCallQuality.setTxLoss(rtcpStreamStat.getLoss());
                    voipCallQuality.setTxReorder(rtcpStreamStat.getReorder());
                }
                rtcpStreamStat = rtcpStat.getRxStat();
                if (rtcpStreamStat != null) {
                    voipCallQuality.setRxTol(rtcpStreamStat.getPkt());
                    voipCallQuality.setRxDis(rtcpStreamStat.getDiscard());
                    voipCallQuality.setRxDup(rtcpStreamStat.getDup());
                    voipCallQuality.setRxLoss(rtcpStreamStat.getLoss());
                    voipCallQuality.setRxReorder(rtcpStreamStat.getReorder());
                }
            }
            // qulity() is evaluated only for this log line; if it or any getter above throws, the
            // catch below discards the partly filled object and the method returns null.
            LogUtil.d("VOIPENGINE","voipcallstat, qulity: " + voipCallQuality.qulity());
        } catch (Exception e) {
            LogUtil.d("VOIPENGINE","voipcallstat getCallStat error:" + e.getMessage());
            voipCallQuality = null;
        }
        return voipCallQuality;
    }

    @Override
    public void onStreamDestroyed(OnStreamDestroyedParam prm) {
        // The delegate's onStreamDestroy takes no argument, so the parameter is used only by the
        // base class.
        super.onStreamDestroyed(prm);
        mInnerCall.onStreamDestroy();
    }

}
