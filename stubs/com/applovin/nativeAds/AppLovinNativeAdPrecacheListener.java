/*
 * Stand-in for the AppLovin SDK (the ad network is not part of this repository): a network with
 * an ad ready, served by the local stub server (stubs/stubserver).
 */
package com.applovin.nativeAds;

public interface AppLovinNativeAdPrecacheListener {
    void onNativeAdImagesPrecached(AppLovinNativeAd nativeAd);

    void onNativeAdImagePrecachingFailed(AppLovinNativeAd nativeAd, int errorCode);

    void onNativeAdVideoPreceached(AppLovinNativeAd nativeAd);

    void onNativeAdVideoPrecachingFailed(AppLovinNativeAd nativeAd, int errorCode);
}
