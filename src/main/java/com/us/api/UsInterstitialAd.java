/*
 * Wraps a UsCommonAdView in a load-then-show interstitial flow. loadAd reuses a cached view if it
 * can still be shown; otherwise it builds a view that asks for 10 ads and caches it once its load
 * listener fires. A failed load clears the cache and passes the error code on. showAd hands the
 * cached view, the listener and the display seconds to PicksInterstitialActivity, then drops the
 * cache. Each loaded view is therefore shown once, and loadAd must run again before the next
 * showAd.
 */
package com.us.api;

import android.content.Context;

import com.us.imp.PicksInterstitialActivity;
import com.us.utils.MainThread;

public class UsInterstitialAd {

    private Context mContext;
    private String posId;
    private UsCommonAdView adView;
    private InterstitialAdListener listener;
    private int showTimeSeconds = 5;

    public UsInterstitialAd(Context ctx, String unitId) {
        this.mContext = ctx;
        this.posId = unitId;
    }

    public void loadAd() {
        new StringBuilder().append(posId).append(" loadAd");

        // A cached view that still reports canShow() skips the network load and reports success
        // straight away.
        if (adView != null && adView.canShow()) {
            notifyAdLoaded();
            return;
        }

        UsCommonAdView adm = new UsCommonAdView(mContext);

        adm.setPosId(posId);

        adm.setAdNum(10);
        adm.setCommonAdLoadListener(new UsCommonAdView.CommonLoadListener() {
            @Override
            public void onAdLoaded(UsCommonAdView am) {
                // The field is assigned before the null check, so a null result leaves no cached
                // view and goes down the failure path with code -1.
                adView = am;
                if (am == null) {
                    onAdFailed(null, -1);
                    return;
                }
                MainThread.assertMainThread();
                notifyAdLoaded();
            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdImpression() {

            }

            @Override
            public void onAdFailed(UsCommonAdView am, int errCode) {
                adView = null;
                if (listener != null)
                    listener.onAdLoadFailed(errCode);
            }

        });
        adm.loadAd();
    }

    public String getPkgName() {
        if (adView != null)
            return adView.getPkg();

        return "";
    }

    private void notifyAdLoaded() {
        if (listener != null)
            listener.onAdLoaded();
    }

    /**
     * Set the display duration of the interstitial.
     */
    public void setShowTimeMills(int second) {
        // The argument is stored as seconds (default 5) and is read only when showAd opens the
        // activity.
        showTimeSeconds = second;
    }

    public boolean isReady() {
        return adView != null && adView.canShow();
    }

    public void showAd() {
        if (adView != null) {
            PicksInterstitialActivity.show(mContext, adView, listener, showTimeSeconds);
            // Clearing the cache after hand-off makes isReady false until the next successful
            // load.
            adView = null;
        }
    }

    public void setInterstitialAdListener(InterstitialAdListener l) {
        this.listener = l;
    }
}
