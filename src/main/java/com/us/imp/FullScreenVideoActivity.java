/*
 * Plays a cached VAST video ad full screen on a TextureView and reports its playback to the
 * VastAgent stored through setAdController before launch. onCreate builds the views and the media
 * player, sizes the video container to the media file's aspect ratio and applies the current
 * system volume. Playback starts only after onResume has requested it and the surface texture has
 * become available, in either order. While it plays, a handler task repeats each second to report
 * quartile events and update the countdown. Pausing saves the position into the agent, so the next
 * play seeks back to it, and screen, volume and home-key broadcasts arrive through a listener
 * registered with VastReceiver.
 */
package com.us.imp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.us.api.Const;
import com.us.api.R;
import com.us.api.UsSdk;
import com.us.imp.cache.DiskCache;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.NetworkUtils;

import java.io.FileInputStream;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class FullScreenVideoActivity extends Activity implements TextureView.SurfaceTextureListener, View.OnClickListener {
    /**
     * Created in onCreate, and released and set to null in onDestroy; the progress task stops when
     * it reads null.
     */
    private SurfaceMediaPlayer mediaPlayer;
    private Handler handler;
    private VastModel vastModel;
    private ImageView volumeImage, coverImage;
    private TextView countdownText;
    /**
     * Together with surfaceTexture and playRequested, this lets play() run from whichever of
     * onResume or onSurfaceTextureAvailable happens last.
     */
    private boolean surfaceReady = false;
    private SurfaceTexture surfaceTexture;
    private boolean playRequested = false;
    private boolean muted = false;
    private int duration;
    private int currentPosition;
    /**
     * Static and shared with the launching code; onCreate finishes when it is null and onDestroy
     * clears it, so each launch needs a fresh setAdController call first.
     */
    private static VastAgent adController = null;
    /**
     * Read from the "VastSmallView" extra; when true, closing by back or by tapping the root view
     * skips notifyClose.
     */
    private boolean smallView = false;
    private SystemEventListener systemEventListener = null;

    public static void setAdController(VastAgent adController) {
        FullScreenVideoActivity.adController = adController;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cm_activity_new_screen_video);
        // Without an agent or a model nothing can play, so the activity finishes and the return
        // keeps the rest of onCreate from using null fields.
        if (adController == null) {
            finish();
            return;
        }

        vastModel = adController.getVastModel();

        if (vastModel == null) {
            finish();
            return;
        }
        smallView = getIntent().getBooleanExtra("VastSmallView", false);
        handler = new Handler();
        mediaPlayer = new SurfaceMediaPlayer();
        systemEventListener = new SystemEventListener();
        // Paired with removeListener and unregister in onDestroy.
        VastReceiver.register(this);
        VastReceiver.addListener(systemEventListener);

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        findViewById(R.id.root_view).setOnClickListener(this);
        findViewById(R.id.rl_wifi_tag).setVisibility(View.VISIBLE);
        findViewById(R.id.learn_more).setOnClickListener(this);
        findViewById(R.id.learn_more_full).setOnClickListener(this);

        boolean isTablet = WindowUtils.isTablet(this);
        findViewById(R.id.learn_more).setVisibility(isTablet ? View.GONE : View.VISIBLE);
        findViewById(R.id.learn_more_full).setVisibility(isTablet ? View.VISIBLE : View.GONE);

        final VastVideoTextureView videoTextureView = (VastVideoTextureView) findViewById(R.id.vast_ad);
        videoTextureView.setSurfaceTextureListener(this);
        videoTextureView.setOnClickListener(this);

        volumeImage = (ImageView) findViewById(R.id.vast_img_volume);
        volumeImage.setVisibility(View.VISIBLE);
        volumeImage.setOnClickListener(this);

        countdownText = (TextView) findViewById(R.id.vast_time_sec);
        coverImage = (ImageView) findViewById(R.id.iv_cover_image);

        if (vastModel != null) {
            VastModel.MediaFile mediaFile = vastModel.findMediaFile(this);
            if (mediaFile != null) {
                final int videoWidth = mediaFile.getVideoWidth();
                final int videoHeight = mediaFile.getVideoHeight();
                // For example, a 1280 by 720 file gives a ratio of about 1.78 for the container.
                final float aspectRatio = (float) videoWidth / videoHeight;
                final AspectRatioRelativeLayout aspectRatioRelativeLayout = (AspectRatioRelativeLayout)
                        findViewById(R.id.vast_video_view_container);
                aspectRatioRelativeLayout.setAspectRatio(aspectRatio);
            } else {
                // Error code 403 is reported when no media file is found, and the container keeps
                // its layout's own sizing.
                VastAgent.reportError(vastModel, 403);
            }
        }

        if (NetworkUtils.isWifiConnected(this)) {
            findViewById(R.id.vast_wifi_tag).setVisibility(View.GONE);
            findViewById(R.id.wifi_time_divider_line).setVisibility(View.GONE);
            findViewById(R.id.vast_time_sec_tag).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.vast_wifi_tag).setVisibility(View.VISIBLE);
            findViewById(R.id.wifi_time_divider_line).setVisibility(View.VISIBLE);
            findViewById(R.id.vast_time_sec_tag).setVisibility(View.GONE);
        }
        // Must run after mediaPlayer is created, because applyVolume reads its position and sets
        // its volume.
        final float volume = WindowUtils.getCurrentVolume(this);
        applyVolume(volume, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isTablet = WindowUtils.isTablet(this);
        findViewById(R.id.learn_more).setVisibility(isTablet ? View.GONE : View.VISIBLE);
        findViewById(R.id.learn_more_full).setVisibility(isTablet ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (adController != null) {
            // A completed ad is not played again; returning to this activity just closes it.
            // setActive(true) here is undone by the finish override.
            if (adController.isCompleted()) {
                finish();
                return;
            }

            adController.setActive(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        play();
    }

    private void play() {
        // Set before the early returns so that onSurfaceTextureAvailable can retry the call once
        // the surface exists.
        playRequested = true;
        if (surfaceTexture == null || adController == null) return;
        if (!surfaceReady) return;
        // The video is read from the disk-cache file for the model's video URL; any exception
        // while setting up reports error code 405 and nothing plays.
        try {
            mediaPlayer.reset();
            mediaPlayer.setSurfaceTexture(surfaceTexture);
            FileInputStream inputStream = new FileInputStream(
                    DiskCache.getFilePath(vastModel.getVideoUrl(this)));
            try {
                mediaPlayer.setDataSource(inputStream.getFD());
            } finally {
                // Closed in finally, so the stream is closed even when setDataSource throws.
                inputStream.close();
            }
            mediaPlayer.prepare();
            mediaPlayer.setWakeMode(this, PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Resumes from the position that pausePlayback stored in the agent.
                    mediaPlayer.seekTo(adController.getPosition());
                    mediaPlayer.start();
                    duration = mediaPlayer.getDuration();
                    // Once a second: report quartile progress and update the countdown
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mediaPlayer == null || adController.isCompleted())
                                return;
                            // Example: duration 20000 ms and position 6000 ms give progress 0.3,
                            // so FIRSTQUARTILE is passed to trackEvent and the countdown shows 14.
                            // The event is passed on every tick that falls in that range.
                            currentPosition = mediaPlayer.getCurrentPosition();
                            float progress = (currentPosition * 1.0f / 1000) /
                                    (duration * 1.0f / 1000);
                            if (progress >= 0.25 && progress < 0.5) {
                                adController.trackEvent(VastAgent.TrackingEvent.FIRSTQUARTILE,
                                        duration, currentPosition);
                            } else if (progress >= 0.5 && progress < 0.75) {
                                adController.trackEvent(VastAgent.TrackingEvent.MIDPOINT,
                                        duration, currentPosition);
                            } else if (progress >= 0.75 && progress <= 1) {
                                adController.trackEvent(VastAgent.TrackingEvent.THIRDQUARTILE,
                                        duration, currentPosition);
                            }
                            // onDestroy sets handler to null, which ends the rescheduling.
                            if (handler != null) {
                                if (countdownText != null)
                                    countdownText.setText(String.valueOf((duration - currentPosition) / 1000));
                                handler.postDelayed(this, 1000);
                            }
                            currentPosition += 1000;
                        }
                    });
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Marking the ad completed makes onStart and onPause skip their work
                    // afterwards.
                    adController.setCompleted(true, duration, true);
                    finish();
                }
            });
        } catch (final Exception e) {
            VastAgent.reportError(vastModel, 405);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Completed ads are neither paused nor reported.
        if (adController != null && !adController.isCompleted()) {
            pausePlayback(true);
        }
    }

    /**
     * Stores the current position in the agent so play can seek back to it. PAUSE is tracked only
     * when reportEvent is true and the agent is not already paused; screen-off passes false.
     */
    protected final void pausePlayback(boolean reportEvent) {
        if (mediaPlayer != null) {
            currentPosition = mediaPlayer.getCurrentPosition();
            adController.setPosition(currentPosition);
            if (reportEvent && !adController.isPaused()) {
                adController.trackEvent(VastAgent.TrackingEvent.PAUSE, duration, currentPosition);
            }
            mediaPlayer.pause();
        }
    }

    /**
     * Receives the broadcasts that VastReceiver forwards while this activity is alive.
     */
    final class SystemEventListener implements BaseAdController.AdListener2 {
        @Override
        public void onScreenOff(Intent intent) {
            pausePlayback(false);
        }

        @Override
        public void onUserPresent(Intent intent) {
            finish();
        }

        @Override
        public void onVolumeChanged(Intent intent) {
            float volume = WindowUtils.getCurrentVolume(FullScreenVideoActivity.this);
            boolean changed = false;
            // changed becomes true only when sound was on and the system volume has dropped to
            // zero, so only that case tracks MUTE.
            if (!muted) {
                changed = (volume == 0);
            }
            applyVolume(WindowUtils.getCurrentVolume(FullScreenVideoActivity.this), changed);
        }

        @Override
        public void onCloseSystemDialogs(Intent intent) {
            final String reason = intent
                    .getStringExtra("reason");
            // The close-system-dialogs broadcast carries "homekey" as its reason when Home is
            // pressed, which closes the ad.
            if ("homekey"
                    .equals(reason)) {
                finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.vast_img_volume) {
            float volume = WindowUtils.getCurrentVolume(FullScreenVideoActivity.this);
            boolean changed = false;
            // The event is tracked only when the system volume is non-zero.
            if (volume != 0) changed = true;

            // When the agent is muted, the current system volume is restored; otherwise zero is
            // applied.
            applyVolume(adController.isMute() ? WindowUtils.getCurrentVolume(this) : 0, changed);
        } else if (id == R.id.learn_more || id == R.id.learn_more_full) {
            // The map is built but not passed to the report
            new HashMap<String, String>().put("from_vast_view", "2");
            String posid = "";
            if (vastModel != null) {
                AdInfo adInfo = vastModel.getAd();
                if (adInfo != null) {
                    posid = adInfo.getPosid();
                }
            }
            // posid stays an empty string when the model or its ad is missing.
            UsSdk.doVideoReport(Const.Event.CLICKED, posid, "vav", 0, null, null);
            adController.openClickThrough(this);
            adController.trackEvent(VastAgent.TrackingEvent.CLICK_TRACKING, duration, currentPosition);
            // The activity finishes 500 ms after the click-through is opened, not at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 500);
        } else if (id == R.id.root_view) {
            // Only the full-screen mode tells the agent about the close.
            if (!smallView)
                adController.notifyClose(true);
            finish();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // After onDestroy the player is null, so a late surface callback does nothing.
        if (mediaPlayer == null)
            return;
        this.surfaceTexture = surfaceTexture;
        surfaceReady = true;
        if (playRequested) play();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * volume is in system stream units; it is divided by the stream maximum, so 5 of 15 becomes
     * 0.333 on both channels. Zero means muted, and MUTE or UNMUTE is tracked only when changed is
     * true.
     */
    private void applyVolume(float volume, boolean changed) {
        muted = volume == 0;
        adController.setMuted(muted);
        if (volumeImage != null)
            volumeImage.setImageResource(muted ? R.drawable.vast_volume_off : R.drawable.vast_volume_on);

        currentPosition = mediaPlayer.getCurrentPosition();

        if (changed) {
            adController.trackEvent(muted ? VastAgent.TrackingEvent.MUTE
                    : VastAgent.TrackingEvent.UNMUTE, duration, currentPosition);
        }

        volume = volume / WindowUtils.getMaxVolume(this);
        mediaPlayer.setVolume(volume, volume);
    }

    @Override
    public void onBackPressed() {
        if (!smallView)
            adController.notifyClose(true);
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        if (adController != null) {
            // Runs on every finish path, including the early ones in onCreate, whenever an agent
            // is still set.
            adController.setActive(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player and detaches from VastReceiver; clearing the static agent stops a
        // later instance from reusing it.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        VastReceiver.removeListener(systemEventListener);
        VastReceiver.unregister(this);
        handler = null;
        vastModel = null;
        adController = null;
        surfaceTexture = null;
    }
}
