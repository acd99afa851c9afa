/*
 * Shows CM interstitial ads. onCreate initialises AppLovin and the CM SDK, registers a
 * Volley-based image downloader, creates the interstitial manager and starts the first load. The
 * load callback sets adLoaded, and doShowInterstitial shows an ad only when that flag is set.
 * After every show attempt, doShowInterstitial clears the flag and loads again, so one ad is kept
 * in preparation. onCreate must run before any show request, because adm is created there.
 */
package org.cocos2dx.cpp.ads;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.applovin.sdk.AppLovinSdk;
import com.cmcm.adsdk.BitmapListener;
import com.cmcm.adsdk.CMAdManager;
import com.cmcm.adsdk.CMAdManagerFactory;
import com.cmcm.adsdk.ImageDownloadListener;
import com.cmcm.adsdk.interstitial.InterstitialAdCallBack;
import com.cmcm.adsdk.interstitial.InterstitialAdManager;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.VolleyUtil;

public class Cm2AdPlayer extends AdPlayer {

    /**
     * Written by the SDK load callback and read and cleared by doShowInterstitial.
     */
    public boolean adLoaded = false;
    InterstitialAdManager adm;
    /**
     * A typed reference to the host activity, used for the SDK initialisation calls.
     */
    AppActivity activity;

    Cm2AdPlayer(AppActivity act)
    {
        super(act);
        activity = act;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLovinSdk.initializeSdk(activity);
        CMAdManager.applicationInit(activity, "YOUR_CM_APP_ID", "");
        CMAdManager.enableLog();
        CMAdManagerFactory.setImageDownloadListener(new MyImageLoadListener());
        adm = new InterstitialAdManager(activity, "YOUR_CM_PLACEMENT_ID");

        adm.setInterstitialCallBack(new InterstitialAdCallBack() {
            @Override
            public void onAdLoaded() {
                adLoaded = true;
            }

            // A failed load leaves adLoaded false, so the next show request only triggers another
            // load.
            @Override
            public void onAdLoadFailed(int errorCode) {
            }

            @Override
            public void onAdDisplayed() {

            }

            @Override
            public void onAdDismissed() {

            }

            @Override
            public void onAdClicked() {

            }
        });
        adm.loadAd();
    }

    @Override
    protected void doShowInterstitial() {
        super.doShowInterstitial();

        if (adLoaded){
            adm.showAd();
            Log.i("CMAD", "AD Showing");
        }
        // The flag is reset even when nothing was shown, because the loadAd below starts a new
        // load that will set it again on success.
        adLoaded = false;
        adm.loadAd();
    }

    /**
     * Supplies bitmaps the CM SDK asks for by fetching them through VolleyUtil and reporting the
     * result to the SDK's listener.
     */
    class MyImageLoadListener implements ImageDownloadListener {
        @Override
        public void getBitmap(String url, final BitmapListener imageListener) {
            // A null or empty URL fails at once, without a network request.
            if (TextUtils.isEmpty(url)) {
                if (imageListener != null) {
                    imageListener.onFailed("url is null");
                }
                return;
            }
            VolleyUtil.loadImage(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                    // Volley's ImageLoader may first call back with a null bitmap on a cache miss,
                    // so those calls are skipped and the later, filled response is delivered.
                    if (imageContainer != null && imageContainer.getBitmap() != null && imageListener != null) {
                        imageListener.onSuccessed(imageContainer.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (imageListener != null) {
                        // The reported message can be null if the Volley error carries none.
                        imageListener.onFailed(volleyError.getMessage());
                    }
                }
            });
        }
    }
}
