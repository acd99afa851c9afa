/*
 * Stand-in for the AppLovin SDK (the ad network is not part of this repository): a network with
 * an interstitial ready.
 */
package com.applovin.sdk;

public class AppLovinAdSize {
    /**
     * The AppLovin SDK also defines BANNER, MREC and LEADER sizes; this stub has only this one.
     */
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize("INTER");

    private final String label;

    private AppLovinAdSize(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
