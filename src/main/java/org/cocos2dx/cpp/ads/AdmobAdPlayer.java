/*
 * Wraps one AdMob interstitial for AdsManager, which constructs it, calls onCreate once and later
 * calls showInterstitial. onCreate initializes the Mobile Ads SDK, picks the ad unit, loads an ad
 * and installs a listener that reloads after each close. The same listener moves AdsManager to the
 * applovin provider when a load fails. showInterstitial runs on the UI thread and either shows a
 * ready ad or requests one that a later call can show.
 */
package org.cocos2dx.cpp.ads;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class AdmobAdPlayer extends AdPlayer {
    
    AdmobAdPlayer(AppActivity theActivity) {
        super(theActivity);
        this.theActivity = theActivity;
    }

    private InterstitialAd mInterstitialAd;

    @Override
    public void onCreate() {
        MobileAds.initialize(theActivity, "YOUR_ADMOB_APP_ID");
        String unit_id = "YOUR_ADMOB_UNIT_ID";
        // A null or empty remote value keeps the built-in unit. AdsManager creates this player
        // only after its fetch callback has copied the remote fields, so a fetched unit ID is
        // already set here.
        if(AdsManager.admobUnitID!=null && !AdsManager.admobUnitID.equals("")) {
            unit_id = AdsManager.admobUnitID;
        }

        mInterstitialAd = new InterstitialAd(theActivity);
        mInterstitialAd.setAdUnitId(unit_id);
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        requestNewInterstitial();
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Reloading after each close keeps one ad ready for the next showInterstitial
                // call.
                requestNewInterstitial();
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.e("ylyl", "onAdLoaded");
            }

            // A failed load sends later show requests to the applovin player by changing
            // AdsManager.adProvider. The applovin player's own load failure changes it back to
            // admob.
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                AdsManager.changeAdProvider("applovin");
                Log.e("ylyl", "onAdFailedToLoad(" + "errorCode: " + String.valueOf(errorCode));
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                Log.e("ylyl", "onAdOpened");
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                Log.e("ylyl", "onAdClicked");
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                Log.e("ylyl", "onAdLeftApplication");
            }
        });
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public void showInterstitial() {
        theActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No ad is shown or requested while the Cocos2dx helper has no current activity.
                if (Cocos2dxHelper.getActivity() == null) {
                    return;
                }
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
                else {
                    requestNewInterstitial();
                }
            }
        });
    }
}
