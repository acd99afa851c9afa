/*
 * Stand-in for the AppLovin SDK (the ad network is not part of this repository): a network with
 * an interstitial ready.
 */
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
