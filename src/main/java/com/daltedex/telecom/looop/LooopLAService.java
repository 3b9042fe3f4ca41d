/*
 * A started service that only logs two package-scoped actions, asks to be restarted after being
 * killed, and allows no binding.
 */
package com.daltedex.telecom.looop;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.daltedex.telecom.tools.debug.TLog;

public class LooopLAService extends Service {
    private static final String TAG = "LooopLAService";
    private static final String POSTFIX = ".LOOOP.SOCKET_SETUP";
    private static final String WRITE_POSTFIX = ".LOOOP.WRITE_READY";
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts a sticky service.
        if (intent != null) {
            if ((getPackageName() + POSTFIX).equals(intent.getAction())) {
                TLog.i(TAG, "connect native looop ");
            } else if ((getPackageName() + WRITE_POSTFIX).equals(intent.getAction())) {
                TLog.i(TAG, "receive WRITE READY");
            }
        }
        // START_STICKY has the system recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to it.
        return null;
    }
}
