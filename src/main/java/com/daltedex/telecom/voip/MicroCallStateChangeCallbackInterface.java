/*
 * Receives a micro call's state transitions, previous and current, and its error reports with both
 * error codes.
 */
package com.daltedex.telecom.voip;

import org.pjsip.pjsua2.ErrorCategory;

public interface MicroCallStateChangeCallbackInterface {
    void onMicroCallStateChange(MicroCallInterface microCallInterface, MicroCallState prevState, MicroCallState currState);

    void onErrorReport(MicroCallInterface microCallInterface, ErrorCategory errorCategory, int orgErrCode, int pjsipModuleErrCode);
}
