/*
 * Plays a cached VAST video in a small in-feed window inside a parent container and reports
 * playback to the agent. The constructor inflates the layout and sets up the player on the UI
 * thread. changeState with action 2 shows the view and calls play. Any other action hides the
 * view, saves the position into the agent and releases the player. play needs the TextureView's
 * surface, so an early request is retried from onSurfaceTextureAvailable. A tap on the window
 * opens FullScreenVideoActivity with the same agent.
 */
package com.us.imp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.us.api.R;
import com.us.imp.cache.DiskCache;
import com.us.utils.MainThread;

import java.io.FileInputStream;

/**
 * 在正文流中展示的小窗视频，{@link #changeState(int, boolean)}控制小窗展示/隐藏与播放/暂停。
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class VastSmallView extends RelativeLayout implements TextureView.SurfaceTextureListener, View.OnClickListener {
    private Context mContext;
    private VastVideoTextureView videoView;
    private boolean clicked;
    private SurfaceTexture surfaceTexture;
    private SurfaceMediaPlayer mediaPlayer;
    private VastAgent adController;
    /**
     * Set once a user-triggered PAUSE has been reported, so repeated hides report it once; play
     * clears it each time it gets past the surface check.
     */
    private boolean pauseReported;
    /**
     * Becomes true in onSurfaceTextureAvailable; play builds and starts the player only when it is
     * set.
     */
    private boolean surfaceReady = false;
    /**
     * Set by play even when no surface exists yet, so onSurfaceTextureAvailable can start playback
     * later; nothing in this class clears it.
     */
    private boolean playRequested = false;
    private VastAd vastModel;
    private Handler handler;

    private LinearLayout closeButton;

    private ViewGroup containerView;

    private int duration;
    /**
     * Estimated position in ms: read from the player when playback starts, then advanced by 100 on
     * each progress tick rather than read again. It is saved into the agent on hide and sent with
     * tracking events.
     */
    private int playbackPosition;

    /**
     * All setup is posted to the UI thread, so handler, mediaPlayer and videoView may still be
     * null when the constructor returns; with a null controller only the attachment to parent
     * takes place.
     */
    public VastSmallView(final Context context, final ViewGroup parent,final VastAgent controller) {
        super(context);

        mContext = context;
        containerView = parent;
        adController = controller;

        MainThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (null != adController) {
                    // The handler uses the main looper, so the progress loop runs on the UI thread
                    // alongside changeState.
                    handler = new Handler(Looper.getMainLooper());
                    View content =  LayoutInflater.from(mContext).inflate(R.layout.cm_vast_small_view, VastSmallView.this);
                    mediaPlayer = new SurfaceMediaPlayer();
                    videoView = (VastVideoTextureView) content.findViewById(R.id.vast_small_ad);
                    closeButton = (LinearLayout) content.findViewById(R.id.vast_small_view_close);
                    closeButton.setOnClickListener(VastSmallView.this);
                    content.findViewById(R.id.vast_small_view_root).setOnClickListener(VastSmallView.this);
                    videoView.setSurfaceTextureListener(VastSmallView.this);
                    vastModel = adController.getVastModel();
                    adController.setPaused(false);
                    clicked = false;

                    // 初始化播放
                    if (adController.isMute()) {
                        // 静音
                        mediaPlayer.setVolume(0, 0);
                    } else {
                        // Volume is the system volume as a fraction of its maximum, e.g. current 5
                        // of max 15 gives 0.33 for both channels.
                        float maxVol = AudioUtils.getMaxVolume(mContext);
                        float currentVol = AudioUtils.getCurrentVolume(mContext);
                        float vol = currentVol / maxVol;
                        mediaPlayer.setVolume(vol, vol);
                    }

                    if (null != vastModel) {
                        final VastAd.VastMediaFile mediaFile = vastModel.findMediaFile(mContext);
                        if(null != mediaFile){
                            final int mediaWidth = mediaFile.getVideoWidth();
                            final int mediaHeight = mediaFile.getVideoHeight();
                            final AspectRatioRelativeLayout layout = (AspectRatioRelativeLayout)content.findViewById(R.id.vast_small_aspect_ratio);
                            // Gives the window the video's shape: a 640x360 file gives a ratio of
                            // about 1.78.
                            layout.setAspectRatio(mediaWidth / (float) mediaHeight);
                        } else {
                            // With no playable media file, error 403 is reported and no aspect
                            // ratio is set.
                            VastAgent.reportError(vastModel, 403);
                        }
                    }
                }
                // The view joins the parent even when the controller was null and nothing was
                // inflated.
                if (null != containerView) {
                    containerView.addView(VastSmallView.this);
                }
            }
        });
    }

    public final boolean isClicked() {
        return clicked;
    }

    public final void setClicked(final boolean clicked) {
        this.clicked = clicked;
    }

    /**
     * Starts playback from the agent's saved position, or, once the ad has completed, hides the
     * window instead of playing.
     */
    private void play() {

        if (adController.isCompleted()) {
            adController.setPaused(true);
            changeState(1, false);
        } else {
            playRequested = true;
            // No surface yet: playRequested lets onSurfaceTextureAvailable call play again once
            // one exists.
            if (null == surfaceTexture) {
                return;
            }

            pauseReported = false;

            if (surfaceReady) {
                try {
                    // A hide released the player, so showing again takes a new one at the same
                    // volume.
                    if (null == mediaPlayer) {
                        mediaPlayer = new SurfaceMediaPlayer();
                        float vol = adController.isMute() ? 0 : AudioUtils.getCurrentVolume(mContext) / AudioUtils.getMaxVolume(mContext);
                        mediaPlayer.setVolume(vol, vol);
                    }
                    // reset returns the player to idle so it can take the surface and a new data
                    // source; the video is read from the disk cache by file descriptor, and the
                    // stream is closed after setDataSource has taken that descriptor.
                    mediaPlayer.reset();
                    mediaPlayer.setSurfaceTexture(surfaceTexture);
                    final FileInputStream in = new FileInputStream(DiskCache.getFilePath(vastModel.getVideoUrl(mContext)));
                    try {
                        mediaPlayer.setDataSource(in.getFD());
                    } finally {
                        in.close();
                    }
                    // prepare runs synchronously; a failure here, in opening the cached file or in
                    // setting the source drops to the catch and reports error 405.
                    mediaPlayer.prepare();
                    mediaPlayer.setWakeMode(mContext, PowerManager.SCREEN_BRIGHT_WAKE_LOCK);

                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Seeks to the position the agent kept at the last hide, then records
                            // duration and starting position for the progress loop.
                            mediaPlayer.seekTo(adController.getPlayPosition());
                            mediaPlayer.start();
                            duration = mediaPlayer.getDuration();
                            playbackPosition = mediaPlayer.getCurrentPosition();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The loop stops once the view is hidden, the ad completes or
                                    // the player is released.
                                    if (mediaPlayer == null || adController.isCompleted() || getVisibility() == View.GONE) {
                                        return;
                                    }

                                    // 每100ms上报一次播放进度
                                    int currentPosition = playbackPosition;
                                    // Progress is position over duration: at 6000 of 20000 ms it
                                    // is 0.3, so FIRSTQUARTILE is sent. The band's event is sent
                                    // on every 100 ms tick while progress stays inside it, and
                                    // nothing is sent below 0.25.
                                    float progress = currentPosition * 1.0f / 1000 / (duration * 1.0f / 1000);
                                    if (progress >= 0.25f && progress < 0.5f) {
                                        adController.reportEvent(VastAgent.TrackingEvent.FIRSTQUARTILE, duration, currentPosition);
                                    } else if (progress >= 0.5f && progress < 0.75f) {
                                        adController.reportEvent(VastAgent.TrackingEvent.MIDPOINT, duration, currentPosition);
                                    } else if (progress >= 0.75f && progress <= 1.0f) {
                                        adController.reportEvent(VastAgent.TrackingEvent.THIRDQUARTILE, duration, currentPosition);
                                    }
                                    // destroy sets the handler to null, which stops the loop from
                                    // scheduling another tick.
                                    if (handler != null) {
                                        handler.postDelayed(this, 100);
                                    }
                                    // The position is estimated, not read: starting at 0, ten
                                    // ticks give 1000 ms.
                                    playbackPosition += 100;
                                }
                            });
                        }
                    });

                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // Only the first completion counts: it reports completion with the
                                // full duration, then hides the window through changeState, which
                                // stops and releases the player.
                                if (!adController.isCompleted()) {
                                    adController.reportComplete(true, duration, true);
                                    adController.setPaused(true);
                                    changeState(1, false);
                                }
                            }
                        });
                } catch (Exception ex) {
                    VastAgent.reportError(vastModel, 405);
                }
            }
        }
    }
    @Override
    public final void onClick(final View v) {
        // Every click marks the view as clicked, whichever child was tapped.
        final int id = v.getId();
        clicked = true;

        // The close button hides with userInput true, so a PAUSE event may be reported.
        if (id == R.id.vast_small_view_close) {
            adController.setPaused(true);
            changeState(1, true);
        } else if (id == R.id.vast_small_view_root) {
            adController.setPaused(true);
            changeState(1, false);

            if (null != mContext) {
            final Intent intent = new Intent(mContext, FullScreenVideoActivity.class);
            // NEW_TASK is required when mContext is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("VastSmallView", true);
            // The agent is handed over through a static setter before the activity starts, so the
            // full-screen view continues with the same state.
            FullScreenVideoActivity.setAdController(adController);
            mContext.startActivity(intent);
            }
            adController.reportEvent(VastAgent.TrackingEvent.FULL_SCREEN, duration, playbackPosition);
        }
    }

    /**
     * @param action 2 展示并播放，其他值隐藏并暂停
     * @param userInput 是否由用户操作触发
     */
    public final void changeState(final int action,final boolean userInput) {
        // Posted to the UI thread because it changes view visibility and drives the player.
        MainThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (action == 2) {
                    VastSmallView.this.setVisibility(View.VISIBLE);
                    if (null != containerView) {
                    containerView.setVisibility(View.VISIBLE);
                    }
                    play();
                } else {
                    // Any action other than 2 hides both this view and its parent.
                    VastSmallView.this.setVisibility(View.GONE);
                    if (null != containerView) {
                        containerView.setVisibility(View.GONE);
                    }
                    if (null != mediaPlayer) {
                        adController.setPlaying(false);
                        if (!adController.isCompleted()) {
                            mediaPlayer.pause();
                            // PAUSE is sent only for a user hide, once per playback, and not while
                            // the agent is in full screen.
                            if (userInput && !pauseReported && !adController.isFullScreen()) {
                                pauseReported = true;
                                adController.reportEvent(VastAgent.TrackingEvent.PAUSE, duration, playbackPosition);
                            }
                        } else {
                            // A completed ad is stopped rather than paused.
                            mediaPlayer.stop();
                        }
                        // Saved before the release so the next play seeks back to this point.
                        adController.setPlayPosition(playbackPosition);

                        if (containerView != null) {
                            containerView.setVisibility(View.GONE);
                        }

                        // The player is released on every hide, and play creates a fresh one when
                        // the window is shown again.
                        releasePlayer();
                    }
                }
            }
        });
    }

    @Override
    public final void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        if (mediaPlayer != null) {
            // The surface is stored only while a player exists; a surface arriving after a hide
            // has released the player is not kept.
            surfaceTexture = surface;
            surfaceReady = true;
            // Finishes a play request that earlier returned for lack of a surface.
            if (playRequested) {
                play();
                adController.setPaused(false);
            }
        }
    }

    @Override
    public final void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int width, final int height) {
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
        // Returning false keeps TextureView from releasing the SurfaceTexture when it is
        // destroyed.
        return false;
    }

    @Override
    public final void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Releases the player and drops the handler, agent and surface; the progress loop ends on its
     * next tick because the player is null.
     */
    public final void destroy() {
        releasePlayer();
        handler = null;
        adController = null;
        surfaceTexture = null;
    }
}
