/*
 * Callback contract that a call object implements to receive per-call events from the PJSUA2
 * layer. Almost every method takes the matching org.pjsip.pjsua2 parameter type: call and media
 * state, media events, talker notices and info, talk state, quality changes, recycling, error
 * reports, audio recording and sending, and third-party video.
 */
package com.daltedex.telecom.voip.engine;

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
import org.pjsip.pjsua2.OnTalkStateParam;

public interface IInnerCall {
    public void onCallState(OnCallStateParam param);
    public void onCallMediaState(OnCallMediaStateParam param);
    public void onCallMediaEvent(OnCallMediaEventParam param);
    public void onNotifyTalker(OnNotifyTalkerParam param);
    public void onReceiveTalkerInfo(OnGroupInfoParam param);
    public void onTalkState(OnTalkStateParam param);
    public void onCallQualityChange(OnCallQualityChangeParam param);
    /**
     * The only callback here that carries no parameter object.
     */
    public void onStreamDestroy();
    public void onCallRecycled(OnCallRecycledParam param);
    public void onErrorReport(OnErrorReportParam param);
    public void onRecordAudio(OnRecordAudioParam param);
    public void onSendRecordAudio(OnSendRecordAudioParam param);
    public void on3rdPartyVideo(On3rdPartyVideoParam param);
}
