/*
 * Loads ads for one placement through a freshly configured internal loader, keeps only ads whose
 * show type is in the allowed list and that have an image url, then fetches images and reports
 * results to the listener on the main thread. Without preloading, only the first kept ad is
 * announced and its image fetched. With preloading, the kept ads' images are fetched one after
 * another through a NextAdCallback chain. The loading flag, shared with NextAdCallback, rejects a
 * second load while one is running, and imageLoaded limits the image success report to once per
 * load.
 */
package com.us.imp;

import android.content.Context;
import android.text.TextUtils;

import com.us.api.Const;
import com.us.imp.cache2.CacheLoader;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.AdUtils;
import com.us.utils.MainThread;
import com.us.utils.NetworkUtils;
import com.us.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class AdLoader {

    private Context mContext;
    private String placementId;

    private List<String> allowedTypes;

    private boolean preloading;
    private boolean supportDownloadType;
    private boolean onlyUseCache;
    private long timeoutMillis;
    /**
     * Passed to each new internal loader at load time, so changes take effect on the next load.
     */
    private int maxRetries = 15;
    private long loadStartTime;
    private boolean stopped;

    /**
     * Package-visible so ImageLoadNotifier can read it when its runnable runs.
     */
    BaseAdController.AdParseListener listener;

    /**
     * Static and shared by every instance, so each constructor call overwrites the value for all
     * loaders.
     */
    public static String TAG = "AdLoader";

    public AdLoader(Context context, String placementId, int version) {
        mContext = context;
        this.placementId = placementId;

        // Version 1 selects "UsBoxAd"; any other value selects "UsSplashAd".
        AdLoader.TAG = version == 1 ? "UsBoxAd" : "UsSplashAd";
    }

    public final void setAllowedTypes(List<String> allowedTypes) {
        this.allowedTypes = allowedTypes;
    }

    public final void setListener(BaseAdController.AdParseListener listener) {
        this.listener = listener;
    }

    /**
     * Set true once the internal loader has been started. It is cleared by the image callbacks, by
     * the end of the NextAdCallback chain, or by any posted error except 128.
     */
    boolean loading;

    public final void load() {
        if (loading) {
            // A load already in progress is reported as 128, which onError treats as leaving the
            // running load's flag set.
            onError(128);
            return;
        } else if (!NetworkUtils.isNetworkAvailable(mContext)) {
            onError(com.us.imp.internal.AdLoader.ERROR_NO_NETWORK);
            return;
        }
        loadStartTime = System.currentTimeMillis();
        // Each load announces its own first image.
        imageLoaded = false;

        // Each call builds a new internal loader from this object's current settings.
        com.us.imp.internal.AdLoader adLoader = new com.us.imp.internal.AdLoader(placementId);

        if (onlyUseCache) {
            // Load mode 3 is set only when cache-only use was requested; otherwise the internal
            // loader keeps its own mode.
            adLoader.setLoadMode(3);
        }
        adLoader.setPreload(preloading);
        adLoader.setTimeout(timeoutMillis);
        adLoader.setMaxRetries(maxRetries);
        adLoader.setListener(new BaseAdController.AdParseListener() {
            @Override
            public void onAdLoaded(AdStatusReporter statusReporter) {
                // The ArrayList constructor copies the elements, so the filtering below does not
                // alter the reporter's list.
                List<AdInfo> ads = new ArrayList<>(statusReporter.getAds());
                if (!ads.isEmpty()) {
                    // Drop ads with a show type that is not allowed or without an image url.
                    for (Iterator<AdInfo> iterator = ads.iterator(); iterator.hasNext(); ) {
                        AdInfo info = iterator.next();
                        String imageUrl = AdLoader.resolveImageUrl(info);

                        // Stays false when allowedTypes is null or empty, so every ad is dropped
                        // in that case. Example: allowedTypes ["1070"] keeps a 1070 ad with a
                        // non-empty pic url and drops a 60004 ad.
                        boolean match = false;
                        if (allowedTypes != null && allowedTypes.size() > 0
                                && !TextUtils.isEmpty(imageUrl)) {
                            match = allowedTypes.contains(String.valueOf(info.getAppShowType()));
                        }

                        // Appwall ads also need an appwall position id.
                        if (info.getAppShowType() == 60020 && TextUtils.isEmpty(getAppwallPosId(info))) {
                            match = false;
                        }

                        if (!match) {
                            // Each dropped ad is reported as ABANDON on TaskExecutor and removed
                            // through the iterator, which keeps the loop valid.
                            AbandonAdTask abandonTask = new AbandonAdTask(AdLoader.this, info);
                            TaskExecutor.execute(abandonTask);

                            iterator.remove();
                        }
                    }

                    if (ads.isEmpty()) {
                        // 121 means ads arrived but all were filtered out; 125 below means the
                        // internal loader returned none.
                        onError(121);
                        return;
                    }

                    Const.Event event = Const.Event.DATA_LOADED;
                    System.currentTimeMillis();

                    if (!preloading) {
                        /**
                         * Load the image of the first ad only.
                         */

                        AdInfo ad = ads.get(0);
                        // The load is not finished here; loading is cleared later, in the image
                        // callback of notifyDataLoaded.
                        notifyDataLoaded(ad);
                        return;
                    }

                    if (!ads.isEmpty()) {
                        // The first ad's image is loaded here, and the rest of the same list goes
                        // to NextAdCallback, which removes one entry per step.
                        AdInfo ad = ads.remove(0);

                        String url = AdLoader.resolveImageUrl(ad);
                        long imageStartLoad = System.currentTimeMillis();

                        AdLoader.this.loadImage(url, new NextAdCallback(AdLoader.this, url, imageStartLoad, ads));
                    } else {
                        loading = false;
                        if (!imageLoaded) {
                            onError(133);
                        }
                    }

                } else {
                    onError(125);
                }
            }

            @Override
            public void onFailed(AdStatusReporter statusReporter) {
                // The internal loader's own error code is forwarded unchanged.
                onError(statusReporter.getErrorCode());
            }
        });
        adLoader.load();

        loading = true;
    }

    /**
     * preloading is never reset, so every later load on this instance also preloads.
     */
    public final void preload() {
        preloading = true;
        load();
    }

    /**
     * Returns the "appwall_posid" value from the extension JSON, or "" when the key is absent. It
     * returns null for a null info, an empty extension or unparsable JSON, because parse errors
     * are swallowed.
     */
    private static String getAppwallPosId(AdInfo info) {
        if (info != null) {
            try {
                String ext = info.getExtension();
                if (!TextUtils.isEmpty(ext)) {
                    JSONObject object = new JSONObject(ext);
                    return object.optString("appwall_posid", "");
                }
            } catch (Throwable t) {

            }
        }
        return null;
    }

    /**
     * Show types 1070 and 60020 use the pic url, and 60004 and 60005 use the image url. Any other
     * type yields "", which the filter in load treats as missing and drops.
     */
    static String resolveImageUrl(AdInfo info) {
        String url = "";
        switch (info.getAppShowType()) {
            case 1070:
            case 60020:
                url = info.getPicUrl();
                break;
            case 60004:
            case 60005:
                url = info.getImageUrl();
                break;
        }
        return url;
    }

    public final void stop() {
        stopped = true;
    }

    /* package. */ volatile boolean imageLoaded;

    /**
     * Posts the data success to the listener first, then fetches the ad's image. The image
     * callback clears loading whatever the result.
     */
    protected final void notifyDataLoaded(final AdInfo info) {

        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDataLoadSuccess(info);
                }
            }
        });

        final String url = resolveImageUrl(info);
        long startTime = System.currentTimeMillis();
        loadImage(url, new BaseAdController.AdParseListener() {
            @Override
            public void onImageLoaded(boolean success, Object image) {
                loading = false;
                if (success) {
                    if ("gif".equalsIgnoreCase(AdUtils.getFileExtension(url))) {

                        Const.Event event = Const.Event.GIF_IMAGE_LOADED;
                        System.currentTimeMillis();

                        Const.Event dataEvent = Const.Event.DATA_GIF_IMAGE_LOADED;
                        System.currentTimeMillis();
                    } else {

                        Const.Event event = Const.Event.STATIC_IMAGE_LOADED;
                        System.currentTimeMillis();

                        Const.Event dataEvent = Const.Event.DATA_STATIC_IMAGE_LOADED;
                        System.currentTimeMillis();
                    }
                }

                // The first success with a non-null image posts ImageLoadNotifier. A failure
                // reports 136 for a url ending in gif and 133 otherwise, so "x.GIF" failing gives
                // 136.
                if (success && image != null) {
                    if (!imageLoaded) {
                        imageLoaded = true;
                        MainThread.post(new ImageLoadNotifier(AdLoader.this, image));
                    }
                } else {
                    if ("gif".equalsIgnoreCase(AdUtils.getFileExtension(url))) {
                        onError(136);
                    } else {
                        onError(133);
                    }
                }
            }
        });
    }

    /**
     * There are two ways to load the image, the one is gif image type, the other is jpg or png.
     */
    final void loadImage(String url, BaseAdController.AdParseListener callback) {
        // The extension alone chooses the path, compared without case. Example: "b.PNG" takes the
        // static path, while "a.webp" fails at once by calling the callback directly, without
        // CacheLoader.
        String extension = AdUtils.getFileExtension(url);
        boolean isGif = "gif".equalsIgnoreCase(extension);
        boolean isJpg = "jpg".equalsIgnoreCase(extension);
        boolean isPng = "png".equalsIgnoreCase(extension);
        if (!isGif && !isJpg && !isPng) {
            callback.onImageLoaded(false, null);
            return;
        }
        // Gif files reach the callback as an open FileInputStream; jpg and png files arrive
        // decoded as a Bitmap.
        if (isGif) {
            /**
             * use the GifImageCallback
             */
            CacheLoader.load(mContext, url, false, new GifImageCallback(this, callback));
        } else {
            /**
             * use the StaticImageCallback
             */
            CacheLoader.load(mContext, url, false, new StaticImageCallback(this, callback));

        }
    }

    /**
     * loading is cleared inside the posted runnable, so it stays true until the main thread runs
     * it. The busy report 128 leaves it set, since the running load still owns it.
     */
    protected final void onError(final int error) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (error != 128) {
                    loading = false;
                }
                // With no listener set, the error is dropped after the flag update.
                if (listener != null) {
                    listener.onLoadFailed(error);
                }
            }
        });
    }

    public final void setSupportDownloadType(boolean supportDownloadType) {
        this.supportDownloadType = supportDownloadType;
    }

    /**
     * Read by the next load call, which then selects load mode 3.
     */
    public final void setOnlyUseCache(boolean onlyUseCache) {
        this.onlyUseCache = onlyUseCache;
    }
}
