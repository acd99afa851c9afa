/*
 * Stand-in for the AppLovin SDK (the ad network is not part of this repository): a network with
 * an ad ready, served by the local stub server (stubs/stubserver).
 */
package com.applovin.nativeAds;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppLovinNativeAd {
    private final String title;
    private final String descriptionText;
    private final String iconUrl;
    private final float starRating;
    private final String ctaText;
    private final String clickUrl;
    private final String impressionTrackingUrl;

    AppLovinNativeAd(String title, String descriptionText, String iconUrl, float starRating, String ctaText,
                     String clickUrl, String impressionTrackingUrl) {
        this.title = title;
        this.descriptionText = descriptionText;
        this.iconUrl = iconUrl;
        this.starRating = starRating;
        this.ctaText = ctaText;
        this.clickUrl = clickUrl;
        this.impressionTrackingUrl = impressionTrackingUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public float getStarRating() {
        return starRating;
    }

    public String getCtaText() {
        return ctaText;
    }

    public String getImpressionTrackingUrl() {
        return impressionTrackingUrl;
    }

    /** Opens the ad's click URL. */
    public void launchClickTarget(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
