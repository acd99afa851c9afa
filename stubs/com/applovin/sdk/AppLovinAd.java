/*
 * Stand-in for the AppLovin SDK (the ad network is not part of this repository): a network with
 * an interstitial ready. An ad of a zone, or of a size when no zone was asked for.
 */
package com.applovin.sdk;

public class AppLovinAd {
    private final String zoneId;
    private final AppLovinAdSize size;

    AppLovinAd(String zoneId, AppLovinAdSize size) {
        this.zoneId = zoneId;
        this.size = size;
    }

    @Override
    public String toString() {
        return zoneId != null ? "ad of zone " + zoneId : "ad of size " + size;
    }
}
