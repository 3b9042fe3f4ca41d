/* Stand-in for pjsua2's OnOptionsResponseParam (the product's own): answer to an OPTIONS request. */
package org.pjsip.pjsua2;

public class OnOptionsResponseParam {
    pjsip_status_code code = pjsip_status_code.PJSIP_SC_OK;
    SipRxData rdata = new SipRxData();
    String reason = "";

    public pjsip_status_code getCode() { return code; }
    public SipRxData getRdata() { return rdata; }
    public String getReason() { return reason; }
}
