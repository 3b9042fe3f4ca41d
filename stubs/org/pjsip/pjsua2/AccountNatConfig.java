/* Stand-in for pjsua2's AccountNatConfig: NAT settings of an account. */
package org.pjsip.pjsua2;

public class AccountNatConfig {
    int contactRewriteUse;
    pjsua_stun_use mediaStunUse;
    String sipOutboundInstanceId = "";
    int sipOutboundUse;
    pjsua_stun_use sipStunUse;

    public void setContactRewriteUse(int v) { contactRewriteUse = v; }
    public void setMediaStunUse(pjsua_stun_use v) { mediaStunUse = v; }
    public void setSipOutboundInstanceId(String v) { sipOutboundInstanceId = v; }
    public void setSipOutboundUse(int v) { sipOutboundUse = v; }
    public void setSipStunUse(pjsua_stun_use v) { sipStunUse = v; }
}
