/*
 * Carries an int timer index through PJSIP void-pointer parameters by storing it as the pointer
 * value; getIndex reads it back.
 */
package com.daltedex.telecom.voip.engine;

import org.pjsip.pjsua2.SWIGTYPE_p_void;

class TimerIndex extends SWIGTYPE_p_void {
    public TimerIndex(int index) {
        super(index, false);
    }

    public int getIndex() {
        return (int) SWIGTYPE_p_void.getCPtr(this);
    }

    public static int getIndex(SWIGTYPE_p_void swigtype_p_void) {
        return (int) SWIGTYPE_p_void.getCPtr(swigtype_p_void);
    }
}
