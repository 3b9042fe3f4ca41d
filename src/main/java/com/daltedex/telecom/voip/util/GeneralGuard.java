/*
 * Wraps an Android wake lock created with the given PowerManager flag: on acquires it when not
 * held, and off releases it through the reflected WakeLock.release(int), then drops the lock, so
 * an instance goes on and off once only.
 */
package com.daltedex.telecom.voip.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;

import java.lang.reflect.Method;

public class GeneralGuard {

    protected PowerManager.WakeLock mLock;
    protected int mLockFlag;
    protected Method mRelease;
    protected int mWaitOff;

    public GeneralGuard() {
        this(PowerManager.PARTIAL_WAKE_LOCK);
    }

    public GeneralGuard(int lock_flag) {
        this(lock_flag, 1);
    }

    /**
     * @param wait_off millisecond, if we immediately off the lock, sometimes android
     *                 will be awake repeatedly
     */
    public GeneralGuard(int lock_flag, int wait_off) {
        try {
            mLockFlag = lock_flag;
            mWaitOff = 1;
            // If release(int) can't be found, the constructor returns with no lock, making on and
            // off do nothing.
            mRelease = PowerManager.WakeLock.class.getMethod("release", int.class);
        } catch (Exception e) {
            mLock = null;
            e.printStackTrace();
            return;
        }
        PowerManager pm = (PowerManager) WalkieTalkie.getContext()
                .getSystemService(Context.POWER_SERVICE);
        try {
            mLock = pm.newWakeLock(lock_flag, "SmartDialer_Guard_" + lock_flag);
        } catch (IllegalArgumentException e) {
            mLock = null;
            e.printStackTrace();
        }
    }

    @SuppressLint("Wakelock")
    public void on() {
        TLog.e(GeneralGuard.class, "on start");
        if (mLock != null && !mLock.isHeld()) {
            mLock.acquire();
            TLog.e(GeneralGuard.class, "on acquire");
        }
    }

    public void off(boolean force_off) {
        TLog.e(ScreenGuard.class, "off start");
        if (mLock != null && mLock.isHeld()) {
            try {
                // force_off passes 0 as the release argument, otherwise mWaitOff.
                mRelease.invoke(mLock, force_off ? 0 : mWaitOff);
                // The lock is dropped even when release throws, so a later on finds no lock and
                // does nothing.
                mLock = null;
                TLog.e(GeneralGuard.class, "off end");
            } catch (Exception e) {
                mLock = null;
                e.printStackTrace();
            }
        }
    }
}
