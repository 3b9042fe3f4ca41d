/*
 * Drives the device vibrator through a lazily created single instance. startVibrate cancels any
 * current vibration and posts one shared runnable to a main-thread handler. That runnable either
 * vibrates once for a duration taken from the vibrate_setting preference or, for RING, keeps
 * reposting itself until stopVibrate removes it.
 */
package com.daltedex.telecom.tools.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.utils.PrefUtil;

public class VibrateManager
{
    public enum VibrateType
    {
        NONE, QUICK_VIBRATE, RING, RING_SAMPLE
    }

    private static int VIBRATE_DURATION_RINGING = 1000;

    private static VibrateManager mInstance;

    private Vibrator mVibrator = (Vibrator) WalkieTalkie.getContext().getSystemService(Context.VIBRATOR_SERVICE);

    private VibrateRunnable mVibrateRunnable = new VibrateRunnable();
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public static VibrateManager getInst()
    {
        if (null == mInstance)
        {
            mInstance = new VibrateManager();
        }
        return mInstance;
    }

    private VibrateManager()
    {
    }

    public void startVibrate(final VibrateType vibrateType)
    {
        if (vibrateType == null || vibrateType == VibrateType.NONE)
        {
            return;
        }

        // Stopping first matters because the runnable is shared: a pending RING repost would
        // otherwise run again with the newly set type.
        stopVibrate();
        mVibrateRunnable.setVibrateType(vibrateType);
        mHandler.post(mVibrateRunnable);

    }

    public void stopVibrate()
    {
        // Queued callbacks are removed before the cancel so a pending RING cycle cannot start a
        // new vibration afterwards.
        mHandler.removeCallbacks(mVibrateRunnable);
        mVibrator.cancel();
    }

    private int getShortVibrateDuration()
    {
        int vibrateDuration;
        int vibrate = PrefUtil.getKeyIntRes("vibrate_setting", -1);

        // Maps the stored level to milliseconds, e.g. level 3 gives 150. A missing setting (-1) or
        // any unknown value falls back to 100, and level 0 asks for a zero-length vibration.
        switch (vibrate)
        {
            case 0:
                vibrateDuration = 0;
                break;
            case 1:
                vibrateDuration = 50;
                break;
            case 2:
                vibrateDuration = 100;
                break;
            case 3:
                vibrateDuration = 150;
                break;
            default:
                vibrateDuration = 100;
                break;
        }

        return vibrateDuration;
    }

    private class VibrateRunnable implements Runnable
    {
        private VibrateType mVibrateType;

        public void setVibrateType(final VibrateType vibrateType)
        {
            mVibrateType = vibrateType;
        }

        @Override
        public void run()
        {
            if (mVibrateType == VibrateType.RING)
            {
                mVibrator.vibrate(VIBRATE_DURATION_RINGING);
                // Vibrating for 1000 ms and reposting every 2000 ms gives one second on and one
                // second off until stopVibrate is called.
                mHandler.postDelayed(this, 2000);
            }
            else if (mVibrateType == VibrateType.QUICK_VIBRATE)
            {
                // QUICK_VIBRATE and RING_SAMPLE act the same way: one vibration with no repost.
                mVibrator.vibrate(getShortVibrateDuration());
            }
            else if (mVibrateType == VibrateType.RING_SAMPLE)
            {
                mVibrator.vibrate(getShortVibrateDuration());
            }
        }
    }

}
