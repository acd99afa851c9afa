/*
 * Stand-in for the AppLovin SDK (the ad network is not part of this repository): a network with
 * an ad ready, served by the local stub server (stubs/stubserver).
 */
package com.applovin.nativeAds;

import com.applovin.sdk.AppLovinSdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

public class AppLovinNativeAdService {
    /** Error code of a load or precache that failed on the network. */
    public static final int NETWORK_ERROR = -103;

    /** Loads up to count ads from the stub server's data file; answers on the main thread. */
    public void loadNativeAds(final int count, final AppLovinNativeAdLoadListener listener) {
        AppLovinSdk.BACKGROUND.execute(new Runnable() {
            @Override
            public void run() {
                final List<AppLovinNativeAd> ads = new ArrayList<>();
                try {
                    String base = StubServer.url();
                    JSONArray array = new JSONArray(new String(fetch(base + "/stubserver/applovin/native_ads.json"), "UTF-8"));
                    for (int i = 0; i < array.length() && ads.size() < count; i++) {
                        JSONObject o = array.getJSONObject(i);
                        ads.add(new AppLovinNativeAd(o.getString("title"), o.getString("description"),
                                base + o.getString("icon"), (float) o.getDouble("rating"), o.getString("cta"),
                                base + o.getString("click"), base + o.getString("impression")));
                    }
                } catch (Exception e) {
                    ads.clear();
                }
                AppLovinSdk.MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ads.isEmpty()) {
                            listener.onNativeAdsFailedToLoad(NETWORK_ERROR);
                        } else {
                            listener.onNativeAdsLoaded(ads);
                        }
                    }
                });
            }
        });
    }

    /** Fetches the ad's icon; the ads carry no video, so the video step follows the images. */
    public void precacheResources(final AppLovinNativeAd ad, final AppLovinNativeAdPrecacheListener listener) {
        AppLovinSdk.BACKGROUND.execute(new Runnable() {
            @Override
            public void run() {
                boolean cached;
                try {
                    // Only the icon is fetched, while the AppLovin SDK also precaches the ad's
                    // main image.
                    cached = fetch(ad.getIconUrl()).length > 0;
                } catch (Exception e) {
                    cached = false;
                }
                final boolean ok = cached;
                AppLovinSdk.MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            listener.onNativeAdImagesPrecached(ad);
                            listener.onNativeAdVideoPreceached(ad);
                        } else {
                            listener.onNativeAdImagePrecachingFailed(ad, NETWORK_ERROR);
                            listener.onNativeAdVideoPrecachingFailed(ad, NETWORK_ERROR);
                        }
                    }
                });
            }
        });
    }

    private static byte[] fetch(String url) throws Exception {
        return StubServer.readAll(new URL(url).openStream());
    }
}
