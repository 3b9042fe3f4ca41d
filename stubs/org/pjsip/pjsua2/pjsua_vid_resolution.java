/* Stand-in for pjsua2's pjsua_vid_resolution (SWIG enum, the product's own): capture resolutions. */
package org.pjsip.pjsua2;

public enum pjsua_vid_resolution {
    PJSUA_VID_RESOLUTION_240x320(0),
    PJSUA_VID_RESOLUTION_360x480(1),
    PJSUA_VID_RESOLUTION_480x640(2),
    PJSUA_VID_RESOLUTION_288x288(3),
    PJSUA_VID_RESOLUTION_480x480(4),
    PJSUA_VID_RESOLUTION_720x720(5),
    PJSUA_VID_RESOLUTION_270x480(6),
    PJSUA_VID_RESOLUTION_432x768(7),
    PJSUA_VID_RESOLUTION_720x1280(8);

    private final int value;

    pjsua_vid_resolution(int value) { this.value = value; }

    public int swigValue() { return value; }

    public static pjsua_vid_resolution swigToEnum(int value) {
        for (pjsua_vid_resolution e : values()) if (e.value == value) return e;
        throw new IllegalArgumentException("No enum " + pjsua_vid_resolution.class + " with value " + value);
    }
}
