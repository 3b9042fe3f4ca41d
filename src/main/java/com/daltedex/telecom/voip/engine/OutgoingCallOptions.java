package com.daltedex.telecom.voip.engine;

import java.util.Map;

/**
 * Options of an outgoing micro call: the extra SIP headers of its INVITE, and whether it is an echo seek.
 */
public class OutgoingCallOptions {
    /**
     * Plain public fields, set by the caller before makeMicroCall.
     */
    public Map<String, String> headers;
    public boolean isEchoSeek;
}
