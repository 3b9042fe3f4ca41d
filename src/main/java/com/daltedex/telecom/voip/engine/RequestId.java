/*
 * Carries an int request id through PJSIP void-pointer parameters by storing it as the pointer
 * value; getId reads it back.
 */
package com.daltedex.telecom.voip.engine;

import org.pjsip.pjsua2.SWIGTYPE_p_void;

class RequestId extends SWIGTYPE_p_void {
    public RequestId(int index) {
        super(index, false);
    }

    public int getId() {
        return (int) SWIGTYPE_p_void.getCPtr(this);
    }

    public static int getId(SWIGTYPE_p_void swigtype_p_void) {
        return (int) SWIGTYPE_p_void.getCPtr(swigtype_p_void);
    }
}
