/* Stand-in for pjsua2's OnGroupInfoParam (the product's own): a group INFO received in a call. */
package org.pjsip.pjsua2;

public class OnGroupInfoParam {
    String msgBody = "";
    SipRxData rdata = new SipRxData();

    public String getMsgBody() { return msgBody; }
    public SipRxData getRdata() { return rdata; }
}
