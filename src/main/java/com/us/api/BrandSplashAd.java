/*
 * Loads brand splash ads for one placement and gives the caller either a ready view or a count of
 * preloaded ads. A call to load or preload checks the SDK level and parameters. Then doLoad asks
 * an AdLoader for candidate ads, and filterAdList drops those that fail frequency caps or format
 * rules. loadNextMaterial then downloads material for the remaining ads one at a time until one
 * succeeds or the preload quota is met. The loadState field blocks overlapping loads, loadMode
 * picks which listener receives the outcome, and each outcome is posted to the main thread and
 * reported through doReport.
 */
package com.us.api;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.us.imp.AdListeners.AdListener2;
import com.us.imp.BrandSplashBaseView;
import com.us.imp.BrandSplashImageView;
import com.us.imp.BrandSplashVideoView;
import com.us.imp.BrandSplashVideoView2;
import com.us.imp.BrandSplashMaterialLoader;
import com.us.imp.StatusCodes;
import com.us.imp.VastModel;
import com.us.imp.WindowUtils;
import com.us.imp.cache.DiskCache;
import com.us.imp.internal.AdLoader;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.MainThread;
import com.us.utils.NetworkUtils;
import com.us.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BrandSplashAd {

    static final String TAG = "BrandSplashAd";
    private Runnable timeoutTask;
    Context mContext;
    private String posId;
    /**
     * Set when doLoad starts the ad request. The load times in the request callbacks subtract it,
     * so a request that takes 350 ms reports 350.
     */
    private long adRequestStartTime;
    /**
     * Shared by all instances and passed unchanged to AdLoader.setTimeout for each request; no
     * setter in this class changes it.
     */
    private static int adTimeout = 20;
    private boolean isLoading = false;
    /**
     * Start of the latest load call. notifyLoadFailed in LOAD mode and notifyLoadSuccess measure
     * durations from it.
     */
    long loadStartTime;
    /**
     * Start of the latest preload call, used for the durations of the preload success and failure
     * reports.
     */
    long preloadStartTime;

    /**
     * loadedAdCount counts material successes and is compared with preloadCount to decide when a
     * preload may report success. With preloadCount 2 and three candidates, two successes end the
     * preload and the third is never fetched.
     */
    int loadedAdCount = 0, preloadCount = 2;

    /**
     * Receives display events passed on by the wrapper listener built in loadNextMaterial; destroy
     * clears it.
     */
    BrandSplashAdListener listener;
    /**
     * Receives load results. notifyLoadSuccess reads this field again on the UI thread, so a
     * success posted before destroy is not delivered.
     */
    BrandSplashAdLoadListener loadListener;
    BrandSplashAdPreloadListener preloadListener;
    /**
     * When building the ad view, loadNextMaterial uses this in place of mContext; destroy clears
     * it.
     */
    Activity activity;

    /**
     * Countdown length in seconds given to image ads. setAdShowTime keeps it positive.
     */
    private int adShowTime = 5;
    /**
     * Exposed through getImageOnlyWifi and getVideoOnlyWifi; this class does not read these flags
     * itself.
     */
    private boolean imageOnlyWifi = false;
    private boolean videoOnlyWifi = true;

    private boolean fullscreen = true;
    /**
     * Fallback daily show cap, used by isAdFrequencyLimited when the stored frequency for the
     * placement is zero or negative. A value of 0 here also means no cap.
     */
    private int maxShowNumber = 0;
    /**
     * Fallback daily skip cap, used the same way as maxShowNumber when the stored skip frequency
     * is not positive.
     */
    private int skipMaxNumber = 0;

    /**
     * Set by load or preload before doLoad runs. It decides which listener and which report events
     * notifyLoadFailed uses, and how material results are handled.
     */
    LoadMode loadMode = LoadMode.LOAD;

    /**
     * Failure contract shared by both result listeners, which lets notifyLoadFailed treat them
     * alike. It is always called on the UI thread.
     */
    public interface ErrorCallback {
        /**
         * 广告加载失败
         *
         * @param errorCode 错误码
         */
        void onFailed(int errorCode);

    }

    /**
     * Result listener for load. onLoadSuccess is posted to the UI thread with the first ad whose
     * view could be built.
     */
    public interface BrandSplashAdLoadListener extends ErrorCallback {
        /**
         * 广告加载成功
         *
         * @param adView 加载完成可展示的广告对象，传递给SDK调用方，用于展示到应用界面。
         * @param adType 广告的展示类型（appShowType）
         */
        void onLoadSuccess(View adView, int adType);
    }

    /**
     * Result listener for preload. It receives loadedAdCount once the quota is met, or once the
     * candidates run out with at least one success.
     */
    public interface BrandSplashAdPreloadListener extends ErrorCallback {
        /**
         * 广告预加载成功
         *
         * @param adCount 预加载成功的广告数量
         */
        void onLoadSuccess(int adCount);
    }

    /**
     * Display events of a shown ad. loadNextMaterial wraps the caller's listener so each event is
     * reported before it is passed on.
     */
    public interface BrandSplashAdListener {

        void onImpression();

        void onLearnMore();

        void onFinished();

        void onSkip();
    }

    /**
     * The declared values rank the stages. doLoad compares mValue rather than identity, so
     * inserting a stage changes which states allow a new load.
     */
    enum LoadState {
        IDLE(0), LOADING_AD(1), AD_LOADED(2), LOADING_MATERIAL(3), MATERIAL_LOADED(4), READY(5), ERROR(6);

        private int mValue;

        LoadState(int value) {
            mValue = value;
        }
    }

    /**
     * Starts at IDLE and moves through LOADING_AD, AD_LOADED and LOADING_MATERIAL. It ends at
     * MATERIAL_LOADED for load, READY for preload, or ERROR.
     */
    LoadState loadState = LoadState.IDLE;

    /**
     * 带参数的构造方法
     *
     * @param context
     * @param posId   广告位id
     * @param listener
     */
    public BrandSplashAd(Context context, String posId, BrandSplashAdListener listener) {
        // Stores the placement and the display listener. The activity and the result listeners
        // come later, from setActivity, load or preload.
        mContext = context;
        this.posId = posId;
        this.listener = listener;
        // 设置缓存过期时间 1小时
        AdConfigStore.setDefaultExpireTime(posId, 1l * 60 * 60);
        // Initialization runs on the executor rather than the calling thread, and is skipped once
        // DiskCache reports it done.
        if (!DiskCache.initialized) {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    DiskCache.initialize(mContext);
                }
            });
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return this.activity;
    }

    /**
     * 加载广告，包含对广告的load和素材下载等操作，结果通过loadListener回调。
     */
    public void load(Activity activity, BrandSplashAdLoadListener loadListener) {
        // API14及以上才支持
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            notifyLoadFailed(130);
            return;
        }

        // The activity passed here replaces any earlier setActivity value and becomes the
        // preferred context for the ad view.
        this.activity = activity;
        this.loadMode = LoadMode.LOAD;
        this.loadListener = loadListener;
        // Taken before the parameter and network checks, so failure reports from those checks
        // still carry a duration.
        loadStartTime = System.currentTimeMillis();
        // Reported before validation, so each call counts as a load attempt even if it fails right
        // after.
        doReport(Const.Event.BS_LOAD, 0, 0);
        // On failure isLoadParamsValid has already notified the listener, so nothing more is
        // needed here.
        if (isLoadParamsValid()) {
            doLoad();
        }
    }

    /**
     * 预加载广告
     * <p> 注意：调用该API前，可先调用setPreloadCount(int count)方法设置需要预加载的广告的数量，默认为2。
     *
     * @param preloadListener 加载结果回调监听器
     */
    public void preload(BrandSplashAdPreloadListener preloadListener) {
        // API14及以上才支持
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            notifyLoadFailed(130);
            return;
        }
        // In this mode no view is built; loadNextMaterial only fetches material and counts the
        // successes.
        this.loadMode = LoadMode.PRELOAD;
        this.preloadListener = preloadListener;
        preloadStartTime = System.currentTimeMillis();
        doReport(Const.Event.BS_PRELOAD, 0, 0);
        if (isLoadParamsValid()) {
            doLoad();
        }
    }

    /**
     * adInfo is set only after a LOAD has produced a view, so on a fresh instance this stays false
     * after preloads alone. It also needs a network and an ad under today's caps.
     */
    public boolean canShow() {
        return adInfo != null && adInfo.isAvailAble() && NetworkUtils.isNetworkAvailable(mContext)
                && !isAdFrequencyLimited(adInfo);
    }

    /**
     * The ad whose view was last handed out by a successful load. doReport attaches it to every
     * report, so earlier reports carry no ad.
     */
    AdInfo adInfo;

    /**
     * 设置预加载广告数量
     *
     * @param preloadCount 需要预加载的广告的数量
     */
    public void setPreloadCount(int preloadCount) {
        // Negative counts are ignored. Zero is accepted, and then the first material success ends
        // the preload, because a loadedAdCount of 1 is already at least 0.
        if (preloadCount >= 0)
            this.preloadCount = preloadCount;
    }

    /**
     * Passed only to the view from the latest successful load; does nothing before such a view
     * exists.
     */
    public void onPause() {
        if (null != adView) {
            adView.onPause();
        }
    }

    public void onResume() {
        if (null != adView) {
            adView.onResume();
        }
    }

    /**
     * Fails with 138 through notifyLoadFailed when posId is empty or the context is missing, so
     * callers only need to check the return value.
     */
    private boolean isLoadParamsValid() {
        if (TextUtils.isEmpty(posId) || mContext == null) {
            notifyLoadFailed(138);
            return false;
        }
        return true;
    }

    private void doLoad() {
        // The network is checked before the state, so an offline call never moves loadState away
        // from its current value.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            notifyLoadFailed(AdLoader.ERROR_NO_NETWORK);
            return;
        }

        // A load may start only when none is running: the state is IDLE or one an ended load left
        // (MATERIAL_LOADED, READY or ERROR).
        if (LoadState.IDLE != null && (loadState.mValue <= LoadState.IDLE.mValue
                || loadState.mValue >= LoadState.MATERIAL_LOADED.mValue)) {
            loadState = LoadState.LOADING_AD;
        } else {
            notifyLoadFailed(120);
            return;
        }
        // The request timer starts only after the state check, so a rejected call does not change
        // the timing of the running request.
        adRequestStartTime = System.currentTimeMillis();
        doReport(Const.Event.LOAD_PICKS_AD_START, 0, 0);

        // Each load builds a fresh loader for the placement. prepareRequest is called before the
        // timeout and preload flag are set, and load comes last.
        AdLoader adLoader = new AdLoader(posId);
        adLoader.prepareRequest();
        adLoader.setTimeout(adTimeout);

        // Only preload sets this flag; LOAD requests leave it at the loader's default.
        if(loadMode == LoadMode.PRELOAD) {
            adLoader.setPreload(true);
        }

        adLoader.setAdListener(new AdListener2() {
            @Override
            public void onAdLoaded(AdStatusReporter asInfo) {
                // The copy lets filterAdList remove entries without touching the reporter's own
                // list.
                loadState = LoadState.AD_LOADED;
                List<AdInfo> ads = new ArrayList<>(asInfo.getAds());
                // An empty answer ends the request with 125 before any success is reported.
                if (ads.isEmpty()) {
                    loadState = LoadState.ERROR;
                    notifyLoadFailed(125);
                    return;
                }
                long adLoadTime = System.currentTimeMillis() - adRequestStartTime;
                doReport(Const.Event.LOAD_PICKS_AD_SUCCESS, 0, adLoadTime);

                // Filtering comes after the success report, so that report reflects what the
                // server returned. If every ad is dropped, the request still ends as a failure:
                // 146 is reported and 121 is passed to the listener.
                ads = filterAdList(ads);
                if (ads.isEmpty()) {
                    doReport(Const.Event.LOAD_PICKS_AD_FAIL, 146,
                            System.currentTimeMillis() - adRequestStartTime);
                    loadState = LoadState.ERROR;
                    notifyLoadFailed(121);
                    return;
                }

                // Material is tried in server order, one ad at a time, starting with the first ad
                // that passed filtering.
                loadNextMaterial(ads);
            }

            @Override
            public void onFailed(AdStatusReporter result) {
                // The loader's error code is passed on unchanged, both as the report code and as
                // the listener code.
                long adLoadTime = System.currentTimeMillis() - adRequestStartTime;
                doReport(Const.Event.LOAD_PICKS_AD_FAIL, result.getErrorCode(), adLoadTime);
                loadState = LoadState.ERROR;
                notifyLoadFailed(result.getErrorCode());
            }
        });
        adLoader.load();
    }

    /**
     * Removes invalid ads in place through the iterator, which avoids a
     * ConcurrentModificationException, and returns the same list. Each dropped ad is reported as
     * abandoned.
     */
    private List<AdInfo> filterAdList(List<AdInfo> loadedAds) {
        for (Iterator<AdInfo> iter = loadedAds.iterator(); iter.hasNext(); ) {
            AdInfo ad = iter.next();
            boolean valid = checkAdIsValid(ad);
            if (!valid) {
                // 丢弃受频次限制或样式不合格的广告
                abandonAd(ad);

                iter.remove();
            }
        }
        return loadedAds;
    }

    /**
     * Frequency caps are checked first, so a capped ad is reported as frequency-limited whatever
     * its format. Otherwise the show type must be 50012, 70017, 4011 or 4009 and must carry the
     * content that type needs: HTML for the first three, an image URL for 4009. It must also not
     * be disabled by its forbidden flag; any other show type is rejected.
     */
    private boolean checkAdIsValid(AdInfo adInfo) {
        if (adInfo == null) {
            return false;
        }
        if (isAdFrequencyLimited(adInfo)) {
            // doReport attaches the adInfo field, not the ad being checked here.
            doReport(Const.Event.BS_LIMITE_FREQUENCY, 0, 0);
            return false;
        }
        boolean validAppShowType = false;
        switch (adInfo.getAppShowType()) {
            case 50012:
            case 70017:
                if (!TextUtils.isEmpty(adInfo.getHtml()) && !videoAdForbidden)
                    validAppShowType = true;
                break;
            case 4011:
                if (!TextUtils.isEmpty(adInfo.getHtml()) && !imageVideoForbidden)
                    validAppShowType = true;
                break;
            case 4009:
                if (!TextUtils.isEmpty(adInfo.getImageUrl()) && !imageAdForbidden)
                    validAppShowType = true;
                break;
            default:
                break;
        }
        return validAppShowType;
    }

    /**
     * Reporting runs asynchronously so that filtering and material callbacks are not held up. The
     * ad is reported under its own posid.
     */
    private void abandonAd(final AdInfo ad) {
        TaskExecutor.executeAsync(new Runnable() {
            @Override
            public void run() {
                AdStatusReporter.report(ad.getPosid(), ad, AdStatus.ABANDON);
            }
        });
    }

    /**
     * 设置广告每天在同一用户面前的最大展示次数。
     *
     * @param maxShowNumber 最大展示次数
     */
    public void setMaxShowNumber(int maxShowNumber) {
        // Zero or less means no local cap. It is used only when the stored frequency for the
        // placement is not positive.
        this.maxShowNumber = maxShowNumber;
    }

    /**
     * 设置广告每天在同一用户面前的最大可跳过次数。
     *
     * @param skipMaxNumber 最大可跳过次数
     */
    public void setSkipMaxNumber(int skipMaxNumber) {
        this.skipMaxNumber = skipMaxNumber;
    }

    /**
     * Both caps apply only to ads whose resource type is 80; any other type is never limited, and
     * a stored frequency above zero wins over the local setter. Example: stored show frequency 0,
     * maxShowNumber 3 and shownCount 3 give limited. With maxShowNumber 0, no show cap applies.
     */
    private boolean isAdFrequencyLimited(AdInfo adInfo) {
        // -----------曝光次数限制----------------
        int shownCount =
                AdConfigStore.getShownCountToday(posId, adInfo.getAppId(), System.currentTimeMillis());
        int showFrequency = AdConfigStore.getShowFrequency(posId);
        if (showFrequency <= 0)
            showFrequency = maxShowNumber;
        // -----------跳过次数限制--------------
        int skipCount =
                AdConfigStore.getSkipClickCountToday(posId, adInfo.getAppId(), System.currentTimeMillis());
        int skipFrequency = AdConfigStore.getSkipFrequency(posId);
        if (skipFrequency <= 0)
            skipFrequency = skipMaxNumber;
        // The skip cap is tested before the show cap, and either one alone is enough to limit the
        // ad.
        if (adInfo.getResType() == 80 && skipFrequency > 0 && skipCount >= skipFrequency) {
            return true;
        }
        return adInfo.getResType() == 80 && showFrequency > 0 && shownCount >= showFrequency;
    }

    /**
     * 是否禁用单图展示
     *
     * @param forbidden true: 禁用； false：不禁用（默认）
     */
    public void setImageAdForbidden(boolean forbidden) {
        // Takes effect the next time loaded ads are filtered; ads already filtered are not
        // affected.
        imageAdForbidden = forbidden;
    }

    /**
     * 是否禁用视频展示
     *
     * @param forbidden true: 禁用； false：不禁用（默认）
     */
    public void setVideoAdForbidden(boolean forbidden) {
        videoAdForbidden = forbidden;
    }

    /**
     * 是否禁用图片视频展示
     *
     * @param forbidden true: 禁用； false：不禁用（默认）
     */
    public void setImageVideoForbidden(boolean forbidden) {
        imageVideoForbidden = forbidden;
    }

    /**
     * 仅在Wi-Fi下才加载图片，请在调用load前设置
     *
     * @param onlyWifi false：无Wi-Fi也能加载图片（默认） true:仅在Wi-Fi下才加载图片
     */
    public void setImageOnlyWifi(boolean onlyWifi) {
        imageOnlyWifi = onlyWifi;
    }

    public boolean getImageOnlyWifi() {
        return imageOnlyWifi;
    }

    /**
     * Read only by checkAdIsValid. All default to false, so every known format is allowed.
     */
    private boolean imageAdForbidden = false, videoAdForbidden = false, imageVideoForbidden = false;

    /**
     * 仅在Wi-Fi下才加载视频，请在调用load前设置
     *
     * @param onlyWifi false：无Wi-Fi也能加载视频 true:仅在Wi-Fi下才加载视频
     */
    public void setVideoOnlyWifi(boolean onlyWifi) {
        videoOnlyWifi = onlyWifi;
    }

    public boolean getVideoOnlyWifi() {
        return videoOnlyWifi;
    }

    /**
     * 设置开屏广告是否全屏展示
     *
     * @param fullcreen 默认为true
     */
    public void setFullscreen(boolean fullcreen) {
        // Only stored here and returned by getFullscreen; this class does not apply it itself.
        this.fullscreen = fullcreen;
    }

    public boolean getFullscreen() {
        return fullscreen;
    }

    /**
     * Picks the report event, the start time and the listener from loadMode, then posts the
     * callback to the UI thread. The listener is captured at this point, so a destroy after this
     * call does not stop the failure from being delivered.
     */
    private void notifyLoadFailed(int errorCode) {
        ErrorCallback callback = null;
        switch (loadMode) {
            case LOAD:
                doReport(Const.Event.BS_LOAD_FAIL, errorCode,
                        System.currentTimeMillis() - loadStartTime);
                callback = loadListener;
                break;
            case PRELOAD:
                doReport(Const.Event.BS_PRELOAD_FAIL, errorCode,
                        System.currentTimeMillis() - preloadStartTime);
                callback = preloadListener;
                break;
        }

        if (callback != null) {
            final ErrorCallback target = callback;
            MainThread.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (target != null)
                        target.onFailed(errorCode);
                }
            });
        }
    }

    public String getPosId() {
        return posId;
    }

    /**
     * 设置广告展示时间（秒），最小为一秒，默认为5秒
     *
     * @param showTime
     */
    public BrandSplashAd setAdShowTime(int showTime) {
        // Zero and negative values are ignored and the previous value is kept, 5 by default.
        if (showTime > 0) {
            this.adShowTime = showTime;
        }
        return this;
    }

    /**
     * Sends each event to two sinks with the current adInfo and blank video fields. One sink gets
     * the error code as an int, the other as a string.
     */
    public void doReport(Const.Event event, int errorCode, long duration) {
        String adErr = String.valueOf(errorCode);
        String type = "brand";
        Map<String, String> extraMap = new HashMap<>();
        extraMap.put("video_length", "");
        extraMap.put("video_url", "");
        WindowUtils.reportEvent(event, adInfo, posId, errorCode, duration, extraMap);
        UsSdk.doBrandSplashReport(event, posId, type, duration, adErr, extraMap);
    }

    /**
     * Like the method above, but fills video_length and video_url; the type stays "brand".
     */
    public void doReport(Const.Event event, int errorCode, long duration, long videoLength, String videoUrl) {
        String adErr = String.valueOf(errorCode);
        String type = "brand";
        Map<String, String> extraMap = new HashMap<>();
        extraMap.put("video_length", String.valueOf(videoLength));
        extraMap.put("video_url", videoUrl);
        WindowUtils.reportEvent(event, adInfo, posId, errorCode, duration, extraMap);
        UsSdk.doBrandSplashReport(event, posId, type, duration, adErr, extraMap);
    }

    /**
     * Like the method above, but the caller chooses the type instead of "brand".
     */
    public void doReport(Const.Event event, int errorCode, long duration, long videoLength, String videoUrl, String type) {
        String adErr = String.valueOf(errorCode);
        Map<String, String> extraMap = new HashMap<>();
        extraMap.put("video_length", String.valueOf(videoLength));
        extraMap.put("video_url", videoUrl);
        WindowUtils.reportEvent(event, adInfo, posId, errorCode, duration, extraMap);
        UsSdk.doBrandSplashReport(event, posId, type, duration, adErr, extraMap);
    }

    /**
     * 获取设置的广告展示时间，默认5秒
     */
    public int getAdShowTime() {
        return adShowTime;
    }

    /**
     * Clears every listener and destroys the current view; loadState and the counters are left as
     * they are.
     */
    public void destroy() {
        if (timeoutTask != null)
            timeoutTask = null;
        listener = null;
        loadListener = null;
        preloadListener = null;

        if (adView != null) {
            adView.destroy();
        }
        activity = null;
    }

    /**
     * The view built by the latest LOAD material success, or null when building it failed.
     * onPause, onResume and destroy act on it.
     */
    BrandSplashBaseView adView;

    /**
     * Takes the head of the list and downloads its material. Each callback either finishes or
     * calls this method again with the shorter list, so candidates are tried strictly one after
     * another. Example in LOAD mode: with ads A, B and C, if A's material fails and B's view
     * cannot be built, C is tried. If C then fails too, either 125 or C's error code is reported.
     */
    private void loadNextMaterial(final List<AdInfo> ads) {
        loadState = LoadState.LOADING_MATERIAL;
        if (ads == null || ads.isEmpty()) {
            loadState = LoadState.ERROR;
            notifyLoadFailed(125);
            return;
        }
        // All callbacks of this chain share the list, so removing the head is what moves the chain
        // forward.
        final AdInfo adInfo = ads.remove(0);
        BrandSplashMaterialLoader.loadMaterialInternal(this, mContext, adInfo,
                new AdListener2() {

                    @Override
                    public void onSuccess(HashMap<String, String> htmlResponse, VastModel vastModel) {
                        // Counted in both modes, though only the preload path reads it.
                        loadedAdCount++;

                        switch (loadMode) {
                            case PRELOAD:
                                // Preload stops when the list runs out or loadedAdCount reaches
                                // preloadCount.
                                if (ads.isEmpty()) {
                                    notifyPreloadSuccess();
                                } else {
                                    if (loadedAdCount >= preloadCount) {
                                        notifyPreloadSuccess();
                                    } else {
                                        loadNextMaterial(ads);
                                    }
                                }

                                break;
                            case LOAD:
                                // Wraps the caller's listener so each display event is reported
                                // first. The listener field is read at event time, so destroy
                                // stops the forwarding but not the reporting.
                                BrandSplashAdListener adListener = new BrandSplashAdListener() {
                                    @Override
                                    public void onImpression() {
                                        doReport(Const.Event.BS_IMPRESSION, StatusCodes.CODE_IMPRESSION, 0);

                                        if (listener != null)
                                            listener.onImpression();
                                    }

                                    @Override
                                    public void onSkip() {
                                        doReport(Const.Event.BS_SKIP, StatusCodes.CODE_SKIP, 0);

                                        if (listener != null)
                                            listener.onSkip();
                                    }

                                    @Override
                                    public void onLearnMore() {
                                        doReport(Const.Event.BS_LEARN_MORE, StatusCodes.CODE_CLICK_VIEW, 0);

                                        if (listener != null)
                                            listener.onLearnMore();
                                    }

                                    @Override
                                    public void onFinished() {
                                        doReport(Const.Event.BS_FINISHED, StatusCodes.CODE_END_IMPRESSION, 0);

                                        if (listener != null)
                                            listener.onFinished();
                                    }
                                };

                                // An activity is preferred for the view, with the stored context
                                // as the fallback.
                                Context context = mContext;
                                if (activity != null) {
                                    context = activity;
                                }

                                BrandSplashBaseView adView = null;
                                if (context != null && BrandSplashAd.this != null && adInfo != null
                                        && htmlResponse != null) {
                                    // The view type follows the same show types that
                                    // checkAdIsValid accepted. If bindAd or loadAd returns false,
                                    // the view is dropped and the next candidate is tried.
                                    switch (adInfo.getAppShowType()) {
                                        case 50012:
                                        case 70017:
                                            adView = new BrandSplashVideoView2(context);
                                            ((BrandSplashVideoView2) adView).setListener(adListener);
                                            if (!((BrandSplashVideoView2) adView).bindAd(BrandSplashAd.this,
                                                    getPosId(), adInfo, htmlResponse, vastModel))
                                                adView = null;
                                            break;
                                        case 4011:
                                            adView = new BrandSplashVideoView(context);
                                            ((BrandSplashVideoView) adView).setAdListener(adListener);
                                            if (!((BrandSplashVideoView) adView).loadAd(BrandSplashAd.this,
                                                    getPosId(), adInfo, htmlResponse, vastModel)) {
                                                adView = null;
                                            }
                                            break;
                                        case 4009: {
                                            adView = new BrandSplashImageView(context);
                                            ((BrandSplashImageView) adView).setAdListener(adListener);
                                            ((BrandSplashImageView) adView)
                                                    .setCountDownSeconds(BrandSplashAd.this.getAdShowTime());
                                            if (!((BrandSplashImageView) adView).loadAd(BrandSplashAd.this, getPosId(),
                                                    adInfo, htmlResponse))
                                                adView = null;
                                            break;
                                        }
                                    }
                                }

                                // Replaces any earlier view even when the new one is null, so
                                // onPause and onResume follow only the latest attempt.
                                BrandSplashAd.this.adView = adView;

                                if (adView == null) {
                                    if (ads.isEmpty()) {
                                        // 所有素材都加载失败了
                                        loadState = LoadState.ERROR;
                                        notifyLoadFailed(125);
                                    } else {
                                        // 继续加载后面素材
                                        loadNextMaterial(ads);
                                    }
                                } else {
                                    loadState = LoadState.MATERIAL_LOADED;
                                    // adInfo is set only here, so canShow and later reports refer
                                    // to the ad whose view was delivered.
                                    BrandSplashAd.this.adInfo = adInfo;
                                    // 素材加载成功
                                    notifyLoadSuccess(adView, adInfo.getAppShowType());
                                }

                                break;
                        }
                    }

                    @Override
                    public void onFailed(InternalAdError error) {
                        // A failed ad is reported as abandoned only while Wi-Fi is connected.
                        if (NetworkUtils.isWifiConnected(mContext)) {
                            abandonAd(adInfo);
                        }

                        switch (loadMode) {
                            case PRELOAD:
                                if (ads.isEmpty()) {
                                    // Preload still succeeds if at least one material loaded
                                    // earlier in the chain; otherwise the last error code is
                                    // passed on.
                                    if (loadedAdCount > 0) {
                                        notifyPreloadSuccess();
                                    } else {
                                        loadState = LoadState.ERROR;
                                        notifyLoadFailed(error.getErrorCode());
                                    }
                                } else {
                                    loadNextMaterial(ads);
                                }
                                break;
                            case LOAD:
                                // LOAD gives up only after the last candidate fails; errors from
                                // earlier candidates never reach the listener.
                                if (ads.isEmpty()) {
                                    loadState = LoadState.ERROR;
                                    notifyLoadFailed(error.getErrorCode());
                                } else {
                                    loadNextMaterial(ads);
                                }
                                break;
                        }
                    }
                });
    }

    /**
     * Does not change loadState itself; the caller sets MATERIAL_LOADED before calling it.
     */
    private void notifyLoadSuccess(final View adView, final int adType) {
        long duration = System.currentTimeMillis() - loadStartTime;

        doReport(Const.Event.BS_LOAD_SUCCESS, 0, duration);
        if (loadListener != null) {
            MainThread.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (loadListener != null)
                        loadListener.onLoadSuccess(adView, adType);
                }
            });
        }
    }

    /**
     * Marks READY so a later load or preload may start, then posts loadedAdCount. The count is
     * read on the UI thread, not when this method runs.
     */
    private void notifyPreloadSuccess() {
        long duration = System.currentTimeMillis() - preloadStartTime;
        loadState = LoadState.READY;
        doReport(Const.Event.BS_PRELOAD_SUCCESS, 0, duration);
        if (preloadListener != null) {
            MainThread.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (preloadListener != null)
                        preloadListener.onLoadSuccess(loadedAdCount);
                }
            });
        }
    }

    /**
     * Chosen by load or preload, and used throughout to pick the callbacks and report events.
     */
    enum LoadMode {
        LOAD,
        PRELOAD
    }
}
