/*
 * Shows one video ad in a card. prepare loads the video file into the Mp4Viewer, sets each
 * control's visibility and margins from AdStateHolder slots, and decodes a cover thumbnail in the
 * background. After that the viewer drives the view through onPlayerStateChanged (state codes) and
 * onProgress (position and duration), which update the shared position, duration and playerState
 * fields. Those fields decide which controls applyLayout shows, when a skip is allowed, and which
 * VAST events the VastAgent sends, while cardAd receives the view's own reports. prepare must
 * succeed before clicks, progress or window visibility changes arrive, because those paths use
 * cardAd, vastAgent and videoAd without null checks.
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
 * Video card view that plays the ad in an Mp4Viewer. It drives skip, mute, replay and learn-more
 * controls, and forwards playback progress to VastAgent and cardAd reports.
 */
public class HorizontalVideoCardView extends VastVideoView implements View.OnClickListener, BaseAdController.AdListener2 {
    private static final String TAG = BrandVideoCardAd.class.getSimpleName() + " : " + HorizontalVideoCardView.class.getSimpleName();
    private View coverView;
    private String adId;
    private String videoPath;
    private AdInfo adResource;

    private Mp4Viewer videoView;
    private TextView skipButton;
    private TextView secondsText;
    private TextView learnMoreButton;
    private BrandVideoCardAd cardAd;
    private AdStateHolder config;
    private ProgressBar progressBar;
    private TextView sponsoredView;
    private ImageButton muteButton;
    private RelativeLayout replayLayout;
    private BrandVideoCardAd.BrandVideoCardAdListener listener;
    private View shadowView;
    private AspectRatioRelativeLayout aspectRatioLayout;
    private VastAgent vastAgent;
    /**
     * The view's own mute flag, kept apart from VastAgent's. prepare sets it to true, and mute and
     * unmute use it to skip repeat transitions, so MUTE and UNMUTE are tracked only when the state
     * actually changes.
     */
    private boolean muted;
    private OnClickListener clickListener;

    /**
     * Last accepted playback position in ms. onProgress only moves it forward and replay resets it
     * to 0. It decides skip eligibility, slot timestamps and the positions sent with tracking
     * events.
     */
    private int position;
    /**
     * Total length in ms from the latest onProgress call. It stays 0 until the first report, so
     * onResume treats a view that never got progress as not finished.
     */
    private int duration;
    /**
     * Whole seconds read from the video file by WindowUtils.getVideoSeconds. It drives the
     * countdown text, the skip gate (skipSeconds * 1000 ms) and the default slot timestamps.
     */
    private int skipSeconds = 0;

    private boolean skipReported;

    private VastModel videoAd;
    /**
     * The state from the previous onPlayerStateChanged call, where 3 means playing and 5 means
     * finished. It gates the mute toggle, resumeRunnable and progress tracking.
     */
    private int playerState;

