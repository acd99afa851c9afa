/*
 * Stand-in for the AppLovin SDK (the ad network is not part of this repository): a network with
 * an interstitial ready. Showing draws nothing of its own: it logs the ad it shows (tag
 * "AppLovinSdk"); a null ad shows nothing.
 */
package com.applovin.adview;

import android.util.Log;

import com.applovin.sdk.AppLovinAd;

public class AppLovinInterstitialAdDialog {
    AppLovinInterstitialAdDialog() {
    }

    public void showAndRender(AppLovinAd ad) {
        if (ad == null) {
            Log.w("AppLovinSdk", "no ad to show");
            return;
        }
        // Only logs, where the AppLovin SDK renders the ad full screen.
        Log.i("AppLovinSdk", "showing " + ad);
    }
}
