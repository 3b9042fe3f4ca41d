/*
 * Runs a Runnable on the UI thread for whoever holds the runner.
 */
package com.daltedex.telecom.voip.engine.facility;

public interface IUIThreadTaskRunner {
    void runInUIThread(Runnable r);
}
