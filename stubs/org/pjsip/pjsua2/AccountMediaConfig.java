/* Stand-in for pjsua2's AccountMediaConfig: media settings of an account. */
package org.pjsip.pjsua2;

public class AccountMediaConfig {
    boolean lockCodecEnabled;
    boolean streamKaEnabled;

    public void setLockCodecEnabled(boolean v) { lockCodecEnabled = v; }
    public void setStreamKaEnabled(boolean v) { streamKaEnabled = v; }
}
