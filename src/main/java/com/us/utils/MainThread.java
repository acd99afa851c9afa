/*
 * Runs code on the Android main thread through one Handler on the main Looper, which is created
 * lazily under LOCK on first use and shared by all methods.
 */
package com.us.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThread {
    private static final Object LOCK = new Object();

    private static boolean mainOverridden = false;
    private static Handler mainHandler = null;

    private static Handler getMainHandler() {
        synchronized (LOCK) {
            if (mainHandler == null) {
                if (mainOverridden) {
                    throw new RuntimeException("Did not yet override the UI thread");
                }
                mainHandler = new Handler(Looper.getMainLooper());
            }

            return mainHandler;
        }
    }

    /**
     * Runs at once when already on the main thread. post always queues, even from the main
     * thread.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }
    }

    public static void post(Runnable runnable) {
        getMainHandler().post(runnable);
    }

    public static void postDelayed(Runnable runnable) {
        // The delay is fixed at 500 ms.
        getMainHandler().postDelayed(runnable, 500);
    }

    public static void assertMainThread() {
        // Checks only when Java assertions are enabled; otherwise it does nothing.
        assert (isMainThread());
    }

    public static boolean isMainThread() {
        // Compares loopers, so a background thread that has its own Looper still counts as off the
        // main thread.
        return getMainHandler().getLooper() == Looper.myLooper();
    }
}
