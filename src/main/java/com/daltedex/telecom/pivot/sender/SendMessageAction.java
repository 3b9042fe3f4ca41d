package com.daltedex.telecom.pivot.sender;

/**
 * What a send does with a message bundle: send it as a SIP message, only generate a resource message or a
 * local message, or send it again.
 */
public enum SendMessageAction {
    /**
     * Only SEND_SIP_MESSAGE and RETRY_SEND send over SIP.
     */
    SEND_SIP_MESSAGE,
    GENERATE_RES_MESSAGE,
    GENERATE_LOCAL_MESSAGE,
    RETRY_SEND
}
