/* Stand-in for pjsua2's TsxStateEvent: a transaction state event. */
package org.pjsip.pjsua2;

public class TsxStateEvent {
    TsxStateEventSrc src = new TsxStateEventSrc();
    SipTransaction tsx = new SipTransaction();

    public TsxStateEventSrc getSrc() { return src; }
    public SipTransaction getTsx() { return tsx; }
}
