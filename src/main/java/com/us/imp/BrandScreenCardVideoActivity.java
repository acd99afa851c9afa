/*
 * Full-screen player for a cached VAST video ad. It reports tracking events to a VastAgent and
 * ends on a screen with replay and an optional learn-more button. Launch data goes through static
 * fields filled by setData; onCreate copies them into instance fields and clears them, so setData
 * must run before each launch. Player callbacks drive the flow: onPlayerStateChanged restores the
 * saved position and mute state when playback starts and switches to the end screen on completion,
 * and onProgress stores the position, sends quartile and progress events and updates the
 * countdown. Pause saves the position, resume restarts playback, and finish reports the exit and
 * releases the player.
 */
package com.us.imp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.us.api.Const;
import com.us.api.InternalAdError;
import com.us.api.R;
import com.us.api.UsSdk;
import com.us.imp.cache.DiskCache;
import com.us.imp.internal.loader.AdInfo;
import com.us.imp.player.Mp4Viewer;
import com.us.utils.DensityUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Click handling serves the back, mute, replay and learn-more views; AdListener2 supplies player
 * state, progress and volume callbacks plus screen-off and system-dialog events.
 */
public class BrandScreenCardVideoActivity extends Activity implements View.OnClickListener,
        BaseAdController.AdListener2 {

    /**
     * Hands the data over to the next created activity, which takes it in onCreate.
     */
    public static void setData(AdInfo ad, HashMap<String, String> ext, VastAgent model, boolean horizontal,
                               float aspectRatio) {
        // The statics hold only one pending launch, so a second call before onCreate replaces the
        // first.
        pendingAd = ad;
        pendingExtras = ext;
        pendingModel = model;
        pendingHorizontal = horizontal;
        pendingAspectRatio = aspectRatio;
    }

    private Mp4Viewer videoPlayer;

    private ImageView muteButton;
    public ImageView coverImage;
    private TextView secondsText;

    /**
     * adModel keeps position, completion and tracking; vastModel supplies the video URL, duration,
     * click-through and button text.
     */
    VastAgent adModel;
    VastModel vastModel;

    private RelativeLayout replayLayout;
    private TextView learnMoreButton;

    /**
     * Holds the last state from onPlayerStateChanged. -1 means no state has arrived yet, 3 means playing
     * and 5 means playback completed.
     */
    private int playState = -1;

    /**
     * Kept so that replay can reload the same file.
     */
    private String videoUrl;

    private HashMap<String, String> extras;

    /**
     * Milliseconds, as the /1000 conversions in onProgress show; onPlayerStateChanged compares it
     * with position so it does not send PAUSE at the very end.
     */
    private int duration;

    /**
     * Milliseconds; refreshed from adModel when playback starts, and set to 0 by replay and
     * learn-more.
     */
    private int position;

    private boolean muted;

    /**
     * Start time of the last accepted click, used for the 200 ms debounce in onClick.
     */
    private long lastClickTime = 0;

    /**
     * After a replay, playback start never reports MUTE.
     */
    private boolean replayed = false;

    private boolean firstQuartileSent = false;
    private boolean midpointSent = false;
    private boolean thirdQuartileSent = false;

    private static AdInfo pendingAd;
    private static HashMap<String, String> pendingExtras;
    private static VastAgent pendingModel;
    private static boolean pendingHorizontal = false;
    /**
     * 0 here disables the aspect correction in AspectRatioRelativeLayout.
     */
    private static float pendingAspectRatio = 0;

    AdInfo adInfo;

    /**
     * Captured in onAttachedToWindow and restored in onDetachedFromWindow, so the immersive flags
     * set here do not outlive the activity's window.
     */
    private int savedSystemUiVisibility;

    public RelativeLayout rootView;

    /**
     * Whether the navigation bar is currently shown; the system UI listener keeps it in sync.
     */
    boolean controlsVisible = true;
    /**
     * Cleared when onResume starts the player; onPlayerStateChanged reports MUTE at play start
     * only while this is still true.
     */
    private boolean autoResume = true;
    /**
     * Lets slideSecondsLayout ignore the first hide event; see the trace there.
     */
    private boolean firstLayoutSkipped = false;
    private boolean horizontal;
    private float aspectRatio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this runs before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowUtils.setFullScreen(getWindow());
        super.onCreate(savedInstanceState);

        // Copy first, then clear, so a later launch without setData cannot pick up this ad again.
        adInfo = pendingAd;
        extras = pendingExtras;
        adModel = pendingModel;
        horizontal = pendingHorizontal;
        aspectRatio = pendingAspectRatio;

        pendingAd = null;
        pendingExtras = null;
        pendingModel = null;
        pendingHorizontal = false;
        pendingAspectRatio = 0;

        // Only the portrait layout has the aspect container, and it is null-checked in case it is
        // absent from that layout.
        if (horizontal) {
            setContentView(R.layout.brand_stream_horizontal_video);
        } else {
            setContentView(R.layout.activity_brand_feeditem_video_s);
            AspectRatioRelativeLayout mp4Container = findViewById(R.id.mp4player_container);
            if (mp4Container != null) {
                mp4Container.setAspectRatio(aspectRatio);
            }
        }

        // Without an agent or a VAST model there is nothing to play, so the activity closes before
        // any view lookup or listener registration.
        if (adModel == null) {
            finish();
            return;
        }

        vastModel = adModel.getVastModel();

        if (vastModel == null) {
            finish();
            return;
        }

        // Undone by removeListener in onDestroy.
        VastReceiver.addListener(this);

        videoPlayer = findViewById(R.id.mp4_viewer);
        findViewById(R.id.brand_back).setOnClickListener(this);
        replayLayout = findViewById(R.id.brand_replay_layout);
        learnMoreButton = findViewById(R.id.button_learn_more);
        replayLayout.setOnClickListener(this);
        rootView = findViewById(R.id.root_view);
        coverImage = findViewById(R.id.iv_cover_image);
        secondsText = findViewById(R.id.button_seconds);
        secondsLayout = findViewById(R.id.sponsored_seconds_layout);
        muteButton = findViewById(R.id.button_mute_unmute);
        muteButton.setOnClickListener(this);

        learnMoreButton.setOnClickListener(this);

        if (vastModel != null) {
            videoUrl = vastModel.getVideoUrl(this);

            // A completed ad is not loaded; onStart and onResume show its end screen instead.
            if (!adModel.isCompleted()) {
                loadVideo(videoUrl);
            }
        }

        videoPlayer.setVolumeListener(this);

        videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                BrandScreenCardVideoActivity activity = BrandScreenCardVideoActivity.this;
                // Passed to VastAgent.reportError and used for nothing else.
                int errorcode = 405;
                VastAgent.reportError(activity.vastModel, errorcode);
                InternalAdError error = InternalAdError.UNKNOWN_ERROR.withMessage(String.valueOf(what));
                String posid = "";
                Map<String, String> ext = null;
                VastAgent vastAd = activity.adModel;
                // The extras map is only built when a VAST model exists; otherwise null extras and
                // an empty posid are reported.
                if (vastAd != null && vastAd.getVastModel() != null) {
                    ext = new HashMap<>();
                    ext.put("xml_cached", "" + activity.adModel.getVastModel().isShowed());
                    ext.put("video_cached", "" + activity.adModel.getVastModel().isClosed());
                    ext.put("from_vast_view", "1");
                    AdInfo ad = activity.vastModel.getAd();
                    if (ad != null) {
                        posid = ad.getPosid();
                    }
                }
                // The event carries the error code, or 0 when no error object is available.
                WindowUtils.reportEvent(Const.Event.MEDIA_PLAYBACK_ERROR, activity.adInfo, posid, (error != null ? error.getErrorCode() : 0), 0L, ext);
                UsSdk.doScreenCardReport(Const.Event.MEDIA_PLAYBACK_ERROR, posid, "vav", 0L, error, ext);
                return false;
            }
        });

        // The end-screen controls start hidden; setEndScreen(true) reveals them.
        replayLayout.setVisibility(View.GONE);
        learnMoreButton.setVisibility(View.GONE);

        Bitmap coverBitmap = null;

        // The cover comes from an encoded bitmap string in extras, or else from a thumbnail of the
        // cached video file. Any failure leaves the cover empty, and without extras there is no
        // cover.
        try {
            if (extras != null) {
                String imageB64 = extras.get("key_video_cover_bitmap");
                if (TextUtils.isEmpty(imageB64)) {
                    if (vastModel != null) {
                        String cacheUri = vastModel.getVideoUrl(this);
                        String filePath = DiskCache.getFilePath(cacheUri);
                        coverBitmap = WindowUtils.createVideoThumbnail(filePath);
                    }
                } else {
                    coverBitmap = WindowUtils.decodeBitmapString(imageB64);
                }
            }

            if (coverBitmap != null) {
                coverImage.setImageBitmap(coverBitmap);
            }
        } catch (Throwable t) {
        }

        // Translucent navigation and immersive handling apply only on devices judged to have an
        // on-screen navigation bar.
        if (hasSoftNavigationBar()) {
            Window window = getWindow();
            if (window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Touching the root while the bar is shown hides it again. Returning true consumes
                // every touch that reaches the root.
                rootView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public final boolean onTouch(View v, MotionEvent event) {
                        if ((event.getAction()) == MotionEvent.ACTION_DOWN) {
                            if (controlsVisible) {
                                hideNavigationBar();
                            }
                        }
                        return true;
                    }
                });
                // The flags are mirrored into controlsVisible, and the countdown slides only when
                // the state actually flips, so repeated callbacks with the same flags do nothing.
                rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public final void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
                            if (controlsVisible) {
                                controlsVisible = false;
                                slideSecondsLayout(controlsVisible);
                            }
                        } else {
                            if (!controlsVisible) {
                                controlsVisible = true;
                                slideSecondsLayout(controlsVisible);
                            }
                        }
                    }
                });
            }
            // controlsVisible starts true, so the bar is hidden as soon as the screen is built.
            if (controlsVisible) {
                hideNavigationBar();
            }
        }
    }

    private RelativeLayout secondsLayout;

    /**
     * IMMERSIVE keeps the bar hidden until the user swipes it back; the HONEYCOMB check gates the
     * call.
     */
    protected final void hideNavigationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            rootView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            savedSystemUiVisibility = rootView.getSystemUiVisibility();
        }
        boolean hasSoftNavigationBar = hasSoftNavigationBar();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            rootView.setSystemUiVisibility(savedSystemUiVisibility);
        }
    }

    /**
     * In portrait only, the countdown moves up by the bar height when the bar shows and back down
     * when it hides. Trace: start shown with no shift; first hide is skipped; show gives -h; hide
     * gives +h; the net shift is 0.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected final void slideSecondsLayout(boolean controlsVisible) {
        float delta = 0;
        int navBarHeight = getNavigationBarHeight();
        if (controlsVisible) {
            if (!horizontal) {
                delta = -navBarHeight;
                secondsLayout.animate().translationYBy(delta).setDuration(200).start();
            }
        } else {
            if (firstLayoutSkipped) {
                if (!horizontal) {
                    delta = navBarHeight;
                    secondsLayout.animate().translationYBy(delta).setDuration(200).start();
                }
            } else {
                firstLayoutSkipped = true;
            }
        }
    }

    /**
     * getIdentifier returns 0 when the dimen is missing, and the lookup then throws, which is
     * caught. A result of 0 falls back to 46dp, for example 138 px at density 3.
     */
    private int getNavigationBarHeight() {
        int result = 0;
        try {
            Resources resources = getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            result = resources.getDimensionPixelSize(resourceId);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (result == 0) {
            result = (int) (46 * DensityUtils.getDensity(this));
        }
        return result;
    }

    /**
     * An on-screen bar is assumed when the device has neither a permanent menu key nor a hardware
     * back key.
     */
    private boolean hasSoftNavigationBar() {
        boolean permanentKey = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewConfiguration config = ViewConfiguration.get(this);
            permanentKey = config.hasPermanentMenuKey();
        }
        boolean backKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !(permanentKey || backKey);
    }

    /**
     * Plays from the disk-cache path of the URL and starts at volume 0. Registering the state and
     * progress listeners is what routes the callbacks below into this activity.
     */
    private void loadVideo(String url) {
        String path = DiskCache.getFilePath(url);
        videoPlayer.setVideoPath(path);
        videoPlayer.setDuration((int) vastModel.getDuration());
        videoPlayer.setVolume(0, 0);
        videoPlayer.setStateListener(this);
        videoPlayer.setProgressListener(this);
    }

    /**
     * setActive(true) here pairs with setActive(false) in finish.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (adModel != null) {
            if (adModel.isCompleted()) {
                showEndState();
            }

            adModel.setActive(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A completed ad only stops the player and shows the end screen; otherwise the player is
        // started unless it is already playing.
        if (adModel != null && adModel.isCompleted()) {
            videoPlayer.stop();
            showEndState();
        } else if (playState != 3) {
            autoResume = false;

            videoPlayer.setVolumeListener(this);
            videoPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A completed ad only refreshes its end screen, and its position is not overwritten.
        if (adModel != null && adModel.isCompleted()) {
            showEndState();
            return;
        }
        // The position is saved unless no state has arrived yet or the state is 4. onPlayerStateChanged
        // seeks back to it when playing resumes.
        if (playState != -1) {
            if (playState != 4) {
                if (adModel != null) {
                    adModel.setPosition(position);
                    videoPlayer.setVolumeListener(null);
                    videoPlayer.stop();
                }
            }
        }
    }

    @Override
    public void onVolumeChanged(Intent intent) {
    }

    @Override
    public void onUserPresent(Intent intent) {
    }

    @Override
    public final void onPlayerStateChanged(int state) {
        // state 3: playing, state 5: playback completed
        boolean playing = state == 3;

        if (playing) {
            position = adModel.getPosition();
            if (position != 0) {
                adModel.trackEvent(VastAgent.TrackingEvent.RESUME, adModel.getDuration(), position);
                videoPlayer.seekTo(position);
            }
            boolean trackMute = WindowUtils.getCurrentVolume(this) != 0 && autoResume;
            setMuted(true, replayed ? false : trackMute);
        }

        // Storing the duration as the position marks the end before stopping and showing the end
        // screen.
        if (state == 5) {
            adModel.setPosition(duration);

            videoPlayer.stop();
            showEndState();
        }

        // Leaving the playing state for states 0, 4, 6, 7 or 8 reports PAUSE unless the position
        // is already at the end.
        if (playState == 3) {
            if (state == 0 || state == 8
                    || state == 4 || state == 7
                    || state == 6) {
                if (duration != position) {
                    adModel.trackEvent(VastAgent.TrackingEvent.PAUSE, adModel.getDuration(), position);
                }
            }
        }
        // Stored last, so the checks above compare against the previous state.
        playState = state;
    }

    private void showEndState() {
        // Marks the agent completed, then switches the views to the end screen.
        adModel.setCompleted(true, adModel.getDuration(), true);
        setEndScreen(true);
    }

    /**
     * true shows the replay controls and cover and hides mute and the countdown; learn-more
     * appears only with a click-through URL, using the VAST button text or the default string.
     * false restores the playing controls.
     */
    private void setEndScreen(boolean done) {

        if (done) {
            muteButton.setVisibility(View.GONE);
            replayLayout.setVisibility(View.VISIBLE);
            String clickThrough = vastModel.getClickThrough();
            if (!TextUtils.isEmpty(clickThrough)) {
                String clickText = vastModel.getButtonTxt();
                clickText = TextUtils.isEmpty(clickText) ? getString(R.string.brand_learn_more_text) : clickText;
                learnMoreButton.setVisibility(View.VISIBLE);
                learnMoreButton.setText(clickText);
            } else {
                learnMoreButton.setVisibility(View.GONE);
            }

            coverImage.setVisibility(View.VISIBLE);
            secondsText.setVisibility(View.GONE);
        } else {
            secondsText.setVisibility(View.VISIBLE);
            coverImage.setVisibility(View.GONE);
            muteButton.setVisibility(View.VISIBLE);
            replayLayout.setVisibility(View.GONE);
            learnMoreButton.setVisibility(View.GONE);
        }

    }

    @Override
    public final void onReplay() {
        // Trace: muted with volume above 0 gives setMuted(false, true), a tracked unmute; muted
        // with volume 0 gives setMuted(true, false); unmuted gives muted equal to (volume is 0),
        // tracked only when it mutes.
        boolean muteVideo = WindowUtils.getCurrentVolume(this) == 0;
        setMuted(muteVideo, muted ? !muteVideo : muteVideo);
    }

    private void setMuted(boolean muted, boolean trackingEnabled) {
        this.muted = muted;
        muteButton.setImageResource(this.muted ? R.drawable.brand_volume_off : R.drawable.brand_volume_on);

        if (muted) {
            videoPlayer.setVolume(0, 0);
            if (trackingEnabled) {
                adModel.trackEvent(VastAgent.TrackingEvent.MUTE, adModel.getDuration(), position);
            }
        } else {
            // Player volume follows the ratio of current to maximum system volume.
            float volume = WindowUtils.getCurrentVolume(this) / WindowUtils.getMaxVolume(this);
            videoPlayer.setVolume(volume, volume);
            if (trackingEnabled) {
                adModel.trackEvent(VastAgent.TrackingEvent.UNMUTE, adModel.getDuration(), position);
            }
        }
    }

    @Override
    public final void onProgress(int duration, int position) {
        this.duration = duration;

        this.position = position;
        adModel.setPosition(this.position);

        if (this.duration > 0 && position > 0) {

            // Example: duration 30000 and position 16000 give 0.533, so MIDPOINT is sent.
            // trackEvent runs on every callback inside a band.
            float progress = (position * 1.0f / 1000) / (duration * 1.0f / 1000);
            if (progress >= 0.25f && progress < 0.5f) {
                adModel.trackEvent(VastAgent.TrackingEvent.FIRSTQUARTILE, duration, position);
                if (!firstQuartileSent) {
                    firstQuartileSent = true;
                }
            } else if (progress >= 0.5f && progress < 0.75f) {
                adModel.trackEvent(VastAgent.TrackingEvent.MIDPOINT, duration, position);
                if (!midpointSent) {
                    midpointSent = true;
                }
            } else if (progress >= 0.75f && progress <= 1.0f) {
                adModel.trackEvent(VastAgent.TrackingEvent.THIRDQUARTILE, duration, position);
                if (!thirdQuartileSent) {
                    thirdQuartileSent = true;
                }
            }
        }
        // Progress is reported only while playing or after completion.
        if (playState == 3 || playState == 5) {
            adModel.trackProgress(adModel.getDuration(), this.position);
        }
        if (playState == 3) {
            // Example: 30000 - 16000 = 14000 ms shows "14s". Under 1000 ms left rounds to 0 and
            // hides the text.
            int remainingSeconds = (duration - position) / 1000;
            if (remainingSeconds > 0) {
                if (secondsText != null) {
                    secondsText.setText(String.format("%ds", remainingSeconds));
                    secondsText.setVisibility(View.VISIBLE);
                }
            } else {
                secondsText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks within 200 ms of the last accepted one are dropped.
        if ((System.currentTimeMillis() - lastClickTime) < 200) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        int viewId = v.getId();
        if (viewId == R.id.button_mute_unmute) {
            setMuted(!muted, true);
        } else if (viewId == R.id.brand_replay_layout) {
            // Replay rewinds the position, resets the agent to not completed, reloads the file and
            // restarts. Without a URL the activity just closes.
            position = 0;
            replayed = true;
            adModel.resetPlayState();
            adModel.setCompleted(false, adModel.getDuration(), true);
            if (!TextUtils.isEmpty(videoUrl)) {
                loadVideo(videoUrl);
                videoPlayer.reset();
                videoPlayer.start();
                setEndScreen(false);
            } else {
                finish();
            }

        } else if (viewId == R.id.button_learn_more) {
            adModel.trackEvent(VastAgent.TrackingEvent.CLICK_TRACKING, adModel.getDuration(), position);
            // handleClick rewinds the ended video; onPause then saves 0, not the end, over it.
            position = 0;
            adModel.handleClick(UsSdk.getContext());
            // Any open detail activity instance is closed as well.
            if (BrandScreenDetailVideoActivity.instance != null) {
                BrandScreenDetailVideoActivity.instance.finish();
            }
            finish();
        } else if (viewId == R.id.brand_back) {
            finish();
        }
    }

    @Override
    public void finish() {
        // EXIT_FULL_SCREEN is reported only for an unfinished ad. The player is reset and released
        // here, and onDestroy releases it again and clears it.
        super.finish();
        if (adModel != null) {
            if (!adModel.isCompleted()) {
                adModel.trackEvent(VastAgent.TrackingEvent.EXIT_FULL_SCREEN, adModel.getDuration(), position);
            }

            adModel.setActive(false);
        }
        if (videoPlayer != null) {
            videoPlayer.reset();
            videoPlayer.release();
            videoPlayer.setVolumeListener(null);
        }
    }

    @Override
    public void onScreenOff(Intent intent) {
        finish();
    }

    @Override
    public void onCloseSystemDialogs(Intent intent) {
        String reason = intent.getStringExtra("reason");
        // Only the home-key reason closes the activity; other system dialogs leave it open.
        if ("homekey".equals(reason)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Nulling the field makes later null checks skip the released player.
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        VastReceiver.removeListener(this);
    }

}
