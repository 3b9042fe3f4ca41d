/*
 * Logs create-group error codes; only code 5 calls a further handler, which itself only logs.
 */
package com.daltedex.telecom.actionmanager.engine;

import com.daltedex.telecom.tools.debug.TLog;

class StateEngineExceptionHandler {
    public static final String TAG = "StateEngineExceptionHandler";

    void onHandleCreateGroupError(int errorCode) {
        TLog.i(TAG, "onHandleCreateGroupError errorCode=[%d]", errorCode);
        if (errorCode == 5) {
            handleOvercrowdedGroupMembers();
        }
    }

    private void handleOvercrowdedGroupMembers() {
        TLog.i(TAG, "group limit");
    }

    private void showExceedLimitToast() {
        TLog.i(TAG, "group limit");
    }

}
