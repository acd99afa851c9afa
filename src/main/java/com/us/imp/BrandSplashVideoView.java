/*
 * Plays a locally cached video splash ad through Mp4Viewer, with an optional background image,
 * mute, skip and learn-more controls, and a countdown of remaining seconds. loadAd resolves the
 * video and background files from materialPathMap, prepares the player asynchronously, starts it
 * muted and registers this view as the player's state and progress listener. Progress callbacks
 * drive quartile, impression and progress tracking through a VastAgent built from the VastModel.
 * They also keep maxPosition, which state callbacks use to seek back after a stop and to decide on
 * pause events; state 5 ends the ad. Skip and learn-more stop playback and set finished, which
 * keeps a later completion from calling onFinished.
 */
package com.us.imp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.us.api.BrandSplashAd;
import com.us.api.Const;
import com.us.api.R;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.AdInfo;
import com.us.imp.player.Mp4Viewer;
import com.us.utils.DensityUtils;

import java.util.HashMap;

public final class BrandSplashVideoView extends BrandSplashBaseView implements View.OnClickListener, BaseAdController.AdListener2 {

    private static final String TAG = BrandSplashAd.class.getSimpleName() + " : " + BrandSplashAdView.class.getSimpleName();

    // global controls
    private AspectRatioRelativeLayout videoContainer;
    private ImageView backgroundImageView;
    private FrameLayout backgroundOverlay;
    private Mp4Viewer videoViewer;

    // controlling buttons
    private ImageButton muteButton;
    private TextView skipButton;
    private TextView countdownText;
    private TextView learnMoreButton;
    private RelativeLayout sponsoredLayout;
    private TextView sponsoredView;

    private BrandSplashAd brandAd;
    private BrandSplashAd.BrandSplashAdListener adListener;
    private String placementId;

    private AdInfo adData;
    private VastModel adConfig;
    private VastAgent eventTracker;

    /**
     * Furthest playback position seen, in milliseconds as the countdown treats it. It is the seek
     * target on resume and the position sent in skip, click, mute and pause reports.
     */
    private int maxPosition;
    private int totalLength;
    /**
     * Last state passed to onPlayerStateChanged. It is updated at the end of that method, so
     * checks inside it see the previous state.
     */
    private int playerState;

    // event status
    private boolean firstQuartileSent = false;
    private boolean midpointSent = false;
    private boolean thirdQuartileSent = false;

    /**
     * Ensures the skip is recorded, tracked and reported only once, even if the skip button is
     * tapped again.
     */
    private boolean skipReported;
    private boolean userInteracted;
    private boolean muted;
    /**
     * Set by skip, learn-more or completion; once true, completion no longer calls onFinished.
     */
    private boolean finished;

    /**
     * True when state 3 arrives after progress was made but the viewer is not yet playing. It
     * suppresses the PAUSE event for the state change that follows.
     */
    private boolean pausedForBuffering;


    /**
     * firstImpression guards the one-time GET_VIEW report, while viewCreated guards the one-time
     * create-view and impression tracking on the first progress tick.
     */
    private boolean firstImpression = true;
    private boolean viewCreated;

