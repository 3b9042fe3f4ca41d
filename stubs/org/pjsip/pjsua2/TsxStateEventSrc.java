/* Stand-in for pjsua2's TsxStateEventSrc: source of a transaction state event. */
package org.pjsip.pjsua2;

public class TsxStateEventSrc {
    SipRxData rdata = new SipRxData();

    public SipRxData getRdata() { return rdata; }
}
