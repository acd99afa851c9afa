/*
 * Fetches a batch of native ads for one placement and hands them out one at a time as UsNativeAd
 * instances through nextNativeAd, mergeDataList or getUsNativeAds. A lazily built AdLoader stores
 * its result in rawAds. load() chooses between notifying from cached ads, starting a fetch, or
 * failing with 119, using the loading flag, whether it ran before, hasCachedAds, and a one-hour
 * back-off stored per placement in AdConfigStore. Before ads are counted or handed out, entries
 * that are unavailable or already shown, and optionally those not of download type, are pruned
 * from rawAds. Listener callbacks are posted to the main thread.
 */
package com.us.api;

import com.us.imp.BaseAdController;
import com.us.imp.internal.AdLoader;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.MainThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 * 复杂原生广告模板的最外层广告封装
 * UsNativeAdsManager usNativeAdsManager = new UsNativeAdsManager(posId);
 * usNativeAdsManager.load();
 */
public class UsNativeAdsManager {
    private String placementId;

    /**
     * True from the start of a fetch until either loader callback, making load() a no-op while a
     * fetch is running.
     */
    private boolean loading;
    private AdLoader adLoader;
    private NativeAdsListener nativeAdsListener;
    private List<AdInfo> rawAds;
    private int requestCount = 0;
    /**
     * Set by the loader callbacks; while true, load() on an empty cache refetches without waiting
     * for the back-off.
     */
    boolean hasCachedAds = false;
    private Object lock = new Object();
    /**
     * Copied into the loader when getLoader first builds it; setRequestAdNum accepts 5 to 30.
     */
    private int requestAdNum = 10;
    private boolean hasLoaded = false;
    private int requestMode = 2;
    private boolean onlyDownloadType = false;

    /**
     * 原生广告列表监听
     */
    public interface NativeAdsListener {
        /**
         * 加载成功回调方法
         */
        void onAdLoaded();
        /**
         * 加载失败回调方法
         * @param errorCode 错误码
         */
        void onFailed(int errorCode);
    }

    /**
     * 初始化
     * @param placementId id
     */
    public UsNativeAdsManager(String placementId) {
        this.placementId = placementId;
    }

    /**
     * 设置监听
     * @param nativeAdsListener 监听对象
     */
    public void setListener(NativeAdsListener nativeAdsListener) {
        this.nativeAdsListener = nativeAdsListener;
    }

    /**
     * 设置为下载类型广告
     * @param onlyDownloadType 是否只保留下载类广告
     */
    public void setOnlyDownloadType(boolean onlyDownloadType) {
        this.onlyDownloadType = onlyDownloadType;
    }

    /**
     * 设置请求模式
     */
    public void setRequestMode(int requestMode) {
        // Values outside 1 to 3 are ignored, and the mode reaches the loader only if set before
        // the loader is first built.
        if (requestMode > 0 && requestMode <= 3) {
            this.requestMode = requestMode;
        }
    }
    /**
     * 加载广告
     */
    
    public void load() {
        // An in-flight fetch will call the listener itself, so a second request is dropped.
        if (loading) {
            return;
        }

        if (hasLoaded) {
            if (hasAvailableAds()) {
                notifyAdsLoaded();
            } else {
                // After the first call an empty cache refetches if the last failure left
                // hasCachedAds true or the back-off has elapsed; otherwise it fails with 119.
                if (hasCachedAds || shouldRetry()) {
                    getLoader().load();
                    loading = true;
                } else {
                    onError(119);
                }
            }
        } else {
            if (shouldRetry()) {
                getLoader().load();
                loading = true;
            } else {
                onError(119);
            }
        }

        // Set whichever branch ran, so only the very first call skips the cached-ads check.
        hasLoaded = true;
    }

    /**
     * 广告预加载
     */
    public void preload() {
        // Ads already on hand are kept and no listener call is made; otherwise it behaves like
        // load().
        if (!hasAvailableAds()) {
            load();
        }
    }

    private AdLoader getLoader() {
        if (adLoader == null) {
            adLoader = new AdLoader(placementId);
            // Mode, count and mt type 8 are set once here, so later setter calls do not change an
            // existing loader.
            adLoader.setLoadMode(requestMode);
            adLoader.setRequestAdNum(requestAdNum);
            adLoader.setMtType(8);
            adLoader.setListener(new BaseAdController.AdListener2() {
                @Override
                public void onAdLoaded(AdStatusReporter reporter) {
                    // Copied into a new list, so the pruning and removal here work on this
                    // manager's own list.
                    rawAds = new ArrayList<>(reporter.getAds());
                    hasCachedAds = rawAds.size() > 0;
                    if (!hasCachedAds) {
                        // An empty result counts as a failure for the back-off, as does error 113.
                        AdConfigStore.putLong("last_failed_time_" + placementId, System.currentTimeMillis());
                    }
                    if (hasAvailableAds()) {
                        notifyAdsLoaded();
                    } else {
                        onError(114);
                    }
                    loading = false;
                }

                @Override
                public void onFailed(AdStatusReporter reporter) {
                    // Error 113 clears hasCachedAds and starts the one-hour back-off; any other
                    // code sets hasCachedAds so the next load() retries at once.
                    if (reporter.getErrorCode() == 113) {
                        hasCachedAds = false;
                        AdConfigStore.putLong("last_failed_time_" + placementId, System.currentTimeMillis());
                    } else {
                        hasCachedAds = true;
                    }
                    loading = false;
                    onError(reporter.getErrorCode());
                }
            });
        }

        return adLoader;
    }

