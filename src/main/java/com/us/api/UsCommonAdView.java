/*
 * A RelativeLayout that requests a batch of ads for a placement through AdLoader and passes them
 * to CommonAdControllerCenter, which prepares a view for one ad at a time. In load mode,
 * loadNextAd takes ads from the front of the list; each preparation failure moves on to the next
 * ad, and the first prepared view replaces the layout's children. In preload mode, the whole list
 * goes to the controller's preLoadAds and the preload listener gets the result. Listener callbacks
 * are posted through MainThread.runOnUiThread, and the loading flag makes overlapping loadAd or
 * preLoad calls fail with 120.
 */
package com.us.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.us.imp.BaseAdController;
import com.us.imp.CommonAdControllerCenter;
import com.us.imp.internal.AdLoader;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.NetworkUtils;
import com.us.utils.MainThread;
import com.us.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

public class UsCommonAdView extends RelativeLayout {
    /**
     * Event types for notifyLoadResult. PRELOAD_SUCCESS and PRELOAD_FAILED share the values 1 and
     * 2 with LOADED and FAILED but are only passed to notifyPreloadResult.
     */
    public static final int CLICK = 5;
    public static final int FAILED = 2;
    public static final int LOADED = 1;
    public static final int PRELOAD_FAILED = 2;
    public static final int PRELOAD_SUCCESS = 1;
    public static final int SHOW = 4;
    public static final String TAG = "CommonAdView";
    public static final int WebViewReady = 3;
    /**
     * Ads not yet tried. Responses are appended and loadNextAd removes from the front, so ads left
     * over from an earlier response are tried first.
     */
    private List<AdInfo> adList;
    /**
     * Number of ads requested per load, 10 unless setAdNum changes it; it is sent to the loader on
     * each start.
     */
    private int adNum;
    /**
     * Created on the first load and reused afterwards, keeping the same response listener.
     */
    private AdLoader adLoader;
    private AdInfo currentAd;
    private CommonAdControllerCenter controller;
    String posId;
    private CommonPreLoadListener preLoadListener;
    private CommonLoadListener loadListener;
    private WebViewReadyListener webViewReadyListener;
    private com.us.imp.BaseAdController.AdListener2 responseListener;
    private boolean loading;
    /**
     * Decides whether responses and failures go to the preload path or the view-loading path.
     */
    private LoadMode loadMode;
    private Context mContext;

    enum LoadMode {
        LOAD, PRELOAD
    }

    public interface WebViewReadyListener {
        void onWebViewReady();
    }

    public interface CommonLoadListener {
        void onAdLoaded(UsCommonAdView adView);

        void onAdFailed(UsCommonAdView usCommonAdView, int errorCode);

        void onAdImpression();

        void onAdClicked();
    }

    public interface CommonPreLoadListener {
        void onAdPreLoaded(int value);

        void onAdPreloadFailed(int errorCode);
    }

    public UsCommonAdView(Context context) {
        this(context, null);
    }

