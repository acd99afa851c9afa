/*
 * Loads one brand screen-card ad for a placement and turns it into a ready card view. load()
 * checks the context, placement, OS level and network, then requestAd() pushes the
 * forbidden-format flags and the shared load count into the PicksAdManager for this placement and
 * asks it for an ad. The returned AdInfo goes to onRawAdLoaded, which loads its material on the
 * main thread and builds a view class chosen by show type. Success or failure reaches the
 * ScreenCardListener on the UI thread, and every outcome is also reported through doReport.
 * Callers then take the view with createScreenCardView and call onDestroy when done.
 */
package com.us.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.us.imp.BaseAdController;
import com.us.imp.BrandImageCardView;
import com.us.imp.BrandScreenCardVideoView;
import com.us.imp.MaterialLoader;
import com.us.imp.PicksAdManager;
import com.us.imp.VastModel;
import com.us.imp.VerticalScreenCardView;
import com.us.imp.WindowUtils;
import com.us.imp.cache.DiskCache;
import com.us.imp.internal.AdLoader;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.MainThread;
import com.us.utils.NetworkUtils;
import com.us.utils.TaskExecutor;

import java.util.HashMap;
import java.util.Map;

public class BrandScreenCardAd implements BaseAdController.AdListener2 {
    /**
     * Set only when a view binds successfully and stays null until then, so createScreenCardView
     * and canShow depend on it.
     */
    BrandScreenCardView cardView;
    protected Context mContext;
    protected String posId;
    protected AdInfo rawAd;
    private ScreenCardListener listener;
    /**
     * Set by load and loadCommonAd; the durations in the success and failure reports are measured
     * from it.
     */
    long loadStartTime;
    /**
     * Static, so a value set through any instance applies to every later request from every
     * instance; the default is 20.
     */
    private static int loadNum = 20;
    /**
     * Makes load single-use: once set, any further load call fails with code 120 instead of
     * requesting again.
     */
    private boolean requested = false;
    private boolean verticalVideoForbidden = false;
    private boolean horizontalVideoForbidden = false;
    private boolean verticalImageForbidden = false;
    private boolean horizontalImageForbidden = false;
    private boolean videoOnlyWifi = true;

