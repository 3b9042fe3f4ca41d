package com.daltedex.telecom.voip.engine;

import com.daltedex.telecom.voip.baker.BakerMessageType;

import java.util.Map;

import org.pjsip.pjsua2.OnTransportStateParam;

/**
 * Callbacks the endpoint raises toward the engine. The interface is package-private, so only
 * classes in this package implement it.
 */
interface EndpointListener {
    /**
     * called when receive a new message
     * @param from
     * @param message
     * @param extra
     */
    void onReceiveMessage(String from, String message, Map<String,String> extra);

    /**
     * called when receive a new 3rd party message
     * @param from
     * @param message
     */

    void onReceive3rdPartyVideoMessage(String from, String message);


    /**
     * called when outgoing message sent
     * @param msgType
     * @param result
     * @param context
     */
    void onArbitraryMessageSent(int msgType, int result, long context);

    /**
     * called when account register state changed
     * @param active
     */
    void onRegisterStateChanged(boolean active);

    void onConnectionLost();

    void eventAuthenticateFailed();

    void eventUnsupportedVersion();

    void onIncomingCall(int callId, Map<String,String> extra, boolean isNewCall, boolean needAnswer);

    void onRecoveredCall(int callId, boolean isCaller, String peersideId);

    void onTimerSchedule(int timerId, int scheduleInMilsec);

    void onOptionsResponse(int code, int statusCode, String from);

    void onPlaybackComplete();

    /**
     * peersideId comes before selfId here, while IKernelNotify.onReceiveOfflineVoice takes selfId
     * first. Code forwarding between the two must swap them.
     */
    void onReceiveOfflineVoice(String fileUrl, String peersideId, String selfId, long roomId, int seq, long size, long duration, int status);

    void onBakerDataChanged(BakerMessageType apiName, String recId);

    void onIncomingCallInfo(String inCallInfo);

    void onTransportState(OnTransportStateParam onTransportStateParam);

    void onRecordStatus(int status, String reqContext, int size, byte[] wavBuffer);

    /**
     * Carries the call wrapper here, while IInnerCall.onStreamDestroy takes no argument.
     */
    void onStreamDestroy(CallWrapper call);
}
