/* Stand-in for pjsua2's OnArbitraryMessageSentParam (the product's own): outcome of a sent message
 * (status 0 = accepted by the server). */
package org.pjsip.pjsua2;

public class OnArbitraryMessageSentParam {
    long serverAckTimestamp;
    int status;
    SWIGTYPE_p_void token;

    public long getServerAckTimestamp() { return serverAckTimestamp; }
    public int getStatus() { return status; }
    public SWIGTYPE_p_void getToken() { return token; }
}
