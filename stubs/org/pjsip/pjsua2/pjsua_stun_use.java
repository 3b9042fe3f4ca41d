/* Stand-in for pjsua2's pjsua_stun_use (SWIG enum): STUN use of an account. */
package org.pjsip.pjsua2;

public enum pjsua_stun_use {
    /**
     * pjsua2 also defines DEFAULT (0) and RETRY_ON_FAILURE; absent here.
     */
    PJSUA_STUN_USE_DISABLED(1);

    private final int value;

    pjsua_stun_use(int value) { this.value = value; }

    public int swigValue() { return value; }

    public static pjsua_stun_use swigToEnum(int value) {
        for (pjsua_stun_use e : values()) if (e.value == value) return e;
        throw new IllegalArgumentException("No enum " + pjsua_stun_use.class + " with value " + value);
    }
}
