/* Stand-in for pjsua2's SystemStatusRetriever (the product's own): the engine asks it whether a phone call is on
 * (a talk request is then refused with 486) and whether the network is Wi-Fi. */
package org.pjsip.pjsua2;

public class SystemStatusRetriever {
    public boolean getPhoneCallStatus() { return false; }
    public boolean isWifi() { return true; }
}
