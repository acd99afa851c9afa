/*
 * Loads one VAST video ad for a placement and tells a listener when it is ready to show or has
 * failed. load() checks the context, placement id, OS level, network and a busy flag, then either
 * reuses the current model or fetches candidate ads through an AdLoader. tryNextAd() takes the
 * first candidate that survives filtering, and resolveVastUrl() tries an unexpired model cached on
 * disk before parseVastXML() parses the tag over Wi-Fi. A parsed model is cached under its vast
 * tag plus posId, downloadVideo() fetches its media, and most failures move on to the next
 * candidate. The loading flag, model, adItems and currentEvent are shared across these
 * asynchronous callbacks, and each stage sends a timed report through doVideoReport.
 */
package com.us.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.us.api.Const.Event;
import com.us.imp.BaseAdController;
import com.us.imp.VastAgent;
import com.us.imp.VastModel;
import com.us.imp.VastParser;
import com.us.imp.VideoDownloadTask;
import com.us.imp.WindowUtils;
import com.us.imp.cache.DiskCache;
import com.us.imp.internal.AdLoader;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.MainThread;
import com.us.utils.NetworkUtils;
import com.us.utils.TaskExecutor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VastAd {
    private String posId;

    protected Context mContext;
    public static String TAG = "VastAd";
    /**
     * Set by load() before any asynchronous work. dispatchLoadResult clears it on every success
     * and every failure except the busy rejection, so a second load() in between fails with 128.
     */
    private boolean loading;
    private AdLoader adLoader;
    private VastVideoListener listener;
    /**
     * Start of the current load; the callback reports measure elapsed time from here.
     */
    private long loadStartTime;
    private long parseStartTime;
    private long downloadStartTime;
    /**
     * Current model, taken either from the disk cache or from a fresh parse; canShow(),
     * createVastView() and the getters all read it.
     */
    protected VastModel model;

    /**
     * Candidates from the last AdLoader response. filterAds prunes this list in place and
     * tryNextAd removes its head on each attempt, so it drains as candidates fail.
     */
    List<AdInfo> adItems = new ArrayList<>();

    /**
     * Last pipeline stage reached, exposed through getCurrentEvent().
     */
    Event currentEvent = Event.NO_LOAD;

    public VastAd(Context context, String posId) {
        loading = false;
        mContext = context;
        this.posId = posId;
        // Initialisation runs on a background executor and the constructor does not wait for it.
        if (!DiskCache.initialized) {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    DiskCache.initialize(mContext);
                }
            });
        }
    }

    public String getVastTitle() {
        return null != model ? model.getAdTitle() : null;
    }

    public String getVastDescription() {
        return null != model ? model.getDescription() : null;
    }

    public String getVastButtonTxt() {
        if (null != model) {
            String btnTxt = model.getButtonTxt();
            // Falls back to the learn_more_text resource when the model's button text is null or
            // empty; with no model this still returns null.
            return TextUtils.isEmpty(btnTxt) ? UsSdk.getContext().getResources().getString(R.string.learn_more_text) : btnTxt;
        }

        return null;
    }

    public String getIconUrl() {
        return null != model ? model.getIconUrl() : null;
    }

    public VastModel getVastModel() {
        return model;
    }

    public void setListener(VastVideoListener listener) {
        this.listener = listener;
    }

    private boolean hasValidModel() {
        return null != model ? model.isValid() : false;
    }

    /**
     * True only when the disk cache already holds this model's media URL as resolved for this
     * context.
     */
    private boolean isMediaFileValid(Context context) {
        return null != model ? DiskCache.contains(model.getMediaUrl(context)) : false;
    }

    public void load() {
        boolean modelValid;
        boolean downloaded;
        loadStartTime = System.currentTimeMillis();
        // Reported before any check, so rejected calls are counted as well.
        doVideoReport(Event.LOAD_TOTAL, loadStartTime, null, 0, null);
        // 1、context、android版本、postId异常处理
        if (null == mContext || TextUtils.isEmpty(posId)) {
            // Each early exit passes cancel true so that loading is cleared; these checks run
            // before loading is set.
            notifyLoadFailed(true, 138);
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            notifyLoadFailed(true, 130);
            return;
        }

        // 2、无网络，回调加载失败
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            notifyLoadFailed(true, AdLoader.ERROR_NO_NETWORK);
            return;
        }

        // 3、正在加载，回调加载失败
        if (loading) {
            // cancel false leaves loading set, because the load already in progress still owns it.
            notifyLoadFailed(false, 128);
            return;
        }
        loading = true;

        // This first holds model.isLoaded() and later hasValidModel(); a model that is not loaded
        // takes the fetch path.
        modelValid = null != model ? model.isLoaded() : false;

        if (!modelValid) {
            new StringBuilder("vast:get picks ad ,posid =").append(posId);
            currentEvent = Event.LOAD;
            // Leftover candidates from an earlier response are pruned first; if any remain,
            // tryNextAd() resumes with them instead of sending a new request.
            filterAds(adItems);
            if (null == adItems || adItems.isEmpty()) {
                doVideoReport(Event.LOAD);
                // The loader is created once, asks for 5 ads of type 8 and is reused on later
                // loads with the same listener.
                if (null == adLoader) {
                    adLoader = new AdLoader(posId);
                    adLoader.setRequestCount(5);
                    adLoader.setAdType(8);
                    adLoader.setListener(new BaseAdController.AdListener2() {

                        @Override
                        public void onAdLoaded(AdStatusReporter reporter) {
                            if(reporter!=null){
                                currentEvent = Event.LOADED;
                                doVideoReport(Event.LOADED);
                                // Replaces the whole candidate list with the response; tryNextAd()
                                // filters it before use.
                                adItems = reporter.getAds();
                                tryNextAd();
                            }else{
                                // With a null reporter, onFailed reports the fallback code 125.
                                onFailed(reporter);   
                            }
                        }

                        @Override
                        public void onFailed(AdStatusReporter reporter) {
                            int errorCode = reporter != null ? reporter.getErrorCode() : 125;
                            currentEvent = Event.LOADFAIL;
                            doVideoReport(Event.LOADFAIL);
                            notifyLoadFailed(true, errorCode);
                        }

                    });
                }
                adLoader.load();
                return;
            }

            tryNextAd();
            return;
        } else {
            // The model is loaded here. If it is invalid, its ad is resolved again. If it is valid
            // but its media is absent, the media is downloaded when its type is supported and the
            // load fails otherwise. Only a valid model with cached media succeeds at once, with
            // cancel true so the success report carries zero elapsed time.
            modelValid = hasValidModel();
            // 4、ad无效则重新解析，视频不存在则重新下载视频
            if (!modelValid) {
                resolveVastUrl(model.getAd());
                return;
            }
            downloaded = isMediaFileValid(mContext);
            if (!downloaded) {
                if (model.isMediaTypeSupported()) {
                    downloadVideo(model.getMediaUrl(mContext));
                    return;
                }
                notifyLoadFailed(true, InternalAdError.MEDIA_TYPE_ERROR.getErrorCode());
                return;
            }

            new StringBuilder("vast:have valid model, and model title = ").append(model.getAdTitle());
            notifyLoadSuccess(true);
        }

    }

    final void tryNextAd() {
        // Runs on the main thread. filterAds returns the same list object as adItems, so remove(0)
        // consumes the candidate: [shown A, B, C] filters to [B, C], B is resolved, and [C]
        // remains. An empty or null list ends the load with 121.
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                List<AdInfo> items = filterAds(adItems);
                if (null != items && !items.isEmpty()) {
                    new StringBuilder("vast:to resolve vast url, abd ad size:").append(items.size());
                    resolveVastUrl(items.remove(0));
                } else {
                    notifyLoadFailed(true, 121);
                }
            }
        });
    }

    // 移除非视频、无vast内容、已展示或不可用的广告
    private List<AdInfo> filterAds(List<AdInfo> vastItems) {
        // Mutates and returns the same list, or returns null when it is null or empty. Null
        // entries are kept. Each removed ad is reported ABANDON, and its cached model, keyed by
        // vast tag plus posId, is deleted.
        if (null != vastItems && !vastItems.isEmpty()) {
            Iterator<AdInfo> iterator = vastItems.iterator();
            AdInfo info = null;
            while (iterator.hasNext()) {
                info = iterator.next();
                if (null != info && (info.getAppShowType() != 50006 || TextUtils.isEmpty(info.getHtml()) || info.isShowed()
                        || !info.isSupported() || !info.isAvailAble())) {
                    iterator.remove();
                    AdStatusReporter.report(posId, info, AdStatus.ABANDON);
                    // Same key scheme that resolveVastUrl and parseVastXML use for cached models.
                    DiskCache.remove(WindowUtils.getVastTag(info.getHtml()) + posId);
                }
            }
            return vastItems;
        }
        return null;
    }

    private void resolveVastUrl(final AdInfo info) {
        // A null candidate is skipped rather than failing the load.
        if (null == info) {
            tryNextAd();
            return;
        }

        String vastTag;
        try {
            vastTag = WindowUtils.getVastTag(info.getHtml());
            final String cacheKey = vastTag + posId;
            // The lookup answers through onGet. A cached entry is used only when it deserialises
            // to a VastModel and VastModel.isExpired(key) is false.
            DiskCache.get(cacheKey, new BaseAdController.AdListener2() {
                @Override
                public void onGet(String key, InputStream data) {
                    if (null != data && !TextUtils.isEmpty(key)) {
                        Object stored = WindowUtils.readObject(data);
                        if (null != stored && stored instanceof VastModel) {
                            VastModel dModel = (VastModel) stored;
                            boolean expired = VastModel.isExpired(key);
                            new StringBuilder("vast:model has expired:").append(expired).append(",key =").append(WindowUtils.toKey(key));
                            if (!expired) {
                                // Parse events are reported with zero elapsed time, since nothing
                                // was parsed.
                                doVideoReport(Event.PARSE_START);
                                doVideoReport(Event.PARSE_SUCCESS);
                                model = dModel;
                                String mediaUrl = model.getMediaUrl(mContext);
                                model.setShowed(true);
                                // With the media already cached, this succeeds with cancel false,
                                // so the report carries the time since loadStartTime; otherwise
                                // the media is downloaded.
                                if (DiskCache.contains(mediaUrl)) {
                                    doVideoReport(Event.DOWNLOAD_START);
                                    doVideoReport(Event.DOWNLOAD_SUCCESS);
                                    dModel.setClosed(true);
                                    new StringBuilder("vast:disk model is valid, callback success,and model title:").append(dModel.getAdTitle());
                                    notifyLoadSuccess(false);
                                    return;
                                }

                                downloadVideo(mediaUrl);
                                return;
                            }
                        }

                        new StringBuilder("vast:to remove this key:").append(WindowUtils.toKey(key));
                        // Unreadable, wrongly typed or expired entries are deleted before falling
                        // through to a fresh parse. A null stream or empty key skips the deletion
                        // and goes straight to parsing.
                        DiskCache.remove(key);
                    }

                    new StringBuilder("vast:ad title [").append(info.getTitle()).append("],resolve vast url,vast tag:").append(WindowUtils.toKey(cacheKey));
                    parseVastXML(info, vastTag);
                }
            });
        } catch (Exception e) {
            // Any exception while building the key or querying the cache is reported as
            // DATA_ERROR, and the next candidate is tried.
            doVideoReport(Event.DATA_ERROR, 0, InternalAdError.EXCEPTION_ERROR.withException(e));
            tryNextAd();
        }
    }

    /**
     * Wi-Fi is required: without it the whole load fails with 129 rather than moving to the next
     * candidate. Parsing is asynchronous, and its outcome arrives in parseSuccess or parseFail.
     */
    public void parseVastXML(final AdInfo info, final String vastTag) {
        currentEvent = Event.PARSE_START;
        parseStartTime = System.currentTimeMillis();
        doVideoReport(Event.PARSE_START);
        VastParser parser;
        if (!NetworkUtils.isWifiConnected(mContext)) {
            notifyLoadFailed(true, 129);
            doVideoReport(Event.PARSE_FAIL, 0, InternalAdError.NOT_WIFI_ERROR);
            return;
        }
        parser = new VastParser();
        parser.setAdInfo(info);
        parser.parseAsync(vastTag, new BaseAdController.AdListener2() {
            @Override
            public void parseSuccess(VastModel m) {
                currentEvent = Event.PARSE_SUCCESS;
                doVideoReport(Event.PARSE_SUCCESS, System.currentTimeMillis() - parseStartTime, null);
                // The model is bound to its source ad, marked not shown and made current before it
                // is cached.
                m.bindAd(info);
                m.setShowed(false);
                model = m;
                final String cacheKey = vastTag + posId;
                // The cache write is asynchronous and the download below does not wait for it. On
                // a completed write (complete == 1) the write time is stored in AdConfigStore
                // under the derived key.
                DiskCache.putObject(cacheKey, m, new BaseAdController.AdListener2() {
                    @Override
                    public void onPut(String key, int complete) {
                        if (complete == 1) {
                            new StringBuilder("vast:to cache model, path:").append(DiskCache.getFilePath(cacheKey));
                            AdConfigStore.putLong(WindowUtils.toKey(key), System.currentTimeMillis());
                        }
                    }
                });

                String videoUrl = m.getMediaUrl(mContext);
                downloadVideo(videoUrl);
            }

            @Override
            public void parseFail(VastModel m, InternalAdError error, int retCode) {
                currentEvent = Event.PARSE_FAIL;
                doVideoReport(Event.PARSE_FAIL, System.currentTimeMillis() - parseStartTime, error);
                // A failed parse abandons the ad, sends a VAST error report with retCode when a
                // partial model exists, and moves to the next candidate.
                if (null != info) {
                    AdStatusReporter.report(posId, info, AdStatus.ABANDON);
                }
                if (null != m) {
                    VastAgent.reportError(m, retCode);
                }
                new StringBuilder("vast:parse failed, error:").append(error != null ? error.getErrorMessage() : " ").append(",then issue next");
                tryNextAd();
            }
        });
    }

    private void downloadVideo(final String videoUrl) {
        downloadStartTime = System.currentTimeMillis();
        currentEvent = Event.DOWNLOAD_START;
        doVideoReport(Event.DOWNLOAD_START, 0, null, 0, videoUrl);
        // The task runs on TaskExecutor. onComplete reports zero elapsed time when the file
        // already existed, and otherwise the time since downloadStartTime.
        VideoDownloadTask task = new VideoDownloadTask(videoUrl, new BaseAdController.AdListener2() {
            @Override
            public void onComplete(String url, final boolean fileExist, long size) {
                if (null != model) {
                    model.setClosed(false);
                }
                currentEvent = Event.DOWNLOAD_SUCCESS;
                doVideoReport(Event.DOWNLOAD_SUCCESS, fileExist ? 0 : (System.currentTimeMillis() - downloadStartTime), null, size, url);
                new StringBuilder("vast:download complete, file is exist :").append(fileExist).append(" the videoUrl = ").append(url);
                notifyLoadSuccess(false);
            }

            @Override
            public void onFailed(InternalAdError error, long size) {
                new StringBuilder("vast:download video file fail\uff1a").append(error);
                currentEvent = Event.DOWNLOAD_FAIL;
                doVideoReport(Event.DOWNLOAD_FAIL, System.currentTimeMillis() - downloadStartTime, error, size, videoUrl);
                // Not being on Wi-Fi ends the load with 129. A size-limit error abandons the ad
                // and deletes its cached model before trying the next candidate; other errors just
                // try the next one.
                if (InternalAdError.NOT_WIFI_ERROR.equals(error)) {
                    notifyLoadFailed(true, 129);
                    return;
                }

                if (InternalAdError.NETWORK_MAX_SIZE_ERROR.equals(error)) {
                    if (null != model && null != model.getAd()) {
                        AdStatusReporter.report(posId, model.getAd(), AdStatus.ABANDON);
                    }
                    new StringBuilder("vast:model is invalid, the key =").append(WindowUtils.toKey(model.getVastTag()));
                    removeCachedModel();
                }

                tryNextAd();
            }
        });
        TaskExecutor.execute(task);
    }

    private void notifyLoadSuccess(boolean cancel) {
        // Success always passes true for cancel to dispatchLoadResult, so loading is cleared. Here
        // cancel only decides whether the report carries zero elapsed time or the time since
        // loadStartTime.
        dispatchLoadResult(true, true, 0);
        doVideoReport(Event.CALLBACK_SUCCESS, cancel ? 0 : System.currentTimeMillis() - loadStartTime, null, 0, null);
    }

    final void notifyLoadFailed(boolean cancel, int error) {
        dispatchLoadResult(cancel, false, error);
        // The numeric code is carried as the message of UNKNOWN_ERROR in the failure report.
        doVideoReport(Event.CALLBACK_FAILED, System.currentTimeMillis() - loadStartTime, InternalAdError.UNKNOWN_ERROR.withMessage(String.valueOf(error)), 0,
                null);
    }

    private void dispatchLoadResult(boolean cancel, final boolean success, final int error) {
        if (cancel) {
            loading = false;
        }
        if (listener != null) {
            // Listener callbacks are posted to the UI thread; with no listener set, the result
            // only reaches the report.
            MainThread.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        listener.onLoadSuccess();
                    } else {
                        listener.onLoadError(error);
                    }
                }
            });
        }
    }

    public VastView createVastView(VastVideoProgressListener listener) {
        // The cached model is deleted once a view is built, so a later load cannot reuse it from
        // disk. When canShow() fails, null is returned after a diagnostic report.
        if (canShow()) {
            removeCachedModel();
            doVideoReport(Event.CREATE_VIEW_SUCCESS);
            return new VastView(mContext, model, listener);
        } else {
            String adExpire = "Ad Expired = " + hasValidModel();
            String fileExist = "File Exist =" + isMediaFileValid(mContext);
            String networkAvail = "Network Available =" + NetworkUtils.isNetworkAvailable(mContext);
            // The three strings are joined with no separator, for example "Ad Expired = trueFile
            // Exist =falseNetwork Available =true".
            doVideoReport(Event.CREATE_VIEW_FAIL, 0, InternalAdError.UNKNOWN_ERROR.withMessage(adExpire + fileExist + networkAvail));
        }
        return null;
    }

    protected final void removeCachedModel() {
        if (null != model) {
            // Matches the key built from the vast tag and posId when the model was cached.
            String cacheKey = model.getVastTag() + posId;
            new StringBuilder("vast:remove model,the key = ").append(WindowUtils.toKey(cacheKey));
            DiskCache.remove(cacheKey);
        }
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Showing needs a valid model, cached media and a network connection. Every call also moves
     * currentEvent from DOWNLOAD_SUCCESS to AD_EXPIRED, even when it returns true.
     */
    public boolean canShow() {
        boolean modelValid = hasValidModel();
        boolean fileExist = isMediaFileValid(mContext);
        boolean networkAvailable = NetworkUtils.isNetworkAvailable(mContext);
        new StringBuilder("vast:create view, model valid:").append(modelValid).append(", media file exist:").append(fileExist).append(",network available:")
                .append(networkAvailable);

        if (currentEvent == Event.DOWNLOAD_SUCCESS) {
            currentEvent = Event.AD_EXPIRED;
        }

        return modelValid && fileExist && networkAvailable;
    }

    public void doVideoReport(Event event) {
        doVideoReport(event, 0, null, 0, null);
    }

    public void doVideoReport(Event event, long elapsed, InternalAdError error) {
        doVideoReport(event, elapsed, error, 0, null);
    }

    public void doVideoReport(Event event, long elapsed, InternalAdError error, long fileSize, String vastMediaUrl) {
        // Both keys are always present; video_url may be null, and video_length is "0" unless a
        // size is passed.
        Map<String, String> ext = new HashMap<String, String>();
        ext.put("video_length", String.valueOf(fileSize));
        ext.put("video_url", vastMediaUrl);
        UsSdk.doVideoReport(event, posId, "vav", elapsed, error, ext);
    }

    /**
     * Both callbacks run on the UI thread through dispatchLoadResult; onLoadError receives the
     * numeric code that was passed to notifyLoadFailed.
     */
    public static interface VastVideoListener {
        public void onLoadSuccess();

        public void onLoadError(int error);
    }

    public Event getCurrentEvent() {
        return currentEvent;
    }
}
