/* Stand-in for pjsua2's OnRegStateParam: outcome of a registration. */
package org.pjsip.pjsua2;

public class OnRegStateParam {
    pjsip_status_code code = pjsip_status_code.PJSIP_SC_OK;
    String reason = "";
    int status;

    public pjsip_status_code getCode() { return code; }
    public String getReason() { return reason; }
    public int getStatus() { return status; }
}
