/*
 * Plays a cached incentive brand video full screen, then hands off to a detail screen when it
 * ends. launch stores the ad in a static field and starts the activity. onCreate takes the card
 * ad, the user-behavior listener and the VAST data from it, then clears the static so each ad is
 * consumed once. Card-ad callbacks go to the static brand listener, which is also passed on to
 * VideoAdDetailActivity. Lifecycle events are relayed to the card ad so playback pauses, resumes
 * and is released with the activity.
 */
package com.us.imp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.us.api.BrandVideoCardAd;
import com.us.api.IncentiveVideoAd;
import com.us.api.R;
import com.us.utils.MainThread;

@TargetApi(14)
public class IncentiveVideoPlayActivity extends Activity {

    /**
     * Shared by every instance and set before launch; callbacks read it when they fire, so
     * replacing it redirects later events.
     */
    private static IncentiveVideoAd.IncentiveBrandVideoAdListener brandVideoAdListener;

    public static void setIncentiveVideoAdListener(IncentiveVideoAd.IncentiveBrandVideoAdListener listener) {
        brandVideoAdListener = listener;
    }

    private boolean muted = false;

    private BrandVideoCardAd videoCardAd;
    private VastAgent vastAgent;
    private VastModel vastModel;
    private IncentiveVideoAd.IncentiveUserBehaviorListener userBehaviorListener;

    /**
     * Installed on the card ad in onCreate; only impression and finish are acted on, and the other
     * events are ignored here.
     */
    private BrandVideoCardAd.BrandVideoCardAdListener cardAdListener = new BrandVideoCardAd.BrandVideoCardAdListener() {
        @Override
        public void onImpression() {
            if (brandVideoAdListener != null) {
                // Posted so onAdShow runs on the main thread whatever thread the card ad reports
                // from.
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        brandVideoAdListener.onAdShow();
                    }
                });
            }
        }

        @Override
        public void onFinished() {
            // video finished: hand over to the detail activity

            if (vastAgent != null) {
                VideoAdDetailActivity.setIncentiveVideoAdListener(brandVideoAdListener);
                // The agent is passed before finish so the detail screen continues from the same
                // VAST data; without an agent the player stays open.
                VideoAdDetailActivity.launch(IncentiveVideoPlayActivity.this, vastAgent);
                finish();
            }
        }

        @Override
        public void onReplay() {
        }

        @Override
        public void onSkip() {
        }

        @Override
        public void onLearnMore(String packageName) {
        }
    };

    private RelativeLayout fullScreenRootView;

    /**
     * Returns false without starting anything when either argument is null, otherwise true once
     * the start request is made; true says nothing about whether onCreate finds a playable ad.
     */
    public static boolean launch(Context context, IncentiveVideoAd videoAd, boolean isMuted) {

        if (context == null || videoAd == null) {
            return false;
        }

        incentiveVideoAd = videoAd;

        Intent intent = new Intent(context, IncentiveVideoPlayActivity.class);
        intent.putExtra("key_muted", isMuted);
        // Needed because the context may not be an activity, e.g. an application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // full screen part is vertical by default
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.cm_activity_brand_incentive_video);

        // a video ad in full screen must have brand video card ad
        if (incentiveVideoAd == null
                || incentiveVideoAd.getVideoCardAd() == null
                || incentiveVideoAd.getVideoCardAd().getVastModel() == null
                || incentiveVideoAd.getVideoCardAd().getVastAgent() == null) {
            if (brandVideoAdListener != null) {
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        brandVideoAdListener.onViewShowFail("no cache ad");
                    }
                });
            }
            finish();
            return;
        }

        Intent intent;
        if ((intent = getIntent()) != null) {
            if (intent.hasExtra("key_muted")) {
                muted = intent.getBooleanExtra("key_muted", false);
            }
        }

        videoCardAd = incentiveVideoAd.getVideoCardAd();
        userBehaviorListener = incentiveVideoAd.getUserBehaviorListener();
        // Cleared so the next launch must supply a new ad and the static slot no longer holds this
        // one.
        incentiveVideoAd = null;

        // Set before the view is shown so impression and finish events reach this activity.
        videoCardAd.setSplashAdListener(cardAdListener);

        if (muted) {
            videoCardAd.mute();
        } else {
            videoCardAd.unmute();
        }

        vastModel = videoCardAd.getVastModel();
        vastAgent = videoCardAd.getVastAgent();

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(lp);

        fullScreenRootView = (RelativeLayout) findViewById(R.id.full_screen_brand_root_view);
        fullScreenRootView.removeAllViews();

        VastVideoView view = (VastVideoView) videoCardAd.getSplashView();
        // Clicks on the video only notify the user-behavior listener; this screen stays open.
        view.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userBehaviorListener != null) {
                    userBehaviorListener.onVideoClicked();
                }
            }
        });

        fullScreenRootView.addView(view);

        // change video ratio according to the media file size
        if (vastModel != null) {
            VastModel.MediaFile mediaFile = vastModel.findMediaFile(this);

            if (mediaFile != null) {
                int videoWidth = mediaFile.getVideoWidth();
                int videoHeight = mediaFile.getVideoHeight();

                // Width over height as float, e.g. a 1280x720 file gives 1.78, where integer
                // division would give 1.
                videoCardAd.setVideoAspectRatio((float) videoWidth / videoHeight);

            } else {
                // When no media file is found for this device, error 403 is reported through
                // VastAgent and no ratio is set.
                VastAgent.reportError(vastModel, 403);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (videoCardAd != null) {
            videoCardAd.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (videoCardAd != null) {
            videoCardAd.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (videoCardAd != null) {
            videoCardAd.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Handoff slot between launch and onCreate; it holds the ad only until onCreate reads it.
     */
    private static IncentiveVideoAd incentiveVideoAd;

}
