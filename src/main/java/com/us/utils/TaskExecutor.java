/*
 * Wraps two static executors that are created when the class loads. A cached pool runs one-off
 * work and AsyncTasks, and a single-thread scheduler runs each scheduled task once, a day after
 * the call.
 */
package com.us.utils;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's background threads: a pool for its work, and a timer thread that runs a task again a
 * day later (the daily config refresh).
 */
public final class TaskExecutor {
    /** Delay of schedule: one day. */
    public static final long SCHEDULE_DELAY_MS = 24 * 60 * 60 * 1000L;
    private static final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * It has a single thread, so scheduled tasks run one after another and never at the same time.
     */
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    private TaskExecutor() {
    }

    public static void execute(Runnable runnable) {
        pool.execute(runnable);
    }

    @SuppressWarnings("unchecked")
    public static void executeTask(AsyncTask task, Object... params) {
        task.executeOnExecutor(pool, params);
    }

    public static void schedule(Runnable runnable) {
        // The task runs once after the delay, and nothing here repeats it.
        timer.schedule(runnable, SCHEDULE_DELAY_MS, TimeUnit.MILLISECONDS);
    }
}
