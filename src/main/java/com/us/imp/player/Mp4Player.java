/*
 * Wraps one MediaPlayer at a time and recreates it from the kept path after a release. Looping,
 * volume and surface settings are kept so they carry over to each new player. Requests from
 * setState and callbacks from the media player both end in changeState, which records the state at
 * once and tells the listener later on the main thread. A start waits for onPrepared when the file
 * isn't prepared yet, and a ProgressTracker polls the position while playing and passes on only
 * changed positions.
 */
package com.us.imp.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.us.imp.BaseAdController.AdListener2;

/**
 * Plays one local video file for Mp4Viewer. Callers ask for a state with setState: 0 reset, 3
 * start, 4 pause, 6 stop, 7 release; the player itself moves to 1 preparing, 2 prepared, 5
 * completed and 8 error. Each state change goes to the state listener as onPlayerStateChanged, and the
 * position while playing goes to the progress listener as onProgress(duration, position), both
 * on the main thread.
 */
public class Mp4Player {
    /**
     * Poll period of the progress tracker: four reads a second while playing.
     */
    private static final int PROGRESS_INTERVAL_MS = 250;

    /**
     * All listener calls and progress polling go through this main-thread handler, whatever thread
     * asked for them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ProgressTracker progressTracker = new ProgressTracker();
    private MediaPlayer player;
    private String videoPath;
    private Surface surface;
    private MediaPlayer.OnErrorListener errorListener;
    AdListener2 stateListener;
    AdListener2 progressListener;
    private int state;
    /** The state asked for; 3 means start as soon as the player is prepared. */
    private int targetState;
    /**
     * prepared and preparing keep prepareAsync from running twice and keep start, seek and
     * duration reads off an unprepared player.
     */
    private boolean prepared;
    private boolean preparing;
    private boolean looping;
    private int duration;
    private float leftVolume = 1f;
    private float rightVolume = 1f;

    public Mp4Player(Context context) {
    }

    /** Throws when the file can't be used as a data source. */
    public final void setVideoPath(String path) throws Exception {
        releasePlayer();
        MediaPlayer mp = new MediaPlayer();
        new PlayerListener().attach(mp);
        mp.setDataSource(path);
        // player and videoPath change only after setDataSource succeeds; on failure player stays
        // null, which a later start treats as needing a new player.
        player = mp;
        videoPath = path;
        // Settings made while there was no player, or on the previous one, are carried over to the
        // new one.
        mp.setLooping(looping);
        mp.setVolume(leftVolume, rightVolume);
        if (surface != null) {
            mp.setSurface(surface);
        }
    }

    public final void prepareAsync() {
        // Ignored without a player or once preparing has begun or finished, so repeated start
        // requests trigger only one prepare.
        if (player == null || prepared || preparing) {
            return;
        }
        preparing = true;
        player.prepareAsync();
        changeState(1);
    }

    public final void setState(int newState) {
        // Recorded before anything else so onPrepared can see whether a start was asked for while
        // preparing.
        targetState = newState;
        switch (newState) {
            case 3:
                // After a release (state 7) the player is gone but the path is kept, so a start
                // rebuilds it; a failure there is reported as state 8.
                if (player == null && videoPath != null) {
                    try {
                        setVideoPath(videoPath);
                    } catch (Exception e) {
                        changeState(8);
                        return;
                    }
                }
                if (prepared) {
                    player.start();
                    changeState(3);
                    progressTracker.start();
                } else {
                    prepareAsync();
                }
                break;
            case 4:
                // Only a prepared, playing player is paused; the state becomes 4 either way.
                if (prepared && player.isPlaying()) {
                    player.pause();
                }
                progressTracker.stop();
                changeState(4);
                break;
            case 0:
            case 6:
                // Stopping needs a new prepare before the next start, which starts at 0 for a
                // reset and where the listener seeks to for a stop.
                // A player still preparing finishes preparing and waits for the next start.
                if (player != null && prepared) {
                    player.stop();
                    prepared = false;
                }
                progressTracker.stop();
                if (newState == 0) {
                    // A reset makes 0 the last known position, posted after any progress already
                    // queued.
                    progressTracker.setLastValue(0);
                }
                changeState(newState);
                break;
            case 7:
                releasePlayer();
                changeState(7);
                break;
            default:
                // 5 and 8 come from the player itself.
                progressTracker.stop();
                if (newState == 5) {
                    // On completion the full duration is reported as the final progress, even when
                    // the last poll fell short of it.
                    progressTracker.report(getDuration());
                }
                changeState(newState);
                break;
        }
    }

    private void releasePlayer() {
        progressTracker.stop();
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        preparing = false;
    }

