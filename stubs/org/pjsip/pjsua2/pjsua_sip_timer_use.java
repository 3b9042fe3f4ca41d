/* Stand-in for pjsua2's pjsua_sip_timer_use (SWIG enum): SIP session timer use. */
package org.pjsip.pjsua2;

public enum pjsua_sip_timer_use {
    /**
     * Only inactive here; pjsua2 also has optional, required and always.
     */
    PJSUA_SIP_TIMER_INACTIVE(0);

    private final int value;

    pjsua_sip_timer_use(int value) { this.value = value; }

    public int swigValue() { return value; }

    public static pjsua_sip_timer_use swigToEnum(int value) {
        for (pjsua_sip_timer_use e : values()) if (e.value == value) return e;
        throw new IllegalArgumentException("No enum " + pjsua_sip_timer_use.class + " with value " + value);
    }
}
