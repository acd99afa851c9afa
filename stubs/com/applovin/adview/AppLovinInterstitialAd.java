/*
 * Stand-in for the AppLovin SDK (the ad network is not part of this repository): a network with
 * an interstitial ready.
 */
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {
    /**
     * Ignores both arguments, unlike the AppLovin SDK, which ties the dialog to them.
     */
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog();
    }
}
