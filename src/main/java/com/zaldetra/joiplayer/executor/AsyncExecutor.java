/*
 * Keeps one process-wide cached thread pool behind a lazily created singleton; callers get it
 * through getInstance and pass Runnables to execute, which run on a reused idle thread or a newly
 * created one.
 */
package com.zaldetra.joiplayer.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AsyncExecutor {
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static volatile AsyncExecutor instance;
    private Executor executor;

    private AsyncExecutor() {
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance.
     */
    public static AsyncExecutor getInstance() {
        if (instance == null) {
            synchronized (AsyncExecutor.class) {
                if (instance == null) {
                    instance = new AsyncExecutor();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
