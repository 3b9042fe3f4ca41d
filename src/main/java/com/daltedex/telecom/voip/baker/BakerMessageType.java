package com.daltedex.telecom.voip.baker;

/**
 * What baker told the account: records changed, a new message, a transient message (mapped from
 * org.pjsip.pjsua2.BakerNotifyType in PjAccount).
 */
public enum BakerMessageType {
    RECORD_CHANGED,
    NEW_MESSAGE,
    TRANSIENT_MESSAGE,
    /**
     * UNKNOWN stands for a notify type not named above.
     */
    UNKNOWN
}
