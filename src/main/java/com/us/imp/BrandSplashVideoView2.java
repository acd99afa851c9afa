/*
 * Plays a local MP4 brand splash ad with skip, mute and learn-more controls, and reports playback
 * to VAST tracking through VastAgent and to the ad's own reporting. After construction, bindAd
 * must run: it stores the ad, retries the orientation lock, loads the video and background from
 * paths in outerParams, and registers this view for the Mp4Viewer's state and progress callbacks.
 * From then on onProgress updates duration, the furthest position, quartile events, a first-time
 * creation block and the countdown text. onPlayerStateChanged handles the seek back on resume,
 * pause tracking and completion. One-shot flags guard the skip reports, the impression, the
 * creation block and the finished callback.
 */
package com.us.imp;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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

import java.util.HashMap;
import java.util.Locale;

public class BrandSplashVideoView2 extends BrandSplashBaseView
        implements View.OnClickListener, BaseAdController.AdListener2 {
    private static final String TAG = BrandSplashAd.class.getSimpleName() + " : " +
            BrandSplashVideoView2.class.getSimpleName();

    /**
     * Null until bindAd, so before binding getActivity returns null and the base class finds no
     * activity.
     */
    private BrandSplashAd brandSplashAd;
    /**
     * Optional; each use checks for null.
     */
    private BrandSplashAd.BrandSplashAdListener listener;

    private String adKey;
    private AdInfo adMaterial;

    /**
     * Keeps the skip reports to the first press of the skip button.
     */
    private boolean skipReported;
    /**
     * Starts true and is cleared the first time the window becomes visible, so the impression is
     * reported once.
     */
    private boolean impressionPending = true;
    /**
     * Set by skip, learn more or completion; once set, onFinished is not delivered.
     */
    private boolean endReported;
    private boolean createReported;

    private boolean firstQuartileReported = false;
    private boolean midpointReported = false;
    private boolean thirdQuartileReported = false;

    private ImageView backgroundView;
    private Mp4Viewer videoViewer;
    private TextView skipButton;
    private TextView secondsText;
    private ImageButton muteButton;
    private TextView learnMoreButton;
    private TextView sponsoredText;
    private RelativeLayout secondsLayout;

    private VastAgent tracker;

    private VastModel adData;

    /**
     * Set to true in bindAd to match the zero volume it applies.
     */
    private boolean muted;
    /**
     * True while the seek back to position after a restart is still outstanding; pause tracking
     * waits until it clears.
     */
    private boolean seekPending;
    /**
     * Total length from the latest onProgress, treated as milliseconds by the countdown.
     */
    private int duration;
    /**
     * Furthest progress reached; onProgress only raises it, so it is the resume point and the
     * position sent in reports.
     */
    private int position;
    /**
     * Last state passed to onPlayerStateChanged; 3 is treated as playing and 5 as finished.
     */
    private int playerState;

    public BrandSplashVideoView2(Context context) {
        // Goes through the private byte and char overloads to the one that builds the view.
        this(context, (byte) 0);
    }

    private BrandSplashVideoView2(Context context, byte marker) {
        this(context, '\0');
    }

    private BrandSplashVideoView2(Context context, char marker) {
        super(context);

        // Inflates into this view, so the findViewById lookups below resolve inside that layout.
        LayoutInflater.from(context).inflate(R.layout.brand_splash_video, this);

        backgroundView = (ImageView) findViewById(R.id.background_image_view);
        videoViewer = (Mp4Viewer) findViewById(R.id.mp4_viewer);

        skipButton = (TextView) findViewById(R.id.button_skip);
        secondsText = (TextView) findViewById(R.id.button_seconds);
        learnMoreButton = (TextView) findViewById(R.id.button_learn_more);

        secondsLayout = (RelativeLayout) findViewById(R.id.sponsored_seconds_layout);
        sponsoredText = (TextView) findViewById(R.id.sponsored_view);

        muteButton = (ImageButton) findViewById(R.id.button_mute_unmute);

        learnMoreButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);

        // Returning true consumes every touch on the video surface, so a touch there has no
        // effect.
        videoViewer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        videoViewer.setVolumeListener(new BaseAdController.AdListener2() {
            @Override
            public void onReplay() {
                // Follows the device stream volume: a ratio of 0 mutes, and any other value
                // unmutes and applies the ratio.
                float volume = WindowUtils.getStreamVolume(getContext()) / WindowUtils.getStreamMaxVolume(getContext());
                if (volume == 0) {
                    mute();
                } else {
                    unmute();
                }
            }
        });

        videoViewer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int type, int extra) {
                if (brandSplashAd != null) {
                    // The error type is passed as the report's int argument; returning false tells
                    // MediaPlayer the error was not handled.
                    brandSplashAd.doReport(Const.Event.BS_PLAYBACK_ERROR, type, 0L);
                }
                return false;
            }
        });
    }

    @Override
    public final void onPause() {
        if (videoViewer != null) {
            // Stops rather than pauses; onResume starts the player again, and when state 3 arrives
            // with a nonzero position, onPlayerStateChanged seeks back to it.
            videoViewer.stop();
        }
    }

    @Override
    public final void onResume() {
        if (videoViewer != null) {
            videoViewer.start();
        }
    }

    @Override
    public final Activity getActivity() {
        if (brandSplashAd != null) {
            return brandSplashAd.getActivity();
        }
        return null;
    }
    
    @Override
    public final BrandSplashAd getBrandSplashAd() {
        return brandSplashAd;
    }
    
    public final void setListener(BrandSplashAd.BrandSplashAdListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false when adInfo, outerParams or adData is null, the video file is missing, or the
     * viewer rejects the path. A missing background image is not an error. outerParams maps
     * material keys, such as the ad's html and background image, to local file paths.
     */
    public final boolean bindAd(
            BrandSplashAd brandSplashAd,
            String adKey,
            AdInfo adInfo,
            HashMap<String, String> outerParams,
            VastModel adData) {
        if (adInfo == null || outerParams == null || adData == null) {
            return false;
        }

        this.brandSplashAd = brandSplashAd;
        // Tried again here because getActivity can reach the ad's activity only now that
        // brandSplashAd is set.
        lockOrientation();
        this.adMaterial = adInfo;
        this.adKey = adKey;
        this.adData = adData;

        tracker = new VastAgent(adData);

        // The ad's html value is used as the key of the video file path.
        String mp4Path = outerParams.get(adInfo.getHtml());
        if (!WindowUtils.isFileExists(mp4Path)) {
            return false;
        }

        // Decoding errors are caught, so a bad image leaves the background unset instead of
        // failing the bind.
        try {
            String bitmapPath = outerParams.get(adMaterial.getBackgroundImage());
            if (WindowUtils.isFileExists(bitmapPath)) {
                backgroundView.setImageBitmap(BitmapFactory.decodeFile(bitmapPath));
            } else {
                String defaultBitmapPath = outerParams.get("key_default_background_bitmap");
                if (WindowUtils.isFileExists(defaultBitmapPath)) {
                    backgroundView.setImageBitmap(BitmapFactory.decodeFile(defaultBitmapPath));
                }
            }
        } catch (Throwable e) {
            new StringBuilder("build: ").append(e.getMessage());
        }

        if (!videoViewer.setVideoPath(mp4Path)) {
            return false;
        }

        videoViewer.prepareAsync();
        videoViewer.setDuration((int) this.adData.getDuration());
        // Playback starts silent; muted = true below keeps the button logic in step with this
        // volume.
        videoViewer.setVolume(0, 0);

        // Routes the player's callbacks to onPlayerStateChanged and onProgress.
        videoViewer.setStateListener(this);
        videoViewer.setProgressListener(this);

        muted = true;

        // Without a click-through URL there is nothing to open, so the learn-more button is
        // hidden.
        if (TextUtils.isEmpty(this.adData.getClickThrough())) {
            learnMoreButton.setVisibility(GONE);
        } else {
            String btnText = adData.getButtonTxt();
            // Uses the resource string, and keeps the literal only if that lookup throws.
            if (TextUtils.isEmpty(btnText)) {
                btnText = "LEARN MORE";
                try {
                    btnText = getContext().getString(R.string.brand_learn_more_text);
                } catch (Exception ignored) {
                }
            }

            learnMoreButton.setText(btnText);
            learnMoreButton.setVisibility(VISIBLE);
        }

        int duration = WindowUtils.getVideoSeconds(mp4Path);
        // Starts the countdown at seconds + 1, e.g. 5 shows "6s", in line with the rounding up in
        // onProgress.
        secondsText.setText(String.format(Locale.getDefault(), "%ds", duration + 1));

        // With on-screen navigation and no fullscreen, skip and mute are pushed down by the status
        // bar height.
        if (!this.brandSplashAd.getFullscreen() && hasNoHardwareKeys()) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) skipButton.getLayoutParams();
            if (params != null) {
                params.setMargins(
                        params.leftMargin, params.topMargin + getStatusBarHeight(), params.rightMargin,
                        params.bottomMargin);
            }
            params = (RelativeLayout.LayoutParams) muteButton.getLayoutParams();
            if (params != null) {
                params.setMargins(
                        params.leftMargin, params.topMargin + getStatusBarHeight(), params.rightMargin,
                        params.bottomMargin);
            }
        }

        // With hardware keys, the bottom margins of learn-more and the countdown shrink by the
        // navigation bar height, e.g. 48 px minus 138 px gives -90 px.
        if (!hasNoHardwareKeys()) {
            int navHeight = getNavigationBarHeight();

            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) learnMoreButton.getLayoutParams();
            if (params != null) {
                params.setMargins(
                        params.leftMargin, params.topMargin, params.rightMargin,
                        params.bottomMargin - navHeight);
            }
            params = (RelativeLayout.LayoutParams) secondsLayout.getLayoutParams();
            if (params != null) {
                params.setMargins(
                        params.leftMargin, params.topMargin, params.rightMargin,
                        params.bottomMargin - navHeight);
            }
        }

        return true;
    }

    private void stopPlayback() {
        if (videoViewer != null) {
            videoViewer.stop();
        }
    }

    @Override
    public void onClick(View view) {
        // Skip stops playback and sets endReported so onFinished no longer follows. The store
        // record, the report and the VAST SKIP event go out only on the first press.
        if (view.getId() == R.id.button_skip) {
            stopPlayback();

            if (listener != null) {
                listener.onSkip();
            }

            endReported = true;

            if (!skipReported) {
                AdConfigStore.recordSkipClick(adKey,
                        adMaterial.getAppId(), System.currentTimeMillis());
                brandSplashAd.doReport(Const.Event.BS_SKIP, 0, position, duration,
                        null, String.valueOf(adMaterial.getAppShowType()));

                tracker.trackEvent(VastAgent.TrackingEvent.SKIP, duration, position);
                skipReported = true;
            }
        } else if (view.getId() == R.id.button_learn_more) {
            // The listener call and the click reports run only once bindAd has created tracker;
            // endReported is set either way.
            stopPlayback();

            if (tracker != null) {
                if (listener != null) {
                    listener.onLearnMore();
                }

                tracker.handleClick(getContext());
                tracker.trackEvent(VastAgent.TrackingEvent.CLICK_TRACKING, duration, position);
                brandSplashAd.doReport(Const.Event.CLICKED, 0, position,
                        duration, null, String.valueOf(adMaterial.getAppShowType()));
            }

            endReported = true;
        } else if (view.getId() == R.id.button_mute_unmute) {
            // the mute button only works while the player is in state 3
            if (playerState == 3) {
                if (muted) {
                    unmute();
                } else {
                    mute();
                }
            }
        }
    }

    /**
     * Does nothing when already muted, so MUTE is tracked only on a real change.
     */
    private void mute() {
        if (muted) {
            return;
        }

        videoViewer.setVolume(0, 0);
        muted = true;

        muteButton.setImageResource(R.drawable.brand_volume_off);

        tracker.trackEvent(VastAgent.TrackingEvent.MUTE, duration, position);
    }

    private void unmute() {
        // When already audible it only applies the current stream ratio again. Otherwise it counts
        // as unmuted only if the ratio is above 0, e.g. a stream at 0 of 15 stays muted and sends
        // no UNMUTE.
        if (!muted) {
            float volume = WindowUtils.getStreamVolume(getContext()) / WindowUtils.getStreamMaxVolume(getContext());
            videoViewer.setVolume(volume, volume);
            return;
        }

        float volume = WindowUtils.getStreamVolume(getContext()) / WindowUtils.getStreamMaxVolume(getContext());
        videoViewer.setVolume(volume, volume);
        muted = volume <= 0;

        if (!muted) {
            muteButton.setImageResource(R.drawable.brand_volume_on);
            tracker.trackEvent(VastAgent.TrackingEvent.UNMUTE, duration, position);
        }
    }

    @Override
    public final void onPlayerStateChanged(int state) {
        // A position of 0 means a first start with nothing to restore. If the viewer already
        // reports state 3, the seek to position is posted 100 ms later and runs only if
        // playerState is still 3 then; otherwise seekPending holds the seek back.
        if (state == 3) {
            if (position == 0) {
                seekPending = false;
            } else if (videoViewer.getState() == 3) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (playerState == 3) {
                            tracker.trackEvent(VastAgent.TrackingEvent.RESUME, duration, position);

                            new StringBuilder("onStateInUiThread: seekTo = ").append(position);
                            videoViewer.seekTo(position);
                            seekPending = false;
                        }
                    }
                }, 100L);
            } else {
                seekPending = true;
            }
        }
        // playerState still holds the previous state here, so this catches leaving playback while
        // no seek is outstanding. The duration != position check keeps reaching the end from
        // counting as a pause.
        if (playerState == 3 && !seekPending) {
            if (state == 8 ||
                    state == 4 ||
                    state == 7 ||
                    state == 6) {
                if (duration != position) {
                    tracker.trackEvent(VastAgent.TrackingEvent.PAUSE, duration, position);
                }
            }
        }

        // state 5: playback finished
        if (state == 5) {
            // Completion is always tracked, but the listener hears onFinished only once, and not
            // after skip or learn more.
            tracker.trackCompletion(true, duration, true);

            if (listener != null && !endReported) {
                endReported = true;
                listener.onFinished();
            }
        }

        // Stored last, so the checks above compare against the previous state.
        playerState = state;
    }

    @Override
    public final void onProgress(int total, int progress) {
        new StringBuilder("onProgressInUiThread: totalLength = ").append(total)
                .append("; currentPosition = ").append(progress);
        duration = total;
        // A drop back to 0 after progress was made is ignored, so position and the countdown keep
        // their last values.
        if (position != 0 && progress == 0) {
            return;
        }

        if (position < progress) {
            position = progress;
        }

        int duration = this.duration;
        if (duration > 0 && progress > 0) {
            // The two divisions by 1000 cancel, so this is progress/total, e.g. 12000 of 20000
            // gives 0.6, in the midpoint range.
            float percentage = (1f * progress / 1000) / (1f * duration / 1000);
            if (percentage >= 0.25f && percentage < 0.5f) {
                tracker.trackEvent(VastAgent.TrackingEvent.FIRSTQUARTILE, duration, progress);
                if (!firstQuartileReported) {
                    firstQuartileReported = true;
                }
            } else if (percentage >= 0.5f && percentage < 0.75f) {
                tracker.trackEvent(VastAgent.TrackingEvent.MIDPOINT, duration, progress);
                if (!midpointReported) {
                    midpointReported = true;
                }
            } else if (percentage >= 0.75f && percentage <= 1.0f) {
                tracker.trackEvent(VastAgent.TrackingEvent.THIRDQUARTILE, duration, progress);
                if (!thirdQuartileReported) {
                    thirdQuartileReported = true;
                }
            }
        }

        // The first progress callback marks the view's creation: CREATE_VIEW, FULL_SCREEN and the
        // start are tracked at offset 0, and the shown time is recorded.
        if (!createReported) {
            createReported = true;

            tracker.trackEvent(VastAgent.TrackingEvent.CREATE_VIEW, this.duration, 0L);
            tracker.trackEvent(VastAgent.TrackingEvent.FULL_SCREEN, this.duration, 0L);
            tracker.trackStart(this.duration, 0);

            AdConfigStore.recordAdShown(
                    adKey, adMaterial.getAppId(), System.currentTimeMillis());
        }

        // Progress is sent to the tracker only while playing (3) or finished (5).
        if (playerState == 3 ||
                playerState == 5) {
            tracker.trackProgress(total, progress);
        }

        if (progress != 0) {
            // Remaining time is rounded up except at the very end, e.g. total 15000 and progress
            // 3500 give 11 + 1 = "12s", while progress equal to total gives "0s". A progress of 0
            // skips this and keeps the text set in bindAd.
            int seconds = (total - progress) / 1000;
            seconds = total != progress ? seconds + 1 : seconds;

            secondsText.setText(String.format(Locale.getDefault(), "%ds", seconds));
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // The impression is tied to the window first becoming visible, not to bindAd;
        // adData.markEnded runs at the same moment.
        if (visibility == VISIBLE && impressionPending) {
            impressionPending = false;

            brandSplashAd.doReport(Const.Event.GET_VIEW, 0, 0L, 0L,
                    null, String.valueOf(adMaterial.getAppShowType()));

            if (adData != null) {
                adData.markEnded();
            }

            if (listener != null) {
                listener.onImpression();
            }
        }
    }

    @Override
    public final void destroy() {
        if (videoViewer != null) {
            // Resets the viewer's player and then releases it.
            videoViewer.reset();
            videoViewer.release();
        }
    }
}
