package com.velralia.netschematic.core.platform;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared background workers so concurrent work never creates unbounded threads.
 *
 * <p>{@link #shared()} is a single daemon I/O thread and the default returned by
 * {@link Platform#backgroundExecutor()}. {@link #previews()} is a small parallel pool so
 * previews don't block each other, and {@link #downloads()} is a dedicated FIFO thread.
 */
public final class BackgroundExecutors {
    private static final Object LOCK = new Object();
    private static volatile ExecutorService shared;

    private BackgroundExecutors() {
    }

    public static ExecutorService shared() {
        // Double-checked lazy init: the volatile read skips the lock once the executor exists.
        ExecutorService local = shared;
        if (local != null) {
            return local;
        }
        synchronized (LOCK) {
            // Recheck under the lock so two racing callers still create one executor.
            if (shared == null) {
                shared = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, "netschematic-io");
                        // Daemon threads do not keep the JVM alive at exit; queued tasks may be
                        // lost then.
                        thread.setDaemon(true);
                        return thread;
                    }
                });
            }
            return shared;
        }
    }

    /** Shared pool for preview/thumbnail work — parallel so previews don't block each other. */
    public static ExecutorService previews() {
        return Workers.PREVIEWS;
    }

    /** Dedicated FIFO pool for downloads. */
    public static ExecutorService downloads() {
        return Workers.DOWNLOADS;
    }

    /** Separate holder so the pools are only created if a caller actually asks for them. */
    private static final class Workers {
        /**
         * Two threads at most; further preview tasks wait in the queue.
         */
        static final ExecutorService PREVIEWS = Executors.newFixedThreadPool(2, factory("netschematic-preview"));
        static final ExecutorService DOWNLOADS = Executors.newSingleThreadExecutor(factory("netschematic-download"));

        private static ThreadFactory factory(String name) {
            // Counter per factory, so thread names run name-1, name-2 within each pool.
            AtomicInteger n = new AtomicInteger();
            return runnable -> {
                Thread thread = new Thread(runnable, name + "-" + n.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            };
        }
    }
}
