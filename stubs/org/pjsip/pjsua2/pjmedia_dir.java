/* Stand-in for pjsua2's pjmedia_dir (SWIG enum): media direction (cameras encode). */
package org.pjsip.pjsua2;

public enum pjmedia_dir {
    PJMEDIA_DIR_ENCODING(1);

    private final int value;

    pjmedia_dir(int value) { this.value = value; }

    public int swigValue() { return value; }

    public static pjmedia_dir swigToEnum(int value) {
        for (pjmedia_dir e : values()) if (e.value == value) return e;
        throw new IllegalArgumentException("No enum " + pjmedia_dir.class + " with value " + value);
    }
}
