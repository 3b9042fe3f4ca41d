/* Stand-in for pjsua2's AccountInfo: what Account.getInfo() reports. */
package org.pjsip.pjsua2;

public class AccountInfo {
    String uri = "";

    public String getUri() { return uri; }
}
