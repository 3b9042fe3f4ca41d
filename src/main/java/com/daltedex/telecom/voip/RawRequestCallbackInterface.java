/*
 * Receives the raw requests, with type and content, that arrive on a micro call.
 */
package com.daltedex.telecom.voip;

public interface RawRequestCallbackInterface {
    void onReceiveRawRequest(MicroCallInterface microCallInterface, RawRequestType type, String content);
}
