/*
 * Wraps a BrandVideoCardAd as a controller that shows a video card with its own info bar and
 * call-to-action button. bindAdData destroys any earlier card, builds a new one with its built-in
 * controls off, and loads it from the AdInfo. VideoCardLoadListener then moves the mute, sponsored
 * and countdown views. It inflates either a full info bar or a bare button, depending on how much
 * of the VAST data is present, and passes the card's view to adListener. VideoCardListener
 * forwards impressions and clicks and, on impression, starts a repeating shake of the button,
 * which onDestroy stops. Lifecycle and mute calls reach the current card while one exists.
 */
package com.us.imp;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.us.api.BrandVideoCardAd;
import com.us.api.R;
import com.us.imp.cache2.CacheLoader;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.DensityUtils;

public final class VideoCardAdController extends BaseAdController {
    /**
     * This is the current card; it is replaced on every bind and stays null until the first one.
     */
    BrandVideoCardAd videoCardAd;
    private VastModel vastModel;
    private View adView;
    private TextView titleView;
    private ImageView iconView;
    private TextView descView;
    /**
     * Set by onLoadSuccess for either layout and null until then; the shake update skips rotation
     * while it is null.
     */
    TextView ctaView;

    private RatingBar ratingBar;
    /**
     * Non-null while the shake should keep looping, because the end listener restarts the
     * animation only while this field still holds a value.
     */
    ValueAnimator shakeAnimator;

    public VideoCardAdController(Context context, String placementId, AdListener2 listener) {
        super(context, placementId, listener);
    }

    @Override
    public final boolean canShow() {
        return this.videoCardAd != null && this.videoCardAd.canShow();
    }

    @Override
    public final void bindAdData(AdInfo adInfo) {
        // The earlier card is destroyed before the field points at the new one, so it is not left
        // running.
        if (this.videoCardAd != null) {
            this.videoCardAd.destroy();
        }
        this.videoCardAd = new BrandVideoCardAd(this.mContext, this.placementId, null);
        // The card's built-in replay, learn-more, skip and progress controls are switched off, and
        // the overlay built in onLoadSuccess supplies the call-to-action. Taps on the video are
        // set to open the landing page.
        this.videoCardAd.setShowReplayButton(false);
        this.videoCardAd.setShowLearnMoreButton(false);
        this.videoCardAd.setShowSkipButton(false);
        this.videoCardAd.setShowProgressBar(false);
        this.videoCardAd.setClickMp4ToLandingPage(true);
        this.videoCardAd.setSplashAdListener(new VideoCardListener());
        // The load result goes to VideoCardLoadListener, while playback events go to
        // VideoCardListener.
        this.videoCardAd.loadCommonAd(adInfo, new VideoCardLoadListener());
    }

    @Override
    public final void onPause() {
        if (this.videoCardAd != null) {
            this.videoCardAd.onPause();
        }
    }

    @Override
    public final void onResume() {
        if (this.videoCardAd != null) {
            this.videoCardAd.onResume();
        }
    }

    @Override
    public final void onDestroy() {
        if (this.videoCardAd != null) {
            this.videoCardAd.destroy();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && this.shakeAnimator != null) {
            // The field is cleared first, so the end listener does not start the shake again.
            ValueAnimator animator = this.shakeAnimator;
            this.shakeAnimator = null;
            animator.end();
            animator.cancel();
        }
    }
    @Override
    public final void setDefaultMute(boolean mute) {
        if (this.videoCardAd != null) {
            // Before bindAdData there is no card, so the mute choice is dropped rather than kept
            // for a later card.
            if (mute) {
                this.videoCardAd.mute();
            } else {
                this.videoCardAd.unmute();
            }
        }
    }

    final class VideoCardListener implements BrandVideoCardAd.BrandVideoCardAdListener {
        private VideoCardListener() {
        }

        @Override
        public final void onImpression() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Worked example: one run tilts the button through 0, -6, 0, 6 and 0 degrees in 85
                // ms. With a repeat count of 6 there are 7 runs, so one burst lasts about 595 ms
                // before onAnimationEnd fires, and RESTART begins each run again from 0.
                shakeAnimator = ValueAnimator.ofInt(0, -6, 0, 6, 0);
                shakeAnimator.setDuration(85);
                shakeAnimator.setRepeatMode(ValueAnimator.RESTART);
                shakeAnimator.setRepeatCount(6);

