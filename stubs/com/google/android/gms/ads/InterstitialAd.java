/*
 * Stand-in for Google Mobile Ads (the ad network is not part of this repository): a network with
 * an interstitial ready. A load answers on the main thread; show opens the ad, which draws nothing
 * of its own and closes at once. A test may set loadErrorCode to make loads fail with that code.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    /** Error code of a failed load; null makes loads succeed. */
    public static Integer loadErrorCode;

    private final Handler main = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /**
     * This stub ignores the ad unit ID, while Google Mobile Ads throws if loadAd runs before one
     * is set.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        final Integer error = loadErrorCode;
        main.post(new Runnable() {
            @Override
            public void run() {
                loaded = error == null;
                if (listener == null) {
                    return;
                }
                if (error == null) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(error);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (listener != null) {
            listener.onAdOpened();
        }
        // The ad closes on the next main-thread turn, while a real interstitial stays up until the
        // user closes it.
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
    }
}
