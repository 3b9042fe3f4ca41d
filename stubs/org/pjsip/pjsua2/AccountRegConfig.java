/* Stand-in for pjsua2's AccountRegConfig: registration settings (an account registers when created). */
package org.pjsip.pjsua2;

public class AccountRegConfig {
    SipHeaderVector headers = new SipHeaderVector();
    int delayBeforeRefreshSec;
    String registrarUri = "";
    int timeoutSec;
    boolean registerOnAdd = true;

    public SipHeaderVector getHeaders() { return headers; }
    public void setHeaders(SipHeaderVector v) { headers = v; }
    public void setDelayBeforeRefreshSec(int v) { delayBeforeRefreshSec = v; }
    public void setRegistrarUri(String v) { registrarUri = v; }
    public void setTimeoutSec(int v) { timeoutSec = v; }
}
