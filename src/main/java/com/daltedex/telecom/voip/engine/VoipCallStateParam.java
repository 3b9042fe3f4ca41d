/*
 * Holds the details of one call state change: the last reason, the raw received SIP message, the
 * call id and a loss rate, plus shared reason string constants. Each constructor fills more of
 * these fields; the ones it leaves out stay null, or 0 for the loss rate. getMsgHeader reads
 * single header values out of the raw message.
 */
package com.daltedex.telecom.voip.engine;

public class VoipCallStateParam {
    public static final String REASON_PJACCOUNT_IS_NULL = "pjaccount is null";
    public static final String REASON_PREVIOUS_CALL_NOT_NULL = "previous call not null";
    public static final String REASON_INIT_TOUCH_EDGE_FAILED = "touch edge failed in pjsipcore init";
    public static final String REASON_NO_RTP = "No RTP Timeout!";

    public static final String REASON_CALLBACK_INCOMING = "callbackincoming";
    public static final String REASON_CALLBACK_TRYING = "callbacktrying";
    public static final String REASON_CALLBACK_SUCC = "callbacksuccess";
    public static final String REASON_CALLBACK_FAILED = "callbackfailed";

    // raw received SIP message, used to look up headers
    private String mRxSipMsg = null;
    private String mCallId = null;
    /**
     * Stays 0 unless it is passed to the four-argument constructor or set later through
     * setLossRate.
     */
    private double mLossRate = 0;
    private String mLastReason;


    public VoipCallStateParam(String reason) {
        mLastReason = reason;
    }

    public VoipCallStateParam(String reason, String rxSipMsg) {
        mLastReason = reason;
        mRxSipMsg = rxSipMsg;
    }

    public VoipCallStateParam(String reason, String rxSipMsg, String callId) {
        mLastReason = reason;
        mRxSipMsg = rxSipMsg;
        mCallId = callId;
    }

    public VoipCallStateParam(String reason, String rxSipMsg, String callId, double lossRate) {
        mLastReason = reason;
        mRxSipMsg = rxSipMsg;
        mCallId = callId;
        mLossRate = lossRate;
    }

    public String getLastReason() {
        return mLastReason;
    }

    public String getRxSipMsg() {
        return mRxSipMsg;
    }

    public String getCallId() {
        return mCallId;
    }

    public double getLossRate() {
        return mLossRate;
    }

    public void setLossRate(double lossRate) {
        this.mLossRate = lossRate;
    }

    /**
     * Splits the message on CRLF and finds the first line that starts with "Name: " (one space
     * after the colon), ignoring case; returns the rest of that line in its original case.
     * Example: line "Call-ID: abc" with headerName "call-id" gives "abc". Returns null for a null
     * or empty message, or when no line matches.
     */
    public String getMsgHeader(String headerName) {
        String ret = null;
        if (mRxSipMsg != null && !mRxSipMsg.isEmpty()) {
            String headerTag = headerName + ": ";
            String[] lines = mRxSipMsg.split("\r\n");
            for (String line : lines) {
                String tempLine = line.toUpperCase();
                if (tempLine.startsWith(headerTag.toUpperCase())) {
                    return line.substring(headerTag.length());
                }
            }
        }
        return ret;
    }
}
