package com.daltedex.telecom.pivot.basic;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Switches the message pivot's work between the main thread (callbacks to the app) and its own worker thread.
 */
public class PivotThreadSwitcher {
    private final Handler mMainHandler;
    private final Handler mWorkerHandler;

    public PivotThreadSwitcher() {
        mMainHandler = new Handler(Looper.getMainLooper());
        // The worker thread is started here and never quit, so each switcher keeps its own thread
        // alive.
        HandlerThread workerThread = new HandlerThread("PivotWorker");
        workerThread.start();
        mWorkerHandler = new Handler(workerThread.getLooper());
    }

    public void runInMainThread(Runnable runnable) {
        // Null runnables are dropped. The others run one by one, in the order they were posted.
        if (runnable != null) {
            mMainHandler.post(runnable);
        }
    }

    public void runInWorkerThread(Runnable runnable) {
        if (runnable != null) {
            mWorkerHandler.post(runnable);
        }
    }
}
