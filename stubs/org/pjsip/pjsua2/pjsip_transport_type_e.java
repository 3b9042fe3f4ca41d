/* Stand-in for pjsua2's pjsip_transport_type_e (SWIG enum): transport types (only TCP is used). */
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e {
    PJSIP_TRANSPORT_TCP(2);

    private final int value;

    pjsip_transport_type_e(int value) { this.value = value; }

    public int swigValue() { return value; }

    public static pjsip_transport_type_e swigToEnum(int value) {
        for (pjsip_transport_type_e e : values()) if (e.value == value) return e;
        throw new IllegalArgumentException("No enum " + pjsip_transport_type_e.class + " with value " + value);
    }
}
