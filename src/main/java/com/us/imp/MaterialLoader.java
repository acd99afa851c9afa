/*
 * Gets the material a brand screen card ad needs before it can be shown. For image show types this
 * is one cached image. For VAST video types it is a parsed VastModel, the downloaded video file
 * and cover or background bitmaps. loadMaterialInternal picks the route, and the video route
 * reuses a disk-cached model or calls parseVastModel, then runs downloadVideo, resolvePostRoll and
 * either loadPostRollCover or loadVideoBitmaps. One HashMap travels down this chain and gathers
 * URL-to-file entries and bitmap keys. The caller's listener hears the result only through
 * notifySuccess or notifyFailure, and the timing fields and bit-save flag are static and shared by
 * every load that overlaps.
 */
package com.us.imp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.us.api.AdStatus;
import com.us.api.BrandScreenCardAd;
import com.us.api.Const;
import com.us.api.InternalAdError;
import com.us.imp.cache.DiskCache;
import com.us.imp.cache2.CacheLoader;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.AdUtils;
import com.us.utils.MainThread;
import com.us.utils.NetworkUtils;
import com.us.utils.TaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public final class MaterialLoader {
    /**
     * Set when a VAST parse starts and read by both parse callbacks to report elapsed time. It is
     * shared by all parses, so a second parse that starts before the first finishes changes the
     * duration the first one reports.
     */
    private static long parseStartTime;

    /**
     * Holds the posid of the most recent loadMaterialInternal call.
     */
    private static String currentPosid;
    /**
     * Set together with bitSaveReported just before resolvePostRoll runs; notifySuccess and
     * notifyFailure report the time elapsed since this value.
     */
    static long saveStartTime;
    /**
     * Set by downloadVideo before the load starts; DOWNLOAD_SUCCESS and DOWNLOAD_FAIL report
     * elapsed time from it, e.g. a start at 1000 ms and a failure at 4500 ms report 3500.
     */
    static long downloadStartTime;
    /**
     * True between the FEED_BIT_SAVE report and the next notifySuccess or notifyFailure, which
     * sends the matching end event once and clears it; because it is static, a notify call from
     * any load can consume it.
     */
    static boolean bitSaveReported;

    /**
     * Routes by app show type: 4009 and 4010 load a single image, the four VAST types go through
     * the cached-model or parse-and-download chain, and any other type abandons the ad. Each route
     * ends by calling notifySuccess or notifyFailure on the caller's listener.
     */
    public static void loadMaterialInternal(final Context context, final BrandScreenCardAd ad, final AdInfo adInfo,
                                            final BaseAdController.AdListener2 listener) {
        (new StringBuilder("brand:loadMaterialInternal: ad pkg = ")).append(
            adInfo.getPkg());

        // Holds source URL to local file entries plus, for video, the bitmap keys; this one
        // instance is passed down the whole chain and handed to the listener.
        final HashMap<String, String> dataMap = new HashMap<String, String>();
        currentPosid = adInfo.getPosid();
        switch (adInfo.getAppShowType()) {
            // Image ad: the URL must pass the image check, then it is fetched through CacheLoader
            // on a worker thread, and success passes a null VastModel.
            case 4009:
            case 4010: {

                ad.doReport(Const.Event.FEED_IMAGE_LOAD);
                final String imageUrl = adInfo.getImageUrl();
                // A URL that fails the image check marks the ad ABANDON, removes it from the
                // PicksAdManager for its posid and fails with MEDIA_TYPE_ERROR.
                if (!WindowUtils.isImageUrl(imageUrl)) {
                    if (adInfo != null) {

                        AdStatusReporter.updateAdStatus(adInfo.getPosid(),
                            adInfo,
                            AdStatus.ABANDON);
                        PicksAdManager.getInstance(context, adInfo.getPosid()).removeAd(adInfo);
                    }
                    ad.doReport(Const.Event.FEED_IMAGE_LOADFAIL, 0L, InternalAdError.MEDIA_TYPE_ERROR);
                    notifyFailure(ad, listener, InternalAdError.MEDIA_TYPE_ERROR);
                    return;
                }

                try {
                    // The catch below only guards scheduling the task; errors from CacheLoader
                    // itself arrive through onFailed.
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {

                            CacheLoader.load(context,
                                imageUrl,
                                false,
                                new BaseAdController.AdListener2() {
                                    @Override
                                    public void onComplete(String url, String filePath, boolean isExist) {

                                        // Maps the requested image URL to its cached file path;
                                        // this is the only map entry an image ad produces.
                                        dataMap.put(url, filePath);
                                        ad.doReport(Const.Event.FEED_IMAGE_LOADED, 0L, null);
                                        notifySuccess(ad, listener, dataMap,
                                            null);
                                    }

                                    @Override
                                    public void onFailed(String url, InternalAdError error) {

                                        ad.doReport(Const.Event.FEED_IMAGE_LOADFAIL, 0L,
                                            error, 0L, imageUrl);
                                        notifyFailure(ad, listener, error);
                                    }
                                });
                        }
                    });

                } catch (Throwable e) {

                    e.printStackTrace();
                    notifyFailure(ad, listener, InternalAdError.EXCEPTION_ERROR.withException(e));
                    ad.doReport(Const.Event.FEED_IMAGE_LOADFAIL, 0L,
                        InternalAdError.EXCEPTION_ERROR.withException(e));
                }
                break;
            }

            // VAST video ads: the tag taken from the ad HTML plus the posid forms the disk cache
            // key, e.g. tag T and posid 12 give T12; parseVastModel and removeModel build the same
            // key, so all three must stay in step.
            case 50012:
            case 50013:
            case 70017:
            case 70018: {
                try {

                    final String vastTag = WindowUtils.extractVastTag(adInfo.getHtml());
                    // An empty tag leaves nothing to parse, so the ad is abandoned, the load fails
                    // with XML_NO_AD_DATA_ERROR, and break skips the disk lookup.
                    if (TextUtils.isEmpty(vastTag)) {
                        if (adInfo != null) {
                            AdStatusReporter.updateAdStatus(adInfo.getPosid(),
                                adInfo,
                                AdStatus.ABANDON);
                            PicksAdManager.getInstance(context, adInfo.getPosid()).removeAd(adInfo);
                        }
                        notifyFailure(ad, listener, InternalAdError.XML_NO_AD_DATA_ERROR);
                        break;
                    }
                    final String cacheKey = vastTag + adInfo.getPosid();

                    // Looks up a previously parsed model; when this yields no usable model, the
                    // callback falls through to a fresh parse below.
                    DiskCache.get(cacheKey, new BaseAdController.AdListener2() {

                        @Override
                        public void onGet(String k, InputStream v) {

                            (new StringBuilder("brand:read disk model, key:")).append(
                                WindowUtils.hashKey(k)).append(", inputStream is null:").append(v == null);

                            // A cached entry is used only if it deserialises to a VastModel that
                            // isExpired reports as fresh; in every other case the key is removed
                            // and the code below parses again.
                            if (v != null && (!TextUtils.isEmpty(k))) {

                                VastModel vastModel = null;
                                Object obj = WindowUtils.readObject(v);

                                if (obj != null && obj instanceof VastModel) {

                                    vastModel = (VastModel) obj;
                                    // Binds the current AdInfo, since downloadVideo reads the ad
                                    // HTML back through the model's getAd.
                                    vastModel.bindAd(adInfo);
                                    boolean expired = VastModel.isExpired(k);
                                    (new StringBuilder("brand:model has expired:")).append(expired).append(
                                        ",key =").append(WindowUtils.hashKey(k));
                                    if (!expired) {

                                        // Reported back to back with no elapsed time, because no
                                        // parse happens on this path.
                                        ad.doReport(Const.Event.PARSE_START);
                                        ad.doReport(Const.Event.PARSE_SUCCESS);
                                        String videoUrl = vastModel.getVideoUrl(context);
                                        // setShowed is true on this cached path and false for a
                                        // model freshly parsed in parseVastModel.
                                        vastModel.setShowed(true);
                                        // If the video is already in DiskCache, the download and
                                        // bitmap steps are skipped: the ad HTML maps to the cached
                                        // video path and success is reported with no bitmap keys.
                                        // setClosed is true here, while downloadVideo sets it
                                        // false.
                                        if (DiskCache.contains(videoUrl)) {
                                            (new StringBuilder("brand:disk model is valid, callback success,and model title:")).append(
                                                vastModel.getAdTitle());
                                            ad.doReport(Const.Event.DOWNLOAD_START);
                                            ad.doReport(Const.Event.DOWNLOAD_SUCCESS);
                                            vastModel.setClosed(true);
                                            String url = adInfo.getHtml();
                                            String path = DiskCache.getFilePath(vastModel.getVideoUrl(
                                                context));
                                            dataMap.put(url, path);
                                            notifySuccess(ad, listener, dataMap, vastModel);
                                            return;
                                        }
                                        // The model is still valid but its video is not cached, so
                                        // only the download step is repeated.
                                        downloadVideo(context, ad, videoUrl, vastModel, listener,
                                            dataMap);

                                        return;
                                    }
                                }
                                (new StringBuilder("brand:to remove this key:")).append(
                                    WindowUtils.hashKey(k));
                                // Deletes an expired or unreadable entry so the next lookup does
                                // not meet it again.
                                DiskCache.remove(k);
                            }

                            (new StringBuilder("brand:ad pkg [")).append(adInfo.getPkg()).append(
                                "],resolve vast url,vast tag:").append(WindowUtils.hashKey(
                                cacheKey));

                            // The Wi-Fi check runs only before a fresh parse and is skipped when
                            // resType is 80; with videoOnlyWifi set and no Wi-Fi, the load fails
                            // with NOT_WIFI_ERROR. The cached-model path skips it, but
                            // downloadVideo still passes the Wi-Fi requirement to CacheLoader.
                            if (adInfo.getResType() != 80 && isWifiRequired(context, ad)) {

                                notifyFailure(ad, listener, InternalAdError.NOT_WIFI_ERROR);
                                ad.doReport(Const.Event.PARSE_FAIL, 0L,
                                    InternalAdError.NOT_WIFI_ERROR);
                                return;
                            }

                            parseVastModel(ad, context, adInfo, vastTag,
                                new BaseAdController.AdListener2() {

                                    @Override
                                    public void onModelReadyWithUrl(VastModel model, String url) {

                                        // A null model, or a type-8 model whose package is already
                                        // installed, fails with APP_EXISTED_ERROR before any
                                        // download starts.
                                        if (model == null || model.getMtType() == 8
                                            && AdUtils.isAppInstalled(context, adInfo.getPkg())) {
                                            notifyFailure(ad, listener,
                                                InternalAdError.APP_EXISTED_ERROR);
                                            return;
                                        }
                                        downloadVideo(context, ad, url, model, listener, dataMap);
                                    }

                                    @Override
                                    public void onError2(InternalAdError error) {
                                        notifyFailure(ad, listener, error);
                                    }
                                });
                        }
                    });
                } catch (Throwable e) {

                    // Anything thrown synchronously from this block is reported as DATA_ERROR and
                    // turned into an EXCEPTION_ERROR failure carrying the message.
                    ad.doReport(Const.Event.DATA_ERROR, 0L,
                        InternalAdError.EXCEPTION_ERROR.withException(e), 0L, null);

                    notifyFailure(ad, listener, InternalAdError.EXCEPTION_ERROR.withMessage(e.getMessage()));
                }
                break;
            }
            // Unknown show types abandon the ad and fail with UNKNOWN_ERROR naming the type.
            default:
                (new StringBuilder("brand:loadMaterialInternal: invalid app show type = ")).append(
                    adInfo.getAppShowType());
                if (adInfo != null) {
                    AdStatusReporter.updateAdStatus(adInfo.getPosid(),
                        adInfo,
                        AdStatus.ABANDON);
                    PicksAdManager.getInstance(context, adInfo.getPosid()).removeAd(adInfo);
                }
                notifyFailure(ad, listener,
                    InternalAdError.UNKNOWN_ERROR.withMessage(
                        "invalid app show type [" + adInfo.getAppShowType() + "]"));
                break;
        }
    }

    /**
     * True only when the ad wants video over Wi-Fi only and Wi-Fi is not connected, e.g.
     * videoOnlyWifi true on mobile data gives true, and on Wi-Fi gives false.
     */
    private static boolean isWifiRequired(Context context, BrandScreenCardAd ad) {
        return ad.getVideoOnlyWifi() && !NetworkUtils.isWifiConnected(context);
    }

    /**
     * Parses the VAST tag asynchronously and answers on the given listener: onModelReadyWithUrl
     * with the model and its video URL, or onError2 after the ad has been abandoned. That listener
     * is the next internal step, not the app's listener.
     */
    public static void parseVastModel(final BrandScreenCardAd ad, final Context context,
                                      final AdInfo adInfo, final String vastTag,
                                      final BaseAdController.AdListener2 listener) {

        ad.doReport(Const.Event.PARSE_START);
        parseStartTime = System.currentTimeMillis();
        VastParser parser = new VastParser();
        parser.setAdInfo(adInfo);

        parser.parseAsync(vastTag, new BaseAdController.AdListener2() {

            @Override
            public void parseSuccess(VastModel vastModel) {
                ad.doReport(Const.Event.PARSE_SUCCESS,
                    System.currentTimeMillis() - parseStartTime, null);

                vastModel.bindAd(adInfo);
                vastModel.setShowed(false);
                final String cacheKey = vastTag + adInfo.getPosid();

                // Caches the parsed model under the same tag plus posid key that
                // loadMaterialInternal reads; the write is not awaited, so onModelReadyWithUrl
                // below may run before it completes.
                DiskCache.putObject(cacheKey, vastModel,
                    new BaseAdController.AdListener2() {
                        @Override
                        public void onPut(String k, int code) {
                            // On a write with code 1, the current time is stored in AdConfigStore
                            // under the hashed key, recording when this model was cached.
                            if (code == 1) {
                                (new StringBuilder("vast:to cache model, path:")).append(
                                    DiskCache.getFilePath(cacheKey));
                                AdConfigStore.putLong(WindowUtils.hashKey(k),
                                    System.currentTimeMillis());
                            }
                        }
                    });

                String videoUrl = vastModel.getVideoUrl(context);

                listener.onModelReadyWithUrl(vastModel, videoUrl);
            }

            @Override
            public void parseFail(final VastModel model, InternalAdError error, int errorCode) {

                ad.doReport(Const.Event.PARSE_FAIL,
                    System.currentTimeMillis() - parseStartTime, error);

                // A parse failure abandons the ad and removes it from PicksAdManager for its
                // posid; if the parser returned a partial model, VastAgent.reportError receives
                // the error code.
                if (adInfo != null) {
                    AdStatusReporter.updateAdStatus(adInfo.getPosid(),
                        adInfo,
                        AdStatus.ABANDON);
                    PicksAdManager.getInstance(context, adInfo.getPosid()).removeAd(adInfo);
                }

                if (model != null) {
                    VastAgent.reportError(model, errorCode);
                }

                (new StringBuilder("vast:parse failed, error:")).append(
                    error != null ? error.getErrorMessage() : " ").append(
                    ",then issue next");

                listener.onError2(error);
            }
        });
    }

    /**
     * Adds a background bitmap for the local video file at key and then reports success, with
     * key_video_background_bitmap when a background is produced and without it otherwise; no
     * branch here calls notifyFailure. It first asks CacheLoader for a background under
     * hashKey(key), and on a miss it builds one from a video frame.
     */
    static void loadVideoBitmaps(final BrandScreenCardAd ad, final Context context, final VastModel vastModel,
                          final String key, final BaseAdController.AdListener2 listener,
                          final HashMap<String, String> map) {
        // Both callbacks end in notifySuccess; onUrlLoaded first adds the background path to the
        // map, while onAdStart adds nothing.
        final BaseAdController.AdListener2 backgroundListener
            = new BaseAdController.AdListener2() {

            @Override
            public void onUrlLoaded(String url) {
                map.put(
                    "key_video_background_bitmap", url);
                notifySuccess(ad, listener, map, vastModel);
            }

            @Override
            public void onAdStart() {
                notifySuccess(ad, listener, map, vastModel);
            }
        };
        // With no context or no video file, the bitmap work is skipped and the ad still succeeds
        // without a background.
        if (context == null || !WindowUtils.fileExists(key)) {
            InternalAdError.UNKNOWN_ERROR.withMessage("invalid param");
            backgroundListener.onAdStart();
            return;
        }
        CacheLoader.load(context,
            WindowUtils.hashKey(key),
            true,
            new BaseAdController.AdListener2() {
                @Override
                public void onComplete(final String s,
                                       final String url,
                                       final boolean fromLocal) {
                    // A cache hit counts only if the returned file exists; otherwise it goes to
                    // onFailed and the background is rebuilt.
                    if (WindowUtils.fileExists(url)) {
                        backgroundListener.onUrlLoaded(url);
                        return;
                    }
                    onFailed(s, InternalAdError.UNKNOWN_ERROR);
                }

                @Override
                public void onFailed(String s, InternalAdError internalAdError) {

                    FileOutputStream fos = null;
                    try {
                        // Frame extraction runs only on API 10 and above; older devices succeed
                        // without a background.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                            Bitmap bm = WindowUtils.createBackgroundBitmap(WindowUtils.getVideoFrame(key));

                            // The JPEG goes to the app cache dir under the same hashed key the
                            // lookup above uses, and is then handed to CacheLoader under that key.
                            String path = context.getCacheDir()
                                + File.separator + WindowUtils.hashKey(key);
                            fos = new FileOutputStream(path);
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            CacheLoader.put(context,
                                WindowUtils.hashKey(key),
                                new File(path),
                                new BaseAdController.AdListener2() {
                                    @Override
                                    public void onPut(String key, int code) {

                                        // Code 1 reports CacheLoader's cached path for the key as
                                        // the background; any other code succeeds without one.
                                        if (code == 1) {
                                            backgroundListener.onUrlLoaded(CacheLoader.getCachedPath(context, key));
                                        } else {
                                            backgroundListener.onAdStart();
                                        }
                                    }
                                });

                        } else {
                            InternalAdError.UNKNOWN_ERROR.withMessage(
                                "MediaMetadataRetriever is not available");
                            backgroundListener.onAdStart();
                        }
                    } catch (Throwable e) {
                        (new StringBuilder("retrieveBitmap: onFailed: ")).append(
                            e.getMessage());
                        InternalAdError.UNKNOWN_ERROR.withMessage(e.getMessage());
                        // Any failure while decoding, compressing or writing falls back to success
                        // without a background.
                        backgroundListener.onAdStart();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            });
    }

    /**
     * The listener runs through MainThread.post. The save report below runs on the calling thread
     * and may happen before the listener does.
     */
    private static void notifySuccess(final BrandScreenCardAd ad,
                               @NonNull final BaseAdController.AdListener2 listener,
                               @NonNull final HashMap<String, String> map,
                               final VastModel vastModel) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(map, vastModel);
            }
        });

        // The end event is sent only while the flag is set, and clearing it stops a second notify
        // from reporting again; the image path never sets the flag.
        if (bitSaveReported) {
            ad.doReport(Const.Event.FEED_BIT_SAVE_SUCCESS,
                    System.currentTimeMillis() - saveStartTime, null);
            bitSaveReported = false;
        }
    }

    /**
     * Dispatches the same way as notifySuccess but calls onFailed, and closes an open bit-save
     * measurement with FEED_BIT_SAVE_FAIL carrying the error.
     */
    static void notifyFailure(final BrandScreenCardAd ad,
        @NonNull final BaseAdController.AdListener2 listener, final InternalAdError error) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(error);
            }
        });

        if (bitSaveReported) {
            ad.doReport(Const.Event.FEED_BIT_SAVE_FAIL,
                    System.currentTimeMillis() - saveStartTime, error);
            bitSaveReported = false;
        }
    }

    /**
     * Downloads the model's video through CacheLoader, then on a worker thread starts the bit-save
     * measurement and hands off to resolvePostRoll. An unsupported media type fails before any
     * download or report.
     */
    static void downloadVideo(final Context context, final BrandScreenCardAd ad,
        final String videoUrl, final VastModel vastModel,
        final BaseAdController.AdListener2 listener, final HashMap map) {

        if (!vastModel.isMediaTypeSupported()) {
            notifyFailure(ad, listener, InternalAdError.MEDIA_TYPE_ERROR);
            return;
        }

        downloadStartTime = System.currentTimeMillis();
        ad.doReport(Const.Event.DOWNLOAD_START, 0L, null, 0L, videoUrl);
        CacheLoader.load(context, videoUrl,
                isWifiRequired(context, ad), new BaseAdController.AdListener2() {

            @Override
            public void onComplete(String s, String filePath, boolean fileIsExist) {

                long size = WindowUtils.getFileSize(filePath);

                if (vastModel != null) {
                    vastModel.setClosed(false);
                    vastModel.setCacheTime(size);
                }

                // Elapsed time is zero when the file already existed, e.g. a start at 2000 ms and
                // completion at 5200 ms report 3200 for a real download and 0 for an existing
                // file; the size comes from getFileSize on the local path.
                ad.doReport(Const.Event.DOWNLOAD_SUCCESS,
                        fileIsExist ? 0 : System.currentTimeMillis() - downloadStartTime,
                        null, size, videoUrl);

                (new StringBuilder("vast:download complete, file is exist :")).append(
                    fileIsExist).append(" the videoUrl = ").append(videoUrl);
                // The ad HTML, not the video URL, is the map key for the video file, the same key
                // the cached-model path in loadMaterialInternal uses.
                String url = vastModel.getAd().getHtml();
                map.put(url, filePath);
                // The save timer and flag are set on the worker thread just before
                // resolvePostRoll, so the next notifySuccess or notifyFailure closes the
                // measurement.
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        saveStartTime = System.currentTimeMillis();
                        ad.doReport(Const.Event.FEED_BIT_SAVE);
                        bitSaveReported = true;
                        resolvePostRoll(ad, context, vastModel, listener, map);
                    }
                });
            }

            @Override
            public void onFailed(String s, InternalAdError error) {

                (new StringBuilder("vast:download video file fail：")).append(error);
                ad.doReport(Const.Event.DOWNLOAD_FAIL,
                    System.currentTimeMillis() - downloadStartTime, error, 0L, videoUrl);

                // A video over the size limit abandons the ad and deletes its cached model, so the
                // next load finds no model and parses the tag again; other errors leave the model
                // cached.
                if (InternalAdError.NETWORK_MAX_SIZE_ERROR.equals(error)) {
                    if (vastModel != null) {
                        AdInfo adInfo = vastModel.getAd();
                        if (adInfo != null) {
                            AdStatusReporter.updateAdStatus(adInfo.getPosid(),
                                adInfo,
                                AdStatus.ABANDON);
                            PicksAdManager.getInstance(context, adInfo.getPosid()).removeAd(adInfo);
                        }
                    }
                    (new StringBuilder("vast:model is invalid, the key =")).append(
                        WindowUtils.hashKey(vastModel.getVastTag()));
                    removeModel(vastModel, vastModel.getAd());
                }
                notifyFailure(ad, listener, error);
            }
        });
    }

    /**
     * Picks the background source: a post-roll companion image when one is found and passes the
     * image check, otherwise a frame from the downloaded video at path.
     */
    static void resolvePostRoll(final BrandScreenCardAd ad, final Context context, final VastModel vastModel,
        final BaseAdController.AdListener2 listener, final HashMap map) {
        final String path = DiskCache.getFilePath(vastModel.getVideoUrl(
            context));
        List<VastModel.CompanionAds> list = vastModel.getCompanionAds();
        if (list != null && (!list.isEmpty())) {

            String url = null;
            // Only the first companion whose id is post-roll is used, and only its first static
            // resource; that URL is stored as the model's display name.
            for (int i = 0; i < list.size(); ++i) {
                VastModel.CompanionAds ca = list.get(i);
                // When no companion matches, or the match has no static resource, url stays null
                // and is passed to isImageUrl.
                if ("post-roll".equals(ca.getAdId())) {
                    if (ca.getStaticResourceList() != null && !ca.getStaticResourceList().isEmpty()) {
                        url = ca.getStaticResourceList()
                            .get(0);
                    }
                    vastModel.setDisplayName(url);
                    break;
                }
            }

            // With no usable image URL, the video frame is used instead.
            if (!WindowUtils.isImageUrl(url)) {
                loadVideoBitmaps(ad, context, vastModel, path, listener, map);
                return;
            }

            try {

                final String finalUrl = url;
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadPostRollCover(ad, context, vastModel, finalUrl, path, listener, map);
                    }
                });

            } catch (Throwable t) {
                t.printStackTrace();
                // If scheduling fails, success is still reported, with no bitmap entries.
                notifySuccess(ad, listener, map, vastModel);
            }
        } else {

            loadVideoBitmaps(ad, context, vastModel, path, listener, map);
        }
    }

    /**
     * Deletes the cached model under the same tag plus posid key; does nothing when either
     * argument is null.
     */
    static void removeModel(final VastModel vastModel, final AdInfo adInfo) {
        if (vastModel != null && adInfo != null) {
            String key = vastModel.getVastTag() + adInfo.getPosid();
            (new StringBuilder("vast:remove model,the key = ")).append(
                WindowUtils.hashKey(key));
            DiskCache.remove(key);
        }
    }

    /**
     * Downloads the post-roll image, records it as key_video_cover_bitmap and builds a background
     * from it under hashKey(path), the same CacheLoader key loadVideoBitmaps uses for a
     * video-frame background. A failed download, a failed put or an exception falls back to
     * loadVideoBitmaps.
     */
    static void loadPostRollCover(final BrandScreenCardAd ad, final Context context, final VastModel vastModel,
                           final String postRollUrl, final String path,
                           final BaseAdController.AdListener2 listener,
                           final HashMap map) {

        CacheLoader.load(context, postRollUrl.trim(), false, new BaseAdController.AdListener2() {
            @Override
            public void onComplete(String s, final String url, boolean fileIsExist) {
                // The cover entry stays in the map even when the background step below falls back
                // to the video frame.
                map.put("key_video_cover_bitmap", url);
                FileOutputStream fos = null;
                try {

                    String key = WindowUtils.hashKey(path);
                    final Bitmap bm = WindowUtils.createBackgroundBitmap(WindowUtils.decodeBitmap(url));
                    String filePath = context.getCacheDir()
                            + File.separator
                            + key;

                    fos = new FileOutputStream(filePath);
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    CacheLoader.put(context,
                            key,
                            new File(filePath),
                            new BaseAdController.AdListener2() {
                                @Override
                                public void onPut(String s, int code) {
                                    // On a put with any code other than 1, loadVideoBitmaps runs
                                    // with the same path and looks up or rebuilds the background
                                    // under that same key.
                                    if (code == 1) {
                                        map.put("key_video_background_bitmap",
                                                CacheLoader.getCachedPath(context, s));
                                        notifySuccess(ad, listener, map, vastModel);
                                    } else {
                                        loadVideoBitmaps(ad, context, vastModel,
                                                path, listener, map
                                        );
                                    }

                                    // The bitmap is recycled inside the put callback, after it has
                                    // already been compressed to the file.
                                    if (bm != null) {
                                        bm.recycle();
                                    }
                                }
                            });

                } catch (Throwable e) {
                    e.printStackTrace();
                    (new StringBuilder("to retrieved post-roll exception!!")).append(
                            e.getMessage());
                    loadVideoBitmaps(ad, context, vastModel, path, listener, map);
                } finally {

                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

            @Override
            public void onFailed(String s, InternalAdError error) {
                loadVideoBitmaps(ad, context, vastModel, path, listener, map);
            }
        });
    }

}
