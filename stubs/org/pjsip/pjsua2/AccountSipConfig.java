/* Stand-in for pjsua2's AccountSipConfig: credentials and outbound proxies of an account. */
package org.pjsip.pjsua2;

public class AccountSipConfig {
    AuthCredInfoVector authCreds = new AuthCredInfoVector();
    StringVector proxies = new StringVector();

    public AuthCredInfoVector getAuthCreds() { return authCreds; }
    public void setProxies(StringVector v) { proxies = v; }
}
