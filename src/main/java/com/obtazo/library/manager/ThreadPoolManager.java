/*
 * Holds one cached thread pool for the whole process. cacheExecute hands a task to it, which
 * reuses an idle thread or starts a new one, and the caller never waits for the task.
 */
package com.obtazo.library.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's shared worker threads.
 */
public final class ThreadPoolManager {

    /**
     * Grows as needed and reuses idle threads.
     */
    private static final ExecutorService cachePool = Executors.newCachedThreadPool();

    private ThreadPoolManager() {
    }

    public static void cacheExecute(Runnable r) {
        cachePool.execute(r);
    }
}
