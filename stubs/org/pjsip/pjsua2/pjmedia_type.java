/* Stand-in for pjsua2's pjmedia_type (SWIG enum): media types. */
package org.pjsip.pjsua2;

/**
 * Lacks pjmedia's NONE, APPLICATION and UNKNOWN; swigToEnum(0) throws.
 */
public enum pjmedia_type {
    PJMEDIA_TYPE_AUDIO(1),
    PJMEDIA_TYPE_VIDEO(2);

    private final int value;

    pjmedia_type(int value) { this.value = value; }

    public int swigValue() { return value; }

    public static pjmedia_type swigToEnum(int value) {
        for (pjmedia_type e : values()) if (e.value == value) return e;
        throw new IllegalArgumentException("No enum " + pjmedia_type.class + " with value " + value);
    }
}
