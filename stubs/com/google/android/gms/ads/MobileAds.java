/*
 * Stand-in for Google Mobile Ads (the ad network is not part of this repository): a network with
 * an interstitial ready.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * This stub does nothing here, while Google Mobile Ads starts its SDK.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
