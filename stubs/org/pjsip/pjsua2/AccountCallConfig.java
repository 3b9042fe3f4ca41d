/* Stand-in for pjsua2's AccountCallConfig: call settings of an account. */
package org.pjsip.pjsua2;

public class AccountCallConfig {
    pjsua_sip_timer_use timerUse;

    public void setTimerUse(pjsua_sip_timer_use v) { timerUse = v; }
}
