/* Stand-in for pjsua2's SipRequestStat (the product's own): SIP request counters of a call. */
package org.pjsip.pjsua2;

public class SipRequestStat {
    public long getHas2xxResponse() { return 0; }
    public long getHasOtherResponse() { return 0; }
    public long getNoResponse() { return 0; }
    public long getTotal() { return 0; }
}
