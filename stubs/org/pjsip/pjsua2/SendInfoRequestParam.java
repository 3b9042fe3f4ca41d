/* Stand-in for pjsua2's SendInfoRequestParam (the product's own): an INFO request. */
package org.pjsip.pjsua2;

public class SendInfoRequestParam {
    SipTxOption txOption = new SipTxOption();
    String schema = "";
    String to = "";

    public SipTxOption getTxOption() { return txOption; }
    public void setTxOption(SipTxOption v) { txOption = v; }
    public void setSchema(String v) { schema = v; }
    public void setTo(String v) { to = v; }
}
