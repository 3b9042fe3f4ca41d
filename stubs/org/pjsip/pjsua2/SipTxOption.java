/* Stand-in for pjsua2's SipTxOption: target, headers and body of an outgoing request. */
package org.pjsip.pjsua2;

public class SipTxOption {
    SipHeaderVector headers = new SipHeaderVector();
    String contentType = "";
    String msgBody = "";
    String targetUri = "";

    public SipHeaderVector getHeaders() { return headers; }
    public void setContentType(String v) { contentType = v; }
    public void setMsgBody(String v) { msgBody = v; }
    public void setTargetUri(String v) { targetUri = v; }
}