    /**
     * Posts a state change. The listener is read when this runs, so one cleared earlier gets nothing.
     */
    private void changeState(final int newState) {
        // Set synchronously, so getState reflects a request before listeners are told.
        state = newState;
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (stateListener != null) {
                    stateListener.onPlayerStateChanged(newState);
                }
            }
        });
    }

    /**
     * Posts progress. The listener is read when this runs, so one cleared earlier gets nothing.
     */
    private void postProgress(final int duration, final int position) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (progressListener != null) {
                    progressListener.onProgress(duration, position);
                }
            }
        });
    }

    public final int getState() {
        return state;
    }

    /**
     * Ignored before prepare; otherwise the seek target becomes lastValue, so a poll that reads
     * exactly that position reports nothing.
     */
    public final void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            progressTracker.setLastValue(position);
        }
    }

    /** The Surface this replaces is released, as it was made for this player alone. */
    public final void setSurface(Surface surface) {
        Surface old = this.surface;
        this.surface = surface;
        if (player != null) {
            player.setSurface(surface);
        }
        if (old != null && old != surface) {
            old.release();
        }
    }

    public final void setLooping(boolean looping) {
        // Kept for the next player too; while looping, completion is not reported as state 5.
        this.looping = looping;
        if (player != null) {
            player.setLooping(looping);
        }
    }

    /** The duration to report until the prepared file gives its own. */
    public final void setDuration(int duration) {
        this.duration = duration;
    }

    private int getDuration() {
        // Example: a prepared file of 30000 ms gives 30000; an unprepared player, or one reporting
        // 0 or -1, gives the value from setDuration, or 0 if none was set.
        if (prepared) {
            int d = player.getDuration();
            if (d > 0) {
                return d;
            }
        }
        return duration;
    }

    public final void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
        if (player != null) {
            player.setVolume(left, right);
        }
    }

    public final void setStateListener(AdListener2 listener) {
        stateListener = listener;
    }

    public final void setProgressListener(AdListener2 listener) {
        progressListener = listener;
    }

    public final void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    /** Installs the media player's callbacks; each moves the player on the main thread. */
    final class PlayerListener {
        void attach(MediaPlayer mp) {
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // The outside error listener decides the return value, which tells MediaPlayer
                    // whether the error was handled; without a listener it is false, and
                    // MediaPlayer then also calls its completion listener.
                    boolean handled = errorListener != null && errorListener.onError(mp, what, extra);
                    // The flags clear at once so no start, seek or poll touches the failed player
                    // before state 8 is applied.
                    prepared = false;
                    preparing = false;
                    // Moves the outer player to state 8 on whichever thread runs this.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            setState(8);
                        }
                    });
                    return handled;
                }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (looping) {
                        return;
                    }
                    // Moves the outer player to state 5 on whichever thread runs this.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            setState(5);
                        }
                    });
                }
            });
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // A prepare that finishes for a player already replaced by setVideoPath is
                    // dropped.
                    if (mp != player) {
                        return;
                    }
                    preparing = false;
                    prepared = true;
                    changeState(2);
                    if (targetState == 3) {
                        setState(3);
                    }
                }
            });
        }
    }

    /**
     * Reads the position every PROGRESS_INTERVAL_MS while playing and reports each new one.
     */
    final class ProgressTracker {
        /** The position last reported, or set by a seek or reset without a report. */
        int lastValue;
        /** The position to report next. */
        int pendingValue;
        private boolean running;

        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                // The tick ends itself when stopped, or when the player is gone or unprepared,
                // instead of posting again.
                if (!running || player == null || !prepared) {
                    return;
                }
                report(player.getCurrentPosition());
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        };

        void start() {
            if (!running) {
                running = true;
                handler.post(tick);
            }
        }

        void stop() {
            running = false;
            // running false also makes any tick that still runs return at once.
            handler.removeCallbacks(tick);
        }

        /**
         * Stores value as the tracker's lastValue when run, with no notification.
         */
        void setLastValue(final int value) {
            // Posted like report, so it takes effect in order with reports already queued on the
            // main thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    lastValue = value;
                }
            });
        }

        /**
         * Stores pendingValue before calling onProgress, so onProgress sees the new value.
         */
        void report(final int value) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    pendingValue = value;
                    onProgress();
                }
            });
        }

        void onProgress() {
            // Repeats are dropped but 0 always goes out: polls of 1000 then 1000 report once,
            // while 0 after a reset or at the start is reported even if it was the last value.
            if (pendingValue != lastValue || pendingValue == 0) {
                lastValue = pendingValue;
                postProgress(getDuration(), pendingValue);
            }
        }
    }
}