    public BrandScreenCardAd(Context context, String posId) {
        mContext = context;
        this.posId = posId;
        if (!DiskCache.initialized) {
            //异步初始化DiskCache，避免阻塞调用线程
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    DiskCache.initialize(mContext);
                }
            });
        }
    }

    public void setLoadNum(int num){
        // Values outside 1 to 30 are ignored, so setLoadNum(0) or setLoadNum(31) keeps the
        // previous count.
        if(num > 0 && num <= 30) {
            loadNum = num;
        }
    }

    public String getBrandAdId(){
        if(rawAd != null) {
            // Joins the package name and the AdInfo's hashCode, e.g. package "a.b" with hash 123
            // gives "a.b123"; before any ad is known it returns an empty string.
            return rawAd.getPkg() + rawAd.hashCode();
        }
        return "";
    }

    /**
     * The four forbidden flags are only copied into the manager inside requestAd, so they must be
     * set before load to affect a request.
     */
    public void setVerticalVideoCardForbidden(boolean forbidden){
        verticalVideoForbidden = forbidden;
    }

    public void setHorizontalVideoCardForbidden(boolean forbidden){
        horizontalVideoForbidden = forbidden;
    }

    public void setVerticalImageCardForbidden(boolean forbidden){
        verticalImageForbidden = forbidden;
    }

    public void setHorizontalImageCardForbidden(boolean horizontalImageForbidden) {
        this.horizontalImageForbidden = horizontalImageForbidden;
    }

    public void setListener(ScreenCardListener listener) {
        this.listener = listener;
    }

    public void setVideoOnlyWifi(boolean flag) {
        this.videoOnlyWifi = flag;
    }

    public boolean getVideoOnlyWifi() {
        return this.videoOnlyWifi;
    }

    public void load() {
        // The start time is taken and LOAD_TOTAL is reported before validation, so a rejected load
        // still counts as an attempt and its failure report carries a duration.
        loadStartTime = System.currentTimeMillis();
        doReport(Const.Event.LOAD_TOTAL);
        // canLoad has already notified the listener and reported the failure, so returning is
        // enough here.
        if (!canLoad()) {
            return;
        }
        if (!requested) {
            requestAd();
        } else {
            onLoadFailed2(120);
        }
        requested = true;
    }

    private boolean canLoad() {
        // Checks run in order: missing context or empty placement gives 138, an OS level at or
        // below Ice Cream Sandwich gives 130, then no network; the first failing check decides the
        // code.
        if (mContext == null || TextUtils.isEmpty(posId)) {
            onLoadFailed2(138);
            return false;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            onLoadFailed2(130);
            return false;
        }
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            onLoadFailed2(AdLoader.ERROR_NO_NETWORK);
            return false;
        }
        return true;

    }

    protected final void requestAd() {
        // The flags and the static load count are pushed into the manager on every call, including
        // the retry started from onAdLoadFailed.
        PicksAdManager manager = PicksAdManager.getInstance(mContext, posId);
        manager.setVerticalVideoCardForbidden(verticalVideoForbidden);
        manager.setHorizontalVideoCardForbidden(horizontalVideoForbidden);
        manager.setVerticalImageCardForbidden(verticalImageForbidden);
        manager.setHorizontalImageCardForbidden(horizontalImageForbidden);

        PicksAdManager.setLoadNum(loadNum);
        // A loaded AdInfo continues to onRawAdLoaded, while an error code goes straight to
        // onLoadFailed2.
        manager.loadAd(new BaseAdController.AdListener2() {
            @Override
            public void onLoaded(final AdInfo rawAdInfo) {
                onRawAdLoaded(rawAdInfo);
            }

            @Override
            public void onFailed(int errorCode) {
                onLoadFailed2(errorCode);

            }
        });
    }

    protected final void onRawAdLoaded(final AdInfo rawAdInfo) {
        // rawAd is stored before the material loads, so doReport and onDestroy refer to this ad
        // even if building the view fails.
        rawAd = rawAdInfo;
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                sb.append("brand:to load ad:pkg").append(rawAdInfo.getPkg());
                // Material loading starts on the main thread, and the view classes are constructed
                // inside its callback.
                MaterialLoader.loadMaterialInternal(mContext, BrandScreenCardAd.this, rawAdInfo, new BaseAdController.AdListener2() {
                    @Override
                    public void onSuccess(HashMap<String, String> extra, VastModel vastModel) {
                        BrandScreenCardView tempCardView = null;
                        if (mContext != null && rawAdInfo != null && extra != null) {
                            // 按展示类型创建对应的卡片视图
                            switch (rawAdInfo.getAppShowType()) {
                                case 4009: {
                                    VerticalScreenCardView verticalImageCardView = new VerticalScreenCardView(mContext, false, 0.5625F);
                                    tempCardView = verticalImageCardView.bindImageAd(rawAdInfo, extra, BrandScreenCardAd.this) ? verticalImageCardView : null;
                                    break;
                                }
                                case 4010: {
                                    BrandImageCardView brandImageCardView = new BrandImageCardView(mContext);
                                    tempCardView = brandImageCardView.bindAd(rawAdInfo, extra, BrandScreenCardAd.this) ? brandImageCardView : null;
                                    break;
                                }
                                case 50012: {
                                    VerticalScreenCardView verticalVideoCardView = new VerticalScreenCardView(mContext, true, 0.5625F);
                                    tempCardView = verticalVideoCardView.bindVideoAd(rawAdInfo, extra, vastModel, BrandScreenCardAd.this) ? verticalVideoCardView : null;
                                    break;
                                }
                                case 50013: {
                                    BrandScreenCardVideoView horizontalCardView = new BrandScreenCardVideoView(mContext);
                                    tempCardView = horizontalCardView.bindAd(rawAdInfo, extra, vastModel, BrandScreenCardAd.this, 1.7777778F) ? horizontalCardView : null;
                                    break;
                                }
                                case 70017: {
                                    VerticalScreenCardView verticalView = new VerticalScreenCardView(mContext, true, 0.6666667F);
                                    tempCardView = verticalView.bindVideoAd(rawAdInfo, extra, vastModel, BrandScreenCardAd.this) ? verticalView : null;
                                    break;
                                }
                                case 70018: {
                                    BrandScreenCardVideoView hImageCardView = new BrandScreenCardVideoView(mContext);
                                    tempCardView = hImageCardView.bindAd(rawAdInfo, extra, vastModel, BrandScreenCardAd.this, 1.2F) ? hImageCardView : null;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        // The view is stored before the listener is notified, so onLoadSuccess can
                        // call createScreenCardView right away.
                        if (tempCardView != null) {
                            cardView = tempCardView;
                            notifyListener(true, 0);
                            doReport(Const.Event.CALLBACK_SUCCESS, System.currentTimeMillis() - loadStartTime, null);
                        } else {
                            onAdLoadFailed(147);
                        }
                    }

                    @Override
                    public void onFailed(InternalAdError error) {
                        StringBuilder b = new StringBuilder();
                        b.append("onFailed:load material,error:");
                        b.append(error.getErrorMessage());
                        // Material errors take the same path as a failed bind, using the error's
                        // own code.
                        onAdLoadFailed(error.getErrorCode());
                    }

                    private void onAdLoadFailed(int errorCode) {
                        // On WiFi the failure never reaches the listener here: the ad is reported,
                        // removed from its placement's manager and a fresh requestAd starts. Off
                        // WiFi the code goes to the listener.
                        if(NetworkUtils.isWifiConnected(mContext)){
                            //WiFi下素材加载失败：丢弃该广告并重新请求
                            AdStatusReporter.reportResult(rawAdInfo.getPosid(), rawAdInfo, null);
                            PicksAdManager.getInstance(mContext, rawAdInfo.getPosid()).removeAd(rawAdInfo);
                            requestAd();
                        }else {
                            onLoadFailed2(errorCode);
                        }
                    }
                });
            }
        });
    }

    protected final void onLoadFailed2(int errorCode) {
        // The listener gets the raw code, while the report wraps it as the message of
        // InternalAdError.UNKNOWN_ERROR, e.g. code 147 becomes the message "147".
        notifyListener(false, errorCode);
        doReport(Const.Event.CALLBACK_FAILED, System.currentTimeMillis() - loadStartTime, InternalAdError.UNKNOWN_ERROR.withMessage(String.valueOf(errorCode)));
    }

    private void notifyListener(final boolean success,
                                final int errorCode) {
        // With no listener set, results are still reported but no callback runs; a listener set
        // later does not receive earlier outcomes.
        if (listener != null) {
            MainThread.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success)
                        listener.onLoadSuccess();
                    else
                        listener.onLoadError(errorCode);
                }
            });
        }
    }

    public BrandScreenCardView createScreenCardView() {
        // Reports whether a view was ready, and returns null when loading has not succeeded yet.
        doReport(cardView == null ? Const.Event.CREATE_VIEW_FAIL : Const.Event.CREATE_VIEW_SUCCESS);
        return cardView;
    }

    public boolean canShow() {
        if (cardView != null) {
            // False until a view has bound; after that the view itself decides.
            return cardView.canShow();
        }
        return false;
    }

    public void doReport(Const.Event what) {
        // The shorter overloads fill in zero duration, no error, zero video length and a null
        // video URL.
        doReport(what, 0L, null);
    }

    public void doReport(Const.Event what, long duration, InternalAdError error) {
        doReport(what, duration, error, 0, null);
    }

    public void doReport(Const.Event what, long duration, InternalAdError error, long videoLength, String videoUrl) {
        Map<String, String> extraParams = new HashMap<String, String>();
        // Both extra keys are always present, and video_url may be null.
        extraParams.put("video_length", String.valueOf(videoLength));
        extraParams.put("video_url", videoUrl);
        // Each event is sent twice: to WindowUtils with the ad and the error code, and to UsSdk
        // with the "vav" tag and the full error.
        WindowUtils.reportEvent(what, rawAd, posId, error != null ? error.getErrorCode() : 0, duration, extraParams);
        UsSdk.doScreenCardReport(what, posId, "vav", duration, error, extraParams);
    }

    public void onDestroy() {
        // Releases the ad in its placement's manager through unlockAd, then lets the view clean
        // up; either step is skipped when there is nothing to release.
        if (rawAd != null) {
            PicksAdManager.getInstance(mContext, rawAd.getPosid()).unlockAd(rawAd);
        }
        if (cardView != null) {
            cardView.onDestroy();
        }
    }

    /**
     * Callbacks arrive on the UI thread through notifyListener.
     */
    public static interface ScreenCardListener {
        /**
         * 大屏卡片准备好时的回调
         */
        public void onLoadSuccess();


        /**
         * 大屏卡片加载失败
         *
         * @param errorCode 错误码
         */
        public void onLoadError(final int errorCode);
    }


    /**
     * Together with loadCommonAd this skips the request and feeds a caller-supplied AdInfo
     * straight into material loading.
     */
    public void setCommonRawAd(AdInfo rawAdInfo) {
        this.rawAd = rawAdInfo;
    }

    /**
     * Unlike load, this neither reports LOAD_TOTAL nor checks requested. setCommonRawAd must have
     * supplied a non-null ad first, because onRawAdLoaded reads its package.
     */
    public void loadCommonAd() {
        loadStartTime = System.currentTimeMillis();
        if (!canLoad()) {
            return;
        }
        requested = true;
        onRawAdLoaded(rawAd);
    }
}
