/*
 * Implements IUIThreadTaskRunner with a Handler bound to the main looper.
 */
package com.daltedex.telecom.voip.engine.facility;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts tasks to the main (UI) thread.
 */
public class UIThreadTaskRunner implements IUIThreadTaskRunner {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void runInUIThread(Runnable r) {
        // A null task is dropped, not posted; post only queues, so the task runs later on the main
        // thread.
        if (r != null) {
            mHandler.post(r);
        }
    }
}
