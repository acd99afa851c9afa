/*
 * Shows an ad view full screen as an interstitial, with a countdown that hides the close button
 * until it runs out. show stores the view, listener and countdown length in static fields and
 * starts the activity. onCreate hooks the view's load listener, places the view in the container
 * and starts a one-second timer whose ticks update the label on the UI thread. dismiss destroys
 * the ad view and reports onAdDismissed at most once. It can be reached from the close button,
 * from a return after an ad click, or from onDestroy, which also stops the timer and clears the
 * statics.
 */
package com.us.imp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.us.api.InterstitialAdListener;
import com.us.api.R;
import com.us.api.UsCommonAdView;
import com.us.utils.DensityUtils;
import com.us.utils.MainThread;

import java.util.Timer;
import java.util.TimerTask;

public class PicksInterstitialActivity extends Activity {

    /**
     * These statics carry data from show to onCreate and stay set until onDestroy clears them.
     */
    private static int countdownSeconds;
    private static UsCommonAdView commonAdView;
    private static InterstitialAdListener interstitialAdListener;

    /**
     * When non-null it replaces the ad view in the container, sized 320x480 dp converted to
     * pixels.
     */
    private static View customView;

    private TextView countdownView;
    private ImageView closeButton;
    private RelativeLayout adContainer;
    private RelativeLayout adBodyView;

    private Timer countDownTimer;
    /**
     * Overwritten in onCreate with the length passed to show.
     */
    private int remainingSeconds = 3;
    /**
     * Written from the ad's click callback and read in onResume, hence volatile.
     */
    private volatile boolean adClicked;
    /**
     * Guards dismiss so destroy and onAdDismissed run once even though several paths call it.
     */
    private volatile boolean dismissed;


    /**
     * Does nothing without a context; a null adView still starts the activity, which then closes
     * itself.
     */
    public static void show(Context context, UsCommonAdView adView, InterstitialAdListener listener,int seconds) {
        if (context == null) {
            return;
        }
        countdownSeconds = seconds;
        commonAdView = adView;
        interstitialAdListener = listener;

        Intent intent = new Intent(context, PicksInterstitialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTheme(R.style.cm_interstital);
        // requestWindowFeature has to precede setContentView to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.cm_activity_picks_interstitial);

        if (commonAdView == null) {
            finish();
        }

        try {
            commonAdView.setCommonAdLoadListener(new UsCommonAdView.CommonLoadListener() {
                @Override
                public void onAdImpression() {
                    if (interstitialAdListener != null) {
                        interstitialAdListener.onAdDisplayed();
                    }
                }

                @Override
                public void onAdFailed(UsCommonAdView commonAdView, int errorCode) {

                }

                @Override
                public void onAdClicked() {
                    // Recorded so that when the user comes back from wherever the click led,
                    // onResume closes the interstitial.
                    adClicked = true;
                    if (interstitialAdListener != null) {
                        interstitialAdListener.onAdClicked();
                    }
                }

                @Override
                public void onAdLoaded(UsCommonAdView commonAdView) {

                }
            });

            remainingSeconds = countdownSeconds;

            adBodyView = (RelativeLayout) findViewById(R.id.ll_ad_body_inner);
            adContainer = (RelativeLayout) findViewById(R.id.ll_ad_container);

            closeButton = (ImageView) findViewById(R.id.iv_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    finish();
                }
            });

            // A positive length hides the close button and starts the timer; zero or less skips
            // both.
            if (remainingSeconds > 0) {
                countdownView = (TextView) findViewById(R.id.seconds_view);
                countdownView.setText(remainingSeconds + "s");

                closeButton.setVisibility(View.GONE);

                startCountDown();
            }

            if (commonAdView != null) {
                adContainer.removeAllViews();
                adContainer.addView(commonAdView);
                commonAdView.setDefaultMute(false);
            } else {
                finish();
            }

            if (customView != null) {
                adContainer.removeAllViews();
                adContainer.addView(customView, new ViewGroup.LayoutParams(DensityUtils.dip2px(320, this), DensityUtils.dip2px(480, this)));
            }

        } catch (Exception e) {
            if (interstitialAdListener != null) {
                interstitialAdListener.onAdLoadFailed(-1);
            }
            finish();
        }
    }

    /**
     * Creates the timer only once. The first tick comes one second after start and each later tick
     * one second apart. For example, a length of 3 shows 3s, 2s, 1s, and at 0 hides the label and
     * shows close.
     */
    private synchronized void startCountDown() {
        if (remainingSeconds <= 0) {
            return;
        }

        if (countDownTimer == null) {
            countDownTimer = new Timer("native interstitial time count");
            countDownTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The timer runs on its own thread, so the count and views are changed on the
                    // UI thread.
                    MainThread.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            --remainingSeconds;

                            if (countdownView != null) {
                                countdownView.setVisibility(View.VISIBLE);
                                countdownView.setText(String.format("%ds", remainingSeconds));
                            }

                            // remainingSeconds <= 0,time is over
                            if (remainingSeconds <= 0) {
                                stopCountDown();
                                closeButton.setVisibility(View.VISIBLE);
                                countdownView.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }, 1000, 1000);

            if (countdownView != null) {
                countdownView.setVisibility(View.VISIBLE);
                countdownView.setText(String.format("%ds", remainingSeconds));
            }
        }
    }

    /**
     * Cancelling stops further ticks, and nulling lets startCountDown build a new timer and makes
     * repeated calls harmless.
     */
    private synchronized void stopCountDown() {
        if (countDownTimer != null) {
            countDownTimer.purge();
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A set flag means the user is returning after clicking the ad, so the body is hidden and
        // the screen closes instead of resuming the ad.
        if (adClicked) {
            if (adBodyView != null) {
                adBodyView.setVisibility(View.GONE);
            }
            finish();
            dismiss();
            return;
        }

        // Forces portrait each time the screen resumes.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (commonAdView != null) {
            commonAdView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (commonAdView != null) {
            commonAdView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is stopped first so no later tick changes views of a destroyed activity.
        stopCountDown();

        dismiss();

        // Clearing the statics drops references to the view and listener once the screen is gone.
        customView = null;
        commonAdView = null;
        interstitialAdListener = null;
    }

    final void dismiss() {
        if (!dismissed) {
            dismissed = true;
            if (commonAdView != null) {
                commonAdView.onDestroy();
            }
            if (interstitialAdListener != null) {
                interstitialAdListener.onAdDismissed();
            }
        }
    }
}
