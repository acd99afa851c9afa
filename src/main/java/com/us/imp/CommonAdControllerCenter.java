/*
 * Shows one ad at a time inside an inflated layout. loadAd picks a controller by the ad's app show
 * type and binds the ad to it. The controller's events come back through
 * CommonAdControlInterfaceImpl into notifyListener, which runs them on the UI thread and passes
 * them to the view and web view listeners. preLoadAds walks a list of ads one by one, warming
 * popup ads and native icons, and gives the success count to the preload callback. placementId
 * should be set before loadAd, since it is fixed into each controller when the controller is
 * created.
 */
package com.us.imp;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.us.api.AdStatus;
import com.us.api.InternalAdError;
import com.us.api.R;
import com.us.imp.cache2.CacheLoader;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.MainThread;
import com.us.utils.TaskExecutor;

import java.util.List;

public final class CommonAdControllerCenter {

    private Context mContext;
    /**
     * Root layout inflated in the constructor; this, not the controller's own view, is what
     * viewListener receives in onViewPrepared.
     */
    private View adView;
    String placementId;
    /**
     * Set by loadAd; notifyListener reads it only to give popup ads the black background.
     */
    private int showType = ShowState.STATE_NONE;
    /**
     * Controller for the most recent loadAd, replaced on each call; the lifecycle and mute methods
     * below do nothing while it is null.
     */
    private BaseAdController controller;
    private BaseAdController.AdListener2 viewListener;
    private BaseAdController.AdListener2 webViewListener;
    private RelativeLayout container = null;
    /**
     * Counts successful preloads and is not reset, so it totals every preLoadAds run on this
     * instance.
     */
    private int preloadedCount = 0;
    private BaseAdController.AdListener2 preloadCallback = null;

    public CommonAdControllerCenter (Context context) {
        mContext = context;
        // Inflated with a null root, so the layout has no parent until the caller adds the view
        // passed in onViewPrepared.
        adView = LayoutInflater.from(mContext).inflate (R.layout.common_ad_layout, null);
        container = (RelativeLayout) adView.findViewById(R.id.common_ad_container);
    }

    /**
     * False until loadAd has created a controller, and after a loadAd of an unsupported type.
     */
    public boolean canShow() {
        return controller != null && controller.canShow();
    }

    public void setPlacementId (String placementId) {
        this.placementId = placementId;
    }

    public void setViewListener (BaseAdController.AdListener2 viewListener) {
        this.viewListener = viewListener;
    }

    public void setWebViewListener (BaseAdController.AdListener2 webViewListener) {
        this.webViewListener = webViewListener;
    }

    public void onPause () {
        if (this.controller != null) {
            this.controller.onPause ();
        }
    }

    public void onResume () {
        if (this.controller != null) {
            this.controller.onResume ();
        }
    }

    public void onDestroy () {
        if (this.controller != null) {
            this.controller.onDestroy ();
        }
    }

    /**
     * Applies only to the current controller; a controller made by a later loadAd does not receive
     * this value.
     */
    public void setDefaultMute (boolean defaultMute) {
        if (this.controller != null) {
            this.controller.setDefaultMute (defaultMute);
        }
    }

    // preLoad cacheable ads;
    public void setPreloadCallback (BaseAdController.AdListener2 callback) {
        this.preloadCallback = callback;
    }

    /**
     * Takes ads from the front of the caller's list, so the list is emptied as it goes. Each popup
     * ad, or native ad with a non-empty icon URL, starts one asynchronous load and returns. Its
     * callback calls preLoadAds again with the same list, so the loads run one after another. When
     * the list is empty or null, the preload callback gets the count; for example, three popup ads
     * where one fails report 2 on a fresh instance.
     */
    public void preLoadAds (List<AdInfo> adInfos) {
        while (adInfos != null && !adInfos.isEmpty()) {
            final AdInfo ad = adInfos.remove(0);
            if (isPopupType(ad)) {
                new StringBuilder ("CommonAdControllerCenter preLoadAds:").append (ad.getPkg ());
                // The controller is held only by this callback; a prepared view counts as a
                // success, while a failure just moves on to the next ad.
                new VideoCardAdController (mContext, placementId, new BaseAdController.AdListener2 () {
                    @Override
                    public void onViewPrepared(View adView) {
                        new StringBuilder ("CommonAdControllerCenter preLoadAds success:").append (ad.getPkg ());
                        preloadedCount += 1;
                        preLoadAds (adInfos);
                    }

                    @Override
                    public void onViewPrepareFailed(int errorCode) {
                        new StringBuilder ("CommonAdControllerCenter preLoadAds failed:").append (ad.getPkg ());
                        preLoadAds (adInfos);
                    }

                    @Override
                    public void onImpresssion() {
                    }

                    @Override
                    public void onAdClick() {
                    }
                }).bindAdData(ad);
                return;
            } else if (isNativeType(ad)) {
                String iconUrl = ad.getIconUrl();
                // A native ad without an icon URL falls through to the next loop pass without
                // being counted, as do ads of any other type.
                if (!TextUtils.isEmpty(iconUrl)) {
                    CacheLoader.load(mContext, iconUrl, false, new BaseAdController.AdListener2 () {
                        @Override
                        public void onComplete(String url, String filePath, boolean is_gif) {
                            preloadedCount += 1;
                            preLoadAds (adInfos);
                        }

                        @Override
                        public void onFailed(String url, InternalAdError error) {
                            preLoadAds (adInfos);
                        }
                    });
                    return;
                }
            } else {
                // 不需要预加载；
                new StringBuilder ("CommonAdControllerCenter preLoadAds:").append (ad.getPkg ()).append (" donnt need preload");
            }
        }

        new StringBuilder ("CommonAdControllerCenter preLoadAds adlist is empty:").append (preloadedCount);
        // Reached once the list is drained; preloadCallback is read now, not when the first
        // preLoadAds call was made.
        if (preloadCallback != null) {
            preloadCallback.preloadListener (preloadedCount);
        }
    }

