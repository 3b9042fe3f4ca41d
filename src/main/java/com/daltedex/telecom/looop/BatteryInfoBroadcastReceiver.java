package com.daltedex.telecom.looop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Keeps the battery level that ACTION_BATTERY_CHANGED reports, as a percentage (-1 until the first report).
 */
public class BatteryInfoBroadcastReceiver extends BroadcastReceiver {
    /**
     * volatile so a reader on another thread sees the latest level written by onReceive.
     */
    private volatile double mLevel = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            return;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A report missing either extra (-1), or with scale 0, keeps the last level. For example,
        // level 45 of scale 50 gives 90.0.
        if (level >= 0 && scale > 0) {
            mLevel = level * 100.0 / scale;
        }
    }

    public double get_level() {
        return mLevel;
    }
}
