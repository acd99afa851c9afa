/*
 * Keeps one shared instance whose lookUp queries Play services at most once per process. The query
 * runs only off the main thread, and only once the SDK has a context. Both getters call lookUp
 * first, so the first call from a background thread does the query. Until then the getters answer
 * with the stored id and false.
 */
package com.us.utils.internal.adid;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.us.api.UsSdk;
import com.us.imp.internal.loader.AdConfigStore;

/**
 * The device's advertising id and its limit-ad-tracking setting. They come from Google Play
 * services' AdvertisingIdClient when the app ships it (looked up by name, off the main thread, as
 * it requires); the id found is saved, so it stays known without it. Without Play services the id
 * is the saved one, "" if none, and tracking is not limited.
 */
public final class AdIdProvider {
    private static final AdIdProvider instance = new AdIdProvider();
    private boolean looked;
    private boolean limitAdTracking;

    private AdIdProvider() {
    }

    public static AdIdProvider getInstance() {
        return instance;
    }

    public String getAdvertisingId() {
        lookUp();
        return AdConfigStore.getAdvertisingId();
    }

    public boolean isLimitAdTrackingEnabled() {
        lookUp();
        return limitAdTracking;
    }

    /**
     * The method is synchronized, so concurrent first calls make a single query. The second caller
     * waits and then sees looked already set.
     */
    private synchronized void lookUp() {
        Context context = UsSdk.getContext();
        if (looked || context == null || Looper.myLooper() == Looper.getMainLooper()) {
            return;
        }
        // The flag is set before the query, so a failed query is never retried.
        looked = true;
        try {
            Object info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                    .getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            String id = (String) info.getClass().getMethod("getId").invoke(info);
            limitAdTracking = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
            // An empty id is not stored, so any id saved earlier is kept.
            if (!TextUtils.isEmpty(id)) {
                AdConfigStore.setAdvertisingId(id);
            }
        } catch (Throwable t) {
            // no Play services: the saved id stays
        }
    }
}
