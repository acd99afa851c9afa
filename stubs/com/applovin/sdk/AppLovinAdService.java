/*
 * Stand-in for the AppLovin SDK (the ad network is not part of this repository): a network with
 * an interstitial ready. Loads answer on the main thread; a test may set loadErrorCode to make
 * them fail with that code.
 */
package com.applovin.sdk;

public class AppLovinAdService {
    /** Error code of a failed load; null makes loads succeed. */
    public static Integer loadErrorCode;

    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
        answer(new AppLovinAd(null, size), listener);
    }

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        answer(new AppLovinAd(zoneId, null), listener);
    }

    private static void answer(final AppLovinAd ad, final AppLovinAdLoadListener listener) {
        final Integer error = loadErrorCode;
        AppLovinSdk.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.adReceived(ad);
                } else {
                    listener.failedToReceiveAd(error);
                }
            }
        });
    }
}
