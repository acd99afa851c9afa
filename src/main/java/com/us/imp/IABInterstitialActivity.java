/*
 * Shows an InterstitialAd's view full screen, with an optional countdown that closes the ad when
 * it reaches zero. launch stores a weak reference to the ad in a static map under an
 * elapsedRealtime key and passes the key in the intent; onCreate takes the ad out of the map and
 * finishes when it is gone. On first display the listener is told the ad is displayed, and the
 * music stream is muted when the ad asks for mute. dismissAd runs from several exits but notifies
 * dismissal and restores sound only once, guarded by closed.
 */
package com.us.imp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.us.api.InterstitialAd;
import com.us.api.R;
import com.us.utils.MainThread;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity used for showing {@link InterstitialAd} along with countdown
 * UI.
 */
public class IABInterstitialActivity extends Activity {
    /**
     * Taken from pendingAds in onCreate; set to null in onDestroy after the ad's own onDestroy.
     */
    private InterstitialAd interstitialAd;
    private Timer countdownTimer;
    /**
     * Seconds left before the ad closes itself, read from the "ad_display_time" extra; zero or
     * less means no countdown.
     */
    private int countdownSeconds;
    private TextView countdownView;
    private boolean impressionReported;
    private boolean closed;
    /**
     * True only while this activity has muted the music stream, so dismissAd unmutes only what it
     * muted.
     */
    private boolean muted = false;
    private AudioManager audioManager;
    // A temp storage of pending {@link InterstitialAd} instances before their associated activity
    // starts up.
    private static HashMap<Long, WeakReference<InterstitialAd>> pendingAds = new HashMap<>();

    /**
     * Null context or ad launches nothing. The weak reference keeps the pending map from holding
     * the ad alive, and FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the activity.
     */
    public static void launch(Context context, InterstitialAd ad, int closeButtonCountdown) {
        if (context == null || ad == null) {
            return;
        }
        final Long timestamp = SystemClock.elapsedRealtime();
        synchronized (pendingAds) {
            pendingAds.put(timestamp, new WeakReference<>(ad));
        }
        Intent intent = new Intent(context, IABInterstitialActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ad_key", timestamp);
        intent.putExtra("ad_display_time", closeButtonCountdown);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_iab_interstitial);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        Long ts = null;
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives key 0, which finds no entry, so the activity finishes.
            ts = intent.getLongExtra("ad_key", 0);
            countdownSeconds = intent.getIntExtra("ad_display_time", 0);
        }
        synchronized (pendingAds) {
            if (ts != null) {
                // remove consumes the entry; a reference whose ad was already collected yields
                // null and the activity finishes.
                final WeakReference<InterstitialAd> ref = pendingAds.remove(ts);
                if (ref != null) {
                    interstitialAd = ref.get();
                }
            }
        }

        if (interstitialAd == null) {
            finish();
            return;
        }

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAd();
                finish();
            }
        });

        ViewGroup adContainer = (RelativeLayout) findViewById(R.id.ac_container);
        adContainer.removeAllViews();

        View adView = interstitialAd.getAdView();
        if (adView != null) {
            try {
                // A view can have only one parent, so it is detached, along with any siblings,
                // before being added; exceptions here are ignored.
                ViewGroup parent = (ViewGroup) adView.getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }
            } catch (Exception ignored) {
            }
            adContainer.addView(adView);
        } else {
            finish();
            return;
        }

        // set count down seconds on close button
        if (countdownSeconds > 0) {
            countdownView = (TextView) findViewById(R.id.seconds_view);
            countdownView.setText(countdownSeconds + "s");
            startCountDown();
        }

        if (!impressionReported) {
            impressionReported = true;
            notifyListener(4);
            if (!muted && interstitialAd.isMute()) {
                // API 23 and later mute through adjustStreamVolume; older versions use
                // setStreamMute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_MUTE, 0);
                } else {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                }
                muted = true;
            }
        }
    }

    /**
     * Synchronized with stopCountDown; the timer is created only when none exists. Ticks start
     * after one second and repeat each second, and each decrement runs on the UI thread.
     */
    private synchronized void startCountDown() {
        if (countdownSeconds <= 0)
            return;
        if (countdownTimer == null) {
            countdownTimer = new Timer("IAB interstitial time count", false);
            countdownTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    MainThread.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            countdownSeconds--;
                            if (countdownView != null) {
                                countdownView.setVisibility(View.VISIBLE);
                                countdownView.setText(String.format("%ds", countdownSeconds));
                            }
                            if (countdownSeconds <= 0) {
                                stopCountDown();
                                dismissAd();
                                finish();
                            }
                        }
                    });
                }
            }, 1000, 1000);

            if (countdownView != null) {
                countdownView.setVisibility(View.VISIBLE);
                countdownView.setText(String.format("%ds", countdownSeconds));
            }
        }
    }

    private synchronized void stopCountDown() {
        if (countdownTimer != null) {
            countdownTimer.purge();
            countdownTimer.cancel();
            // Clearing the field lets startCountDown create a new timer later.
            countdownTimer = null;
        }
    }

    // event 4: displayed, event 5: dismissed
    private void notifyListener(final int event) {
        // The ad is read now, as onDestroy clears the field before the post runs.
        final InterstitialAd ad = interstitialAd;
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (ad == null)
                    return;
                final InterstitialAd.InterstitialAdListener listener = ad.getListener();
                if (listener != null) {
                    switch (event) {
                        case 4:
                            listener.onAdDisplayed();
                            break;
                        case 5:
                            listener.onAdDismissed();
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismissAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the interstitial in portrait whenever it comes back to the front.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen after a click dismisses and closes the ad.
        if (interstitialAd != null && interstitialAd.isClicked()) {
            dismissAd();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is stopped first, so no tick can call dismissAd or finish after destruction.
        stopCountDown();
        if (interstitialAd != null) {
            dismissAd();
            interstitialAd.onDestroy();
            interstitialAd = null;
        }
    }

    private void dismissAd() {
        // closed makes the dismissed event and sound restore happen once, however many exits call
        // this.
        if (!closed) {
            closed = true;
            notifyListener(5);
            if (muted) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_UNMUTE, 0);
                } else {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                }
                muted = false;
            }
        }
    }
}
