/*
 * Each load checks the show type, extracts the VAST tag from the ad's html, and looks up the tag
 * plus posid in DiskCache. It hands CacheCallback a DownloadCallback built around the caller's
 * listener. downloadUrls fetches static resources by recursion, one url per call. Failures are
 * posted through MainThread, while onFinished is called on the current thread.
 */
package com.us.imp;

import android.content.Context;
import android.support.annotation.NonNull;

import com.us.api.BrandVideoCardAd;
import com.us.api.InternalAdError;
import com.us.imp.cache.DiskCache;
import com.us.imp.cache2.CacheLoader;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.MainThread;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads a BrandVideoCardAd's material in order: the VAST model (cached or freshly parsed), then
 * its video, then its static resources.
 */
public class BrandVideoCardMaterialLoader {

    /**
     * Log tag that joins the public ad class name with this loader's name.
     */
    static final String TAG = BrandVideoCardAd.class.getSimpleName() + ":" + BrandVideoCardMaterialLoader.class.getSimpleName();

    /**
     * Set right before the video download starts. DownloadCallback subtracts it to report the
     * download cost.
     */
    static long downloadStartTime;
    /**
     * Set just before the disk-cache lookup, so a parse cost reported after a cache miss includes
     * that lookup.
     */
    static long parseStartTime;


    /**
     * Null-safe, and called directly rather than posted. For a non-empty list, onFinished
     * therefore runs on CacheLoader's callback thread.
     */
    static void notifyFinished(BaseAdController.AdListener2 listener) {
        if (listener != null) {
            listener.onFinished();
        }
    }

    /**
     * 下载Material中的静态资源
     *
     * @param context Context
     * @param urls    url资源列表
     * @param listener {@link BaseAdController.AdListener2}
     */
    static void downloadUrls(final Context context, final ArrayList<String> urls,
                             final BaseAdController.AdListener2 listener) {
        // A null or empty list finishes at once, on the calling thread.
        if (urls == null || urls.isEmpty()) {
            // An empty list still yields exactly one onFinished call.
            notifyFinished(listener);
            return;
        }

        // This consumes the caller's list, downloading one url at a time in list order.
        String url = urls.remove(0);
        // Each call removes one url and starts its load. The next call is made only from the
        // callback, so this chain's downloads run one after another. For example, [a, b, c] loads
        // a, then b, then c, and onFinished fires after c's callback.
        CacheLoader.load(context, url, false, new BaseAdController.AdListener2() {
            @Override
            public void onComplete(String key, String file, boolean wasWebCache) {
                advance();
            }

            // A failed url does not stop the chain. The remaining urls are still tried, and
            // onFinished fires once at the end.
            @Override
            public void onFailed(String key, InternalAdError error) {
                advance();
            }

            // An emptied list ends the chain. Otherwise the recursion takes the next url from the
            // same list object.
            private void advance() {
                if (urls.isEmpty()) {
                    notifyFinished(listener);
                } else {
                    downloadUrls(context, urls, listener);
                }
            }
        });
    }

    /**
     * 通知加载失败
     *
     * @param listener {@link BaseAdController.AdListener2}
     * @param error {@link InternalAdError}
     */
    static void notifyFailed(@NonNull final BaseAdController.AdListener2 listener,
                             final InternalAdError error) {
        // The listener must be non-null. It is called from a Runnable handed to MainThread.post,
        // not directly.
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(error);
            }
        });
    }

    public static void loadMaterialInternal(BrandVideoCardAd brandVideoCardAd, Context context,
                                            AdInfo adInfo, BaseAdController.AdListener2 listener) {

        new StringBuilder("loadMaterialInternal: ad title = ").append(adInfo.getTitle());

        // Per-load map, created empty here and passed to DownloadCallback.
        final HashMap map = new HashMap();
        // Only show types 50012 and 50013 are loaded. Any other value fails with UNKNOWN_ERROR.
        switch (adInfo.getAppShowType()) {
            case 50012:
            case 50013:
                try {
                    // If tag extraction or the lookup throws, the catch reports EXCEPTION_ERROR
                    // with the exception's message, which may be null.
                    final String key = WindowUtils.getVastTag(adInfo.getHtml());
                    DownloadCallback downloadCallback = new DownloadCallback(context, adInfo, listener, brandVideoCardAd, map);
                    parseStartTime = System.currentTimeMillis();
                    // The cache key is the VAST tag followed by the posid, so the same tag is
                    // cached separately for each posid.
                    DiskCache.get(key + adInfo.getPosid(), new CacheCallback(brandVideoCardAd, adInfo, downloadCallback, context, key, key + adInfo.getPosid()));
                    // Returns here. The outcome arrives later through the callbacks.
                    return;
                } catch (Exception e) {
                    notifyFailed(listener, InternalAdError.EXCEPTION_ERROR.withMessage(e.getMessage()));
                    return;
                }
            default:
                new StringBuilder("loadMaterialInternal: invalid app show type = ").append(adInfo.getAppShowType());
                notifyFailed(listener, InternalAdError.UNKNOWN_ERROR.withMessage("invalid app show type [" + adInfo.getAppShowType() + "]"));
                return;
        }
    }


}
