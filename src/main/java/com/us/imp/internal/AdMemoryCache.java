/*
 * A process-wide singleton map from page key to loaded response that every loader shares. Entries
 * live until removed or until the process ends, with no size limit.
 */
package com.us.imp.internal;

import com.us.imp.internal.loader.MarketResponse;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The ad pages loaded in this process, by "<posid>_<page>_<tab>". get returns the stored
 * instance itself.
 */
public final class AdMemoryCache {
    private static final AdMemoryCache instance = new AdMemoryCache();
    /**
     * ConcurrentHashMap lets threads read and write without locking, but it throws
     * NullPointerException on null keys or values.
     */
    private final ConcurrentHashMap<String, MarketResponse> pages = new ConcurrentHashMap<String, MarketResponse>();

    private AdMemoryCache() {
    }

    public static AdMemoryCache getInstance() {
        return instance;
    }

    public MarketResponse get(String key) {
        return pages.get(key);
    }

    public void put(String key, MarketResponse page) {
        pages.put(key, page);
    }

    public void remove(String key) {
        pages.remove(key);
    }
}
