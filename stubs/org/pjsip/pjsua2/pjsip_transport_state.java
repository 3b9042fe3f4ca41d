/* Stand-in for pjsua2's pjsip_transport_state (SWIG enum): connection states of a transport. */
package org.pjsip.pjsua2;

/**
 * Lacks pjsip's fourth state, DESTROY, so swigToEnum(3) throws.
 */
public enum pjsip_transport_state {
    PJSIP_TP_STATE_CONNECTED(0),
    PJSIP_TP_STATE_DISCONNECTED(1),
    PJSIP_TP_STATE_SHUTDOWN(2);

    private final int value;

    pjsip_transport_state(int value) { this.value = value; }

    public int swigValue() { return value; }

    public static pjsip_transport_state swigToEnum(int value) {
        for (pjsip_transport_state e : values()) if (e.value == value) return e;
        throw new IllegalArgumentException("No enum " + pjsip_transport_state.class + " with value " + value);
    }
}
