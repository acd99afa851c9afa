/*
 * Five void callbacks. A failed load reports only an int code, not an InternalAdError.
 */
package com.us.api;

/**
 * Hears what happens to a UsInterstitialAd: its load, and its display in PicksInterstitialActivity.
 */
public interface InterstitialAdListener {
    void onAdLoadFailed(int errorCode);

    void onAdLoaded();

    void onAdClicked();

    void onAdDisplayed();

    void onAdDismissed();
}
