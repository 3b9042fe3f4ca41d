/* Stand-in for pjsua2's SendArbitraryMessageParam (the product's own): a message; userData comes back as
 * the token of Account.onArbitraryMessageSent. */
package org.pjsip.pjsua2;

public class SendArbitraryMessageParam {
    SipTxOption txOption = new SipTxOption();
    SWIGTYPE_p_void userData;

    public SipTxOption getTxOption() { return txOption; }
    public void setUserData(SWIGTYPE_p_void v) { userData = v; }
}
