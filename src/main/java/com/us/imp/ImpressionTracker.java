/*
 * Decides when a native ad view counts as seen. A Timer polls the view's visibility at a
 * configured interval, and the first time the view passes the configured visible-height test the
 * listener is called once and polling stops. The view and listener are held weakly; if either is
 * collected, the tracker detaches. Mute and unmute callbacks from VastReceiver, and the owner's
 * onPause and onResume, stop and restart polling through the retryPending flag. detach clears
 * viewRef, which turns every later call into a no-op.
 */
package com.us.imp;

import android.content.Context;
import android.os.PowerManager;
import android.view.View;

import com.us.api.UsNativeAd;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;


public final class ImpressionTracker implements BaseAdController.AdListener2 {
    private Context mContext;
    private boolean immediateCheck;
    /**
     * Read once from config and used as the delay between checks.
     */
    private final int checkIntervalMs;
    private WeakReference<View> viewRef;
    private WeakReference<UsNativeAd.ImpressionListener> listenerRef;

    private Timer checkTimer;

    private boolean impressionLogged = false;
    private boolean paused = false;
    /**
     * True while polling should continue; cancelImpressionRetry clears it, and the timer task
     * checks it before each run.
     */
    private boolean retryPending;

    public ImpressionTracker(Context context, View view, UsNativeAd.ImpressionListener listener,
                             boolean startTrackingNow) {
        mContext = context.getApplicationContext();
        viewRef = new WeakReference<View>(view);
        immediateCheck = startTrackingNow;
        listenerRef = new WeakReference<UsNativeAd.ImpressionListener>(listener);
        retryPending = true;
        checkIntervalMs = com.us.imp.internal.loader.AdConfigStore.getImpressionDelayMs();
        // Registers for mute and unmute callbacks; detach is what removes this registration.
        VastReceiver.addListener(this);
    }


    public void startTracking() {
        // A false constructor flag makes one check run right away, before the first timed one.
        if (!immediateCheck) {
            checkImpression();
        }
        scheduleImpressionCheck();
        if (!impressionLogged) {
            boolean screenOn = false;
            if (mContext != null) {
                PowerManager
                        pm =
                        (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    screenOn = pm.isScreenOn();
                }
            }
            // With the screen off, polling is stopped right after being scheduled; onUnmute or
            // onResume can restart it.
            if (!screenOn) {
                cancelImpressionRetry();
            }
        }
    }



    public void detach() {
        // Polling is cancelled before viewRef is cleared, because cancelImpressionRetry does
        // nothing once viewRef is null.
        cancelImpressionRetry();
        viewRef = null;
        VastReceiver.removeListener(this);
    }

    private void checkImpression() {
        if (viewRef == null) {
            return;
        }
        UsNativeAd.ImpressionListener listener = listenerRef.get();
        View view = viewRef.get();
        // A collected view or listener ends tracking for good.
        if (view == null || listener == null) {
            detach();
            return;
        }

        if (WindowUtils.isAdViewVisible(mContext, view,
                               com.us.imp.internal.loader.AdConfigStore.getImpressionHeight())) {
            listener.onLoggingImpression();
            impressionLogged = true;
            // Detaching here cancels the timer from inside its own task; the reschedule that
            // follows then sees retryPending false and creates nothing.
            detach();
        }
    }

    private synchronized void scheduleImpressionCheck() {
        try {
            if (checkTimer != null) {
                checkTimer.cancel();
                checkTimer.purge();
                checkTimer = null;
            }
            // Once polling is cancelled or the tracker detached, no timer is made that nothing
            // would cancel.
            if (!retryPending) {
                return;
            }
            // Each round uses a new one-shot Timer whose task checks and then reschedules itself,
            // giving a fixed delay between checks.
            checkTimer = new Timer();
            checkTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        if (retryPending) {
                            checkImpression();
                            scheduleImpressionCheck();
                        }
                    }
                },
                checkIntervalMs
            );
        } catch (Throwable throwable) {
            "scheduleImpressionCheckTask: ".concat(
                String.valueOf(throwable.getMessage()));
        }
    }

    private synchronized void resumeRetry() {
        if (viewRef == null) {
            return;
        }
        // Polling is already running, so return to avoid starting a second timer.
        if (retryPending) {
            return;
        }
        retryPending = true;
        scheduleImpressionCheck();
    }

    private synchronized void cancelImpressionRetry() {
        try {
            if (viewRef == null) {
                return;
            }
            if (retryPending) {
                if (checkTimer != null) {
                    checkTimer.cancel();
                    checkTimer.purge();
                    checkTimer = null;
                }
                retryPending = false;
            }
        } catch (Throwable throwable) {
            "cancelImpressionRetry: ".concat(String.valueOf(throwable.getMessage()));
        }
    }

    @Override
    public void onUnmute() {
        if (viewRef == null) {
            return;
        }
        // Unmute does not override an explicit pause, and nothing restarts once an impression was
        // logged.
        if (paused) {
            return;
        }
        if (impressionLogged) {
            return;
        }
        resumeRetry();
    }

    @Override
    public void onMute() {
        if (viewRef == null) {
            return;
        }
        cancelImpressionRetry();
    }


    public void onResume() {
        if (viewRef == null) {
            return;
        }
        paused = false;
        if (!impressionLogged) {
            resumeRetry();
        }
    }

    public void onPause() {
        if (viewRef == null) {
            return;
        }
        // paused stops a later onUnmute from restarting polling until onResume clears it.
        paused = true;
        cancelImpressionRetry();
    }
}
