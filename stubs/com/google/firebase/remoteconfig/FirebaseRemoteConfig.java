/*
 * Stand-in for Firebase Remote Config (the service is not part of this repository). A fetch
 * reads the settings file beside this class (remote_config.properties, key=value lines) and
 * completes on the main thread; activateFetched makes the fetched values the ones getString
 * answers. A test may change SETTINGS (the file's values), or set fetchError to make fetches fail.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.io.InputStream;
import java.util.Properties;

public class FirebaseRemoteConfig {
    public static final Properties SETTINGS = load();
    public static Exception fetchError;

    private static FirebaseRemoteConfig instance;

    private Properties fetched;
    private Properties active = new Properties();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * This stub ignores cacheExpirationSeconds and reads SETTINGS on every fetch, while Firebase
     * answers from its cache while the cache is younger than that.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        Task<Void> task = new Task<>();
        if (fetchError == null) {
            synchronized (this) {
                fetched = new Properties();
                fetched.putAll(SETTINGS);
            }
        }
        task.complete(fetchError);
        return task;
    }

    private static Properties load() {
        Properties values = new Properties();
        try (InputStream in = FirebaseRemoteConfig.class.getResourceAsStream("remote_config.properties")) {
            if (in != null) {
                values.load(in);
            }
        } catch (Exception e) {
            throw new IllegalStateException("remote_config.properties cannot be read", e);
        }
        return values;
    }

    /** Returns whether fetched values were there to activate. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    /** The activated value, or "" when the key has none. */
    public synchronized String getString(String key) {
        return active.getProperty(key, "");
    }
}
