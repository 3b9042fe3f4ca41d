/* Stand-in for pjsua2's pjmedia_event_type (SWIG enum): LOAD_FINISHED, the product's own event "first video
 * frames of a stream arrived"; its value (FOURCC 'L','O','A','D') is picked here. */
package org.pjsip.pjsua2;

public enum pjmedia_event_type {
    PJMEDIA_EVENT_LOAD_FINISHED(1145130828);

    private final int value;

    pjmedia_event_type(int value) { this.value = value; }

    public int swigValue() { return value; }

    public static pjmedia_event_type swigToEnum(int value) {
        for (pjmedia_event_type e : values()) if (e.value == value) return e;
        throw new IllegalArgumentException("No enum " + pjmedia_event_type.class + " with value " + value);
    }
}
