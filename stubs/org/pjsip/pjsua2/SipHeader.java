/* Stand-in for pjsua2's SipHeader: one SIP header. */
package org.pjsip.pjsua2;

/**
 * No getters here; pjsua2's SipHeader also has getHName and getHValue.
 */
public class SipHeader {
    String hName = "";
    String hValue = "";

    public void setHName(String v) { hName = v; }
    public void setHValue(String v) { hValue = v; }
}
