/* Stand-in for pjsua2's SipRxData: a received SIP message. */
package org.pjsip.pjsua2;

public class SipRxData {
    String wholeMsg = "";

    /**
     * Only wholeMsg here; pjsua2's SipRxData also gives info and srcAddress.
     */
    public String getWholeMsg() { return wholeMsg; }
}
