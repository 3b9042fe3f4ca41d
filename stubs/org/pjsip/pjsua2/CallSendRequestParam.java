/* Stand-in for pjsua2's CallSendRequestParam: a request sent inside a call (the product sends group INFOs). */
package org.pjsip.pjsua2;

public class CallSendRequestParam {
    /**
     * Defaults to INFO here, while pjsua2 leaves the method empty until it is set.
     */
    String method = "INFO";
    SipTxOption txOption = new SipTxOption();

    public void setMethod(String v) { method = v; }
    public SipTxOption getTxOption() { return txOption; }
}