                shakeAnimator.setInterpolator(new DecelerateInterpolator());
                shakeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public final void onAnimationUpdate(ValueAnimator animation) {
                        // setRotation takes degrees, so the button tilts at most 6 degrees either
                        // way around its pivot.
                        int angle = ((Integer)animation.getAnimatedValue()).intValue();
                        if (ctaView != null) {
                            ctaView.setRotation(angle);
                            ctaView.invalidate();
                        }
                    }
                });
                shakeAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public final void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public final void onAnimationEnd(Animator animation) {
                        // When a burst ends and the field is still set, the animator starts again,
                        // so bursts keep coming until onDestroy clears the field. A 2000 ms start
                        // delay is also set on the animator at this point.
                        if (shakeAnimator != null) {
                            shakeAnimator.start();
                            shakeAnimator.setStartDelay(2000);
                        }
                    }

                    @Override
                    public final void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public final void onAnimationRepeat(Animator animation) {

                    }
                });
                shakeAnimator.start();
            }

            // The impression is reported on every Android version, even where no shake runs.
            if (VideoCardAdController.this.adListener != null) {
                VideoCardAdController.this.adListener.onImpresssion();
            }
        }

        @Override
        public final void onFinished() {
        }

        @Override
        public final void onSkip() {
        }

        @Override
        public final void onReplay() {
        }

        /**
         * The URL is ignored, and each learn-more event is reported as a click.
         */
        @Override
        public final void onLearnMore(String url) {
            if (adListener != null) {
                adListener.onAdClick();
            }
        }
    }

    final class VideoCardLoadListener implements BrandVideoCardAd.BrandVideoCardAdLoadListener {

        private VideoCardLoadListener() {
        }

        @Override
        public void onLoadSuccess(View splashView, int extraData) {
            // When the card view is null, no layout work is done and the failure is reported with
            // code -1.
            if (splashView != null) {
                vastModel = videoCardAd.getVastModel();

                if (videoCardAd != null) {
                    // The mute view moves from the top right to the top left. Its right alignment
                    // is cleared with 0, left alignment is added, it gets 11 dp margins, and it is
                    // made a 26 dp square.
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) videoCardAd.getMuteView().getLayoutParams();
                    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);//去除右对齐
                    param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    param.leftMargin = DensityUtils.dip2px(11, mContext);
                    param.topMargin = DensityUtils.dip2px(11, mContext);
                    param.width = DensityUtils.dip2px(26, mContext);
                    param.height = param.width;
                    videoCardAd.getMuteView().setLayoutParams(param);
                }

                if (vastModel != null) {
                    String btnText = vastModel.getButtonTxt();
                    String title = vastModel.getAdTitle();
                    String imageUrl = vastModel.getIconUrl();
                    String desc = vastModel.getDescription();
                    // A field counts as present only when it is non-empty and, after trimming, is
                    // not the text "null".
                    boolean isTitle = !TextUtils.isEmpty(title) && !"null".equals(title.trim());
                    boolean isDesc = !TextUtils.isEmpty(desc) && !"null".equals(desc.trim());
                    boolean isImage = !TextUtils.isEmpty(imageUrl) && !"null".equals(imageUrl.trim());
                    // The full info bar needs any two of title, description and icon. For example,
                    // a title plus an icon URL with an empty description gives true, while a title
                    // alone gives false and the bare button layout is used.
                    boolean canShowInfo = isTitle && isDesc || isTitle && isImage || isDesc && isImage;
                    RelativeLayout.LayoutParams layoutParams = null;
                    if (canShowInfo) {
                        adView = View.inflate(mContext, R.layout.common_video_ad_layout, null);
                        titleView =(TextView) adView.findViewById(R.id.video_title);
                        iconView = (ImageView) adView.findViewById(R.id.video_icon_image);
                        descView = (TextView) adView.findViewById(R.id.video_desc);
                        ctaView = (TextView) adView.findViewById(R.id.video_cta);
                        ratingBar = (RatingBar)adView.findViewById(R.id.item_rating);
                        // When the title is missing, the description goes into the title slot
                        // instead, and descDisplay keeps it from also being written into the
                        // description view.
                        boolean descDisplay = false;
                        if (isTitle) {
                            titleView.setText(title);
                        } else {
                            descDisplay = true;
                            titleView.setText(desc);
                        }
                        // The default icon shows until CacheLoader, through WindowUtils, delivers
                        // the real one, and with no icon URL the default stays.
                        iconView.setImageResource(R.drawable.common_ad_default_icon);
                        iconView.setVisibility(View.VISIBLE);
                        if (isImage) {
                            if (!TextUtils.isEmpty(imageUrl) && iconView != null) {
                                CacheLoader.load(mContext, imageUrl, false, new WindowUtils(iconView));
                            }
                            iconView.setVisibility(View.VISIBLE);
                        }
                        if (isDesc && !descDisplay) {
                            descView.setText(desc);
                        }

                        ratingBar.setVisibility(View.GONE);
                        // The info bar is 66 dp high along the bottom, and the sponsored and
                        // countdown views are raised to 78 dp, which leaves 12 dp between them and
                        // the bar.
                        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(66,mContext));
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                        RelativeLayout.LayoutParams sponsoredLp = (RelativeLayout.LayoutParams)videoCardAd.getSponsoredView().getLayoutParams();
                        sponsoredLp.bottomMargin = DensityUtils.dip2px(78, mContext);
                        sponsoredLp.leftMargin = DensityUtils.dip2px(11, mContext);
                        videoCardAd.getSponsoredView().setLayoutParams(sponsoredLp);

                        RelativeLayout.LayoutParams countDownLp = (RelativeLayout.LayoutParams)videoCardAd.getCountDownView().getLayoutParams();
                        countDownLp.bottomMargin = DensityUtils.dip2px(78, mContext);
                        videoCardAd.getCountDownView().setLayoutParams(countDownLp);

                    } else {
                        // With fewer than two fields present, only a wrap-content button is placed
                        // at the bottom right, and the sponsored and countdown views sit 19 dp up
                        // from the bottom.
                        adView = View.inflate(mContext, R.layout.common_video_default, null);
                        ctaView = (TextView) adView.findViewById(R.id.video_cta);
                        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                        RelativeLayout.LayoutParams sponsoredLp = (RelativeLayout.LayoutParams)videoCardAd.getSponsoredView().getLayoutParams();
                        sponsoredLp.bottomMargin = DensityUtils.dip2px(19, mContext);
                        sponsoredLp.leftMargin = DensityUtils.dip2px(11, mContext);
                        videoCardAd.getSponsoredView().setLayoutParams(sponsoredLp);

                        RelativeLayout.LayoutParams countDownLp = (RelativeLayout.LayoutParams)videoCardAd.getCountDownView().getLayoutParams();
                        countDownLp.bottomMargin = DensityUtils.dip2px(19, mContext);
                        videoCardAd.getCountDownView().setLayoutParams(countDownLp);
                    }

                    // The button text from the data is used unless it is empty, "null" or the
                    // fixed label in this condition. In those cases mtType 8 or 512 selects the
                    // down_now string, and any other type selects the learn-more string.
                    if (TextUtils.isEmpty(btnText) || "null".equals(btnText.trim()) || "了解详情".equals(btnText.trim())) {
                        if (vastModel.getMtType() == 8 || vastModel.getMtType() == 512) {
                            ctaView.setText(R.string.down_now);
                        } else {
                            ctaView.setText(R.string.common_ad_learn_more);
                        }
                    } else {
                        ctaView.setText(btnText);
                    }

                    // The card's root is cast to RelativeLayout so that the alignment rules set
                    // above take effect when the overlay is added.
                    ViewGroup viewGroup = (RelativeLayout)videoCardAd.getSplashView();
                    viewGroup.addView(adView, layoutParams);
                    // Taps on the overlay are passed to the video viewer through performClick, so
                    // they follow the same route as a tap on the video itself.
                    adView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            if (videoCardAd != null) {
                                View mp4ViewLayout = videoCardAd.getSplashView().findViewById(R.id.brand_vc_mp4_viewer);
                                mp4ViewLayout.performClick();
                            }
                        }
                    });
                }

                // All of the layout work above is done even when no adListener is set.
                if (adListener != null) {
                    // Code 50013 sets a 16:9 aspect ratio before the view is handed over, and any
                    // other code passes the view on as it is; both paths give adListener the same
                    // card view.
                    if (extraData == 50013) {
                        videoCardAd.setVideoAspectRatio(16.0f / 9.0f);
                        adListener.onViewPrepared(videoCardAd.getSplashView());
                    } else {
                        adListener.onViewPrepared(videoCardAd.getSplashView());
                    }
                }

            } else if (adListener != null) {
                adListener.onViewPrepareFailed(-1);
            }
        }

        @Override
        public void onFailed(int code) {
            // Load failures reach adListener with the card's code unchanged.
            if (adListener != null) {
                adListener.onViewPrepareFailed(code);
            }
        }
    }
}
