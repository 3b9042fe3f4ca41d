/*
 * Routes system and app broadcasts to the LooopLA library and to MicroCallManager. Connectivity
 * changes, screen on/off, app foreground/background and a periodic alarm action each trigger a
 * LooopLA notification, and only once LooopLA reports it is initialized. The app's own actions are
 * the package name plus a suffix, so only broadcasts built for this package match. The alarm path
 * is throttled by a static timestamp that every receiver instance in the process shares.
 */
package com.daltedex.telecom.looop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.daltedex.looop.LooopLA;
import com.daltedex.telecom.MicroCallManager;

public class LooopLAReceiver extends BroadcastReceiver {
    private static final String TAG = "LooopLAReceiver";

    /**
     * Time of the last backgroundAlive call. It starts at 0, so the first alarm always passes the
     * throttle, and it resets whenever the process restarts.
     */
    private static long sLastBackgroundAlive = 0;
    /**
     * Four minutes, which is 240,000 ms.
     */
    private static final long BACKGROUND_ALIVE_INTERVAL = 4 * 60 * 1000;

    public static final String ACTION_MOVE_TO_FOREGROUND = ".LOOOPLA.move_foreground";
    public static final String ACTION_MOVE_TO_BACKGROUND = ".LOOOPLA.move_background";
    private static final String POSTFIX = ".LOOOP.SOCKET_SETUP";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "receive broadcast: " + intent.getAction());
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            Log.i(TAG, "network changed");
            if (LooopLA.isInitialized()) {
                LooopLA.networkChanged();
                // The manager instance may not exist yet, so it is null-checked before being told
                // about the network change.
                if (MicroCallManager.getInstance() != null) {
                    MicroCallManager.getInstance().notifyNetworkChange();
                }
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            if (LooopLA.isInitialized()) {
                LooopLA.sysStatusChanged();
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            if (LooopLA.isInitialized()) {
                LooopLA.sysStatusChanged();
            }
        } else if ((context.getPackageName() + ACTION_MOVE_TO_FOREGROUND).equals(intent.getAction())) {
            Log.i(TAG, "move to foreground");
            if (MicroCallManager.getInstance() != null && MicroCallManager.getInstance().getAssist() != null) {
                MicroCallManager.getInstance().getAssist().setAppForeground(true);
            }
            if (LooopLA.isInitialized()) {
                LooopLA.appStatusChanged();
            }
        } else if ((context.getPackageName() + ACTION_MOVE_TO_BACKGROUND).equals(intent.getAction())) {
            Log.i(TAG, "move to background");
            if (MicroCallManager.getInstance() != null && MicroCallManager.getInstance().getAssist() != null) {
                MicroCallManager.getInstance().getAssist().setAppForeground(false);
            }
            if (LooopLA.isInitialized()) {
                LooopLA.appStatusChanged();
            }
        } else if ((context.getPackageName() + ".LOOOPLA.ALARM").equals(intent.getAction())) {
            if (LooopLA.isInitialized()) {
                long now = System.currentTimeMillis();
                // Example: last call at 1,000,000 ms, alarm at 1,200,000 gives a gap of 200,000,
                // which is skipped; at 1,300,000 it fires. Math.abs also lets a clock set back by
                // more than four minutes trigger a call.
                if (Math.abs(now - sLastBackgroundAlive) > BACKGROUND_ALIVE_INTERVAL) {
                    LooopLA.backgroundAlive();
                    // The timestamp only moves when a call is actually made, so skipped alarms do
                    // not push back the next one.
                    sLastBackgroundAlive = now;
                }
            }
        }
    }

}
