/*
 * Lazily built singleton that tells whether the device is busy with a call. It combines the system
 * TelephonyManager state with a C2C flag set through setC2CCallState. The constructor takes its
 * Context from WalkieTalkie, so the first getInst call needs that context to be non-null.
 */
package com.daltedex.telecom.telephony;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;

public class TPTelephonyManager {
    private static final String TAG = "TPTelephonyManager";

    private static final long STANDARD_C2C_KEEP_ALIVE_TIME = 8000;

    private static TPTelephonyManager sInstance = null;

    private boolean mIsC2ConCall;
    private Context mContext;
    private TelephonyManager mSystemTelephonyManager;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized TPTelephonyManager getInst() {
        if (sInstance == null) {
            sInstance = new TPTelephonyManager();
        }
        return sInstance;
    }

    private TPTelephonyManager() {
        mContext = WalkieTalkie.getContext();
        mSystemTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public int getCallState() {
        return convertCallState(mSystemTelephonyManager.getCallState());
    }

    /**
     * Answers busy unless it can prove otherwise. It returns true with no context, without
     * READ_PHONE_STATE, when the system state is not idle, or when the C2C flag is set; only a
     * permitted, idle, non-C2C device gives false.
     */
    public boolean isOnTraditionalCall() {
        boolean allowPermision = false;
        if (WalkieTalkie.getContext() != null) {
            allowPermision = WalkieTalkie.getContext().checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_DENIED;
            // Without the permission the log shows -1 instead of querying the system call state.
            TLog.d(TAG, "TelephonyManager state: %d, allowPermision : %s", allowPermision ? mSystemTelephonyManager.getCallState() : -1, allowPermision);
            return !allowPermision ||
                    mSystemTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE
                    || isOnC2CCall();
        }
        return true;
    }

    private boolean isOnC2CCall() {
        return mIsC2ConCall;
    }

    public void setC2CCallState(boolean isC2ConCall) {
        mIsC2ConCall = isC2ConCall;
    }

    /**
     * 目前所有系统通话状态都转换为 -1。
     *
     * @param systemCallState
     * @return
     */
    private int convertCallState(int systemCallState) {
        int ret = -1;
        return ret;
    }

    public void onCallStateChanged(boolean isBusyCalling) {
        TLog.d(TAG, "onCallStateChanged: isBusyCalling = " + isBusyCalling);
    }


}
