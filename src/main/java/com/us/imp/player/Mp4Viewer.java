/*
 * Shows an MP4 ad video on a TextureView by handing an Mp4Player each new Surface the texture
 * provides and withdrawing it when the texture is destroyed. Playback controls go straight to the
 * player as numbered state changes. setVideoPath records the video's pixel size so onMeasure can
 * fit or fill the view to its aspect ratio. While attached to a window the view listens to
 * VastReceiver broadcasts: it pauses playback when the screen goes off, resumes on user unlock
 * only if it made that pause itself, and passes volume changes to a separate listener.
 */
package com.us.imp.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.us.api.UsSdk;
import com.us.imp.VastReceiver;
import com.us.imp.BaseAdController.AdListener2;
import com.us.imp.WindowUtils;

import java.io.File;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class Mp4Viewer extends TextureView implements
        AdListener2 {

    /**
     * Pixel size read in setVideoPath; both stay 0 until a path is accepted, and onMeasure skips
     * aspect scaling while either is 0.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Selects the onMeasure mode: 1 shrinks one side so the video fits inside, 2 (the default in
     * every constructor) enlarges one side so the video fills the space.
     */
    private int scaleType;

    private Mp4Player mediaPlayer;
    private SurfaceTextureListener surfaceListener;
    private AdListener2 volumeListener;

    /**
     * Set only when onScreenOff pauses a playing video, so onUserPresent resumes that pause and
     * not one the caller asked for.
     */
    private boolean pausedByScreen;

    public Mp4Viewer(Context context) {
        super(context);
        scaleType = 2;
        // Hands the player a new Surface when the texture appears and clears it on destroy.
        // Returning true lets TextureView release the SurfaceTexture itself.
        surfaceListener = new SurfaceTextureListener() {

            @Override
            public final void onSurfaceTextureAvailable(
                    SurfaceTexture surface, int width, int height) {
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(new Surface(surface));
                }
            }

            @Override
            public final void onSurfaceTextureSizeChanged(
                    SurfaceTexture surface, int width, int height) {
            }

            @Override
            public final boolean onSurfaceTextureDestroyed(
                    SurfaceTexture surface) {
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(null);
                }
                return true;
            }

            @Override
            public final void onSurfaceTextureUpdated(
                    SurfaceTexture surface) {
            }
        };
        pausedByScreen = false;
        init();
    }

    public Mp4Viewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleType = 2;
        // Same listener as in the one-argument constructor, built before init() because init()
        // installs it on the view.
        surfaceListener = new SurfaceTextureListener() {

            @Override
            public final void onSurfaceTextureAvailable(
                    SurfaceTexture surface, int width, int height) {
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(new Surface(surface));
                }
            }

            @Override
            public final void onSurfaceTextureSizeChanged(
                    SurfaceTexture surface, int width, int height) {
            }

            @Override
            public final boolean onSurfaceTextureDestroyed(
                    SurfaceTexture surface) {
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(null);
                }
                return true;
            }

            @Override
            public final void onSurfaceTextureUpdated(
                    SurfaceTexture surface) {
            }
        };
        pausedByScreen = false;
        init();
    }

    public Mp4Viewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleType = 2;
        surfaceListener = new SurfaceTextureListener() {

            @Override
            public final void onSurfaceTextureAvailable(
                    SurfaceTexture surface, int width, int height) {
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(new Surface(surface));
                }
            }

            @Override
            public final void onSurfaceTextureSizeChanged(
                    SurfaceTexture surface, int width, int height) {
            }

            @Override
            public final boolean onSurfaceTextureDestroyed(
                    SurfaceTexture surface) {
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(null);
                }
                return true;
            }

            @Override
            public final void onSurfaceTextureUpdated(
                    SurfaceTexture surface) {
            }
        };
        pausedByScreen = false;
        init();
    }

    private void init() {
        // The player is created before the listener is installed on the next line, so surface
        // callbacks find it set.
        mediaPlayer = new Mp4Player(getContext());
        setSurfaceTextureListener(surfaceListener);
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
        setFocusable(false);
    }

    @Override
    public void setBackgroundColor(int color) {
        // TextureView rejects a background drawable for apps targeting SDK 24 or above, so for
        // those targets the color is silently dropped.
        int sdkVersion = getContext().getApplicationInfo().targetSdkVersion;
        if (sdkVersion <= 23) {
            super.setBackgroundColor(color);
        }
    }

    public final void setLooping(boolean looping) {
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    public final void setDuration(int duration) {
        if (mediaPlayer != null) {
            mediaPlayer.setDuration(duration);
        }
    }

    /**
     * The size is read before the player gets the path so the next layout pass can scale to it; an
     * empty path, a missing file or any exception returns false.
     */
    public final boolean setVideoPath(String videoPath) {
        if (TextUtils.isEmpty(videoPath))
            return false;
        if (!new File(videoPath).exists()) {
            return false;
        }
        try {
            videoWidth = WindowUtils.getVideoWidth(videoPath);
            videoHeight = WindowUtils.getVideoHeight(videoPath);
            mediaPlayer.setVideoPath(videoPath);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize uses the video size only when the parent leaves a side unspecified;
        // otherwise it takes the size the parent offers.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        {
            // Mode 1 fits: for a 1920x1080 video in 1000x1000, 1920*1000 exceeds 1000*1080, so
            // height becomes 1 + 1080*1000/1920 = 563 and width stays 1000.
            if (scaleType == 1 && videoWidth > 0
                    && videoHeight > 0) {
                if (videoWidth * height > width
                        * videoHeight) {
                    height = 1
                            + videoHeight * width
                                    / videoWidth;
                } else if (videoWidth * height < width
                        * videoHeight) {
                    width = 1
                            + videoWidth * height
                                    / videoHeight;
                }
            } else if (scaleType == 2 && videoWidth > 0
                    && videoHeight > 0) {
                // Mode 2 fills: the same 1920x1080 video in 1000x1000 keeps height 1000 and widens
                // to 1 + 1920*1000/1080 = 1778, overflowing one side instead of leaving bars. The
                // added 1 keeps truncating integer division from leaving the side short.
                if (videoWidth * height > width
                        * videoHeight) {
                    width = 1
                            + videoWidth * height
                                    / videoHeight;
                } else if (videoWidth * height < width
                        * videoHeight) {
                    height = 1
                            + videoHeight * width
                                    / videoWidth;
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Each control maps to a numbered player state; onScreenOff treats 3, set by start(), as
     * playing, and onUserPresent treats 6, set by stop(), as final.
     */
    public final void reset() {
        mediaPlayer.setState(0);
    }

    public final void start() {
        mediaPlayer.setState(3);
    }

    public final void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    public final void pause() {
        mediaPlayer.setState(4);
    }

    public final void stop() {
        mediaPlayer.setState(6);
    }

    public final void release() {
        mediaPlayer.setState(7);
    }

    public final int getState() {
        return mediaPlayer.getState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Broadcast callbacks are wanted only between attach and detach; onDetachedFromWindow
        // undoes these two steps in reverse order.
        VastReceiver.register(getContext());
        VastReceiver.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Any Throwable from the superclass or the receiver is swallowed so tearing down the view
        // cannot crash the host.
        try {
            super.onDetachedFromWindow();
            VastReceiver.removeListener(this);
            VastReceiver.unregister(getContext());
        } catch (Throwable e) {
        }
    }

    public final void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    public final void setVolume(float left, float right) {
        mediaPlayer.setVolume(left, right);
    }

    public final void setStateListener(AdListener2 listener) {
        mediaPlayer.setStateListener(listener);
    }

    public final void setProgressListener(AdListener2 listener) {
        mediaPlayer.setProgressListener(listener);
    }

    /**
     * Kept on the view rather than the player because volume events arrive through this view's
     * receiver callback.
     */
    public final void setVolumeListener(AdListener2 listener) {
        volumeListener = listener;
    }

    public final void setOnErrorListener(
            android.media.MediaPlayer.OnErrorListener onErrorListener) {
        mediaPlayer.setOnErrorListener(onErrorListener);
    }

    @Override
    public void onScreenOff(Intent intent) {
        // The broadcast alone does not pause playback: the video must be in state 3 and the screen
        // must still read as off when checked.
        boolean screenState = WindowUtils.isScreenOn(UsSdk.getContext());
        if (mediaPlayer != null
                && mediaPlayer.getState() == 3 && !screenState) {
            pausedByScreen = true;
            pause();
        }
    }

    @Override
    public void onUserPresent(Intent intent) {
        if (mediaPlayer != null) {
            // A stopped video is never restarted; pausedByScreen stays set in that case.
            if (mediaPlayer.getState() == 6)
                return;
            if (pausedByScreen) {
                pausedByScreen = false;
                start();
            }
        }
    }

    @Override
    public void onCloseSystemDialogs(Intent intent) {
    }

    @Override
    public void onVolumeChanged(Intent intent) {
         // Volume changes are reported to the volume listener through its onReplay callback.
         if (volumeListener != null) {
             volumeListener.onReplay();
         }
    }

}
