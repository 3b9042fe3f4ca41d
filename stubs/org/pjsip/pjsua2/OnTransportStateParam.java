/* Stand-in for pjsua2's OnTransportStateParam: a SIP transport changed state. */
package org.pjsip.pjsua2;

public class OnTransportStateParam {
    pjsip_transport_state state = pjsip_transport_state.PJSIP_TP_STATE_CONNECTED;
    String tpname = "";

    public pjsip_transport_state getState() { return state; }
    public String getTpname() { return tpname; }
}
