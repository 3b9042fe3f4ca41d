/* Stand-in for pjsua2's OnRecoveredCallParam (the product's own): a call found again after a reconnect. */
package org.pjsip.pjsua2;

public class OnRecoveredCallParam {
    int callId;
    String peerId = "";

    public int getCallId() { return callId; }
    public String getPeerId() { return peerId; }
}
