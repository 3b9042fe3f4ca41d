/* Stand-in for pjsua2's pjsua_call_media_status (SWIG enum): state of a call's media. */
package org.pjsip.pjsua2;

/**
 * Unlike pjsua2, this stub lacks none (0), local hold (2) and error (4).
 */
public enum pjsua_call_media_status {
    PJSUA_CALL_MEDIA_ACTIVE(1),
    PJSUA_CALL_MEDIA_REMOTE_HOLD(3);

    private final int value;

    pjsua_call_media_status(int value) { this.value = value; }

    public int swigValue() { return value; }

    public static pjsua_call_media_status swigToEnum(int value) {
        for (pjsua_call_media_status e : values()) if (e.value == value) return e;
        throw new IllegalArgumentException("No enum " + pjsua_call_media_status.class + " with value " + value);
    }
}
