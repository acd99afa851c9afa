/*
 * Shows a VAST video card. The constructor inflates the layout, finds the controls and routes
 * every click to onClick. Then prepare binds the ad, builds a VastAgent and points the Mp4Viewer
 * at the cached file, starting muted. After that the viewer drives the card through
 * onPlayerStateChanged and onProgress, which share currentPosition, totalLength, playerState and
 * the reported flags. Together they send quartile, pause, resume, completion and impression events
 * and move the countdown and progress bar. applyViewConfig is the one place controls are shown,
 * hidden and placed from AdStateHolder slots. prepare must succeed before the window shows or a
 * control is tapped, because adApi, adData and vastAgent are read there without null checks.
 */
package com.us.imp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.us.api.BrandVideoCardAd;
import com.us.api.Const;
import com.us.api.R;
import com.us.imp.internal.loader.AdInfo;
import com.us.imp.player.Mp4Viewer;
import com.us.utils.TaskExecutor;

import java.util.HashMap;

/**
 * Plays a VAST video ad from a local file with skip, mute, replay and learn-more controls. It
 * sends VAST tracking events and ad reports as playback advances.
 */
public class VerticalVideoCardView extends VastVideoView implements View.OnClickListener, BaseAdController.AdListener2 {
    private static final String TAG = BrandVideoCardAd.class.getSimpleName() + " : " + VerticalVideoCardView.class.getSimpleName();
    private BrandVideoCardAd adApi;
    private BrandVideoCardAd.BrandVideoCardAdListener listener;
    private Mp4Viewer videoView;
    private VastAgent vastAgent;
    private String placementId;
    /**
     * Set in prepare to the file's length in whole seconds from its metadata. The same number
     * starts the countdown and sets the skip threshold.
     */
    private int skipSeconds = 0;
    /**
     * Per-control slot settings (shown or not, reveal time, margins) that applyViewConfig reads.
     * The constructor guarantees it is non-null.
     */
    private AdStateHolder adConfig;
    private AdInfo adInfo;
    private TextView skipButton;
    private TextView secondsText;
    private TextView learnMoreButton;
    private ImageButton muteButton;
    private RelativeLayout replayLayout;
    /**
     * Duration in ms as last passed to onProgress. It stays 0 until the first report, and onResume
     * reads 0 as "nothing played yet".
     */
    private int totalLength;
    /**
     * Last accepted playback position in ms. onProgress only lets it grow, and a replay resets it
     * to 0.
     */
    private int currentPosition;
    private boolean muted; // 是否为静音状态。
    private View.OnClickListener clickListener;
    private View shadowView;
    private View coverView;
    /**
     * Last state given to onPlayerStateChanged. The code treats 3 as playing and 5 as completed.
     */
    private int playerState;
    /**
     * True while a resume seek is owed but not yet scheduled. While it is set, PAUSE tracking is
     * suppressed in onPlayerStateChanged.
     */
    private boolean seekPending;
    private TextView sponsoredView;
    /**
     * VAST model that supplies the duration, the click-through URL and the button text.
     */
    private VastModel adData;
    /**
     * Set only after the viewer accepts the path. The background thumbnail task reads it.
     */
    private String videoPath;
    private ProgressBar progressBar;

    private boolean firstQuartileReported = false;
    private boolean midpointReported = false;
    private boolean thirdQuartileReported = false;

