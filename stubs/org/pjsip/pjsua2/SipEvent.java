/* Stand-in for pjsua2's SipEvent: the SIP event behind a call state change. */
package org.pjsip.pjsua2;

public class SipEvent {
    pjsip_event_id_e type = pjsip_event_id_e.PJSIP_EVENT_TSX_STATE;
    SipEventBody body = new SipEventBody();

    public pjsip_event_id_e getType() { return type; }
    public SipEventBody getBody() { return body; }
}
