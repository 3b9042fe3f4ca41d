/*
 * execute sends NETWORK tasks to a fixed pool of four threads. Every other type, null included,
 * goes to the single IO thread, which runs tasks in the order they were submitted. Threads come
 * from NamedThreadFactory as daemons named like BackgroundExecutor-io-1 or
 * BackgroundExecutor-network-3, so they never keep the process from exiting.
 */
package com.daltedex.telecom.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on background threads: IO tasks one after the other on one thread (file writes keep their order),
 * NETWORK tasks on a small pool.
 */
public class BackgroundExecutor {
    private static final int NETWORK_THREADS = 4;

    public enum ThreadType {
        IO,
        NETWORK
    }

    private static final ExecutorService sIoExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("io"));
    private static final ExecutorService sNetworkExecutor =
            Executors.newFixedThreadPool(NETWORK_THREADS, new NamedThreadFactory("network"));

    public static void execute(Runnable runnable, ThreadType type) {
        // A null task is dropped without error.
        if (runnable == null) {
            return;
        }
        if (type == ThreadType.NETWORK) {
            sNetworkExecutor.execute(runnable);
        } else {
            sIoExecutor.execute(runnable);
        }
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private final String mName;
        /**
         * One counter per factory, so each executor numbers its threads from 1.
         */
        private final AtomicInteger mCount = new AtomicInteger();

        NamedThreadFactory(String name) {
            mName = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "BackgroundExecutor-" + mName + "-" + mCount.incrementAndGet());
            // Daemon threads don't keep the JVM running.
            thread.setDaemon(true);
            return thread;
        }
    }
}
