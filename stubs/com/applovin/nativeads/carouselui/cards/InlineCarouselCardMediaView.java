/*
 * Stand-in for the AppLovin SDK (the ad network is not part of this repository): a network with
 * an ad ready, served by the local stub server (stubs/stubserver).
 */
package com.applovin.nativeads.carouselui.cards;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.sdk.AppLovinSdk;

/** The ad's media area: a plain dark panel once set up (the stand-in's ads carry no video). */
public class InlineCarouselCardMediaView extends FrameLayout {

    public InlineCarouselCardMediaView(Context context) {
        super(context);
    }

    public InlineCarouselCardMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This setter, like the others here, ignores its argument, and autoplayVideo does nothing,
     * whereas the AppLovin SDK's view shows the ad's image or video.
     */
    public void setAd(AppLovinNativeAd ad) {
    }

    public void setCardState(InlineCarouselCardState state) {
    }

    public void setSdk(AppLovinSdk sdk) {
    }

    public void setUiHandler(Handler handler) {
    }

    public void setUpView() {
        setBackgroundColor(0xFF37474F);
    }

    public void autoplayVideo() {
    }
}
