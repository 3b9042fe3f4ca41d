/* Stand-in for pjsua2's OnIncomingCallParam: an incoming call, to be taken with new Call(account, callId). */
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    int callId;
    SipRxData rdata = new SipRxData();
    StringMap xHeaders = new StringMap();

    public int getCallId() { return callId; }
    public SipRxData getRdata() { return rdata; }
    public StringMap getXHeaders() { return xHeaders; }
}
