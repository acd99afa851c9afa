/*
 * Loads an interstitial ad in two stages and then shows it in a full-screen activity. load creates
 * a fresh controller with the inner callback, and the controller's onAdPrepared or onAdPrepareFail
 * ends the first stage; these reach the listener as onAdLoaded or onAdLoadFailed. prepareWebView
 * starts the second stage: onLoaded stores the view and marks the ad prepared, while onFailed
 * reports onAdPrepareFailed. Both stages share the loading flag to block overlapping requests, and
 * showAd needs both to have succeeded. Listener calls are posted through MainThread.
 */
package com.us.api;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import com.us.imp.IABInterstitialActivity;
import com.us.imp.BaseAdController;
import com.us.imp.BannerController;
import com.us.utils.NetworkUtils;
import com.us.utils.MainThread;

public class InterstitialAd {

    InterstitialAdListener adListener;
    private final Context mContext;
    private BannerController adManager;
    /**
     * Placement id
     */
    private String posId;
    private View adView;
    private long prepareStartTime;
    /**
     * loading is true while either stage runs; prepared is set only by onLoaded; clicked is never
     * reset here once onClicked sets it.
     */
    private boolean loading, prepared, clicked;

    private boolean mute = true;
    /**
     * Passed unchanged to the activity launch; stays 0 unless setDisplayTime gets a non-negative
     * value.
     */
    private int displayTime = 0;

    public InterstitialAd(Context context, String posId) {
        mContext = context;
        this.posId = posId;
    }

    public void load() {
        // Repeat calls are ignored while a load or prepare step is running; a call after it
        // finishes creates a new controller and drops the earlier prepared view.
        if (loading) {
            return;
        }
        loading = true;
        prepared = false;
        adView = null;
        adManager = new BannerController(mContext);
        adManager.setPosId(posId);
        adManager.setListener(new UsCallback());
        adManager.setPreferredLoadMode();
        adManager.loadAd();
    }

    public void prepareWebView() {
        // Runs only after load has created a controller and its first stage has finished, and only
        // once per prepared ad; called before load it does nothing.
        if (loading == false && prepared == false && adManager != null) {
            loading = true;
            // This is the calling thread's CPU time, not wall-clock time; onLoaded subtracts it to
            // get the cost it tracks.
            prepareStartTime = SystemClock.currentThreadTimeMillis();
            adManager.onWebViewPrepared();
        }
    }

    public void setDisplayTime(int time) {
        // Negative values are ignored and keep the previous value, so setDisplayTime(-5) after the
        // default leaves 0.
        if (time >= 0) {
            displayTime = time;
        }
    }

    public boolean canShow() {
        // Null checks come first so getCurrentBanner() is only reached with a controller; network
        // availability is rechecked on every call.
        return mContext != null && adManager != null
                && adManager.getCurrentBanner() != null
                && prepared
                && NetworkUtils.isNetworkAvailable(mContext)
                && adManager.getCurrentBanner().canShow();
    }

    public void showAd() {
        // Only show the ad once it is prepared and can still be shown.
        if (loading == false && adManager != null && getAdView() != null) {
            if (canShow()) {
                // The activity receives this instance, so it can reach the view, mute flag and
                // listener through the getters.
                IABInterstitialActivity.launch(mContext, this, displayTime);
                if (adManager != null)
                    adManager.getCurrentBanner().reportShow();

            }
        }
    }

    public View getAdView() {
        return adView;
    }

    /**
     * Clearing the controller makes canShow false and showAd a no-op until load runs again.
     */
    public void onDestroy() {
        if (adManager != null) {
            adManager.destroy();
            adManager = null;
            adView = null;
        }
    }

    public void setAdListener(InterstitialAdListener listener) {
        adListener = listener;
    }

    public InterstitialAdListener getListener() {
        return adListener;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public interface InterstitialAdListener {
        void onAdLoaded();

        void onAdPrepared();

        void onAdPrepareFailed();

        void onAdLoadFailed(int errCode);

        void onAdClicked();

        void onAdDisplayed();

        void onAdDismissed();
    }

    public boolean isClicked() {
        return clicked;
    }

    class UsCallback implements BaseAdController.AdListener2 {

        @Override
        public void onLoaded(View v) {
            long costTime = SystemClock.currentThreadTimeMillis() - prepareStartTime;
            if (adManager != null && adManager.getCurrentBanner() != null) {
                adManager.getCurrentBanner().trackEvent(Const.Event.BANNER_WEB_VIEW_PREPARED, costTime);
            }
            // The view and flags are set before posting, so a listener calling showAd from
            // onAdPrepared finds the ad ready.
            adView = v;
            loading = false;
            prepared = true;
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (adListener != null) {
                        adListener.onAdPrepared();
                    }
                }
            });
        }

        @Override
        public void onFailed(int errCode) {
            // prepared stays false, so prepareWebView may be called again on the same controller.
            loading = false;
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (adListener != null) {
                        adListener.onAdPrepareFailed();
                    }
                }
            });
        }

        @Override
        public void onClicked() {
                clicked = true;
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adListener != null) {
                            adListener.onAdClicked();
                        }
                    }
                });
        }

        @Override
        public void onAdPrepared() {
            // Clearing loading ends the first stage and lets prepareWebView start the second.
            loading = false;
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (adListener != null) {
                        adListener.onAdLoaded();
                    }
                }
            });
        }

        @Override
        public void onAdPrepareFail(final int errCode) {
            // The error code is captured as final so the posted task forwards it unchanged.
            loading = false;
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (adListener != null) {
                        adListener.onAdLoadFailed(errCode);
                    }
                }
            });
        }
    }
}