    /**
     * Runs when playback reaches state 3 with a saved position. It acts only if playerState is
     * still 3 when it runs. It resumes from currentPosition, tracks RESUME and clears seekPending.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public final void run() {
            // 3 is the player's playing state
            if (playerState == 3) {
                vastAgent.trackEvent(VastAgent.TrackingEvent.RESUME, totalLength, currentPosition);
                new StringBuilder("onStateInUiThread: seekTo = ").append(currentPosition);
                // Seeks back to the saved position so a resumed video continues where it stopped,
                // not from 0.
                videoView.seekTo(currentPosition);
                seekPending = false;
            }
        }
    };

    public VerticalVideoCardView(Context context, AdStateHolder adStateHolder) {
        super(context);
        // A null holder becomes a fresh one, so later adConfig reads need no null checks.
        if (null != adStateHolder) {
            this.adConfig = adStateHolder;
        } else {
            this.adConfig = new AdStateHolder();
        }

        // With a non-null root, inflate returns that root, so this listener sits on the card
        // itself. Returning true consumes touches that no child takes, so they do not reach views
        // behind the card.
        LayoutInflater.from(context).inflate(R.layout.brand_vc_video, this).setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // All later field use assumes the brand_vc_video layout contains each of these ids.
        videoView = (Mp4Viewer) findViewById(R.id.brand_vc_mp4_viewer);
        skipButton = (TextView) findViewById(R.id.button_skip);
        secondsText = (TextView) findViewById(R.id.brand_vc_button_seconds);
        learnMoreButton = (TextView) findViewById(R.id.brand_vc_button_learn_more);
        progressBar = (ProgressBar) findViewById(R.id.brand_vc_progress_bar);
        sponsoredView = (TextView) findViewById(R.id.brand_vc_sponsored_view);

        muteButton = (ImageButton) findViewById(R.id.brand_vc_button_mute_unmute);
        replayLayout = (RelativeLayout) findViewById(R.id.brand_vc_replay_layout);
        coverView = findViewById(R.id.brand_vc_mp4_viewer_cover);
        shadowView = findViewById(R.id.brand_vc_mp4_viewer_shadow);

        // Every click lands in onClick, which dispatches by view id.
        findViewById(R.id.brand_vc_replay_button).setOnClickListener(this);
        learnMoreButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        videoView.setOnClickListener(this);

        videoView.setVolumeListener(new BaseAdController.AdListener2() {
            @Override
            public final void onReplay() {
                // Volume callback. A ratio of 0 means the device is silent, so the card mutes; any
                // other level unmutes.
                if (WindowUtils.getCurrentVolume(VerticalVideoCardView.this.getContext()) / WindowUtils.getMaxVolume(VerticalVideoCardView.this.getContext()) == 0) {
                    VerticalVideoCardView.this.mute();
                } else {
                    VerticalVideoCardView.this.unmute();
                }
            }

        });
        // Playback errors are reported with the player's "what" code. Returning false leaves the
        // error marked as not handled.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer mp, int what, int extra) {
                if (null != adApi) {
                    adApi.doReport(Const.Event.BS_PLAYBACK_ERROR, what, 0);
                }
                return false;
            }
        });
    }

    @Override
    public final void onPause() {
        stopPlayback();
    }

    /**
     * Decides whether to restart or to show the end screen. If totalLength is 0 (no progress yet)
     * or the position is below the duration, playback restarts. Example: duration 15000 and
     * position 15000 shows the replay controls without restarting. Position 8000 resumes. A
     * position of 0 with duration 0 does nothing.
     */
    @Override
    public final void onResume() {
        // With no model the duration is 0, so any positive position reaching this check shows the
        // end screen. Example: totalLength 9000, currentPosition 9000, no adData: 9000 >= 0 and
        // 9000 > 0, so the replay controls appear.
        final long duration = adData != null ? adData.getDuration() : 0;
        int pos = totalLength;
        if (pos != 0) {
            pos = currentPosition;
            if (pos >= duration) {
                if (pos <= 0 || pos < duration) {
                    return;
                }
                // Same end-screen layout that state 5 applies, so returning after the video has
                // finished shows replay instead of restarting.
                applyViewConfig(replayLayout, adConfig.replayState, View.VISIBLE);
                applyViewConfig(muteButton, adConfig.muteState, View.GONE);
                applyViewConfig(skipButton, adConfig.skipState, View.GONE);
                if (hasLearnMoreText()) {
                    applyViewConfig(learnMoreButton, adConfig.learnMoreState, View.VISIBLE);
                }
                applyViewConfig(secondsText, adConfig.countDownState, View.GONE);

                shadowView.setVisibility(View.VISIBLE);
                return;
            }
        }
        startPlayback();
    }

