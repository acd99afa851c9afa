/*
 * Starts AsyncTasks from the UI thread. On API 11 and later it runs them on AsyncTask's shared
 * thread pool, so they run in parallel instead of in AsyncTask's default serial order.
 */
package com.us.imp.html;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.us.imp.WindowUtils;
import com.us.utils.MainThread;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class AsyncExecutor {

    private static Executor executor;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executor = AsyncTask.THREAD_POOL_EXECUTOR;
        } else {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    @SuppressLint("NewApi")
    @SafeVarargs
    public static <P> void executeTask(final AsyncTask<P, ?, ?> task, final P... params) {

        WindowUtils.checkNotNull(task, "Unable to execute null AsyncTask.");

        // Execution is posted to the UI thread, so the task may start only after this method
        // returns.
        MainThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(executor, params);
                } else {
                    task.execute(params);
                }
            }
        });
    }
}
