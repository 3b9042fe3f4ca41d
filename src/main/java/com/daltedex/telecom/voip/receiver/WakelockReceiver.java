/*
 * Keeps the CPU awake around VoIP events with partial wake locks chosen by broadcast action. An
 * incoming-call broadcast stores an untimed lock in mWakeLock, but only when the screen is off. A
 * disconnected-state broadcast releases that stored lock. Any other action takes a separate
 * one-second lock and calls KernelProxy.wakeUpCore.
 */
package com.daltedex.telecom.voip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.daltedex.telecom.voip.engine.KernelProxy;
import com.daltedex.telecom.voip.util.LogUtil;

public class WakelockReceiver extends BroadcastReceiver {
    private final static String TAG = "WakelockReceiver";
    public static final String CHECK_ACTION = "com.daltedex.telecom.voip.action.checklock";
    public static final String INCOMING_ACTION = "com.daltedex.telecom.voip.action.incoming";
    private PowerManager mPowerManager = null;
    private WakeLock mWakeLock = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.i(TAG, "WakelockReceiver action = " + intent);
        // The PowerManager is fetched again on every broadcast; if it is null, no branch runs.
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (mPowerManager != null) {
            if (intent.getAction().equals(INCOMING_ACTION)) {
                acquireCpuOnIncoming();
            } else if (intent.getAction().equals("com.daltedex.telecom.voip.action.STATE_DISCONNECTED")) {
                releaseCpuDisconnected();
            } else {
                acquireCpu(1000);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void acquireCpuOnIncoming() {
        if (mPowerManager != null && !mPowerManager.isScreenOn()) {
            // This lock is acquired with no timeout, so it stays held until releaseCpuDisconnected
            // releases it through the same field.
            mWakeLock = mPowerManager.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK), "Keep alive wake lock");
            if (mWakeLock != null && !mWakeLock.isHeld()) {
                LogUtil.d(TAG, "wakup onIncoming wakelock acquire");
                mWakeLock.acquire();
            }
        }
    }
    private void releaseCpuDisconnected() {
        // Only the lock stored by acquireCpuOnIncoming is released here; locks from acquireCpu are
        // local and released by their own delayed callback.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            LogUtil.d(TAG, "release onIncoming wakelock acquire");
            mWakeLock.release();
        }
    }

    @SuppressWarnings("deprecation")
    private void acquireCpu(int timeDuration) {
        final WakeLock mWakeLock = mPowerManager.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK), "Keep alive wake lock");
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            LogUtil.d(TAG, "wakup wakelock acquire");
            mWakeLock.acquire();
        }
        KernelProxy.wakeUpCore();
        // new Handler() binds to the calling thread's looper, which is the main thread when called
        // from onReceive, so the release runs there after timeDuration ms, which is 1000 from
        // onReceive.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mWakeLock != null && mWakeLock.isHeld()) {
                    LogUtil.d(TAG, "wakup wakelock release");
                    mWakeLock.release();
                }
            }
        }, timeDuration);
    }

}
