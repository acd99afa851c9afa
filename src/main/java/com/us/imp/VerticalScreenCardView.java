/*
 * Displays a brand screen-card ad as a vertical card that holds either a VAST video or a static or
 * GIF image, a choice fixed by the constructor flag that also picks the layout. A bind call must
 * succeed before the card is shown, because the click, reporting and playback methods dereference
 * adInfo, brandAd, vastAd and videoController. After that, progressTask runs on the main-thread
 * Handler about once a second to track how much of the card is on screen: it reports the image
 * card's show once, and starts or pauses the video. The player's callbacks feed
 * onPlayerStateChanged and onProgress, which keep playState, position and duration in step, send
 * VAST tracking through VastAgent and swap the in-play and end-of-play controls. Clicks lead to a
 * full-screen activity, an inline replay or the landing page, unless the host has taken over
 * landing-page handling.
 */
package com.us.imp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.us.api.BrandScreenCardAd;
import com.us.api.BrandScreenCardView;
import com.us.api.Const;
import com.us.api.InternalAdError;
import com.us.api.R;
import com.us.api.UsSdk;
import com.us.imp.cache.DiskCache;
import com.us.imp.click.ClickHandler;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.ClickContext;
import com.us.imp.internal.loader.AdInfo;
import com.us.imp.player.Mp4Viewer;
import com.us.utils.AdUtils;
import com.us.utils.NetworkUtils;
import com.us.utils.TaskExecutor;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class VerticalScreenCardView extends BrandScreenCardView implements View.OnClickListener, AdListener2 {
    public static String TAG = "BrandScreenCardAd";
    /**
     * Width-to-height ratio applied to the video layouts; 0 leaves the layouts at their own
     * sizing.
     */
    private final float aspectRatio;
    private Context mContext;
    private BrandScreenCardAd brandAd;
    private AdInfo adInfo;
    private HashMap<String, String> mediaFiles;
    private boolean verticalVideo;
    private ScreenCardViewListener listener;
    private VastModel vastAd;

    private Mp4Viewer mp4Viewer;
    private View coverView;
    private RelativeLayout replayLayout;
    private TextView learnMoreButton;
    private TextView skipButton;
    private TextView countDownText;
    private TextView sponsoredView;
    private ImageButton muteButton;
    private FrameLayout imageContainer;

    private VastAgent videoController;
    private Handler mHandler;

    private String videoPath;

    private int duration;
    private int position;
    private boolean isMuted;
    /**
     * Last player state seen by onPlayerStateChanged; -1 until the first callback arrives, so the
     * card does not count as playing.
     */
    private int playState = -1;

    /**
     * Set by the host through setVerticalCardLearnMoreVisibility; setControlsVisible reads it to
     * decide whether it may touch the learn-more button at all.
     */
    private boolean learnMoreVisible = false;
    private boolean autoReplay = false;

    /**
     * When true, the card skips opening the landing page itself and only reports or tracks the
     * click, leaving navigation to the host.
     */
    private boolean externalOpenLandingPage = false;
    private boolean showMuteButton = false;
    private boolean showSkipButton = false;
    private boolean showReplayButton = true;
    private boolean showLearnMoreButton = true;
    private boolean showSponsoredView = false;
    private boolean showCountDownView = false;
    /**
     * When true, a video click replays inside the card instead of starting the full-screen
     * activity.
     */
    private boolean clickNotToFull = false;

    /**
     * Makes SHOW_SUCCESS and the cache cleanup in onPlayerStateChanged run only on the first entry
     * into state 3; later entries are treated as resumes.
     */
    private boolean firstPlaySuccess = false;
    /**
     * Latest window focus. onWindowVisibilityChanged only starts polling for a video while this is
     * true.
     */
    private boolean windowFocused = true;
    /**
     * Rewritten on each poll from on-screen visibility; onPlayerStateChanged reads it to decide
     * whether a re-entry into state 3 counts as a RESUME.
     */
    private volatile boolean canResume = true;

    /**
     * Visibility poll. For a video it sets canResume and starts or pauses playback on every run,
     * then posts itself again after 1000 ms until the controller reports playback complete. For an
     * image it reports the show and stops once the card is visible, or retries in 1000 ms. With no
     * videoController the final block posts nothing, so the image branch queues at most one retry
     * per run.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            boolean visible = WindowUtils.isViewVisible(getContext(), VerticalScreenCardView.this, 50);

            // Pause Or Resume
            if (verticalVideo) {
                canResume = visible;
                controlPlayback(canResume);
            } else {
                if (visible) {
                    reportShow();
                    mHandler.removeCallbacks(progressTask);
                    return;
                } else {
                    if (mHandler != null) {
                        mHandler.postDelayed(this, 1000);
                    }
                }
            }

            // Keep polling while playback has not completed
            if (mHandler != null && videoController != null && !videoController.isPlaybackComplete()) {
                mHandler.postDelayed(this, 1000);
            }

        }
    };

    /**
     * Inflates one of two layouts. In image mode only imageContainer and sponsoredView are looked
     * up, so the video view fields stay null and the video-only paths assume verticalVideo is
     * true.
     */
    public VerticalScreenCardView(Context mContext, boolean verticalVideo, float aspectRatio) {
        super(mContext, null, 0);
        this.mContext = mContext;
        this.mHandler = new Handler();
        this.verticalVideo = verticalVideo;
        this.aspectRatio = aspectRatio;
        // Runs before any bind, so reportEvent finds no controller: the GET_VIEW event carries no
        // extras and an empty posid.
        reportEvent(Const.Event.GET_VIEW, null);
        if (verticalVideo) {
            inflate(mContext, R.layout.brand_stream_vertical_video, this);

            // Both the root and the player container take the same ratio, so the player keeps the
            // card's shape; with a ratio of 0 both keep their layout sizing.
            if (this.aspectRatio != 0) {
                AspectRatioRelativeLayout rootlayout = findViewById(R.id.vertical_video_root_view);
                rootlayout.setAspectRatio(this.aspectRatio);
                AspectRatioRelativeLayout mp4PlayerLayout = findViewById(R.id.mp4player_container);
                mp4PlayerLayout.setAspectRatio(this.aspectRatio);
            }

            mp4Viewer = findViewById(R.id.mp4_viewer);
            coverView = findViewById(R.id.brand_vc_mp4_viewer_cover);
            replayLayout = findViewById(R.id.brand_replay_layout);
            learnMoreButton = findViewById(R.id.button_learn_more);
            skipButton = findViewById(R.id.button_skip);
            countDownText = findViewById(R.id.button_seconds);
            sponsoredView = findViewById(R.id.sponsored_view);
            muteButton = findViewById(R.id.button_mute_unmute);

            muteButton.setOnClickListener(this);
            skipButton.setOnClickListener(this);
            learnMoreButton.setOnClickListener(this);
            mp4Viewer.setOnClickListener(this);
            replayLayout.setOnClickListener(this);
            // Any player error sends VAST error 405 and a MEDIA_PLAYBACK_ERROR event whose message
            // is the framework's what code; returning false leaves the player's default error
            // handling in place.
            mp4Viewer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    VastAgent.reportError(vastAd, 405);
                    reportEvent(Const.Event.MEDIA_PLAYBACK_ERROR, InternalAdError.UNKNOWN_ERROR.withMessage(String.valueOf(what)));
                    return false;
                }
            });
            // Brings the video in line with the system volume while it plays and the mute button
            // is enabled: a system volume of zero mutes, anything else goes through unmute, which
            // also resets the level when the video is already unmuted.
            mp4Viewer.setVolumeListener(new AdListener2() {
                @Override
                public void onReplay() {
                    if (isPlaying() && showMuteButton) {
                        float currentVol = WindowUtils.getCurrentVolume(getContext()) / WindowUtils.getMaxVolume(getContext());
                        if (currentVol == 0) {
                            mute();
                        } else {
                            unmute();
                        }
                    }
                }
            });

            // Starting visibility: in-play extras hidden, countdown and sponsored label shown, and
            // the end-of-play learn-more and replay controls hidden until
            // setControlsVisible(true).
            skipButton.setVisibility(GONE);
            muteButton.setVisibility(GONE);
            countDownText.setVisibility(VISIBLE);
            sponsoredView.setVisibility(VISIBLE);


            learnMoreButton.setVisibility(GONE);
            replayLayout.setVisibility(GONE);

        } else {
            inflate(mContext, R.layout.brand_stream_vertical_image, this);
            imageContainer = findViewById(R.id.vertical_image_container);
            imageContainer.setOnClickListener(this);
            sponsoredView = findViewById(R.id.sponsored_view);
            sponsoredView.setVisibility(VISIBLE);
        }
    }

    @Override
    public String getAdName() {
        return adInfo != null ? adInfo.getAdName() : null;
    }

    @Override
    public String getAdTitle() {
        // The VAST model takes priority over adInfo. If vastAd exists but its title is empty, the
        // result is the default string, with no fallback to adInfo.
        final String defaultTitle = getResources().getString(R.string.video_title_text);
        if (vastAd != null) {
            String result = vastAd.getAdTitle();
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
        } else if (adInfo != null) {
            String result = adInfo.getTitle();
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
        }
        return defaultTitle;
    }

    @Override
    public String getAdDescription() {
        // Same rule as getAdTitle: an empty VAST description gives the default text, even when
        // adInfo has one.
        final String defaultDescription = getResources().getString(R.string.video_des_text);
        if (vastAd != null) {
            String result = vastAd.getDescription();
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
        } else if (adInfo != null) {
            String result = adInfo.getDescription();
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
        }
        return defaultDescription;
    }

    @Override
    public String getAdButtonTxt() {
        // No default here: the result may be null or empty when neither source has button text.
        if (vastAd != null) {
            return vastAd.getButtonTxt();
        } else if (adInfo != null) {
            return adInfo.getButtonTxt();
        }
        return null;
    }

    @Override
    public String getAdIconUrl() {
        return vastAd != null ? vastAd.getIconUrl() : null;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Only the change to VISIBLE acts here. An image card starts the show poll. A video that
        // already finished is stopped and shows its end controls with no poll, and an unfinished
        // video resumes polling only if the window also has focus.
        if (visibility == View.VISIBLE) {
            if (!verticalVideo) {
                if (mHandler != null) {
                    mHandler.post(progressTask);
                }
                return;
            }
            if (videoController != null && videoController.isPlaybackComplete()) {
                if (mp4Viewer != null) {
                    mp4Viewer.stop();
                }
                stopPlayback();
                if (mHandler != null) {
                    mHandler.removeCallbacks(progressTask);
                }
            } else {
                if (mHandler != null && videoController != null && !videoController.isPlaybackComplete() && windowFocused) {
                    mHandler.post(progressTask);
                }
            }

        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Branch order matters. The image show-poll check comes first; a focused, unfinished video
        // restarts polling; in every other case the poll is cancelled and a video is paused.
        this.windowFocused = hasWindowFocus;
        if (mHandler != null) {
            // An image card not yet reported goes on polling for its show, as a single poll.
            if (windowFocused && !verticalVideo && !viewReported) {
                mHandler.removeCallbacks(progressTask);
                mHandler.post(progressTask);
                return;
            }
            if (windowFocused && videoController != null && !videoController.isPlaybackComplete()) {
                mHandler.post(progressTask);
                return;
            }
            // A video that finished while unfocused is stopped here and left with its end controls
            // showing.
            if (videoController != null && videoController.isPlaybackComplete()) {
                if (mp4Viewer != null) {
                    mp4Viewer.stop();
                }
                stopPlayback();
            }
            mHandler.removeCallbacks(progressTask);
            if (verticalVideo) {
                controlPlayback(false);
            }
        }
    }

    /**
     * reportShow when more than 50% visible.
     */
    protected void reportShow() {
        // viewReported makes this run at most once per card. It needs brandAd, so a bind must have
        // succeeded first. The ad is also dropped from PicksAdManager's cache, so the same ad is
        // not served again.
        if (!viewReported) {
            onViewShow();
            viewReported = true;

            if (adInfo != null) {
                AdStatusReporter.report("view", adInfo, adInfo.getPosid(), "");
                PicksAdManager.getInstance(getContext(), adInfo.getPosid()).removeAd(adInfo);
            }
            this.brandAd.doReport(Const.Event.SHOW_SUCCESS);
        }
    }

    /**
     * Needs a context, a VAST model and a controller; without any of these it tells the listener
     * the show failed with code 141 and changes nothing. Showing starts the player unless it is
     * already in state 3 or the controller is in full screen; hiding pauses it unless the state is
     * 4 or 6.
     */
    private void controlPlayback(boolean visible) {

        if (mContext == null || vastAd == null || videoController == null) {
            if (listener != null) {
                listener.onViewShowFail(141);
            }
            return;
        }

        if (visible) {
            if (playState != 3 && !videoController.isFullScreen()) {
                mp4Viewer.start();
            }
        } else {
            if (playState != 4 && playState != 6) {
                mp4Viewer.pause();
            }
        }
    }

    /**
     * Set by reportShow so the show is reported only once; onWindowFocusChanged reads it to keep
     * polling an image card until then.
     */
    private boolean viewReported;
    private long lastClickTime = 0;
    /**
     * Set on the first positive progress tick, when the cached VAST model is removed; from then on
     * a pause no longer brings back the cover frame.
     */
    private boolean cacheRemoved;

    private boolean firstQuartileReported = false;
    private boolean midpointReported = false;
    private boolean thirdQuartileReported = false;
    /**
     * Makes SKIP tracking fire at most once, even if the skip button is pressed again.
     */
    private boolean skipReported;

    /**
     * All three arguments must be non-null, or this returns false without touching any state or
     * the listener. mediaFiles maps a remote URL to a local file path. A missing entry or a decode
     * failure leaves image null and reports 140.
     */
    public boolean bindImageAd(AdInfo adInfo, HashMap<String, String> mediaFiles, BrandScreenCardAd brandAd) {
        boolean result = false;

        if (adInfo != null && mediaFiles != null && brandAd != null) {
            this.adInfo = adInfo;
            this.brandAd = brandAd;
            this.mediaFiles = mediaFiles;

            View image = null;
            String backGroundImageUrl = adInfo.getBackgroundImageUrl();
            String mediaType = WindowUtils.getMediaType(backGroundImageUrl);
            try {
                // The media type comes from the background URL, and the local file is found
                // through mediaFiles under that same URL key. GIFs are streamed into an animated
                // view and everything else is decoded as a bitmap.
                if ("gif".equalsIgnoreCase(mediaType)) {
                    InputStream inputStream = new FileInputStream(mediaFiles.get(backGroundImageUrl));
                    image = WindowUtils.createGifView(inputStream, getContext());
                } else {
                    final Bitmap bitmap = BitmapFactory.decodeFile(mediaFiles.get(backGroundImageUrl));
                    image = WindowUtils.createImageView(bitmap, getContext());
                }
            } catch (Throwable e) {
                String log = "build error: " + e.getMessage();
            }

            // The image fills the container, and the container's click listener set in the
            // constructor makes the whole image clickable.
            if (image != null) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                imageContainer.addView(image, layoutParams);
                result = true;
            }

            if (!result && listener != null) {
                listener.onViewShowFail(140);
            }
        }
        return result;
    }

    /**
     * Needs all four arguments non-null, or returns false with no state changed. Succeeds only
     * when the VAST video URL resolves to a non-empty DiskCache path, so the video has to be
     * cached already. The player starts at volume 0 with the volume-off icon.
     */
    public boolean bindVideoAd(AdInfo adInfo, HashMap<String, String> mediaFiles, VastModel vastAd, BrandScreenCardAd brandAd) {
        boolean result = false;

        if (adInfo != null && mediaFiles != null && vastAd != null && brandAd != null) {
            this.adInfo = adInfo;
            this.brandAd = brandAd;
            this.mediaFiles = mediaFiles;
            this.vastAd = vastAd;

            this.isMuted = true;
            if (!isMuted) {
                muteButton.setImageResource(R.drawable.brand_volume_on);
            } else {
                muteButton.setImageResource(R.drawable.brand_volume_off);
            }

            if (this.vastAd != null) {
                String btn_text = this.vastAd.getButtonTxt();
                if (!TextUtils.isEmpty(btn_text)) {
                    learnMoreButton.setText(btn_text);
                }
            }

            if (mContext != null) {
                String videoUrl = vastAd.getVideoUrl(mContext);
                if (!TextUtils.isEmpty(videoUrl)) {
                    videoPath = DiskCache.getFilePath(videoUrl);
                    if (!TextUtils.isEmpty(videoPath)) {
                        // Looping is first turned off and then set to autoReplay as it stands now,
                        // so a later setAutoReplay call does not change the player's looping and
                        // only affects the completion branch in onPlayerStateChanged.
                        mp4Viewer.setLooping(false);
                        mp4Viewer.setVideoPath(videoPath);
                        mp4Viewer.setDuration((int) vastAd.getDuration());
                        mp4Viewer.setVolume(0, 0);
                        mp4Viewer.setStateListener(this);
                        mp4Viewer.setProgressListener(this);
                        mp4Viewer.setLooping(autoReplay);
                        videoController = new VastAgent(vastAd);
                        videoController.setCallback(this);

                        // The countdown starts one second above the whole seconds: a duration of
                        // 15000 ms gives 15, shown as "16s".
                        int durationInSeconds = (int) (vastAd.getDuration() / 1000);
                        String time = String.format(Locale.getDefault(), "%ds", durationInSeconds + 1);
                        countDownText.setText(time);
                        result = true;
                    }
                }
                if (result) {

                    // A frame of the cached video is extracted off the main thread. onPostExecute
                    // runs on the UI thread and shows it as the cover, and failures return null,
                    // which leaves the cover as it was.
                    TaskExecutor.executeTask(new AsyncTask<Object, Object, Object>() {
                        @Override
                        protected Object doInBackground(Object... params) {
                            try {
                                return WindowUtils.getVideoFrame(videoPath);
                            } catch (Throwable throwable) {
                                //nothing to do.
                                return null;
                            }
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            if (result != null && result instanceof Bitmap) {
                                // setBackground exists only from API 16, so older platforms use
                                // the deprecated setBackgroundDrawable.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    BitmapDrawable drawable = new BitmapDrawable((Bitmap) result);
                                    coverView.setBackground(drawable);
                                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    coverView.setBackgroundDrawable(new BitmapDrawable((Bitmap) result));
                                }
                                coverView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        }
        return result;
    }

    private void mute() {
        // Does nothing if the video is already muted or the mute button is disabled. Tracking uses
        // the duration and position from the last accepted progress tick.
        if (isMuted || !showMuteButton) {
            return;
        }

        mp4Viewer.setVolume(0, 0);
        isMuted = true;
        videoController.setMuted(isMuted);
        muteButton.setImageResource(R.drawable.brand_volume_off);

        videoController.trackEvent(VastAgent.TrackingEvent.MUTE, duration, position);

    }

    private void unmute() {
        if (!showMuteButton) {
            return;
        }
        // An already unmuted video only has its level reset to the system ratio, and no tracking
        // is sent.
        if (!isMuted) {
            // change video's volume follow system volume
            float volume = WindowUtils.getCurrentVolume(getContext()) / WindowUtils.getMaxVolume(getContext());
            mp4Viewer.setVolume(volume, volume);
            return;
        }

        // change video's volume follow system volume
        float volume = WindowUtils.getCurrentVolume(getContext()) / WindowUtils.getMaxVolume(getContext());
        mp4Viewer.setVolume(volume, volume);
        // A system volume of zero keeps the video muted, so the icon, controller state and UNMUTE
        // tracking stay unchanged.
        isMuted = volume > 0 ? false : true;

        if (!isMuted) {
            videoController.setMuted(isMuted);
            muteButton.setImageResource(R.drawable.brand_volume_on);
            videoController.trackEvent(VastAgent.TrackingEvent.UNMUTE, duration, position);
        }
    }

    @Override
    public void onClick(View v) {
        if (System.currentTimeMillis() - lastClickTime < 200) {
            return;
        }
        if (v.getId() == R.id.mp4_viewer) {
            onVideoClick();

        } else if (v.getId() == R.id.brand_replay_layout) {
            onReplayClick();

        } else if (v.getId() == R.id.button_learn_more) {
            // Acts only for a video that has a landing URL. It pauses playback and reports the
            // click. CLICK_TRACKING gets the full duration as both duration and position.
            if (verticalVideo && hasLandingUrl()) {
                controlPlayback(false);
                reportEvent(Const.Event.CLICKED, null);
                videoController.trackEvent(VastAgent.TrackingEvent.CLICK_TRACKING, videoController.getDuration(), videoController.getDuration());
                //goto landingPage
                if (!externalOpenLandingPage) {
                    videoController.openLandingPage(getContext());
                }
            }
        } else if (v.getId() == R.id.button_mute_unmute) {
            // The mute toggle works only while the player is in state 3.
            if (isPlaying()) {
                if (isMuted) {
                    unmute();
                } else {
                    mute();
                }
            }
        } else if (v.getId() == R.id.button_skip) {
            // A skip button that the host has not enabled ignores clicks, even though it is still
            // in the layout.
            if (!showSkipButton) {
                return;
            }
            if (listener != null) {
                listener.onSkipClick();
            }
            if (!skipReported) {
                videoController.trackEvent(VastAgent.TrackingEvent.SKIP, duration, position);
                skipReported = true;
            }
            // Polling is stopped before the player so progressTask cannot restart playback after
            // the skip.
            if (mHandler != null) {
                mHandler.removeCallbacks(progressTask);
            }
            if (mp4Viewer != null) {
                mp4Viewer.stop();
            }
        } else if (v.getId() == R.id.vertical_image_container) {
            //goto landingPage
            if (!externalOpenLandingPage) {
                this.openLandingPage();
            }
        }
    }

    private void onVideoClick() {
        // The listener hears every video click, but full screen opens only while the video plays
        // and the host has not taken over landing pages.
        if (listener != null) {
            listener.onViewClick();
        }

        if (isPlaying() && !externalOpenLandingPage) {
            enterFullScreen();
        }
    }

    /**
     * Unlike onVideoClick, this opens full screen or replays inline whatever the play state is.
     */
    private void onReplayClick() {

        if (listener != null) {
            listener.onViewClick();
        }

        if (!externalOpenLandingPage) {
            enterFullScreen();
        }
    }

    private void enterFullScreen() {
        // A finished video is rewound first: position and controller state go back to the start
        // and the completed flag is cleared, so the full-screen or inline player begins again.
        if (videoController.isPlaybackComplete()) {
            position = 0;
            videoController.resetPlayback();
            videoController.setCompleted(false, videoController.getDuration(), true);
        }

        if (!clickNotToFull) {
            videoController.setFullScreen(true);
            Context context = getContext();
            if (context != null) {
                videoController.trackEvent(VastAgent.TrackingEvent.FULL_SCREEN, videoController.getDuration(), position);
                // NEW_TASK is needed because the context may not be an Activity. setVideoData is
                // called before startActivity so the new activity finds the shared controller and
                // media already stored.
                Intent streamVideoIntent = new Intent(context, BrandScreenCardVideoActivity.class);
                streamVideoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                streamVideoIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                streamVideoIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                BrandScreenCardVideoActivity.setVideoData(adInfo, mediaFiles, videoController, false, aspectRatio);
                context.startActivity(streamVideoIntent);
            }
        } else {
            // In inline-replay mode a video that is not playing is reset, started and polled
            // again; a click while it plays does nothing here.
            if (!isPlaying()) {
                mp4Viewer.reset();
                controlPlayback(true);
                if (mHandler != null) {
                    mHandler.post(progressTask);
                }
            }
        }
    }

    /**
     * Needs a bound adInfo. Returns false with nothing reported when the package URL is empty.
     * Otherwise it hands the click to ClickHandler, or only reports a "click" status when the host
     * handles navigation; CLICKED is reported to brandAd in both cases.
     */
    private boolean openLandingPage() {

        if (listener != null) {
            listener.onViewClick();
        }

        if (!TextUtils.isEmpty(adInfo.getPkgUrl())) {

            if (!externalOpenLandingPage) {
                String url = adInfo.getPkgUrl();
                ClickContext clickContext = new ClickContext(getContext());
                url.trim();
                ClickHandler.handleClick(getContext(), adInfo.getPosid(), adInfo, "");
            } else {
                AdStatusReporter.report("click", adInfo, adInfo.getPosid(), "");
            }

            this.brandAd.doReport(Const.Event.CLICKED);
            return true;
        }
        return false;
    }

    private boolean hasLandingUrl() {
        return !TextUtils.isEmpty(vastAd.getLandingUrl());
    }

    // Player state 3 means the video is playing.
    private boolean isPlaying() {
        return playState == 3;
    }

    @Override
    public void handleClick() {
        // Host-triggered click. When the host handles navigation for a video, CLICK_TRACKING is
        // sent here only if a landing URL exists, before the same dispatch a tap would use.
        if (verticalVideo) {
            if (externalOpenLandingPage) {
                if (!TextUtils.isEmpty(vastAd.getLandingUrl())) {
                    videoController.trackEvent(VastAgent.TrackingEvent.CLICK_TRACKING, videoController.getDuration(), videoController.getDuration());
                }
            }
            if (isPlaying()) {
                onVideoClick();
            } else {
                onReplayClick();
            }
        } else {
            openLandingPage();
        }
    }

    @Override
    public void goLandingPage() {
        // Opens the landing page at once with no play-state checks; the video path uses the SDK
        // context rather than this view's.
        if (verticalVideo) {
            if (videoController != null) {
                videoController.trackEvent(VastAgent.TrackingEvent.CLICK_TRACKING, videoController.getDuration(), videoController.getDuration());
                videoController.openLandingPage(UsSdk.getContext());
            }
        } else {
            if (adInfo != null) {
                ClickHandler.handleClick(getContext(), adInfo.getPosid(), adInfo, "");
            }
        }
    }

    @Override
    public void setExternalOpenLandingPage(boolean enable) {
        this.externalOpenLandingPage = enable;
    }


    @Override
    public void onPlayerStateChanged(int playState) {
        // Each transition is judged against the previous state held in this.playState, which is
        // overwritten only at the end of this method.
        if (playState == 3) {
            if (!videoController.isPlaybackComplete()) {
                setControlsVisible(false);
            }

            position = videoController.getPlayedPosition();

            // The first play reports SHOW_SUCCESS. Then, off the main thread, it drops the ad from
            // PicksAdManager and marks the VAST model ended so it is not shown again.
            if (!firstPlaySuccess) {
                firstPlaySuccess = true;
                reportEvent(Const.Event.SHOW_SUCCESS, null);
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (adInfo != null) {
                            PicksAdManager.getInstance(getContext(), adInfo.getPosid()).removeAd(adInfo);
                        }
                        vastAd.markEnded();
                    }
                });
            } else {
                // A later entry into state 3 counts as a RESUME only mid-video while the card is
                // on screen, and then seeks to the saved position.
                if (position > 0 && !videoController.isPlaybackComplete() && canResume) {
                    videoController.trackEvent(VastAgent.TrackingEvent.RESUME, duration, position);
                }
                mp4Viewer.seekTo(position);
            }
        }

        // Leaving state 3 for 0, 8, 4, 7 or 6 before the end brings back the cover frame (only
        // until the first progress tick has removed the cache) and tracks PAUSE once playback has
        // started.
        if (this.playState == 3 &&
                (playState == 0
                        || playState == 8
                        || playState == 4
                        || playState == 7
                        || playState == 6)) {
            if (duration != position) {
                if (coverView != null && !cacheRemoved) {
                    coverView.setVisibility(VISIBLE);
                }

                if (position > 0 && !videoController.isPlaybackComplete()) {
                    videoController.trackEvent(VastAgent.TrackingEvent.PAUSE, duration, position);
                }
            }
        }

        // State 5 is handled as completion. With autoReplay the controller is rewound and the
        // player keeps looping; without it, the position is pinned to the duration and the player
        // stops, showing the end controls with polling cancelled.
        if (playState == 5) {

            videoController.setCompleted(true, duration, true);

            if (autoReplay) {
                position = 0;
                videoController.resetPlayback();
                videoController.setCompleted(false, videoController.getDuration(), true);
            } else {
                videoController.setPosition(duration);
                mp4Viewer.stop();
                stopPlayback();

                if (mHandler != null) {
                    mHandler.removeCallbacks(progressTask);
                }
            }
        }

        this.playState = playState;
    }

    /**
     * Marks the controller completed with the last known duration, then shows the end-of-play
     * controls.
     */
    private void stopPlayback() {
        if (videoController != null) {
            videoController.setCompleted(true, duration, true);
        }
        setControlsVisible(true);
    }

    /**
     * true shows the end-of-play controls (cover, replay, learn-more) and hides the in-play ones
     * (mute, skip, countdown); false does the reverse. Each control changes only if its show flag
     * allows it, and the countdown text is cleared either way.
     */
    private void setControlsVisible(boolean visible) {

        if (verticalVideo) {
            coverView.setVisibility(visible ? View.VISIBLE : View.GONE);
            replayLayout.setVisibility(visible && showReplayButton ? View.VISIBLE : View.GONE);
        }
        if (showMuteButton) {
            muteButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (showSkipButton) {
            skipButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (showCountDownView) {
            countDownText.setVisibility(visible ? View.GONE : View.VISIBLE);
            countDownText.setText("");
        }
        if (learnMoreVisible) {
            if (verticalVideo && vastAd != null && hasLandingUrl()) {
                learnMoreButton.setVisibility(visible && showLearnMoreButton ? View.VISIBLE : View.GONE);
            } else if (!verticalVideo && vastAd == null) {
                learnMoreButton.setVisibility(visible && showLearnMoreButton ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onProgress(int duration, int position) {
        // The duration is stored before the filters, so even a tick that is dropped still updates
        // it.
        this.duration = duration;

        // Ignore positions that go backwards.
        if (this.position != 0 && position < this.position) {
            return;
        }
        // Ignore an implausible first position.
        if (this.position == 0 && position > 500) {
            return;
        }

        this.position = position;
        videoController.setPosition(this.position);
        videoController.setDuration(this.duration);

        // The quartile comes from position over duration: for example 4000 of 15000 ms is about
        // 0.27, so FIRSTQUARTILE is tracked. The matching event is sent on every accepted tick in
        // that range.
        if (position > 0) {
            if (duration > 0 && position > 0) {
                float percentage = (position * 1.0f / 1000) / (duration * 1.0f / 1000);

                if (percentage >= 0.25 && percentage < 0.50) {

                    videoController.trackEvent(VastAgent.TrackingEvent.FIRSTQUARTILE, duration, position);
                    if (!firstQuartileReported) {
                        firstQuartileReported = true;
                    }

                } else if (percentage >= 0.50 && percentage < 0.75) {
                    videoController.trackEvent(VastAgent.TrackingEvent.MIDPOINT, duration, position);
                    if (!midpointReported) {
                        midpointReported = true;
                    }
                } else if (percentage >= 0.75 && percentage <= 1) {
                    videoController.trackEvent(VastAgent.TrackingEvent.THIRDQUARTILE, duration, position);
                    if (!thirdQuartileReported) {
                        thirdQuartileReported = true;
                    }
                }
            }

            // The first positive tick sends CREATE_VIEW and the start event at position 0, and
            // removes the cached VAST model stored under the model key plus the posid.
            if (!cacheRemoved) {
                cacheRemoved = true;
                videoController.trackEvent(VastAgent.TrackingEvent.CREATE_VIEW, this.duration, 0);
                videoController.trackStart(this.duration, 0);

                if (vastAd != null) {
                    String key = vastAd.getModelKey() + adInfo.getPosid();
                    String log = "vast:remove model,the key = " + WindowUtils.hashKey(key);
                    DiskCache.remove(key);
                }
            }

            // The controller's progress is updated only in state 3 or 5.
            if (playState == 3 || playState == 5) {
                videoController.updateProgress(this.duration, this.position);
            }
        }

        if (position == 0) {
            return;
        }
        // Seconds left are rounded up while the video runs: duration 15000 and position 4300 give
        // 10700 / 1000 = 10, plus 1 = "11s"; at position equal to duration it shows "0s".
        int currentTime = (duration - position) / 1000;
        if (duration != position) {
            currentTime += 1;
        }
        String time = String.format(Locale.getDefault(), "%ds", currentTime);
        countDownText.setText(time);
    }

    @Override
    public boolean hasDetailPage() {
        return false;
    }


    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {
        // Order: drop the ad from PicksAdManager, free the player, then cancel polling so no
        // pending poll reaches a released player.
        if (adInfo != null) {
            PicksAdManager.getInstance(getContext(), adInfo.getPosid()).removeAd(adInfo);
        }

        if (mp4Viewer != null) {
            mp4Viewer.reset();
            mp4Viewer.release();
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(progressTask);
        }
    }

    private void reportEvent(Const.Event event, InternalAdError error) {
        String posid = "";
        Map<String, String> pm = null;
        // Extras and a posid are added only once a controller with a VAST model exists; before a
        // video bind the event is sent with null extras and an empty posid.
        if (videoController != null && videoController.getVastModel() != null) {
            pm = new HashMap<>();
            pm.put("xml_cached", videoController.getVastModel().getXmlCached() + "");
            pm.put("video_cached", videoController.getVastModel().getVideoCached() + "");
            pm.put("from_vast_view", "1");

            AdInfo info = vastAd.getAdInfo();
            if (info != null) {
                posid = info.getPosid();
            }
        }
        // A missing error is sent as code 0. The same event goes both to WindowUtils and to the
        // SDK screen-card report.
        WindowUtils.reportEvent(event, adInfo, posid, error != null ? error.getErrorCode() : 0, 0, pm);
        UsSdk.doScreenCardReport(event, posid, "vav", 0, error, pm);
    }

    @Override
    public boolean canShow() {
        // A video must have a time-valid extension, a valid model, its video in DiskCache and a
        // network connection. A diagnostic event is sent on every check, before the result is
        // known.
        if (vastAd != null) {
            boolean stValid = AdUtils.isTimeValid(adInfo.getExtension(), true, false);
            boolean modelVaild = vastAd.isValid();
            boolean fileExist = DiskCache.contains(vastAd.getVideoUrl(mContext));
            boolean networkAvailable = NetworkUtils.isNetworkAvailable(mContext);
            String extWrongInfo = "Ad Expired = " + modelVaild + "File Exist =" + fileExist + "Network Available =" + networkAvailable;
            reportEvent(Const.Event.CREATE_VIEW_DETAIL_INFO, InternalAdError.UNKNOWN_ERROR.withMessage(extWrongInfo));

            if (modelVaild && fileExist && networkAvailable && stValid) {
                return true;
            }
        } else if (!verticalVideo) {

            if (adInfo != null && adInfo.isAvailAble() && NetworkUtils.isNetworkAvailable(mContext)) {
                return true;
            }
        }

        // Any failed check removes the ad from PicksAdManager, so a card that cannot show also
        // frees its cached ad.
        if (adInfo != null) {
            PicksAdManager.getInstance(getContext(), adInfo.getPosid()).removeAd(adInfo);
        }
        return false;
    }

    @Override
    public boolean isVerticalCard() {
        return true;
    }

    @Override
    public boolean isVideoType() {
        return verticalVideo;
    }

    @Override
    public void setVerticalCardLearnMoreVisibility(boolean visible) {
        learnMoreVisible = visible;
        // An image card applies this at once. A video card only stores it, and setControlsVisible
        // applies it at the end of playback.
        if (!verticalVideo && learnMoreButton != null) {
            learnMoreButton.setVisibility(visible && showLearnMoreButton ? View.VISIBLE : View.GONE);
        }

    }

    @Override
    public long getVideoSize() {
        return vastAd != null ? vastAd.getVideoSize() : 0;
    }

    @Override
    public long getVideoDuration() {
        return duration > 0 ? duration : 0;
    }

    @Override
    public BrandScreenCardAd getAd() {
        return brandAd;
    }

    @Override
    public void setScreenCardViewListener(ScreenCardViewListener listener) {
        this.listener = listener;
    }

    @Override
    public String getBackgroundImageUrl() {
        if (vastAd != null) {
            return vastAd.getBackgroundImageUrl();
        } else if (adInfo != null) {
            return adInfo.getBackgroundImageUrl();
        }
        return null;
    }

    @Override
    public Bitmap getBackgroundImageBitMap() {
        if (videoPath != null) {
            return BitmapFactory.decodeFile(videoPath);
        }
        return null;
    }

    @Override
    public void onViewShow() {
        if (listener != null) {
            listener.onViewShow(duration);
        }
    }

    @Override
    public void onLearnMoreClick() {
        if (listener != null) {
            listener.onLearnMoreClick();
        }
    }

    @Override
    public void onVideoComplete() {
        if (listener != null) {
            listener.onVideoComplete();
        }
    }

    @Override
    public void setShowMuteButton(boolean visible) {
        // Mute, skip and countdown are shown or hidden at once, and the stored flag also controls
        // later toggles in setControlsVisible and in the click handlers.
        this.showMuteButton = visible;
        if (muteButton != null) {
            muteButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setShowSkipButton(boolean visible) {
        this.showSkipButton = visible;
        if (skipButton != null) {
            skipButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setShowCountDownView(boolean visible) {
        this.showCountDownView = visible;
        if (countDownText != null) {
            countDownText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setShowReplayButton(boolean visible) {
        // Only stored; setControlsVisible uses it the next time the end controls are shown.
        this.showReplayButton = visible;
    }

    @Override
    public void setShowLearnMoreButton(boolean visible) {
        this.showLearnMoreButton = visible;
    }

    @Override
    public void setShowSponsoredView(boolean visible) {
        this.showSponsoredView = visible;

        if (sponsoredView != null) {
            sponsoredView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    }

    @Override
    public void setClickNotToFull(boolean notToFull) {
        clickNotToFull = notToFull;
    }

    @Override
    public View getSkipView() {
        return skipButton;
    }

    @Override
    public View getCountDownView() {
        return countDownText;
    }

    @Override
    public View getMuteView() {
        return muteButton;
    }

    @Override
    public View getReplayView() {
        if (verticalVideo) {
            return replayLayout;
        }
        return null;
    }

    @Override
    public View getLearnMoreView() {
        return learnMoreButton;
    }

    @Override
    public View getSponsoredView() {
        return sponsoredView;
    }

    @Override
    public void setAutoReplay(boolean isAutoReplay) {
        this.autoReplay = isAutoReplay;
    }

    @Override
    public int getCurrentPosition() {
        // A visible replay layout means playback has finished, so the full duration is reported
        // instead of the last tick's position.
        if (replayLayout != null && replayLayout.getVisibility() == VISIBLE) {
            return duration;
        }
        return position;
    }

    @Override
    public int getMtType() {
        return adInfo != null ? adInfo.getMtType() : 0;
    }

    @Override
    public String getLandingUrl() {
        // Needs a prior bind: vastAd for a video card or adInfo for an image card is dereferenced
        // without a null check.
        if (verticalVideo) {
            return vastAd.getLandingUrl();
        } else {
            return adInfo.getPkgUrl();
        }
    }

}
