/* Stand-in for pjsua2's pjsua_vid_fps (SWIG enum, the product's own): capture frame rates (value = fps). */
package org.pjsip.pjsua2;

public enum pjsua_vid_fps {
    PJSUA_VID_FPS_15(15),
    PJSUA_VID_FPS_20(20),
    PJSUA_VID_FPS_25(25);

    private final int value;

    pjsua_vid_fps(int value) { this.value = value; }

    public int swigValue() { return value; }

    public static pjsua_vid_fps swigToEnum(int value) {
        for (pjsua_vid_fps e : values()) if (e.value == value) return e;
        throw new IllegalArgumentException("No enum " + pjsua_vid_fps.class + " with value " + value);
    }
}
