/* Stand-in for pjsua2's pj_log_decoration (SWIG enum): log decoration bit flags, values as in pjlib. */
package org.pjsip.pjsua2;

public enum pj_log_decoration {
    PJ_LOG_HAS_NEWLINE(128),
    PJ_LOG_HAS_CR(256),
    PJ_LOG_HAS_THREAD_ID(4096);

    private final int value;

    pj_log_decoration(int value) { this.value = value; }

    public int swigValue() { return value; }

    public static pj_log_decoration swigToEnum(int value) {
        for (pj_log_decoration e : values()) if (e.value == value) return e;
        throw new IllegalArgumentException("No enum " + pj_log_decoration.class + " with value " + value);
    }
}
