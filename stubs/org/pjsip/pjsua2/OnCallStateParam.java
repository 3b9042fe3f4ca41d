/* Stand-in for pjsua2's OnCallStateParam: a call state change; contact and body come from the answer. */
package org.pjsip.pjsua2;

public class OnCallStateParam {
    String body = "";
    String contact = "";
    SipEvent e = new SipEvent();

    public String getBody() { return body; }
    public String getContact() { return contact; }
    public SipEvent getE() { return e; }
}
