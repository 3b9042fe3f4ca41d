/* Stand-in for pjsua2's pjsip_event_id_e (SWIG enum): kind of SIP event behind a state change. */
package org.pjsip.pjsua2;

public enum pjsip_event_id_e {
    PJSIP_EVENT_TSX_STATE(5);

    private final int value;

    pjsip_event_id_e(int value) { this.value = value; }

    public int swigValue() { return value; }

    public static pjsip_event_id_e swigToEnum(int value) {
        for (pjsip_event_id_e e : values()) if (e.value == value) return e;
        throw new IllegalArgumentException("No enum " + pjsip_event_id_e.class + " with value " + value);
    }
}
