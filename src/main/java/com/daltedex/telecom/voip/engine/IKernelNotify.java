/*
 * Upward notification interface for kernel-level events: creation success or failure, a bad
 * password or an unsupported version, lost connections and online state, call arrival and state
 * changes, messages, playback completion, offline voice, data changes and recording status.
 * Incoming calls arrive through two callbacks, one giving ids and a caller string, the other a
 * MicroCall with a forward map.
 */
package com.daltedex.telecom.voip.engine;

import com.daltedex.telecom.voip.baker.BakerMessageType;

import java.util.Map;

public interface IKernelNotify {

    void onBadPassword();

    void onKernelCreated(String v2tVersion);

    void onCallQualityChange(int curNetQuality, boolean curNetIPChanged);

    void onKernelCreateFailed();

    void onConnectionLost();

    void onOnlineStateChange(boolean online);

    void onInComingCall(int callID, int threadId, String caller, boolean isNewCall, String callType);

    void onCallStateChange(int callID, int tmCallState, int statusCode, String peersideNumber);

    void onReceiveMessage(String from, String message, Map<String, String> extra);

    void onReceive3rdPartyVideoMessage(String from, String message);

    void onArbitraryMessageSent(int msgType, int result, long context);

    void onUnsupportedVersion();

    void onIncomingCall(MicroCall optCall, Map<String,String> forward);

    void onInComingCallInfo(String callInfo);

    void onPlaybackComplete();

    void onReceiveOfflineVoice(String fileUrl, String selfId, String peersideId, long roomId, int seq, long size, long duration, int status);

    void onBakerDataChanged(BakerMessageType apiName, String recId);

    void onRecordStatus(int status, String reqContext, int size, byte[] wavBuffer);
}
