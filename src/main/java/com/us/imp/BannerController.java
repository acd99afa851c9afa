/*
 * Loads banner ads for one placement, picks the first queued ad that qualifies as a banner, and
 * hands its Base64 HTML to a renderer whose callbacks report the result to a single listener.
 * loadAd starts a timeout and then either reuses queued ads (from addAd or an earlier response) or
 * asks an AdLoader for a batch, whose response arrives in internalListener. loadNextAd then walks
 * the queue; the config flag read in setPosId decides whether that walk happens at once or waits
 * for onWebViewPrepared. BannerAdCallback receives the rendered view, sizes it and reports
 * onLoaded or a failure. The loading flag blocks overlapping loads and lets only the first outcome
 * of a load reach the listener.
 */
package com.us.imp;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.us.api.AdStatus;
import com.us.api.Const;
import com.us.imp.click.ClickHandler;
import com.us.imp.html.HtmlWebView;
import com.us.imp.html.widget.AdWebViews;
import com.us.imp.internal.AdLoader;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.AdUtils;
import com.us.utils.DensityUtils;
import com.us.utils.MainThread;
import com.us.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class BannerController {
    private Context mContext;
    private BaseAdController.AdListener2 internalListener;
    private BaseAdController.AdListener2 listener;
    private AdLoader adLoader;
    /**
     * Queue of ads not yet tried; loadNextAd consumes it from the head, and entries survive
     * between loadAd calls, so a later load can start without a network request.
     */
    private List<AdInfo> pendingAds = new ArrayList<>();
    /**
     * Becomes true only after a rendered view was sized and passed to onLoaded; nothing here
     * resets it.
     */
    private boolean webViewPrepared = false;
    /**
     * True from loadAd until a success or failure is delivered; it is cleared on the UI thread,
     * and clearing it is what lets the next loadAd proceed.
     */
    private boolean loading = false;
    private String posId;
    /**
     * Time limit for one load: 600000 ms, i.e. ten minutes, after which code 135 is reported.
     */
    private int timeoutMs = 600000;
    private Timer timeoutTimer;
    private BannerAdCallback currentAd;

    private HtmlWebView bannerView;
    private AdWebViews.AdWebView adWebView;

    private int loadMode = 1;

    /**
     * Defaults to true until setPosId replaces it from AdConfigStore; when true, ads are rendered
     * as soon as they arrive, otherwise rendering waits for onWebViewPrepared.
     */
    private boolean needPrepareWebView = true;

    public BannerController(Context context) {
        mContext = context;
        internalListener = new BaseAdController.AdListener2() {
            @Override
            public void onAdLoaded(AdStatusReporter response) {
                if (response != null) {
                    "banner ad response load success:".concat(
                        String.valueOf(needPrepareWebView)
                    );
                    // Appends rather than replaces, so ads left over from an earlier response stay
                    // ahead of the new ones.
                    pendingAds.addAll(response.getAds());
                    if (pendingAds.size() > 0) {
                        if (pendingAds != null && !pendingAds.isEmpty()) {
                            // Reports the head ad's status on a background task, then signals
                            // onAdPrepared if the load is still active.
                            updateAdStatus(pendingAds.get(0));
                            notifyPrepared();
                        }
                    }

                    // The listener has already been told the ads are prepared, so any render
                    // outcome follows that signal.
                    if (needPrepareWebView) {
                        loadNextAd();
                    }

                    Map<String, String> context = new HashMap<String, String>();
                    context.put("need_prepare_webview", needPrepareWebView ? "1" : "0");
                    context.put("ad_count", "" + response.getAds().size());
                    WindowUtils
                        .reportEvent(Const.Event.UsBannerViewController_onAdLoaded, null, posId, 0, 0L, context);
                } else {
                    // A null response is treated as a failure, and onFailed falls back to code
                    // 125.
                    onFailed(response);
                }
            }

            @Override
            public void onFailed(AdStatusReporter response) {
                // 125 is the fallback code when no response object carries its own.
                int errorCode = 125;
                if (response != null) {
                    errorCode = response.getErrorCode();
                }
                notifyPrepareFailed(errorCode);

                Map<String, String> context = new HashMap<String, String>();
                context.put("need_prepare_webview", needPrepareWebView ? "1" : "0");
                WindowUtils
                    .reportEvent(Const.Event.UsBannerViewController_onFailed, null, posId, 0, 0L, context);
            }
        };
    }

    public boolean isNeedPrepareWebView() {
        return needPrepareWebView;
    }
    public boolean isIsWebViewPrepared() {
        return webViewPrepared;
    }

    /**
     * Takes effect only if called before the first loadAd, because the mode is passed to the
     * AdLoader only when the loader is created.
     */
    public void setPreferredLoadMode() {
        this.loadMode = 2;
    }

    /**
     * Call before loadAd: the AdLoader is built from this id on the first load and is not rebuilt
     * if the id changes later.
     */
    public void setPosId(String posId) {
        this.posId = posId;
        this.needPrepareWebView = AdConfigStore.needPrepareWebView(posId);

        "setPosId: ".concat(String.valueOf(posId))
                  .concat("; mNeedPrepareWebView = ")
                  .concat(String.valueOf(needPrepareWebView));
    }

    public void setListener(BaseAdController.AdListener2 listener) {
        this.listener = listener;
    }

    public BannerAdCallback getCurrentBanner() {
        return currentAd;
    }

    /**
     * Calls made while a load is active are ignored. The timeout is armed before the posId check,
     * and if that check fails, notifyPrepareFailed cancels the timeout again.
     */
    public void loadAd() {
        if (loading) {
            return;
        }

        loading = true;
        cancelTimeout();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(
            new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread; notifyFailed moves delivery to the UI thread
                    // and delivers only if the load is still active.
                    cancelTimeout();
                    notifyFailed(135);
                }
            },
            timeoutMs
        );

        if (TextUtils.isEmpty(posId)) {
            notifyPrepareFailed(138);
            return;
        }

        // Queued ads are served without a network request; onAdPrepared is signalled first, just
        // as for a fresh response.
        if (!pendingAds.isEmpty()) {
            notifyPrepared();
            if (needPrepareWebView) {
                loadNextAd();
            }
            return;
        }

        // The loader is created once and reused by later loads, asking for up to 10 ads per
        // request.
        if (adLoader == null) {
            adLoader = new AdLoader(posId);
            adLoader.setRequestAdNum(10);
            adLoader.setListener(internalListener);
            adLoader.setLoadMode(loadMode);
        }

        adLoader.load();
        Map<String, String> context = new HashMap<String, String>();
        WindowUtils.reportEvent(Const.Event.UsBannerViewController_loadAd, null, posId, 0, 0L, context);
    }

    public void onWebViewPrepared() {
        "preparedWebview:".concat(String.valueOf(loading))
                         .concat(" ")
                         .concat(String.valueOf(needPrepareWebView));
        // This call does something only when the posId's config does not require preparation; in
        // that mode it is what triggers rendering of the queued ads.
        if (needPrepareWebView) {
            return;
        }

        loadNextAd();
    }

    void cancelTimeout() {
        if (timeoutTimer != null) {
            // Purge and cancel discard the pending timeout task; nulling the field turns repeated
            // calls into no-ops.
            timeoutTimer.purge();
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    // Tries the pending ads in order until one can be shown as a banner; the others are abandoned.
    private void loadNextAd() {
        // Each iteration reports the head ad's status, removes it and tests it; a null entry ends
        // the walk without reporting any failure.
        while (pendingAds != null && !pendingAds.isEmpty()) {
            updateAdStatus(pendingAds.get(0));
            AdInfo adData = pendingAds.remove(0);
            if (adData == null) {
                return;
            }

            boolean shouldLoad = false;
            if (adData != null) {
                // An ad qualifies only if its show type is in Const.BANNER_ARRAY and its extension
                // is "1" or "2" (compared ignoring case).
                boolean isShowTypeFromArray =
                    AdUtils.arrayContains(Const.BANNER_ARRAY, adData.getAppShowType());
                boolean bannerExtension =
                    "1".equalsIgnoreCase(adData.getExtension()) || "2".equalsIgnoreCase(
                        adData.getExtension()
                    );

                shouldLoad = isShowTypeFromArray && bannerExtension;

                if (!shouldLoad) {
                    new StringBuilder().append(adData.getTitle())
                          .append(" is not banner ad,ad extension :")
                          .append(adData.getExtension())
                          .append(",showtype:")
                          .append(adData.getAppShowType());

                    Map<String, String> context = new HashMap<String, String>();
                    context.put("need_prepare_webview", needPrepareWebView ? "1" : "0");
                    context.put("ad_extension", adData.getExtension());
                    context.put("showType", "" + adData.getAppShowType());
                    WindowUtils
                        .reportEvent(Const.Event.UsBannerViewController_loadBannerFromAd, null, posId, 0, 0L,
                           context);
                } else {
                    // A true result here only means rendering was started; the outcome arrives
                    // later through BannerAdCallback.
                    shouldLoad = loadHtmlAd(adData);
                }
            }

            if (shouldLoad) {
                return;
            }

            // An ad that is rejected or cannot be rendered is reported as abandoned before the
            // next one is tried.
            AdStatusReporter.reportStatus(posId, adData, AdStatus.ABANDON);
        }

        // The queue is exhausted with nothing rendering, so 125 is reported; the listener hears
        // nothing if loading was already cleared.
        notifyPrepareFailed(125);
    }

    private boolean loadHtmlAd(AdInfo adData) {
        Map<String, String> context = new HashMap<String, String>();
        context.put("need_prepare_webview", needPrepareWebView ? "1" : "0");
        context.put("html", adData.getHtml());
        // The raw HTML field is logged before it is validated.
        WindowUtils.reportEvent(Const.Event.UsBannerViewController_parseHtmlData, null, posId, 0, 0L, context);
        if (adData == null || mContext == null || TextUtils.isEmpty(adData.getHtml())) {
            return false;
        }


        final byte[] data;
        try {
            // The html field holds Base64 text; malformed input makes decode throw, and the ad is
            // then treated as unrenderable.
            data = Base64.decode(adData.getHtml(), Base64.DEFAULT);
        } catch (Exception e) {
            return false;
        }

        if (data == null || data.length == 0) {
            return false;
        }

        // Extension "2" is passed to the renderer as needPicks; the same value later makes
        // onViewAttached install a click handler that opens the package URL.
        final boolean needPicks = "2".equalsIgnoreCase(adData.getExtension());

        // currentAd is replaced before rendering so that applyLayoutParams later reads this ad's
        // size.
        currentAd = new BannerAdCallback(adData);

        // The render request is posted to the main thread, and the decoded bytes become a String
        // in the platform default charset.
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                com.us.imp.html.AdLoader.AdRequest2 adRequest2 =
                    new com.us.imp.html.AdLoader.AdRequest2(mContext, currentAd, new String(data), needPicks, posId);
                adRequest2.loadAd();
            }
        });

        return true;
    }

    private void notifyPrepared() {

        // When preparation is not required, the timeout is cancelled at the prepared stage, so the
        // later render has no time limit; otherwise the timer keeps running until a view or a
        // failure arrives.
        if (!needPrepareWebView) {
            cancelTimeout();
        }

        MainThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // loading is not cleared here, because a prepared signal does not end the load.
                if (loading && listener != null) {
                    listener.onAdPrepared();
                }
            }
        });
    }

    private void updateAdStatus(final AdInfo adInfo) {
        // Reporting runs on a background executor with a null status.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AdStatusReporter.reportStatus(posId, adInfo, null);
            }
        });
    }

    private void notifyPrepareFailed(final int errorCode) {
        cancelTimeout();

        MainThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checking and clearing loading on the UI thread means that only the first outcome
                // of a load reaches the listener, however many failures are raised.
                if (loading) {
                    loading = false;
                    if (listener != null) {
                        listener.onAdPrepareFail(errorCode);
                    }
                }
            }
        });
    }

    /**
     * Works like notifyPrepareFailed but delivers through onFailed; it is used for timeouts,
     * renderer errors and failed URI opens.
     */
    void notifyFailed(final int errorCode) {
        cancelTimeout();

        MainThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    loading = false;
                    if (listener != null) {
                        listener.onFailed(errorCode);
                    }
                }
            }
        });
    }

    /**
     * Returns false when the show type is 0, the view is null or anything throws (for example when
     * currentAd is null). A non-zero show type without a size rule leaves the view's params
     * untouched and still returns true.
     */
    private boolean applyLayoutParams(int showType, View webView) {
        if (showType == 0 || webView == null) {
            return false;
        }

        try {
            final AdInfo adData = currentAd.adData;

            int width = DensityUtils.dip2px(adData.getWidth(), mContext);
            int height = DensityUtils.dip2px(adData.getHeight(), mContext);
            FrameLayout.LayoutParams params = null;
            // The ad's own dp size is used when both sides are positive, with no gravity set;
            // otherwise a fixed dp size is chosen by show type and centred.
            if (width > 0 && height > 0) {
                params = new FrameLayout.LayoutParams(width, height);
            } else {
                switch (showType) {
                    case 70007:
                        params =
                            new FrameLayout.LayoutParams(DensityUtils.dip2px(320.0F, mContext),
                                                         DensityUtils.dip2px(50.0F, mContext),
                                                         Gravity.CENTER);
                        break;
                    case 70006:
                        params =
                            new FrameLayout.LayoutParams(DensityUtils.dip2px(640.0F, mContext),
                                                         DensityUtils.dip2px(960.0F, mContext),
                                                         Gravity.CENTER);
                        break;
                    case 70010:
                        params =
                            new FrameLayout.LayoutParams(DensityUtils.dip2px(320.0F, mContext),
                                                         DensityUtils.dip2px(480.0F, mContext),
                                                         Gravity.CENTER);
                        break;
                    case 70009:
                        params =
                            new FrameLayout.LayoutParams(DensityUtils.dip2px(300.0F, mContext),
                                                         DensityUtils.dip2px(250.0F, mContext),
                                                         Gravity.CENTER);
                        break;
                    case 70005:
                        params =
                            new FrameLayout.LayoutParams(DensityUtils.dip2px(600.0F, mContext),
                                                         DensityUtils.dip2px(314.0F, mContext),
                                                         Gravity.CENTER);
                        break;
                    default:
                        break;
                }
            }

            if (params != null) {
                int screenRealWidth = DensityUtils.getScreenWidth(mContext);
                int screenRealHeight = DensityUtils.getScreenHeight(mContext);
                // Shrink to fit the screen, keeping the aspect ratio.
                if (screenRealWidth < params.width || screenRealHeight < params.height) {

                    // Compares aspect ratios by cross-multiplying. For example, params of 1000x500
                    // px on an 800x1600 screen give 1600000 > 400000, so width is the limit: ratio
                    // 0.8, result 800x400.
                    if (params.width * screenRealHeight > params.height * screenRealWidth) {
                        float ratio = (float) screenRealWidth / (float) params.width;
                        params.width = screenRealWidth;
                        params.height = (int) (params.height * ratio);
                    } else {
                        float ratio = (float) screenRealHeight / (float) params.height;
                        params.height = screenRealHeight;
                        params.width = (int) (params.width * ratio);
                    }
                }
                webView.setLayoutParams(params);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Releases the timer, both rendered views and both listeners; the pending-ad queue is left as
     * it is.
     */
    public void destroy() {
        cancelTimeout();
        if (bannerView != null) {
            bannerView.destroy();
        }
        if (adWebView != null) {
            adWebView.destroy();
        }
        // Once listener is null, UI-thread callbacks that are still pending run but deliver
        // nothing.
        internalListener = null;
        currentAd = null;
        listener = null;
    }

    /**
     * Queues an externally obtained ad for the next loadAd; null is ignored.
     */
    public void addAd(AdInfo adInfo) {
        if (adInfo != null) {
            pendingAds.add(adInfo);
        }
    }

    /**
     * Renderer callback bound to one ad; it is stored as currentAd, and its methods act on the
     * enclosing controller's listener, timer and loading state.
     */
    public final class BannerAdCallback implements BaseAdController.AdListener2 {
        AdInfo adData;

        public boolean canShow() {
            return adData != null ? adData.isAvailAble() : false;
        }

        public BannerAdCallback(AdInfo adInfo) {
            this.adData = adInfo;
        }

        public void updateStatus() {
            if (adData != null) {
                "banner ad to update AdStatus :".concat(String.valueOf(adData.getTitle()));
                AdStatusReporter.reportStatus(adData.getPosid(), adData, null);
            }
        }

        public void reportShow() {
            // Reports a view action for this ad under the controller's posId.
            AdStatusReporter.report("view", adData, posId, "");
        }

        public void trackEvent(Const.Event event, long extraActionId) {
            WindowUtils.reportEvent(event, adData, posId, 0, extraActionId, null);
        }

        @Override
        public void onViewAttached(View webView) {
            "banner controller onBannerLoaded:".concat(String.valueOf(webView));
            // A null view is ignored entirely: loading stays set and the timeout keeps running.
            if (webView != null) {
                if (webView instanceof HtmlWebView) {
                    // Keeps a reference to the rendered view so destroy can release it; for a
                    // FrameLayout, its AdWebView children are searched instead and the last one
                    // found is kept.
                    bannerView = (HtmlWebView) webView;
                } else if (webView instanceof FrameLayout) {
                    FrameLayout parent = (FrameLayout) webView;
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View child = parent.getChildAt(i);
                        if (child != null) {
                            if (child instanceof AdWebViews.AdWebView) {
                                final AdWebViews.AdWebView contentView = (AdWebViews.AdWebView) child;
                                adWebView = contentView;
                                // For extension "2", a tap opens the ad's package URL and does
                                // nothing when that URL is empty.
                                if (adData != null && "2".equalsIgnoreCase(adData.getExtension())) {
                                    contentView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (adData != null) {
                                                String apkUrl = adData.getPkgUrl();
                                                if (TextUtils.isEmpty(apkUrl)) {
                                                    return;
                                                }

                                                contentView.openPkgUrl(apkUrl);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }

                int showType = adData.getAppShowType();
                "banner controller notifyLoaded:".concat(String.valueOf(loading));
                // The timeout is cancelled even when the load is no longer active.
                cancelTimeout();

                // With no listener set, loading is still cleared and the view is dropped without
                // any report.
                if (loading) {
                    loading = false;
                    if (listener != null) {
                        // Layout is applied only when a listener is set; failure reports code 126.
                        if (applyLayoutParams(showType, webView)) {
                            webViewPrepared = true;
                            listener.onLoaded(webView);
                        } else {
                            listener.onFailed(126);
                        }
                    }
                }
            }
        }

        @Override
        public void onHtmlError(int error) {
            // Renderer errors pass their own code straight through.
            notifyFailed(error);
        }

        @Override
        public void onHtmlClick() {
            // Click tracking is sent only when a listener is set.
            if (listener != null) {
                listener.onClicked();
                if (adData != null) {
                    AdStatusReporter.trackClickUrl(adData.getClickTrackingUrl());
                }
            }
        }

        @Override
        public void onUriOpen(Uri uri) {
            if (uri != null) {
                try {
                    // Builds an ad from the URI's pkg, pkg_url and link query parameters with
                    // mtType 512 and opens it. Any exception, including one from createFromPkg, is
                    // reported as 127, which reaches the listener only while loading is still
                    // true.
                    String pkg = uri.getQueryParameter("pkg");
                    String pkurl = uri.getQueryParameter("pkg_url");
                    String curl = uri.getQueryParameter("link");
                    AdInfo info = AdInfo.createFromPkg(pkg);
                    info.setMtType(512);
                    info.setPkgUrl(pkurl);
                    info.setLinkUrl(curl);

                    ClickHandler.openTarget(mContext, info.getPosid(), info);
                } catch (Exception e) {
                    notifyFailed(127);
                }
            }
        }
    }
}