    public HorizontalVideoCardView(Context context, AdStateHolder config) {
        super(context);
        // A null config falls back to a default AdStateHolder, so later reads of its slot states
        // never meet a null holder.
        if (config != null) {
            this.config = config;
        } else {
            this.config = new AdStateHolder();
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the layout to the view and returns this view, so the
        // touch listener below sits on the card itself.
        View view = inflater.inflate(R.layout.brand_vc_video_landscape, this);
        // prevent click through
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Child views get touches first. Returning true here claims every touch no child
                // handled, so none reach views behind the card.
                return true;
            }
        });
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
        aspectRatioLayout = (AspectRatioRelativeLayout) findViewById(R.id.brand_vc_mp4_viewer_container);
        findViewById(R.id.brand_vc_replay_button).setOnClickListener(this);
        learnMoreButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        videoView.setOnClickListener(this);

        videoView.setVolumeListener(new BaseAdController.AdListener2() {
            @Override
            public void onReplay() {
                // When the viewer calls onReplay on this volume listener, the view follows the
                // system volume: it mutes when the current-to-max ratio is 0, and otherwise lets
                // unmute apply the ratio.
                float maxVolume = WindowUtils.getMaxVolume(getContext());
                float currentVolume = WindowUtils.getCurrentVolume(getContext());
                // phone is in silent mode
                if (currentVolume / maxVolume == 0) {
                    mute();
                } else {

                    unmute();
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (cardAd != null) {
                    // The MediaPlayer what code goes out as the first report value; extra is not
                    // passed on.
                    cardAd.doReport(Const.Event.BS_PLAYBACK_ERROR, what, 0);
                }
                // Returning false lets MediaPlayer go on to call its completion listener.
                return false;
            }
        });
    }

    @Override
    public final void onPause() {
        // This only stops the viewer. Any PAUSE tracking comes from onPlayerStateChanged, not from
        // here.
        pauseVideo();
    }

    @Override
    public final void onResume() {
        // If playback already reached the end, restore the finished layout instead of restarting
        // the video.
        long totalLength = videoAd != null ? videoAd.getDuration() : 0;
        // Example: a 30000 ms video with duration 30000 and position 30000 restores the finished
        // layout. While duration is still 0, playback always restarts through resumeVideo.
        if (duration != 0 && position >= totalLength) {
            // means it has finished
            if (position > 0 && position >= totalLength) {
                // Mirrors the finished layout that onPlayerStateChanged sets for state 5, so
                // returning to a finished card shows replay instead of playing again.
                applyLayout(replayLayout, config.replayState, View.VISIBLE);
                applyLayout(muteButton, config.muteState, View.GONE);
                applyLayout(skipButton, config.skipState, View.GONE);
                if (hasButtonText()) {
                    applyLayout(learnMoreButton, config.learnMoreState, View.VISIBLE);
                }
                applyLayout(secondsText, config.countDownState, View.GONE);
                shadowView.setVisibility(View.VISIBLE);
            }
        } else {
            resumeVideo();
        }
    }

    public final void setAdListener(BrandVideoCardAd.BrandVideoCardAdListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false if resource, adData or videoAd is null, the looked-up html is invalid, or the
     * player rejects the path. cardAd, videoAd and vastAgent may already be assigned when false is
     * returned.
     */
    public final boolean prepare(BrandVideoCardAd cardAd, String adId, AdInfo resource, HashMap<String, String> adData, VastModel videoAd, String adRid) {
        // Nothing is assigned on this early return, so fields from an earlier prepare stay in
        // place.
        if (resource == null || adData == null || videoAd == null) {
            return false;
        }
        this.cardAd = cardAd;
        this.adResource = resource;
        this.adId = adId;
        this.videoAd = videoAd;

        // A fresh agent per prepare starts with an empty one-time event set, so impressions and
        // quartiles can be sent again for the new ad.
        this.vastAgent = new VastAgent(videoAd);
        vastAgent.setRenderName(adRid);

        // The video file path is looked up in adData, using the resource's html value as the key.
        String videoPath = adData.get(resource.getHtml());
        if (!WindowUtils.fileExists(videoPath)) {
            return false;
        }
        boolean setOk = videoView.setVideoPath(videoPath);
        if (!setOk) {
            return false;
        }
        // Stored only after the viewer accepts the path, because the thumbnail task reads this
        // field rather than the local variable.
        this.videoPath = videoPath;
        videoView.prepareAsync();
        // set duration and default volume
        videoView.setDuration((int)videoAd.getDuration());
        // Playback always starts muted, whatever the system volume.
        videoView.setVolume(0, 0);
        this.muted = true;
        if (!muted) {
            muteButton.setImageResource(R.drawable.brand_volume_on);
        } else {
            muteButton.setImageResource(R.drawable.brand_volume_off);
        }

        // From here the viewer calls back into onPlayerStateChanged and onProgress, which handle
        // all later state changes and tracking.
        videoView.setStateListener(this);
        videoView.setProgressListener(this);

        // The learn-more text is set only when a click-through URL exists. An empty button text
        // falls back to the string resource, and to LEARN MORE if that lookup throws.
        if (hasButtonText()) {
            String learnMoreText = videoAd.getButtonTxt();
            if (TextUtils.isEmpty(learnMoreText)) {
                learnMoreText = "LEARN MORE";
                try {
                    // try to load it from string.xml
                    learnMoreText = getContext().getString(R.string.brand_learn_more_text);
                } catch (Exception e) {
                }
            }
            learnMoreButton.setText(learnMoreText);
        }

        skipSeconds = WindowUtils.getVideoSeconds(videoPath);
        // Initial countdown text before any progress report; for example, skipSeconds 5 gives 5s.
        secondsText.setText(String.format("%ds", skipSeconds));

        // -1 means no time was configured, so the slot falls back to skipSeconds. The value is
        // compared against position, which is in milliseconds.
        if (config.replayState.timestampMs == -1) {
            config.replayState.timestampMs = skipSeconds;
        }
        if (config.learnMoreState.timestampMs == -1) {
            config.learnMoreState.timestampMs = skipSeconds;
        }

        // Starting layout: replay and learn-more take GONE, and the others are shown only if
        // position has already reached their timestampMs. On a fresh view position is 0, so a slot
        // with timestampMs 5 leaves its view as inflated.
        applyLayout(replayLayout, config.replayState, View.GONE);
        applyLayout(learnMoreButton, config.learnMoreState, View.GONE);
        applyLayout(muteButton, config.muteState, View.VISIBLE);
        applyLayout(progressBar, config.progressBarState, View.VISIBLE);
        applyLayout(sponsoredView, config.sponsoredState, View.VISIBLE);
        applyLayout(skipButton, config.skipState, View.VISIBLE);
        applyLayout(secondsText, config.countDownState, View.VISIBLE);

        // The cover bitmap is decoded off the main thread. Any Throwable yields null, which leaves
        // the cover background unchanged.
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    return WindowUtils.createVideoThumbnail(HorizontalVideoCardView.this.videoPath);
                } catch (Throwable e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result != null && (result instanceof Bitmap)) {
                    // setBackground exists only from API 16, so older versions use the deprecated
                    // call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        coverView.setBackground(new BitmapDrawable((Bitmap)result));
                    } else {
                        coverView.setBackgroundDrawable(new BitmapDrawable((Bitmap)result));
                    }
                }
            }
        };
        // The task runs through TaskExecutor, so prepare returns true before the cover is set.
        TaskExecutor.executeTask(task);
        return true;
    }

    /**
     * Applies one AdStateHolder slot to a view. A hidden slot always sets GONE, a visible slot
     * sets the given default (waiting for timestampMs when that default is VISIBLE), and margins
     * are overridden afterwards. Example: a visible slot with timestampMs 3000, default VISIBLE
     * and position 1200 leaves visibility unchanged, and a later call at position 3000 shows the
     * view.
     */
    private void applyLayout(View view, AdStateHolder.SlotState slotState, int defaultValue) {
        if (view == null || slotState == null) {
            return;
        }
        if (slotState.visible) {
            if (defaultValue == View.VISIBLE) {
                // For a VISIBLE default, the view is shown only once position reaches timestampMs.
                // Before that its visibility is left unchanged, not hidden.
                if (position >= slotState.timestampMs) {
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                view.setVisibility(defaultValue);
            }

            // The cast requires the view's parent to be a RelativeLayout; other layout params
            // would throw ClassCastException.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
            if (params != null) {
                // -1 in a slot field keeps the margin from the layout. Any other value replaces
                // it, in pixels.
                int left = slotState.leftMargin != -1 ? slotState.leftMargin : params.leftMargin;
                int top = slotState.topMargin != -1 ? slotState.topMargin : params.topMargin;
                int right = slotState.rightMargin != -1 ? slotState.rightMargin : params.rightMargin;
                int bottom = slotState.bottomMargin != -1 ? slotState.bottomMargin : params.bottomMargin;
                params.setMargins(left, top, right, bottom);
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * True when the ad has a click-through URL. This gates both the learn-more button and
     * openLandingPage, and it needs videoAd to be set by prepare.
     */
    private boolean hasButtonText() {
        return !TextUtils.isEmpty(videoAd.getClickThrough());
    }

    @Override
    public void onClick(View view) {
        // The external listener sees every click first, including skip clicks that are then
        // ignored.
        if (clickListener != null) {
            clickListener.onClick(view);
        }
        if (view.getId() == R.id.button_skip) {
            // Unless skipping is always enabled, skip clicks are ignored before skipSeconds * 1000
            // ms. With skipSeconds 5 that is 5000 ms of playback.
            if (!cardAd.isSkipEnabled() && position < skipSeconds * 1000) {
                return;
            }
            if (listener != null) {
                listener.onSkip();
            }
            // SKIP is tracked and reported at most once per view. skipReported is never reset, not
            // even by replay.
            if (!skipReported) {
                vastAgent.trackEvent(VastAgent.TrackingEvent.SKIP, duration, position);
                cardAd.doReport(Const.Event.BS_SKIP, 0, position);
                skipReported = true;
            }
            pauseVideo();
        } else if (view.getId() == R.id.brand_vc_button_learn_more) {
            openLandingPage();
        } else if (view.getId() == R.id.brand_vc_button_mute_unmute) {
            // 3: playing
            if (playerState == 3) {
                if (muted) {
                    unmute();
                } else {
                    mute();
                }
            }
        } else if (view.getId() == R.id.brand_vc_replay_button) {
            // Cancel any pending resume seek first, or it would jump the replay back to the old
            // position. Resetting position to 0 also makes onPlayerStateChanged treat the restart as a
            // first play with no seek.
            removeCallbacks(resumeRunnable);
            position = 0;
            // Replay hides the cover and shadow layers before restarting playback.
            coverView.setVisibility(View.GONE);
            shadowView.setVisibility(View.GONE);
            resumeVideo();
            applyLayout(replayLayout, config.replayState, View.GONE);
            applyLayout(learnMoreButton, config.learnMoreState, View.GONE);
            applyLayout(muteButton, config.muteState, View.VISIBLE);
            if (listener != null) {
                listener.onReplay();
            }
        } else if (view.getId() == R.id.brand_vc_mp4_viewer) {
            // A tap on the video opens the landing page only when cardAd enables it; otherwise
            // only clickListener sees the tap.
            if (cardAd.ismClickMp4ToLandingPage()) {
                openLandingPage();
            }
        }
    }

    @Override
    public final void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private void openLandingPage() {
        // Without a click-through URL nothing happens, and the video is not paused.
        if (!hasButtonText()) {
            return;
        }
        if (vastAgent != null) {
            if (listener != null) {
                listener.onLearnMore(videoAd.getClickThrough());
            }
            // When the client handles click-through, only the listener receives the URL. Tracking
            // and the CLICKED report still happen.
            if (!cardAd.isClientHandleClickThrough()) {
                vastAgent.openClickThrough(getContext());
            }
            vastAgent.trackEvent(VastAgent.TrackingEvent.CLICK_TRACKING, duration, position);
            cardAd.doReport(Const.Event.CLICKED, 0, position);
        }
        // when click cta should pause the original tracker
        pauseVideo();
    }

    private void resumeVideo() {
        if (videoView != null) {
            videoView.start();
        }
    }

    private void pauseVideo() {
        if (videoView != null) {
            videoView.stop();
        }
    }

    @Override
    public final void mute() {
        // The early return keeps MUTE from being tracked twice in a row.
        if (muted) {
            return;
        }
        videoView.setVolume(0, 0);
        muted = true;
        muteButton.setImageResource(R.drawable.brand_volume_off);
        vastAgent.trackEvent(VastAgent.TrackingEvent.MUTE, duration, position);
    }

    @Override
    public final void unmute() {
        if (!muted) {
            // When already unmuted, this only re-syncs player volume to the system volume ratio
            // and tracks nothing.
            float volume = WindowUtils.getCurrentVolume(getContext()) / WindowUtils.getMaxVolume(getContext());
            videoView.setVolume(volume, volume);
            return;
        }
        // stay muted if the phone volume is zero
        float volume = WindowUtils.getCurrentVolume(getContext()) / WindowUtils.getMaxVolume(getContext());
        // Example: system volume 5 of max 15 gives 0.333 on both channels, while 0 of 15 gives 0
        // and leaves the view muted.
        videoView.setVolume(volume, volume);
        // If the system volume is zero, the view stays muted. The icon and the UNMUTE event are
        // then skipped.
        muted = !(volume > 0);
        if (!muted) {
            muteButton.setImageResource(R.drawable.brand_volume_on);
            vastAgent.trackEvent(VastAgent.TrackingEvent.UNMUTE, duration, position);
        }
    }

    /**
     * Once playback is running again, reports the resume and seeks back to the saved position.
     */
    private Runnable resumeRunnable = new Runnable() {
        @Override
        public void run() {
            // playerState is read when the runnable runs, 100 ms later. If the state left 3 in the
            // meantime, no resume is tracked and no seek happens.
            if (playerState == 3) {
                vastAgent.trackEvent(VastAgent.TrackingEvent.RESUME, duration, position);
                videoView.seekTo(position);
                seekPending = false;
            }
        }
    };

    /**
     * Set when playing is reported at a nonzero position but the viewer's own state is not yet 3.
     * It is cleared by a first play at position 0 or by resumeRunnable, and while it is set PAUSE
     * is not tracked.
     */
    private boolean seekPending;

    @Override
    public final void onPlayerStateChanged(int state) {
        // 3: playing
        if (state == 3) {
            if (position == 0) {
                // first time play current should be 0, and no seek will
                // trigger
                seekPending = false;
            } else {
                // While seekPending is true, pause tracking below is suppressed until
                // resumeRunnable has run its seek.
                if (videoView.getState() == 3) {
                    // if player already is playing, trigger resume in 100ms
                    // for resume state
                    postDelayed(resumeRunnable, 100);
                } else {
                    // if not playing, pause state is needed
                    seekPending = true;
                }
            }
        }
        // PAUSE is tracked only when not at the end, after some playback, and when the agent is
        // not already paused.
        if (playerState == 3 && !seekPending) {
            if (state == 8 || state == 4 || state == 7
                    || state == 6) {
                // Example: duration 30000 and position 12000 send PAUSE, while position 30000 (the
                // end) or 0 sends nothing.
                if (duration != position && position > 0 && !vastAgent.isPaused()) {
                    vastAgent.trackEvent(VastAgent.TrackingEvent.PAUSE, duration, position);
                }
            }
        }

        // 5: playback finished
        if (state == 5) {
            // With report set to true, COMPLETE is sent with position equal to duration, at most
            // once per agent, since COMPLETE is a one-time event.
            vastAgent.setCompleted(true, duration, true);
            if (listener != null) {
                listener.onFinished();
            }
            applyLayout(replayLayout, config.replayState, View.VISIBLE);
            applyLayout(muteButton, config.muteState, View.GONE);
            applyLayout(skipButton, config.skipState, View.GONE);
            if (hasButtonText()) {
                applyLayout(learnMoreButton, config.learnMoreState, View.VISIBLE);
            }
            applyLayout(secondsText, config.countDownState, View.GONE);
            shadowView.setVisibility(View.VISIBLE);
        }
        // playerState is updated last, so the checks above compare against the previous state. The
        // pause check at 415 fires only when leaving the playing state (3).
        this.playerState = state;
    }

    private boolean firstQuartileSent = false;
    private boolean midpointSent = false;
    private boolean thirdQuartileSent = false;

    @Override
    public final void onProgress(final int totalLength, final int currentPosition) {
        // duration is stored before the filters below, so even a dropped report updates it.
        duration = totalLength;
        // Progress must never move backwards. Once a position is held, any earlier report is
        // dropped, so a late callback cannot undo quartile or countdown state.
        if (position != 0 && currentPosition < position) {
            return;
        }
        // filter some progress state when the state change from playing to
        // buffering
        if (position == 0 && currentPosition > 500) {
            // Example: while position is 0, a report at 800 ms is dropped and one at 300 ms is
            // accepted, so the first position kept is at most 500 ms.
            return;
        }
        position = currentPosition;

        if (duration > 0 && position > 0) {
            // Fraction of the video played. For example, 7500 of 30000 ms gives 0.25, which falls
            // in the first-quartile band.
            float rate = (position * 1.0f / 1000) / (duration * 1.0f / 1000);
            if (rate >= 0.25 && rate < 0.5) {
                // This runs on every report inside the band. VastAgent sends each quartile's URLs
                // only once, so repeat calls send nothing.
                vastAgent.trackEvent(VastAgent.TrackingEvent.FIRSTQUARTILE, duration, position);
                if (!firstQuartileSent) {
                    firstQuartileSent = true;
                }
            } else if (rate >= 0.5 && rate < 0.75) {
                vastAgent.trackEvent(VastAgent.TrackingEvent.MIDPOINT, duration, position);
                if (!midpointSent) {
                    midpointSent = true;
                }
            } else if (rate >= 0.75 && rate <= 1) {
                vastAgent.trackEvent(VastAgent.TrackingEvent.THIRDQUARTILE, duration, position);
                if (!thirdQuartileSent) {
                    thirdQuartileSent = true;
                }
            }
        }
        // CREATE_VIEW and start are tracked once, on the first progress report that passes the
        // filters above.
        if (!createViewReported) {
            createViewReported = true;
            // Both go out with position 0 whatever the current position, and the agent's one-time
            // set stops repeats on replay.
            vastAgent.trackEvent(VastAgent.TrackingEvent.CREATE_VIEW, duration, 0);
            vastAgent.trackImpression(duration, 0);
        }
        // Progress tracking runs only while playing (3) or finished (5).
        if (playerState == 3 || playerState == 5) {
            // Progress offsets are checked against the raw currentPosition, which equals position
            // once the filters have passed.
            vastAgent.trackProgress(totalLength, currentPosition);
        }

        if (currentPosition != 0) {
            // Countdown in whole seconds. With skipSeconds 5 and currentPosition 2300, this gives
            // 5 - 2 = 3 and shows "3s". At zero or below, the text keeps its last positive value.
            int currentSeconds = skipSeconds - currentPosition / 1000;
            if (currentSeconds > 0) {
                secondsText.setText(String.format("%ds", currentSeconds));
                applyLayout(secondsText, config.countDownState, View.VISIBLE);
            }
        }
        if (duration > 0) {
            // The bar counts in ms: max is the total length and progress is the accepted position.
            progressBar.setMax(duration);
            progressBar.setProgress(position);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            // The impression is reported only on the first time the window becomes visible.
            if (impressionPending) {
                // Cleared before reporting, so GET_VIEW and onImpression fire once per view
                // however often the window is shown again.
                impressionPending = false;
                cardAd.doReport(Const.Event.GET_VIEW, 0, 0);
                if (videoAd != null) {
                    videoAd.markEnded();
                }
                if (listener != null) {
                    listener.onImpression();
                }
            }
        }
        // cardAd is dereferenced here without a check, so setupAd must have set it before the
        // window changes visibility.
        setVideoAspectRatio(cardAd.getVideoAspectRatio());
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
    public final void setVideoAspectRatio(float aspectRatio) {
        // aspectRatioLayout comes from the inflated layout. This runs on every visibility change
        // with cardAd's ratio.
        this.aspectRatioLayout.setAspectRatio(aspectRatio);
    }

    /**
     * Returns the countdown text view.
     */
    @Override
    public final View getCtaView() {
        return secondsText;
    }

    @Override
    public final VastAgent getVastAgent() {
        // Null until prepare passes its first null checks; prepare replaces the agent each time it
        // runs.
        return vastAgent;
    }

    private boolean createViewReported;
    /**
     * Starts true so the first visible window change reports the impression.
     */
    private boolean impressionPending = true;
}
