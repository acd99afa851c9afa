/*
 * Stand-in for Google Mobile Ads (the ad network is not part of this repository): an ad request
 * with no targeting.
 */
package com.google.android.gms.ads;

public class AdRequest {
    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
