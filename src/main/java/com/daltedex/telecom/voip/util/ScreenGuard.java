package com.daltedex.telecom.voip.util;

import android.os.PowerManager;

/**
 * A GeneralGuard that keeps the screen on (dimmed) and wakes it when turned on.
 */
public class ScreenGuard extends GeneralGuard {
    @SuppressWarnings("deprecation")
    public ScreenGuard() {
        super(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP);
    }
}