    public UsCommonAdView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.adList = new ArrayList<AdInfo>();
        this.loading = false;
        this.adNum = 10;
        this.currentAd = null;
        this.loadMode = LoadMode.LOAD;
        this.mContext = context;
        this.controller = new CommonAdControllerCenter(this.mContext);
        // Handles the ad response and routes it by loadMode: a preload hands the whole list to the
        // controller, and a load starts preparing the first ad.
        this.responseListener = new BaseAdController.AdListener2() {
            @Override
            public void onAdLoaded(AdStatusReporter response) {
                if(response != null) {
                    UsCommonAdView.this.adList.addAll(response.getAds());
                    StringBuilder sb = new StringBuilder();
                    sb.append("CommonAd ad response load success:");
                    sb.append(UsCommonAdView.this.adList.size());
                    sb.append(" loadmode:");
                    sb.append(UsCommonAdView.this.loadMode);
                    // A non-null response with no ads fails like a null one, with 125.
                    if(UsCommonAdView.this.adList.size() > 0) {
                        switch(UsCommonAdView.this.loadMode) {
                            case PRELOAD: {
                                if(UsCommonAdView.this.adList != null && !UsCommonAdView.this.adList.isEmpty()) {
                                    // The controller's preload count is passed through unchanged
                                    // to onAdPreLoaded.
                                    UsCommonAdView.this.controller.setPreloadCallback(new BaseAdController.AdListener2() {
                                        @Override
                                        public void preloadListener(int value) {
                                            UsCommonAdView.this.notifyPreloadResult(PRELOAD_SUCCESS, 0, value);
                                        }
                                    });
                                    // Passes a copy, so the controller's changes to its list do
                                    // not touch adList.
                                    UsCommonAdView.this.controller.preLoadAds(new ArrayList<AdInfo>(UsCommonAdView.this.adList));
                                } else {
                                    UsCommonAdView.this.notifyPreloadResult(PRELOAD_FAILED, 125, 0);
                                }

                                break;
                            }
                            case LOAD: {
                                UsCommonAdView.this.loadNextAd();
                                break;
                            }
                        }
                    } else {
                        this.onFailed((AdStatusReporter) null);
                    }

                    return;
                }

                this.onFailed(response);
            }

            @Override
            public void onFailed(AdStatusReporter response) {
                UsCommonAdView.this.loading = false;
                // 125 is used when no response object is available, for example an empty response
                // rerouted from onAdLoaded.
                int error = 125;
                if(response != null) {
                    error = response.getErrorCode();
                    StringBuilder sb = new StringBuilder();
                    sb.append("CommonAd ad response load error:");
                    sb.append(error);
                    sb.append(" loadmode:");
                    sb.append(UsCommonAdView.this.loadMode);
                }

                switch(UsCommonAdView.this.loadMode) {
                    case PRELOAD: {
                        UsCommonAdView.this.notifyPreloadResult(PRELOAD_FAILED, error, 0);
                        break;
                    }
                    case LOAD: {
                        UsCommonAdView.this.notifyLoadResult(FAILED, null, error);
                        break;
                    }
                }
            }
        };
    }

    public boolean canShow() {
        if(this.controller != null) {
            return this.controller.canShow();
        }

        return false;
    }

    public String getPosId() {
        if(this.currentAd != null) {
            return this.currentAd.getPosid();
        }

        return "0";
    }

    public String getPkg() {
        if(this.currentAd != null) {
            return this.currentAd.getPkg();
        }

        return "";
    }

    /**
     * Skips the prerequisite checks, the loading guard and the network request, and uses the
     * caller's list directly, removing ads from it as they are tried. Unlike loadAd, it also
     * registers the web-view-ready listener. An empty list fails with 125.
     */
    public void loadAdFromList(ArrayList<AdInfo> ads) {
        this.loading = true;
        this.loadMode = LoadMode.LOAD;
        this.controller.setViewListener(new CommonAdControllerListener());
        this.controller.setWebViewListener(new CommonAdWebViewReadyListener());
        this.adList = ads;
        this.loadNextAd();
    }

    /**
     * Example: with three ads where the first two fail to prepare, onViewPrepareFailed calls this
     * twice more and the third ad's view is shown. If all three fail, the last controller error
     * code is reported, because the emptiness check happens in onViewPrepareFailed before this
     * method is reached.
     */
    private void loadNextAd() {
        if(this.adList != null && !this.adList.isEmpty()) {
            final AdInfo ad = this.adList.remove(0);
            this.currentAd = ad;
            // Reports the taken ad under the view's posId with a null status, in the background.
            TaskExecutor.execute(new Runnable() {
                public void run() {
                    AdStatusReporter.reportStatus(UsCommonAdView.this.posId, ad, null);
                }
            });
            this.controller.loadAd(ad);
            return;
        }

        this.loading = false;
        this.notifyLoadResult(FAILED, null, 125);
    }

    public String getAdChoiceUrl() {
        if(this.currentAd == null) {
            return null;
        }

        return this.currentAd.getAdChoiceUrl();
    }

    /**
     * Must be set before loading, or checkPrerequisites fails with 138; the value is also passed
     * to the controller as its placement id.
     */
    public void setPosId(String posId) {
        this.posId = posId;
        this.controller.setPlacementId(this.posId);
    }

    public void setAdNum(int num) {
        this.adNum = num;
    }

    /**
     * Checks network, API level and posId in that order, stopping at the first failure. Failures
     * go to the load listener, even when preLoad() called this method.
     */
    private boolean checkPrerequisites() {
        if(!NetworkUtils.isNetworkAvailable(this.mContext)) {
            this.notifyLoadResult(FAILED, null, AdLoader.ERROR_NO_NETWORK);
            return false;
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.notifyLoadResult(FAILED, null, 130);
            return false;
        }

        if(TextUtils.isEmpty(this.posId)) {
            this.notifyLoadResult(FAILED, null, 138);
            return false;
        }

        return true;
    }

    public void setCommonAdPreLoadListener(CommonPreLoadListener listener) {
        this.preLoadListener = listener;
    }

    public void setCommonAdLoadListener(CommonLoadListener listener) {
        this.loadListener = listener;
    }

    public void setWebViewReadyListener(WebViewReadyListener listener) {
        this.webViewReadyListener = listener;
    }

    public void loadAd() {
        if(!this.checkPrerequisites()) {
            return;
        }

        if(this.loading) {
            this.notifyLoadResult(FAILED, null, 120);
            return;
        }

        this.loading = true;
        this.loadMode = LoadMode.LOAD;
        this.controller.setViewListener(new CommonAdControllerListener());
        this.startLoad();
    }

    /**
     * Unlike loadAd, it registers no view listener, so only the response and preload callbacks
     * report progress.
     */
    public void preLoad() {
        if(!this.checkPrerequisites()) {
            return;
        }

        if(this.loading) {
            this.notifyLoadResult(FAILED, null, 120);
            return;
        }

        this.loading = true;
        this.loadMode = LoadMode.PRELOAD;
        this.startLoad();
    }

    public void setDefaultMute(boolean mute) {
        if(this.controller != null) {
            this.controller.setDefaultMute(mute);
        }
    }

    private void startLoad() {
        if(this.adLoader == null) {
            this.adLoader = new AdLoader(this.posId);
            this.adLoader.setListener(this.responseListener);
        }

        this.adLoader.setRequestAdNum(this.adNum);
        // Preload mode also marks the reused loader as a preload request.
        if(this.loadMode == LoadMode.PRELOAD) {
            this.adLoader.setPreload(true);
        }

        this.adLoader.load();
    }

    public void onPause() {
        if(this.controller != null) {
            this.controller.onPause();
        }
    }

    public void onResume() {
        if(this.controller != null) {
            this.controller.onResume();
        }
    }

    public void onDestroy() {
        if(this.controller != null) {
            this.controller.onDestroy();
        }
    }

    /**
     * The result is posted to the UI thread; errorCode is only read on failure and value only on
     * success.
     */
    private void notifyPreloadResult(final int type, final int errorCode, final int value) {
        // Every preload result ends the preload.
        this.loading = false;
        if(this.preLoadListener != null) {
            MainThread.runOnUiThread(new Runnable() {
                public void run() {
                    if(type == PRELOAD_SUCCESS) {
                        UsCommonAdView.this.preLoadListener.onAdPreLoaded(value);
                    } else if(type == PRELOAD_FAILED) {
                        UsCommonAdView.this.preLoadListener.onAdPreloadFailed(errorCode);
                        StringBuilder sb = new StringBuilder();
                        sb.append("CommonAd ad notifyPreloadResult failed:");
                        sb.append(errorCode);
                    }
                }
            });
        }
    }

    /**
     * Does nothing without a load listener, including adding the prepared view and firing the
     * web-view-ready callback, which share this path.
     */
    private void notifyLoadResult(final int type, final View view, final int errorCode) {
        if(this.loadListener != null) {
            MainThread.runOnUiThread(new Runnable() {
                public void run() {
                    if(type == LOADED) {
                        // Replaces any previous ad view so the layout holds only the newly
                        // prepared one.
                        UsCommonAdView.this.removeAllViews();
                        UsCommonAdView.this.addView(view);
                        UsCommonAdView.this.loadListener.onAdLoaded(UsCommonAdView.this);
                    } else if(type == FAILED) {
                        UsCommonAdView.this.loadListener.onAdFailed(UsCommonAdView.this, errorCode);
                        StringBuilder sb = new StringBuilder();
                        sb.append("CommonAd ad notifyResult view failed:");
                        sb.append(errorCode);
                    } else if(type == WebViewReady) {
                        if(UsCommonAdView.this.webViewReadyListener != null) {
                            UsCommonAdView.this.webViewReadyListener.onWebViewReady();
                        }
                    } else if(type == SHOW) {
                        if(UsCommonAdView.this.loadListener != null) {
                            UsCommonAdView.this.loadListener.onAdImpression();
                        }
                    } else if(type == CLICK) {
                        if(UsCommonAdView.this.loadListener != null) {
                            UsCommonAdView.this.loadListener.onAdClicked();
                        }
                    }
                }
            });
        }
    }

    class CommonAdWebViewReadyListener implements BaseAdController.AdListener2 {
        private CommonAdWebViewReadyListener() {
            super();
        }

        @Override
        public void onWebViewReady() {
            UsCommonAdView.this.notifyLoadResult(WebViewReady, null, 0);
        }

    }

    /**
     * Receives the controller's view events for the current ad and turns them into
     * notifyLoadResult types.
     */
    class CommonAdControllerListener implements BaseAdController.AdListener2 {
        private CommonAdControllerListener() {
            super();
        }

        @Override
        public void onAdClick() {
            UsCommonAdView.this.notifyLoadResult(CLICK, null, 0);
        }

        @Override
        public void onImpresssion() {
            UsCommonAdView.this.notifyLoadResult(SHOW, null, 0);
        }

        @Override
        public void onViewPrepared(View view) {
            // Cleared before notifying, so the listener can start another load from inside
            // onAdLoaded.
            UsCommonAdView.this.loading = false;
            UsCommonAdView.this.notifyLoadResult(LOADED, view, 0);
        }

        @Override
        public void onViewPrepareFailed(int errorCode) {
            // Tries the next ad while any remain; only the last failure is passed to the app.
            if(UsCommonAdView.this.adList != null && !UsCommonAdView.this.adList.isEmpty()) {
                UsCommonAdView.this.loadNextAd();
                return;
            }

            UsCommonAdView.this.loading = false;
            UsCommonAdView.this.notifyLoadResult(FAILED, null, errorCode);
        }
    }

}
