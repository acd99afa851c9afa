/*
 * Holds one process-wide flag, volatile so a write on one thread is seen by all.
 */
package com.us.utils;

/**
 * Whether the SDK logs; UsSdk.enableLog turns it on.
 */
public final class LogConfig {
    public static volatile boolean logEnabled = false;

    private LogConfig() {
    }
}
