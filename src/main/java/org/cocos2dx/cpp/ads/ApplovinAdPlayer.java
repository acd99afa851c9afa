/*
 * Keeps at most one preloaded AppLovin interstitial and shows it through a dialog bound to the
 * activity. onCreate initializes the SDK, creates the dialog and starts the first load. Each load
 * stores the received ad in loadedAd, and showInterstitial uses that ad once and then starts the
 * next load. Loads use AdsManager.applovinZoneID when it is set and the generic interstitial size
 * otherwise. Any load failure switches AdsManager to the admob provider.
 */
package org.cocos2dx.cpp.ads;

import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

import org.cocos2dx.cpp.AppActivity;

public class ApplovinAdPlayer extends AdPlayer {

    ApplovinAdPlayer(AppActivity theActivity) {
        super(theActivity);
    }

    /**
     * This is null until an adReceived and again once that ad is shown.
     */
    private AppLovinAd loadedAd;
    private AppLovinInterstitialAdDialog interstitialAd;

    @Override
    public void onCreate() {
        AppLovinSdk.initializeSdk(theActivity);
        interstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(theActivity), theActivity);

        loadNext();
    }

    @Override
    public void showInterstitial() {
        Log.e("ylyl", "showInterstitial");
        // This shows the last received ad once, then requests the next one.
        if (loadedAd != null) {
            interstitialAd.showAndRender(loadedAd);
            loadedAd = null;
        }
        // The next load starts even when nothing was shown, so a call with no ad ready only
        // prepares the following call.
        loadNext();
    }

    private void loadNext() {
        Log.e("ylyl", "applovinZoneID: " + AdsManager.applovinZoneID);

        // Both branches handle results the same way, and a newly received ad overwrites any ad
        // that has not been shown yet.
        if(AdsManager.applovinZoneID != null && !AdsManager.applovinZoneID.equals("")) {
            AppLovinSdk.getInstance(theActivity).getAdService().loadNextAdForZoneId(AdsManager.applovinZoneID, new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd ad) {
                    //handle ad here
                    loadedAd = ad;
                    Log.e("ylyl", "adReceived");
                }

                @Override
                public void failedToReceiveAd(int errorCode) {
                    // After a failure, every later show request goes to the admob player, which
                    // falls back to applovin on its own load failure.
                    AdsManager.changeAdProvider("admob");
                    Log.e("ylyl", "failedToReceiveAd" + errorCode);
                }
            });
        }
        else {
            AppLovinSdk.getInstance(theActivity).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd ad) {
                    //handle ad here
                    loadedAd = ad;
                    Log.e("ylyl", "adReceived");
                }

                @Override
                public void failedToReceiveAd(int errorCode) {
                    AdsManager.changeAdProvider("admob");
                    Log.e("ylyl", "failedToReceiveAd" + errorCode);
                }
            });
        }
    }
}
