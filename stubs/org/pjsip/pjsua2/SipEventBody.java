/* Stand-in for pjsua2's SipEventBody: body of a SipEvent. */
package org.pjsip.pjsua2;

public class SipEventBody {
    TsxStateEvent tsxState = new TsxStateEvent();

    /**
     * Only tsxState here; pjsua2's SipEventBody also holds timer, txMsg, txError, rxMsg and user
     * parts.
     */
    public TsxStateEvent getTsxState() { return tsxState; }
}
