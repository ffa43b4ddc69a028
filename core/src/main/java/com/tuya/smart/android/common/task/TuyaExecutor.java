package com.tuya.smart.android.common.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's background threads.
 */
public class TuyaExecutor {
    private static final TuyaExecutor INSTANCE = new TuyaExecutor();

    private final ExecutorService callerRuns = new ThreadPoolExecutor(2, 8, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(128), new ThreadPoolExecutor.CallerRunsPolicy());
    private final ExecutorService discard = new ThreadPoolExecutor(2, 8, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(128), new ThreadPoolExecutor.DiscardPolicy());
    private final ExecutorService single = Executors.newSingleThreadExecutor();

    public static TuyaExecutor getInstance() {
        return INSTANCE;
    }

    /** Runs the task on the pool; when the pool is full the caller runs it. */
    public void excutorCallerRunsPolicy(Runnable runnable) {
        callerRuns.execute(runnable);
    }

    /** Runs the task on the pool; when the pool is full the task is dropped. */
    public void excutorDiscardPolicy(Runnable runnable) {
        discard.execute(runnable);
    }

    /** Runs the tasks one after another on one thread. */
    public void executeSingleThread(Runnable runnable) {
        single.execute(runnable);
    }
}
