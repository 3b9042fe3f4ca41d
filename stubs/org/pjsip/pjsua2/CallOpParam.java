/* Stand-in for pjsua2's CallOpParam: media counts, status code, reason and SIP extras of a call operation. */
package org.pjsip.pjsua2;

public class CallOpParam {
    final CallSetting opt = new CallSetting();
    final SipTxOption txOption = new SipTxOption();
    pjsip_status_code statusCode;
    String reason = "";

    public CallOpParam() {
    }

    /**
     * The argument is ignored; in pjsua2, true fills opt with the library's default call setting.
     */
    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public CallSetting getOpt() { return opt; }
    public SipTxOption getTxOption() { return txOption; }
    public void setStatusCode(pjsip_status_code v) { statusCode = v; }
    public void setReason(String v) { reason = v; }
}
