/* Stand-in for pjsua2's OnInfoResponseParam (the product's own): answer to Account.sendInfoRequest. */
package org.pjsip.pjsua2;

public class OnInfoResponseParam {
    pjsip_status_code code = pjsip_status_code.PJSIP_SC_OK;
    String msgBody = "";
    StringMap xHeaders = new StringMap();

    public pjsip_status_code getCode() { return code; }
    public String getMsgBody() { return msgBody; }
    public StringMap getXHeaders() { return xHeaders; }
}
