/*
 * Drives one UsInterstitialAd for AdsManager under the orion key, using mIsLoaded to track whether
 * an ad is ready. onCreate initializes UsSdk, attaches a listener that sets the flag on load and
 * reloads after dismissal, and then requests the first ad. showInterstitial shows the ad and
 * clears the flag when one is ready, and otherwise requests a load. Here a failed load is only
 * logged, and the provider in AdsManager stays unchanged.
 */
package org.cocos2dx.cpp.ads;

import android.util.Log;

import com.us.api.InterstitialAdListener;
import com.us.api.UsInterstitialAd;
import com.us.api.UsSdk;

import org.cocos2dx.cpp.AppActivity;

public class OrionAdPlayer extends AdPlayer {

    OrionAdPlayer(AppActivity theActivity) {
        super(theActivity);
    }

    /**
     * This is true from a successful load until that ad is shown.
     */
    private boolean mIsLoaded;
    private String mAdId = "YOUR_ORION_AD_ID";
    private UsInterstitialAd usInterstitialAd;

    private static final String TAG = "ylyl";

    @Override
    public void onCreate() {
        UsSdk.applicationInit(theActivity, "YOUR_ORION_APP_ID", "", false, UsSdk.isPersonalizationEnabled(theActivity, true));

        usInterstitialAd = new UsInterstitialAd(theActivity, mAdId);
        usInterstitialAd.setInterstitialAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoadFailed(int errorCode) {
                Log.e(TAG, "onAdLoadFailed, " + errorCode);
            }

            @Override
            public void onAdLoaded() {
                mIsLoaded = true;
                Log.e(TAG, "onAdLoaded");
            }

            @Override
            public void onAdClicked() {
                Log.e(TAG, "onAdClicked");
            }

            @Override
            public void onAdDisplayed() {
                Log.e(TAG, "onAdDisplayed");
            }

            @Override
            public void onAdDismissed() {
                Log.e(TAG, "onAdDismissed");
                loadAd();
            }
        });

        loadAd();
    }

    private void loadAd() {
        usInterstitialAd.loadAd();
    }

    @Override
    public void showInterstitial() {
        Log.e(TAG, "showInterstitial");
        // The null check covers calls made before onCreate has created the ad.
        if(usInterstitialAd != null) {
            if (mIsLoaded) {
                usInterstitialAd.showAd();
                // Clearing the flag at show time stops a second call from showing the same ad
                // before onAdDismissed reloads.
                mIsLoaded = false;
            }
            else {
                Log.e(TAG, "loadAd");
                loadAd();
            }
        }
    }
}
