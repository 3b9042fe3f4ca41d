/* Stand-in for pjsua2's TransportConfig: settings of a SIP transport. */
package org.pjsip.pjsua2;

public class TransportConfig {
    public void delete() {
    }
}
