package com.daltedex.telecom.voip.engine.facility;

/**
 * The counterpart of IUIThreadTaskRunner, for the kernel thread.
 */
public interface IWorkerThreadTaskRunner {
    /**
     * Runs |r| on the worker (kernel) thread; with |waitFinish| the caller waits until it has run.
     */
    void runInWorkerThread(Runnable r, boolean waitFinish);
}
