package com.daltedex.telecom.voip;

import java.util.Map;

public interface MicroCoreNotifyCallback {
    /**
     * method will be called when the online status changes
     *
     * @param result new online status
     */
    void onOnlineStatusChanged(boolean result);

    void onBadPassword();

    /**
     * method will be called when transient message received
     *
     * @param transientMessage transient message content
     */
    void onReceivedTransientMessage(String transientMessage);

    /**
     * method will be called when incoming call received
     *
     * @param callId    Seq id, uniq identify
     * @param callType  call type
     * @param caller     caller id
     * @param isVideo   call is a video call or not
     * @param extraJson extra info
     */
    void onInComingCall(int callId, int callType, String caller, boolean isVideo, String extraJson);

    void onInComingCallInfo(String extraJson);

    void onCallStateChange(int callId, int state, int statusCode, String extraReason);

    void onCallQualityChange(int callId, boolean isAudioOnly);

    void onArbitraryMessage(long sendMsgTime, String secretKey, String decryptedMsg, long receiveMsgTime);

    void onArbitraryMessageSent(int messageIndex, int resultCode, long timestamp);

    void onIncomingMicroCall(MicroCallInterface microCallInterface, Map<String, String> extra);

    void onKernelCreateSuccess();

    void onKernelCreateFailed();

    void onUnsupportedVersion();

    void onOfflineVoice(String msgType, String msgFrom, String mediaUrl, long taskId, int inMsgTtl, long recTimeStamp, long senTimeStamp,
                        int mediaLen);

    void onReceive3rdPartyVideoMessage(String message, String appId);

    // absTypeVal is one of the RECORD_STATUS_* values
    void onRecordStatus(int absTypeVal, String recId, int iOfflineLen, byte[] nSid);

    /**
     * Interface fields are implicitly public static final, so these cannot be reassigned even
     * though they lack final.
     */
    public static int RECORD_STATUS_STARTED = 0;
    public static int RECORD_STATUS_FAILED = 1;
    public static int RECORD_STATUS_FINISHED = 2;
    public static int RECORD_STATUS_TIMEOUT = 3;
    public static int RECORD_STATUS_EMOJI_FINISH = 4;
    public static int RECORD_STATUS_EMOJI_FLOATING = 5;
}
