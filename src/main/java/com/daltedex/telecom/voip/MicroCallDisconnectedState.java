/*
 * Lists each cause a micro call's getMicroCallDisconnectedState can report, from NONE to
 * SERVER_NOT_ALLOWED.
 */
package com.daltedex.telecom.voip;

/**
 * Why a micro call was disconnected.
 */
public enum MicroCallDisconnectedState {
    NONE,
    ERROR,
    CANCEL,
    DECLINED,
    DECLINED_2G,
    POOR_NETWORK,
    CALLEE_TEMPORARILY_UNAVAILABLE,
    RING_TIMEOUT,
    HANGUP,
    REQUEST_TIMEOUT,
    CALL_NOT_EXIST,
    SERVER_NOT_ALLOWED
}
