/*
 * On each show request, loads a native ad through one of two managers. The managers are chosen by
 * the name of the method two frames up the call stack: a request from showInsertialAdsChooseGame
 * uses the choose-game manager, and any other caller uses the game-over manager.
 */
package org.cocos2dx.cpp.ads;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.cmcm.adsdk.nativead.NativeAdManager;
import com.cmcm.baseapi.ads.INativeAd;

import org.cocos2dx.cpp.AppActivity;

public class CmAdPlayer extends AdPlayer {

    private INativeAd mNativeAd;
    private RelativeLayout nativeAdContainer;
    private NativeAdManager nativeAdManagerChooseGame;
    private NativeAdManager nativeAdManagerOverGame;
    private View nativeAdView;

    CmAdPlayer(AppActivity act)
    {
        super(act);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void doShowInterstitial() {
        super.doShowInterstitial();

        // Picks the ad slot by the name of the method that requested the ad
        String caller = new Throwable().getStackTrace()[2].getMethodName();
        // Frame 0 is this method, so frame 2 is the caller of its caller. Adding or removing a
        // wrapper method in between changes which name is seen.
        Log.w("TinTin", caller);
        if (caller.equals("showInsertialAdsChooseGame")){
            nativeAdManagerChooseGame.loadAd();
        } else {
            nativeAdManagerOverGame.loadAd();
        }
    }
}
