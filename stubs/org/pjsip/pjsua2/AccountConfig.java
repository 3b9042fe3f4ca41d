/* Stand-in for pjsua2's AccountConfig: what Account.create/modify take. */
package org.pjsip.pjsua2;

public class AccountConfig {
    String idUri = "";
    AccountCallConfig callConfig = new AccountCallConfig();
    AccountMediaConfig mediaConfig = new AccountMediaConfig();
    AccountNatConfig natConfig = new AccountNatConfig();
    AccountRegConfig regConfig = new AccountRegConfig();
    AccountSipConfig sipConfig = new AccountSipConfig();
    AccountVideoConfig videoConfig = new AccountVideoConfig();

    public void setIdUri(String v) { idUri = v; }
    public AccountCallConfig getCallConfig() { return callConfig; }
    public AccountMediaConfig getMediaConfig() { return mediaConfig; }
    public AccountNatConfig getNatConfig() { return natConfig; }
    public AccountRegConfig getRegConfig() { return regConfig; }
    public AccountSipConfig getSipConfig() { return sipConfig; }
    public AccountVideoConfig getVideoConfig() { return videoConfig; }

    /**
     * Does nothing in this stub, while pjsua2's SWIG binding uses delete() to free the native
     * object.
     */
    public void delete() {
    }
}