    public final void setAdListener(BrandVideoCardAd.BrandVideoCardAdListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false on null inputs, a missing file or a path the viewer rejects. Fields set before
     * those checks stay set. On success the video is prepared muted, the controls are laid out,
     * and a cover frame loads in the background.
     */
    public final boolean prepare(BrandVideoCardAd cardAd, String placementId, final AdInfo adInfo,
                              HashMap<String, String> resourcePathMap, VastModel vastModel, String renderName)
    {
        if (null == adInfo || null == resourcePathMap || null == vastModel) {
            return false;
        }

        this.adApi = cardAd;
        this.adInfo = adInfo;
        this.placementId = placementId;
        this.adData = vastModel;
        // A fresh agent on every prepare call. Completion and tracking state live in the agent,
        // and the pause check later reads them from there.
        this.vastAgent = new VastAgent(vastModel);
        this.vastAgent.setRenderName(renderName);

        // The local video path is looked up with adInfo.getHtml() as the key.
        String resourcePath = resourcePathMap.get(adInfo.getHtml());
        // A missing map entry gives null, which fileExists rejects, so an unknown key also returns
        // false.
        if (!WindowUtils.fileExists(resourcePath)) {
            return false;
        }
        if (!videoView.setVideoPath(resourcePath)) {
            return false;
        }
        videoPath = resourcePath;

        videoView.prepareAsync();
        // The model's long duration is narrowed to int before the viewer gets it.
        videoView.setDuration((int) this.adData.getDuration());
        // Playback always starts muted, so mute() does nothing until unmute() succeeds.
        videoView.setVolume(0, 0);
        muted = true;

        if (!muted) {
            muteButton.setImageResource(R.drawable.brand_volume_on);
        } else {
            muteButton.setImageResource(R.drawable.brand_volume_off);
        }

        // This view takes both the state and the progress callbacks, and every later tracking
        // event starts from them.
        videoView.setStateListener(this);
        videoView.setProgressListener(this);

        // Button text comes from the model. If that is empty, the string resource is used. If the
        // resource lookup throws, the literal text stays.
        if (hasLearnMoreText()) {
            String learnMoreText = vastModel.getButtonTxt();
            if (TextUtils.isEmpty(learnMoreText)) {
                learnMoreText = "LEARN MORE";
                try {
                    learnMoreText = getContext().getString(R.string.brand_learn_more_text);
                } catch (Exception ignored) {
                }
            }
            learnMoreButton.setText(learnMoreText);
        }

        // Treated as whole seconds. It feeds the countdown text and the skip threshold
        // (skipSeconds * 1000 against the position).
        int skipSeconds = WindowUtils.getVideoSeconds(resourcePath);
        this.skipSeconds = skipSeconds;
        // Starts at the full length. Example: a 15-second file shows "15s" until the first
        // progress update counts down.
        secondsText.setText(String.format("%ds", this.skipSeconds));

        // -1 marks an unset time. Example: skipSeconds 15 gives timestampMs 15.
        if (this.adConfig.replayState.timestampMs == -1) {
            this.adConfig.replayState.timestampMs = skipSeconds;
        }
        if (this.adConfig.learnMoreState.timestampMs == -1) {
            this.adConfig.learnMoreState.timestampMs = skipSeconds;
        }

        // Initial layout: replay and learn-more hidden, the other controls shown subject to their
        // slots.
        applyViewConfig(replayLayout, adConfig.replayState, View.GONE);
        applyViewConfig(learnMoreButton, adConfig.learnMoreState, View.GONE);
        applyViewConfig(muteButton, adConfig.muteState, View.VISIBLE);
        applyViewConfig(progressBar, adConfig.progressBarState, View.VISIBLE);
        applyViewConfig(sponsoredView, adConfig.sponsoredState, View.VISIBLE);
        applyViewConfig(skipButton, adConfig.skipState, View.VISIBLE);
        applyViewConfig(secondsText, adConfig.countDownState, View.VISIBLE);

        // The frame is extracted off the main thread. onPostExecute runs on the UI thread. A
        // failure or a non-Bitmap result leaves the cover unchanged.
        TaskExecutor.executeTask(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    return WindowUtils.createVideoThumbnail(videoPath);
                } catch (Throwable throwable) {
                    return null;
                }
            }

            @Override
            protected final void onPostExecute(Object result) {
                if (null != result && result instanceof Bitmap) {
                    // setBackground exists from API 16. Older versions use setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        coverView.setBackground(new BitmapDrawable((Bitmap) result));
                    } else {
                        coverView.setBackgroundDrawable(new BitmapDrawable((Bitmap) result));
                    }
                }
            }
        });

        return true;
    }

    /**
     * A null target or slot changes nothing. An unavailable slot forces GONE and keeps the
     * margins. A VISIBLE request takes effect only once currentPosition reaches slot.timestampMs,
     * otherwise visibility is left as is. Other values apply at once.
     */
    private void applyViewConfig(View target, AdStateHolder.SlotState slot, int visibility) {
        if (null == target || null == slot) {
            return;
        }

        if (!slot.visible) {
            target.setVisibility(View.GONE);
            return;
        }

        // Example: with slot.timestampMs 5000 and position 3000, the view keeps its current
        // visibility. A later call at 5000 or beyond shows it, which is why onProgress reapplies
        // the countdown slot on each update.
        if (visibility == View.VISIBLE) {
            if (currentPosition >= slot.timestampMs) {
                target.setVisibility(View.VISIBLE);
            }
        } else {
            target.setVisibility(visibility);
        }

        // Throws ClassCastException if the target's parent is not a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) target.getLayoutParams();
        if (null != layoutParams) {
            // Each slot field other than -1 overrides one margin. Example: leftMargin 12 with the
            // rest at -1 changes only the left margin, to 12.
            layoutParams.setMargins(
                    slot.leftMargin != -1 ? slot.leftMargin : layoutParams.leftMargin,
                    slot.topMargin != -1 ? slot.topMargin : layoutParams.topMargin,
                    slot.rightMargin != -1 ? slot.rightMargin : layoutParams.rightMargin,
                    slot.bottomMargin != -1 ? slot.bottomMargin : layoutParams.bottomMargin
            );
        }
    }

    /**
     * Learn-more needs a click-through URL. adData must be set by bind first.
     */
    private boolean hasLearnMoreText() {
        return !TextUtils.isEmpty(adData.getClickThrough());
    }

    @Override
    public void onClick(View view) {
        // The external listener sees every click before the id dispatch.
        if (clickListener != null) {
            clickListener.onClick(view);
        }
        int id = view.getId();
        if (id == R.id.button_skip) {
            // Unless skip is enabled, taps are ignored before the threshold. Example: skipSeconds
            // 5 ignores skip below position 5000.
            if (!adApi.isSkipEnabled() && currentPosition < skipSeconds * 1000) {
                return;
            }
            if (listener != null) {
                listener.onSkip();
            }
            // Nothing in this class resets skipReported, so SKIP goes out at most once per view,
            // even after a replay.
            if (!skipReported) {
                vastAgent.trackEvent(VastAgent.TrackingEvent.SKIP, totalLength, currentPosition);
                adApi.doReport(Const.Event.BS_SKIP, 0, currentPosition);
                skipReported = true;
            }
            // Playback stops on every accepted skip, whether or not SKIP was reported this time.
            stopPlayback();
        } else if (id == R.id.brand_vc_button_learn_more) {
            onLearnMoreClicked();
        } else if (id == R.id.brand_vc_button_mute_unmute) {
            // Mute toggling works only while the player is in state 3.
            boolean active = playerState == 3;
            if (!active) {
                return;
            }

            // muted picks the direction. unmute can leave muted true if system volume is 0, so a
            // tap may then seem to do nothing.
            if (muted) {
                unmute();
            } else {
                mute();
            }
        } else if (id == R.id.brand_vc_replay_button) {
            // A position of 0 makes the next state-3 change start without a seek, and cancels any
            // queued resume seek.
            removeCallbacks(seekRunnable);
            currentPosition = 0;

            // Cover frame and shadow are hidden so the restarted video is visible.
            coverView.setVisibility(View.GONE);
            shadowView.setVisibility(View.GONE);

            startPlayback();

            // Only these three slots are reset. Skip stays GONE from the end screen, and the
            // countdown comes back only when onProgress next finds time remaining.
            applyViewConfig(replayLayout, adConfig.replayState, View.GONE);
            applyViewConfig(learnMoreButton, adConfig.learnMoreState, View.GONE);
            applyViewConfig(muteButton, adConfig.muteState, View.VISIBLE);

            if (listener != null) {
                listener.onReplay();
            }
        } else if (id == R.id.brand_vc_mp4_viewer) {
            // A tap on the video opens the landing page only if the API enables it.
            if (adApi.ismClickMp4ToLandingPage()) {
                onLearnMoreClicked();
            }
        }
    }

    @Override
    public final void setClickListener(View.OnClickListener l) {
        this.clickListener = l;
    }

    /**
     * Without a click-through URL nothing happens and playback continues. Otherwise the listener
     * is told, the click-through opens here unless the client handles it, and the click is tracked
     * and reported. Playback then stops, even when vastAgent is null.
     */
    private void onLearnMoreClicked() {
        if (!hasLearnMoreText()) {
            return;
        }

        if (vastAgent != null) {
            if (listener != null) {
                // The listener gets the raw click-through URL before any navigation happens.
                listener.onLearnMore(adData.getClickThrough());
            }
            if (!adApi.isClientHandleClickThrough()) {
                vastAgent.openClickThrough(getContext());
            }
            // Tracking and the CLICKED report go out whether the SDK or the client opens the URL.
            vastAgent.trackEvent(VastAgent.TrackingEvent.CLICK_TRACKING, totalLength, currentPosition);
            adApi.doReport(Const.Event.CLICKED, 0, currentPosition);
        }
        stopPlayback();
    }

    private void startPlayback() {
        if (videoView != null) {
            videoView.start();
        }
    }

    private void stopPlayback() {
        if (videoView != null) {
            videoView.stop();
        }
    }

    /**
     * Does nothing when already muted, so MUTE is tracked only on a real change.
     */
    @Override
    public final void mute() {
        if (muted) {
            return;
        }
        videoView.setVolume(0, 0);
        muted = true;
        muteButton.setImageResource(R.drawable.brand_volume_off);
        // Requires vastAgent, which prepare creates, so mute must come after prepare.
        vastAgent.trackEvent(VastAgent.TrackingEvent.MUTE, totalLength, currentPosition);
    }

    /**
     * Applies the system volume ratio. When already unmuted this only re-applies the level. When
     * muted at a ratio of 0 the view stays muted and no UNMUTE is tracked.
     */
    @Override
    public final void unmute() {
        if (!muted) {
            float volume = WindowUtils.getCurrentVolume(getContext()) / WindowUtils.getMaxVolume(getContext());
            videoView.setVolume(volume, volume);
        } else {
            // Example: system volume 6 of max 15 gives 0.4 on both channels, which clears muted,
            // swaps the icon and sends UNMUTE.
            float volume = WindowUtils.getCurrentVolume(getContext()) / WindowUtils.getMaxVolume(getContext());
            videoView.setVolume(volume, volume);
            muted = volume > 0 ? false : true;
            if (!muted) {
                muteButton.setImageResource(R.drawable.brand_volume_on);
                vastAgent.trackEvent(VastAgent.TrackingEvent.UNMUTE, totalLength, currentPosition);
            }
        }
    }

    /**
     * Player state callback. playerState is assigned last, so the checks below see the previous
     * state.
     */
    @Override
    public final void onPlayerStateChanged(int newState) {
        // Entering state 3 with a saved position means a resume, so the seek is either scheduled
        // now or deferred.
        if (newState == 3) {
            if (this.currentPosition == 0) { // Starts from the beginning of the media file.
                this.seekPending = false;
            } else {
                // Asks the viewer for its own state, because playerState still holds the old value
                // at this point.
                if (videoView.getState() == 3) {
                    // The 100 ms delay lets playerState become 3 (set below) before seekRunnable
                    // checks it.
                    postDelayed(seekRunnable, 100);
                } else {
                    // No runnable is posted here. seekPending stays true until a later state-3
                    // change finds the viewer playing and posts seekRunnable, which clears it.
                    this.seekPending = true;
                }
            }
        }

        // Leaving state 3 for 4, 6, 7 or 8 counts as a pause. It is not tracked at position 0, at
        // the end, after completion or while a seek is pending.
        if (this.playerState == 3 && !this.seekPending) {
            boolean paused = newState == 8
                    || newState == 4
                    || newState == 7
                    || newState == 6
            ;
            if (paused) {
                // Example: length 30000 at position 12000, agent not completed, sends PAUSE.
                // Position 30000 or 0 sends nothing.
                if (this.totalLength != this.currentPosition && this.currentPosition > 0 && !this.vastAgent.isCompleted()) {
                    this.vastAgent.trackEvent(VastAgent.TrackingEvent.PAUSE, this.totalLength, this.currentPosition);
                }
            }
        }

        // State 5 is completion: track it, notify the listener and show the end screen.
        if (newState == 5) {
            // Marks the agent completed. The pause check above reads isCompleted from this same
            // agent, so later pauses are not tracked.
            vastAgent.setCompleted(true, this.totalLength, true);
            if (this.listener != null) {
                this.listener.onFinished();
            }

            applyViewConfig(replayLayout, adConfig.replayState, View.VISIBLE);
            applyViewConfig(muteButton, adConfig.muteState, View.GONE);
            applyViewConfig(skipButton, adConfig.skipState, View.GONE);
            if (hasLearnMoreText()) {
                applyViewConfig(learnMoreButton, adConfig.learnMoreState, View.VISIBLE);
            }
            applyViewConfig(secondsText, adConfig.countDownState, View.GONE);

            shadowView.setVisibility(View.VISIBLE);
        }
        playerState = newState;
    }

    // 跟视频加载逻辑相关。
    private boolean createReported;

    /**
     * Starts true and flips once in onWindowVisibilityChanged, so GET_VIEW and onImpression fire
     * at most once per view.
     */
    private boolean impressionPending = true;
    private boolean skipReported;

    /**
     * The first argument is stored as totalLength, the second as the position.
     */
    @Override
    public final void onProgress(int duration, int position) {
        new StringBuilder("onProgressInUiThread: totalLength = ").append(duration).append("; currentPosition = ").append(position);

        // totalLength updates even when the position update below is rejected.
        this.totalLength = duration;
        int previous = this.currentPosition;
        // ignore progress that moves backwards
        if (previous != 0 && position < previous) {
            return;
        }
        // ignore a first report that starts past 500 ms
        if (this.currentPosition == 0 && position > 500) {
            return;
        }
        // Example: from 0, a report of 300 is stored and one of 800 is dropped. From 4000, 3900 is
        // dropped and 4100 is stored.
        this.currentPosition = position;

        if (this.totalLength > 0 && this.currentPosition > 0) {
            // The /1000 factors cancel, leaving position over length. Example: 7500 of 30000 gives
            // 0.25, the first quartile. Each band's event is tracked on every update that falls
            // inside it.
            float offsetRate = 1.0f * this.currentPosition / 1000 / (1.0f * this.totalLength / 1000);
            if (offsetRate >= 0.25f && offsetRate < 0.5f) {
                vastAgent.trackEvent(VastAgent.TrackingEvent.FIRSTQUARTILE, this.totalLength, this.currentPosition);
                if (firstQuartileReported == false) {
                    firstQuartileReported = true;
                }
            } else if (offsetRate >= 0.5f && offsetRate < 0.75f) {
                vastAgent.trackEvent(VastAgent.TrackingEvent.MIDPOINT, this.totalLength, this.currentPosition);
                if (midpointReported == false) {
                    midpointReported = true;
                }
            } else if (offsetRate >= 0.75f && offsetRate <= 1.0f) {
                // The last band includes 1.0, so a report at full length still tracks
                // THIRDQUARTILE. Completion itself comes only from state 5.
                vastAgent.trackEvent(VastAgent.TrackingEvent.THIRDQUARTILE, this.totalLength, this.currentPosition);
                if (thirdQuartileReported == false) {
                    thirdQuartileReported = true;
                }
            }
        }

        // The first accepted update sends create-view, full-screen and impression once per view.
        // Nothing here resets createReported.
        if (!createReported) {
            createReported = true;
            // These carry position 0 and the current length, whatever position the first accepted
            // update had.
            vastAgent.trackEvent(VastAgent.TrackingEvent.CREATE_VIEW, this.totalLength, 0);
            vastAgent.trackEvent(VastAgent.TrackingEvent.FULL_SCREEN, this.totalLength, 0);
            vastAgent.trackImpression(this.totalLength, 0);
        }
        // Progress tracking runs only in states 3 and 5.
        if (this.playerState == 3 || this.playerState == 5) {
            vastAgent.trackProgress(this.totalLength, this.currentPosition);
        }

        if (this.currentPosition != 0) {
            // Example: skipSeconds 5 at position 2300 gives 5 - 2 = 3, shown as "3s". At 0 or
            // below the last text stays.
            int remain = this.skipSeconds - (this.currentPosition / 1000);
            if (remain > 0) {
                this.secondsText.setText(String.format("%ds", remain));
                applyViewConfig(secondsText, adConfig.countDownState, View.VISIBLE);
            }
        }

        // Waiting for a positive length keeps a zero max off the bar before the duration is known.
        if (this.totalLength > 0) {
            // Max and progress are both in ms, so the bar fills in proportion to the played
            // fraction. Example: 7500 of 30000 fills a quarter.
            this.progressBar.setMax(this.totalLength);
            this.progressBar.setProgress(this.currentPosition);
        }
    }

    /**
     * The first time the window becomes visible, GET_VIEW is reported once. adApi must be set by
     * bind by then.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (visibility == View.VISIBLE) {
            if (impressionPending) {
                impressionPending = false;
                adApi.doReport(Const.Event.GET_VIEW, 0, 0);
                if (null != adData) {
                    adData.markEnded();
                }
                if (this.listener != null) {
                    this.listener.onImpression();
                }
            }
        }
    }

    @Override
    public final View getSkipView() {
        return skipButton;
    }

    @Override
    public final View getMuteView() {
        return muteButton;
    }

    @Override
    public final View getReplayView() {
        return replayLayout;
    }

    @Override
    public final View getLearnMoreView() {
        return learnMoreButton;
    }

    @Override
    public final View getProgressBarView() {
        return progressBar;
    }

    @Override
    public final View getSponsoredView() {
        return sponsoredView;
    }

    @Override
    public final View getCtaView() {
        // The countdown text is what callers get as the CTA view.
        return secondsText;
    }

    /**
     * Does nothing, so aspect-ratio requests have no effect on this card.
     */
    @Override
    public final void setVideoAspectRatio(float aspectRatio) {
    }

    @Override
    public final VastAgent getVastAgent() {
        return vastAgent;
    }

}
