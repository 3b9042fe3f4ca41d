/* Stand-in for pjsua2's SipTransaction: the transaction of a SIP event. */
package org.pjsip.pjsua2;

public class SipTransaction {
    int statusCode;

    public int getStatusCode() { return statusCode; }
}
