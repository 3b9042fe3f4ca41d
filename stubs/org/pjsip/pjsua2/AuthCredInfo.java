/* Stand-in for pjsua2's AuthCredInfo: one credential of an account (the stand-in server accepts any). */
package org.pjsip.pjsua2;

public class AuthCredInfo {
    final String scheme, realm, username, data;
    final int dataType;

    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.scheme = scheme;
        this.realm = realm;
        this.username = username;
        this.dataType = dataType;
        this.data = data;
    }
}