    /**
     * Show type 50000 goes to CommonNativeAd, and 50012 or 50013 to VideoCardAdController. Each
     * controller gets a fresh CommonAdControlInterfaceImpl, so its events reach notifyListener.
     */
    public void loadAd(final AdInfo adInfo) {
        if (isNativeType(adInfo)) {
            showType = ShowState.STATE_NATIVE;
            this.controller = new CommonNativeAd (mContext, placementId, new CommonAdControlInterfaceImpl());
        } else if (isPopupType(adInfo)) {
            showType = ShowState.STATE_POPUP;
            this.controller = new VideoCardAdController (mContext, placementId, new CommonAdControlInterfaceImpl());
        } else {
            // 不支持这个resource;
            new StringBuilder ("CommonAdControllerCenter commonAdControl not support appshowtype:").append (adInfo.getAppShowType ());
            // Unsupported types fail with error 146 and are reported as ABANDON in the background.
            // The earlier controller is dropped, so the ad is bound to none.
            this.controller = null;
            notifyListener (2, null, 146);
            TaskExecutor.execute (new Runnable () {
                @Override
                public void run() {
                    AdStatusReporter.reportStatus(placementId, adInfo, AdStatus.ABANDON);
                }
            });
        }
        // Skipped for unsupported types, whose failure has already been sent to the listener.
        if (this.controller != null) {
            this.controller.bindAdData(adInfo);
        }
    }

    /**
     * type selects the event: 1 view prepared, 2 prepare failed, 3 web view ready, 4 impression, 5
     * click. With no viewListener at call time every event is dropped, the web view one included.
     * The switch runs later on the UI thread, so it reads the listeners and showType as they are
     * then.
     */
    private void notifyListener(final int type, final View adView, final int errorCode) {
        if (this.viewListener == null) {
            return;
        }
        MainThread.runOnUiThread(new Runnable () {
            @Override
            public void run() {
                switch (type) {
                    case 1:
                        if (container == null) {
                            return;
                        }
                        if (showType == ShowState.STATE_POPUP) {
                            container.setBackgroundColor(mContext.getResources().getColor(R.color.common_ad_black_bg));
                        }
                        // Clears the view of an earlier ad so the container holds only the newest
                        // one; the outer layout, not the adView parameter, is then handed to the
                        // listener.
                        container.removeAllViews();
                        container.addView(adView);
                        viewListener.onViewPrepared(CommonAdControllerCenter.this.adView);
                        break;
                    case 2:
                        viewListener.onViewPrepareFailed(errorCode);
                        break;
                    case 3:
                        if (webViewListener != null) {
                            webViewListener.onWebViewReady ();
                        }
                        break;
                    case 4:
                        if (viewListener != null) {
                            viewListener.onImpresssion ();
                        }
                        break;
                    case 5:
                        if (viewListener != null) {
                            viewListener.onAdClick ();
                        }
                        break;
                }
            }
        });
    }

    private static boolean isPopupType (AdInfo adInfo) {
        return adInfo.getAppShowType() == 50013 || adInfo.getAppShowType() == 50012;
    }

    private static boolean isNativeType (AdInfo adInfo) {
        return adInfo.getAppShowType() == 50000;
    }

    /**
     * An inner class, so each instance forwards into the center that created it, turning every
     * controller callback into its event code for notifyListener.
     */
    final class CommonAdControlInterfaceImpl implements BaseAdController.AdListener2 {
        @Override
        public void onViewPrepared(View adView) {
            new StringBuilder ("CommonAdControllerCenter CommonAdControlInterfaceImp onViewPrepared:").append (adView);
            notifyListener (1, adView, 0);
        }

        @Override
        public void onViewPrepareFailed(int errorCode) {
            notifyListener (2, null, errorCode);
        }

        @Override
        public void onImpresssion() {
            notifyListener (4, null, 0);
        }

        @Override
        public void onAdClick() {
            notifyListener (5, null, 0);
        }

        @Override
        public void onWebViewReady() {
            notifyListener (3, null, 0);
        }
    }

    /**
     * STATE_NONE is the default before loadAd. STATE_NATIVE marks native and STATE_POPUP popup.
     * Only STATE_POPUP is read, to set the black background.
     */
    static final class ShowState {

        public final static int STATE_NONE = 1;
        public final static int STATE_NATIVE = 2;
        public final static int STATE_3 = 3;
        public final static int STATE_POPUP = 4;
        private final static int[] SHOW_STATE_VALUES = new int[] {
            STATE_NONE,
            STATE_NATIVE,
            STATE_3,
            STATE_POPUP
        };

        protected ShowState() {
            // No-op;
        }

    }
}
