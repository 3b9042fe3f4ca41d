/* Stand-in for pjsua2's pjsip_status_code (SWIG enum): SIP status codes as on the wire; TRYING is what the
 * stand-in server sends first; NO_USER_RESPONSE and OTHER_ACQUIRED (talk floor held by someone else) are the
 * product's own codes, their values are picked here. */
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    PJSIP_SC_TRYING(100),
    PJSIP_SC_RINGING(180),
    PJSIP_SC_OK(200),
    PJSIP_SC_FORBIDDEN(403),
    PJSIP_SC_REQUEST_TIMEOUT(408),
    PJSIP_SC_GONE(410),
    PJSIP_SC_TEMPORARILY_UNAVAILABLE(480),
    PJSIP_SC_CALL_TSX_DOES_NOT_EXIST(481),
    PJSIP_SC_BUSY_HERE(486),
    PJSIP_SC_REQUEST_TERMINATED(487),
    PJSIP_SC_NO_USER_RESPONSE(498),
    PJSIP_SC_OTHER_ACQUIRED(499),
    PJSIP_SC_INTERNAL_SERVER_ERROR(500),
    PJSIP_SC_VERSION_NOT_SUPPORTED(505),
    PJSIP_SC_BUSY_EVERYWHERE(600),
    PJSIP_SC_DECLINE(603),
    PJSIP_SC_NOT_ACCEPTABLE_ANYWHERE(606);

    private final int value;

    pjsip_status_code(int value) { this.value = value; }

    public int swigValue() { return value; }

    public static pjsip_status_code swigToEnum(int value) {
        for (pjsip_status_code e : values()) if (e.value == value) return e;
        throw new IllegalArgumentException("No enum " + pjsip_status_code.class + " with value " + value);
    }
}
