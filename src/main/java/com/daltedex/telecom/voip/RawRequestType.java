package com.daltedex.telecom.voip;

/**
 * The kind of a raw request sent inside a micro call.
 */
public enum RawRequestType {
    /**
     * The only kind; RawRequestCallbackInterface hands it back on receipt.
     */
    VIDEO
}