    public BrandSplashVideoView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.brand_splash_image_video, this);

        backgroundImageView = (ImageView) this.findViewById(R.id.background_image_view);
        backgroundOverlay = (FrameLayout) this.findViewById(R.id.background_image_overlay);
        videoContainer = (AspectRatioRelativeLayout) this.findViewById(R.id.video_container);
        videoViewer = (Mp4Viewer) this.findViewById(R.id.mp4_viewer);

        muteButton = (ImageButton) this.findViewById(R.id.button_mute_unmute);
        skipButton = (TextView) this.findViewById(R.id.button_skip);
        countdownText = (TextView) this.findViewById(R.id.button_seconds);
        learnMoreButton = (TextView) this.findViewById(R.id.button_learn_more);
        sponsoredLayout = (RelativeLayout) this.findViewById(R.id.sponsored_seconds_layout);
        sponsoredView = (TextView)this.findViewById(R.id.sponsored_view);

        skipButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        learnMoreButton.setOnClickListener(this);
        // Consuming touches on the background keeps taps outside the controls from doing anything.
        backgroundImageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        videoViewer.setVolumeListener(new BaseAdController.AdListener2() {
            @Override
            public void onReplay() {
                // A zero current-to-max volume ratio mutes the ad; any other value unmutes it and
                // counts as user interaction.
                if ( (0 == WindowUtils.getCurrentVolume(getContext())
                        / WindowUtils.getMaxVolume(BrandSplashVideoView.this.getContext())) ){
                    mute();

                } else {
                    unmute();
                    userInteracted = true;
                }
            }
        });

        videoViewer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                if (brandAd != null) {
                    // Only the error code what is reported. Returning false tells MediaPlayer this
                    // listener did not handle the error.
                    brandAd.doReport(Const.Event.BS_PLAYBACK_ERROR, what, 0L);
                }

                return false;
            }
        });
    }

    // stop playback while paused
    @Override
    public void onPause() {
        // Stopping here is paired with the seek back to maxPosition in onPlayerStateChanged, so playback
        // resumes where it left off.
        videoViewer.stop();
    }

    // resume playback
    @Override
    public void onResume() {
        videoViewer.start();
    }


    @Override
    public Activity getActivity() {
        if (brandAd != null) {
            return brandAd.getActivity();
        } else {
            return null;
        }
    }

    @Override
    public BrandSplashAd getBrandSplashAd() {
        return this.brandAd;
    }

    public void setAdListener(BrandSplashAd.BrandSplashAdListener listener) {
        this.adListener = listener;
    }

    /**
     * Returns false when an input is null, the video file is missing or the player rejects the
     * path. ad must be non-null because getFullscreen is called on it.
     */
    public boolean loadAd(final BrandSplashAd ad,
                          final String placementID,
                          AdInfo adInfo,
                          HashMap<String, String> materialPathMap,
                          VastModel adConfig) {
        if (adInfo == null || materialPathMap == null || adConfig == null) {
            return false;
        }

        this.brandAd = ad;
        lockOrientation();
        this.adData = adInfo;
        this.placementId = placementID;
        this.adConfig = adConfig;

        // The video file is keyed by the ad's html value in materialPathMap, while the background
        // image is keyed by its image URL.
        String creativeKey = adInfo.getHtml();
        eventTracker = new VastAgent(adConfig);

        String videoFile = materialPathMap.get(creativeKey);
        if (!WindowUtils.fileExists(videoFile)) {
            return false;
        }

        try {
            String key = adInfo.getImageUrl();
            String backgroundImage = materialPathMap.get(key);
            // A creative-specific background hides the overlay, while the shared default
            // background is shown with the overlay visible. If neither file exists, the image view
            // stays empty.
            if (WindowUtils.fileExists(backgroundImage)) {
                backgroundImageView.setImageBitmap(BitmapFactory.decodeFile(backgroundImage));
                backgroundOverlay.setVisibility(View.INVISIBLE);
            } else {
                String defaultBackground = materialPathMap.get("key_default_background_bitmap");
                if (WindowUtils.fileExists(defaultBackground)) {
                    backgroundImageView.setImageBitmap(BitmapFactory.decodeFile(defaultBackground));
                    backgroundOverlay.setVisibility(View.VISIBLE);
                }
            }

        } catch (Throwable ex) {
            // the background image is optional
        }

        if (!videoViewer.setVideoPath(videoFile)) {
            return false;
        }

        // Listeners are attached after prepareAsync starts, and the duration comes from the ad
        // config rather than from the file.
        videoViewer.prepareAsync();

        videoViewer.setDuration((int) this.adConfig.getDuration());
        // Playback starts silent and muted is set to match, so the first tap on the mute button
        // calls unmute.
        videoViewer.setVolume(0f, 0f);
        videoViewer.setStateListener(this);
        videoViewer.setProgressListener(this);
        muted = true;

        if (hasButtonText()) {
            String learnMoreString = adConfig.getButtonTxt();
            if (TextUtils.isEmpty(learnMoreString)) {
                learnMoreString = "LEARN MORE";
                try {
                    learnMoreString = getContext().getString(R.string.brand_learn_more_text);
                } catch (Exception ex) {
                }
            }
            learnMoreButton.setText(learnMoreString);
            // In landscape learn-more is hidden at load time, although onConfigurationChanged
            // shows it whenever there is a click-through URL.
            if (this.isPortrait()) {
                learnMoreButton.setVisibility(VISIBLE);
            }else{
                learnMoreButton.setVisibility(View.GONE);
            }
        } else {
            learnMoreButton.setVisibility(GONE);
        }

        // The first label is this duration plus one; e.g. a value of 15 shows 16s until the first
        // progress tick replaces it.
        int secondsLeft = WindowUtils.getVideoDurationSeconds(videoFile);
        countdownText.setText(String.format("%ds", secondsLeft + 1));

        // When not fullscreen, on devices without hardware keys, skip and mute both move down by
        // the status bar height.
        if (!brandAd.getFullscreen() && hasNoHardwareKeys()) {
            RelativeLayout.LayoutParams firstParam = (RelativeLayout.LayoutParams) skipButton.getLayoutParams();
            if (firstParam != null) {
                firstParam.setMargins(firstParam.leftMargin, firstParam.topMargin + getStatusBarHeight(), firstParam.rightMargin, firstParam.bottomMargin);
            }

            RelativeLayout.LayoutParams secondParam = (RelativeLayout.LayoutParams) muteButton.getLayoutParams();
            if (secondParam != null) {
                secondParam.setMargins(secondParam.leftMargin, secondParam.topMargin + getStatusBarHeight(), secondParam.rightMargin, secondParam.bottomMargin);
            }
        }

        // With hardware keys, learn-more and the sponsored label lose the navigation bar height
        // from their bottom margins.
        if (!hasNoHardwareKeys()) {
            int navBarHeight = getNavigationBarHeight();
            RelativeLayout.LayoutParams firstParam = (RelativeLayout.LayoutParams) learnMoreButton.getLayoutParams();
            if (firstParam != null) {
                firstParam.setMargins(firstParam.leftMargin, firstParam.topMargin, firstParam.rightMargin, firstParam.bottomMargin-navBarHeight);
            }

            RelativeLayout.LayoutParams secondParam = (RelativeLayout.LayoutParams)sponsoredLayout.getLayoutParams();
            if (secondParam != null) {
                secondParam.setMargins(secondParam.leftMargin, secondParam.topMargin, secondParam.rightMargin, secondParam.bottomMargin-navBarHeight);
            }
        }
        return true;
    }

    private boolean hasButtonText() {
        // Reads adConfig, so it is valid only after loadAd. Learn-more depends on having a
        // click-through URL, not on the button text.
        return !TextUtils.isEmpty(adConfig.getClickThrough());
    }

    private void stopVideo() {
        if (videoViewer != null) {
            videoViewer.stop();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.button_skip) {
            stopVideo();

            if (adListener != null) {
                adListener.onSkip();
                lockOrientation();
            }

            // Set before playback can report completion, so onFinished does not fire after a skip.
            finished = true;
            // maxPosition and totalLength tell the tracker and the report how far playback got
            // before the skip.
            if (!skipReported) {
                AdConfigStore.recordSkipClick(placementId, adData.getAppId(), System.currentTimeMillis());
                eventTracker.trackEvent(VastAgent.TrackingEvent.SKIP, totalLength, maxPosition);
                brandAd.doReport(Const.Event.BS_SKIP, 0,
                        maxPosition, totalLength, null, String.valueOf(adData.getAppShowType()));
                skipReported = true;
            }
        } else if (id == R.id.button_learn_more) {
            stopVideo();

            // eventTracker is null only before loadAd, and then a tap does nothing beyond stopping
            // playback.
            if (eventTracker != null) {

                if (adListener != null) {
                    adListener.onLearnMore();
                    lockOrientation();
                }

                // Opens the click-through target, then tracks and reports the click with the
                // furthest position reached.
                eventTracker.openClickThrough(getContext());
                eventTracker.trackEvent(VastAgent.TrackingEvent.CLICK_TRACKING, totalLength, maxPosition);
                brandAd.doReport(Const.Event.CLICKED, 0, maxPosition,
                        totalLength, null, String.valueOf(adData.getAppShowType()));
            }

            finished = true;
        } else if (id == R.id.button_mute_unmute) {
            // if not playing, not response
            if (!(playerState == 3)) {
                return;
            }
            // Any toggle marks user interaction; the current muted flag decides the direction.
            userInteracted = true;
            if (muted) {
                unmute();
            } else {
                mute();
            }
        }
    }

    private void mute() {
        // A second call does nothing, so MUTE is tracked only when the state actually changes.
        if (muted) {
            return;
        }
        videoViewer.setVolume(0f, 0f);
        muted = true;
        muteButton.setImageResource(R.drawable.brand_volume_off);
        eventTracker.trackEvent(VastAgent.TrackingEvent.MUTE, totalLength, maxPosition);
    }

    private void unmute() {
        // When already unmuted, this only re-applies the current system volume ratio and tracks no
        // event.
        if (!muted) {
            float volume = WindowUtils.getCurrentVolume(getContext())
                    / WindowUtils.getMaxVolume(getContext());
            videoViewer.setVolume(volume, volume);
        } else {
            float volume = WindowUtils.getCurrentVolume(getContext())
                    / WindowUtils.getMaxVolume(getContext());
            videoViewer.setVolume(volume, volume);

            // Stays muted if the system volume is zero; e.g. current 0 of max 15 gives 0.0, so
            // muted remains true and no UNMUTE is tracked.
            muted = !(volume > 0.0f);
            if (!muted) {
                muteButton.setImageResource(R.drawable.brand_volume_on);
                eventTracker.trackEvent(VastAgent.TrackingEvent.UNMUTE, totalLength, maxPosition);
            }
        }
    }

    // player states: 3 = playing, 5 = completed
    @Override
    public void onPlayerStateChanged(int state) {
        // Entering state 3 with maxPosition above zero means playback restarted after a stop, so
        // the player has to be moved back to where it was.
        if (state == 3) {
            if (maxPosition != 0) {
                if (videoViewer.getState() == 3) {
                    // sleep 100 ms to wait for state be changed to ready
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // By the time this runs, playerState was set to 3 at the end of the
                            // outer call. If it changed again within the 100 ms, neither the seek
                            // nor RESUME happens.
                            if (playerState == 3) {
                                eventTracker.trackEvent(VastAgent.TrackingEvent.RESUME, totalLength, maxPosition);

                                videoViewer.seekTo(maxPosition);
                                pausedForBuffering = false;
                            }
                        }
                    }, 100);
                } else {
                    // The viewer is not yet playing, so the restart is marked and the next
                    // non-playing state is not reported as a pause.
                    pausedForBuffering = true;
                }
            } else {
                pausedForBuffering = false;
            }
        }

        // Leaving state 3 for 4, 6, 7 or 8 reports PAUSE. It is skipped during a restart and when
        // the furthest position equals the length, which is the end.
        if (playerState == 3) {
            switch (state) {
                case 8:
                case 4:
                case 7:
                case 6:
                    if (!pausedForBuffering) {
                        if (totalLength != maxPosition) {
                            eventTracker.trackEvent(VastAgent.TrackingEvent.PAUSE, totalLength, maxPosition);
                        }
                    }
                    break;
                case 3:
                    break;
            }
        }

        if (state == 5) {
            // Completion is always tracked, but onFinished fires only if skip or learn-more has
            // not already ended the ad.
            eventTracker.trackComplete(true, totalLength, true);
            if (adListener != null && !finished) {
                finished = true;
                adListener.onFinished();
                lockOrientation();
            }
        }

        playerState = state;
    }

    @Override
    public void onProgress(int totalLength, int currentPosition) {
        // Refreshed on every tick, so skip, click and mute reports use the latest length.
        this.totalLength = totalLength;

        // After a stop the player may report position 0 before seeking back. Such ticks are
        // ignored so that maxPosition and the countdown are not reset.
        if (maxPosition != 0 && currentPosition == 0) {
            return;
        }

        if (maxPosition < currentPosition) {
            maxPosition = currentPosition;
        }

        // The two divisions by 1000 cancel, leaving currentPosition / totalLength. E.g. 6000 of
        // 20000 is 0.3, in the first-quartile band, and 16000 is 0.8, in the third-quartile band.
        if (this.totalLength > 0) {
            if (currentPosition > 0) {
                float percent = 1.0f * currentPosition / 1000;
                float quartile = 1.0f * this.totalLength / 1000;

                if (percent / quartile >= 0.25f && percent / quartile < 0.50f) {
                    // The event goes to the tracker on every tick inside the band; the flag only
                    // records that the band was reached.
                    eventTracker.trackEvent(VastAgent.TrackingEvent.FIRSTQUARTILE, this.totalLength, currentPosition);
                    if (!firstQuartileSent) {
                        firstQuartileSent = true;
                    }
                } else if (percent / quartile >= 0.50f && percent / quartile < 0.75f) {
                    eventTracker.trackEvent(VastAgent.TrackingEvent.MIDPOINT, this.totalLength, currentPosition);
                    if (!midpointSent) {
                        midpointSent = true;
                    }
                } else if (percent / quartile >= 0.75f && percent / quartile <= 1.0f) {
                    eventTracker.trackEvent(VastAgent.TrackingEvent.THIRDQUARTILE, this.totalLength, currentPosition);
                    if (!thirdQuartileSent) {
                        thirdQuartileSent = true;
                    }
                }
            }
        }

        // The first progress tick, not window visibility, triggers create-view and impression
        // tracking and records the shown time.
        if (!viewCreated) {
            viewCreated = true;
            eventTracker.trackEvent(VastAgent.TrackingEvent.CREATE_VIEW, this.totalLength, 0L);
            eventTracker.trackImpression(this.totalLength, 0);
            AdConfigStore.recordAdShown(placementId, adData.getAppId(), System.currentTimeMillis());
        }
        // Uses the previous state, so ticks are tracked only while playing or after completion.
        if ((playerState == 3)  || (playerState == 5)){
            eventTracker.trackProgress(totalLength, currentPosition);
        }
        if (currentPosition != 0) {

            // Rounds the remaining time up: 15000 total at 4200 gives 10800 / 1000 = 10, plus one
            // for the partial second, so 11s shows; at the exact end it shows 0s.
            int secondsLeft = (totalLength - currentPosition)/1000;
            if (totalLength != currentPosition) {
                secondsLeft++;
            }

            countdownText.setText(String.format("%ds", secondsLeft));
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // On the first visible transition only, the ad reports GET_VIEW, adConfig is marked ended
        // and the listener gets onImpression.
        if (visibility == View.VISIBLE && firstImpression) {
            firstImpression = false;
            brandAd.doReport(Const.Event.GET_VIEW, 0,0,0,null, String.valueOf(adData.getAppShowType()));
            if (adConfig !=null){
                adConfig.markEnded();
            }
            if (adListener != null) {
                adListener.onImpression();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Re-applies the orientation lock when the view leaves the window.
        lockOrientation();
    }

    @Override
    public void destroy() {
        if (videoViewer != null) {
            // Resets the player before releasing it; the view's widgets are left in place.
            videoViewer.reset();
            videoViewer.release();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Unlike loadAd, this shows learn-more in either orientation whenever a click-through URL
        // exists.
        if (hasButtonText()) {
            learnMoreButton.setVisibility(View.VISIBLE);
        } else {
            learnMoreButton.setVisibility(View.GONE);
        }

        sponsoredView.setVisibility(View.VISIBLE);
        muteButton.setVisibility(View.VISIBLE);

        // Reuses the container's params when they exist, else creates full-width wrap-content
        // ones, then pins the container 111 dp below the top.
        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        if (containerParams == null) {
            containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }


        containerParams.setMargins(0, DensityUtils.dpToPx(111.0F, getContext()),0, 0);
        containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        videoContainer.setLayoutParams(containerParams);
    }
}