    private void notifyAdsLoaded() {

        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (nativeAdsListener !=null) {
                    nativeAdsListener.onAdLoaded();
                }
            }
        });
    }

    private void onError(final int errorCode) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (nativeAdsListener != null) {
                    nativeAdsListener.onFailed(errorCode);
                }
            }
        });
    }

    /**
     * Wraps the next usable ad in a fresh UsNativeAd marked as supplied, so calling load() on it
     * reports that ad without fetching.
     */
    private UsNativeAd takeNativeAd() {
        AdInfo raw = takeRawAd();
        if (raw != null) {
            UsNativeAd ua = new UsNativeAd(placementId);
            ua.setRawAd(raw);
            return ua;
        }
        return null;
    }

    private AdInfo takeRawAd() {
        synchronized (lock) {
            // Pruning runs under the lock just before removal, so an ad that became unavailable or
            // was shown is never handed out.
            removeUnavailable();
            if (onlyDownloadType) {
                removeNonDownload();
            }
            if (rawAds != null && rawAds.size() > 0) {
                return rawAds.remove(0);
            }
            return null;
        }
    }

    /**
     * Prunes rawAds in place as a side effect, so checking also discards stale entries.
     */
    private boolean hasAvailableAds() {
        if (null != rawAds && rawAds.size() > 0) {
            removeUnavailable();

            if (onlyDownloadType) {
                removeNonDownload();
            }
            return !rawAds.isEmpty();
        }
        return false;
    }

    /**
     * The inner do-while skips entries that are available and not shown; the first other entry
     * falls out and is removed, and the method returns once the iterator is exhausted; for example
     * available, shown, available becomes available, available.
     */
    private void removeUnavailable() {
        if (null != rawAds && !rawAds.isEmpty()) {
            Iterator<AdInfo> iterator = rawAds.iterator();

            while(true) {
                AdInfo raw;
                do {
                    //准备好且还未使用，则可用
                    if (!iterator.hasNext()) {
                        return;
                    }

                    raw = iterator.next();
                } while(raw.isAvailAble() && !raw.isShowed());

                iterator.remove();
            }
        }
    }

    private void removeNonDownload() {
        if (null != rawAds && !rawAds.isEmpty()) {
            Iterator<AdInfo> iterator = rawAds.iterator();
            while(iterator.hasNext()) {
                AdInfo raw = iterator.next();
                if (!raw.isDownloadType()) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * True when more than one hour (3,600,000 ms) has passed since the stored failure time; with
     * no stored time the default 0 makes it true. A failure at T followed by a call at T plus 30
     * minutes gives 1,800,000, so no retry.
     */
    private boolean shouldRetry() {
        return System.currentTimeMillis() - AdConfigStore.getLong("last_failed_time_" + this.placementId, 0L) > 3600000L;
    }

    public void setRequestAdNum(int num) {
        if (num >= 5 && num <= 30) {
            requestAdNum = num;
        }
    }

    /**
     * 合并广告数据列表
     * @param originDataItems 广告数据列表，里面的{@link PlaceHolder}会被成功取回的 nativeAd取代，以构成一个复杂的广告列表
     */
    public ArrayList<Object> mergeDataList(final ArrayList<Object> originDataItems) {
        // Each PlaceHolder is replaced by the next ad or, when none is left, dropped after
        // triggering load(); for example a, PlaceHolder, b, PlaceHolder with one ad left becomes
        // a, ad, b.
        if (originDataItems == null) {
            return null;
        }

        final ArrayList<Object> mergeDataItems = new ArrayList<Object>();

        for (Object item : originDataItems) {
            if (item instanceof PlaceHolder) {
                // 占位元素，需要替换成实际的广告
                UsNativeAd nativeAd = takeNativeAd();
                if (nativeAd == null) {
                    load();
                } else {
                    mergeDataItems.add(nativeAd);
                }
            } else {
                mergeDataItems.add(item);
            }
        }

        return mergeDataItems;
    }

    /**
     * 获取下一个广告
     */
    public UsNativeAd nextNativeAd() {
        // Returns null while the cache is empty and triggers load() so later calls can succeed
        // once onAdLoaded fires.
        UsNativeAd nativeAd = takeNativeAd();
        if (nativeAd == null) {
            load();
        } else {
            return nativeAd;
        }

        return null;
    }

    /**
     * 获取所有的nativeAd
     */
    public List<UsNativeAd> getUsNativeAds() {
        // Wraps every stored entry without pruning, then empties rawAds, so a later call returns
        // null until a new fetch succeeds.
        if (rawAds == null || rawAds.isEmpty()) {
            return null;
        } else {
            List<UsNativeAd> nativeAds = new ArrayList<UsNativeAd>();
            for (int i = 0; i < rawAds.size(); i++) {
                UsNativeAd usNativeAd = new UsNativeAd(placementId);
                usNativeAd.setRawAd(rawAds.get(i));
                nativeAds.add(usNativeAd);
            }

            rawAds.clear();
            return nativeAds;
        }
    }

    /**
     * 复杂模版列表的占位对象
     */
    public static class PlaceHolder {

    }
}
