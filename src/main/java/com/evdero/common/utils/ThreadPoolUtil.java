package com.evdero.common.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared pool for background work (database calls, file IO) off the UI thread. Threads are
 * daemons, so a running task never keeps the program from exiting; idle threads end after a minute.
 */
public final class ThreadPoolUtil {

    /**
     * No core threads and a SynchronousQueue mean a task is never queued. It reuses an idle thread
     * or starts a new one, so a burst of N tasks can start N threads.
     */
    public static final ExecutorService EXECUTOR = new ThreadPoolExecutor(
            0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(), new DaemonFactory());

    private ThreadPoolUtil() {
    }

    private static final class DaemonFactory implements ThreadFactory {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            // Threads are numbered from 1 in creation order, and numbers are not reused after idle
            // threads end.
            Thread thread = new Thread(r, "sqlife-worker-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
