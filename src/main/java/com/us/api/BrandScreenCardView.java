/*
 * Abstract card view that BrandScreenCardAd builds, binds and hands to the app, with concrete
 * subclasses supplying display, playback, button visibility, landing-page and lifecycle behaviour.
 * The app configures it through the setters, receives view events through ScreenCardViewListener
 * and forwards pause, resume and destroy; BrandScreenCardAd.canShow and onDestroy delegate here.
 */
package com.us.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class BrandScreenCardView extends RelativeLayout {

    /**
     * The shorter constructors chain to the three-argument one with null attributes and a zero
     * default style, so all of them reach the same RelativeLayout constructor.
     */
    public BrandScreenCardView(Context context) {
        this(context, null);
    }

    public BrandScreenCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrandScreenCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 卡片视图事件回调
     */
    public interface ScreenCardViewListener {

        /**
         * 了解更多按钮点击回调
         */
        void onLearnMoreClick();

        /**
         * 广告浮层展示回调
         *
         * @param time 展示耗时
         */
        void onViewShow(long time);

        /**
         * 广告浮层触发展示失败的回调
         *
         * @param errorCode see {@link InternalAdError} for detail
         */
        void onViewShowFail(int errorCode);

        /**
         * 广告浮层点击回调,一般用于判断广告是否被触发点击
         */
        void onViewClick();

        /**
         * 广告浮层关闭回调，一般表示广告浮层要消失
         */
        void onSkipClick();

        /**
         * 视频播放结束回调
         */
        void onVideoComplete();
    }

    /**
     * 是否已经可以显示广告
     */
    public abstract boolean canShow();

    public abstract String getLandingUrl();

    /**
     * 设置是否由外部打开落地页
     */
    public abstract void setExternalOpenLandingPage(final boolean isExternal);

    /**
     * 设置卡片浮层在播放状态下点击不全屏
     */
    public abstract void setClickNotToFull(final boolean isClickNotToFull);

    // 按钮显隐逻辑 begin
    public abstract void setShowSponsoredView(boolean isShown);

    public abstract void setVerticalCardLearnMoreVisibility(boolean isVisibility);

    public abstract void setAutoReplay(boolean isAutoReplay);

    public abstract void setShowLearnMoreButton(boolean isShown);

    public abstract void setShowMuteButton(boolean isShown);

    public abstract void setShowCountDownView(boolean isShown);

    public abstract void setShowSkipButton(boolean isShown);

    public abstract void setShowReplayButton(boolean isShown);
    //end

    public abstract String getAdDescription();

    public abstract String getAdIconUrl();

    public abstract String getAdTitle();

    public abstract String getBackgroundImageUrl();

    /**
     * This listener receives view-level events such as clicks, skips and video completion, while
     * load results go through BrandScreenCardAd.ScreenCardListener instead.
     */
    public abstract void setScreenCardViewListener(ScreenCardViewListener screenCardViewListener);

    public abstract void goLandingPage();

    /**
     * getMtType, isVideoType and isVerticalCard let callers tell apart the card variants that
     * BrandScreenCardAd picks by show type.
     */
    public abstract int getMtType();

    public abstract boolean isVideoType();

    public abstract boolean isVerticalCard();

    public abstract int getCurrentPosition();

    public abstract long getVideoDuration();

    public abstract long getVideoSize();

    public abstract boolean hasDetailPage();


    // 生命周期控制
    public abstract void onPause();

    public abstract void onResume();

    /**
     * BrandScreenCardAd.onDestroy calls this after unlocking its ad, so implementations run after
     * that release.
     */
    public abstract void onDestroy();

    public abstract void handleClick();


    //对应事件 所在View
    public abstract View getCountDownView();

    public abstract View getLearnMoreView();

    public abstract View getMuteView();

    public abstract View getReplayView();

    public abstract String getAdButtonTxt();

    public abstract String getAdName();

    public abstract Bitmap getBackgroundImageBitMap();



    public abstract View getSponsoredView();

    public abstract View getSkipView();

    /**
     * BrandScreenCardAd passes itself to every bind call, which gives implementations the owning
     * ad to return here.
     */
    public abstract BrandScreenCardAd getAd();


}
