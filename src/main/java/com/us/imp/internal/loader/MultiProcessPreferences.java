/*
 * Wraps one named SharedPreferences file opened with MODE_MULTI_PROCESS, so reads in one process
 * can pick up values another process wrote. It exposes typed get and put pairs over that file, and
 * each put opens its own editor and applies a single value.
 */
package com.us.imp.internal.loader;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings file, opened so that every process of the app reads what another wrote.
 */
public final class MultiProcessPreferences {
    private static final String NAME = "us_sdk_preferences";
    private final SharedPreferences preferences;

    private MultiProcessPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @SuppressWarnings("deprecation")
    public static MultiProcessPreferences from(Context context) {
        // MODE_MULTI_PROCESS is deprecated, hence the suppression; it makes the file be reloaded
        // when another process has changed it.
        return new MultiProcessPreferences(context.getSharedPreferences(NAME, Context.MODE_MULTI_PROCESS));
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes the file in the background, so another process
        // may not see the value right away.
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public long getLong(String key, long def) {
        return preferences.getLong(key, def);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int def) {
        return preferences.getInt(key, def);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }
}
