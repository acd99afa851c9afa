/*
 * Bundles a video card with a behaviour listener. The constructor removes the skip control, so
 * whatever later plays the card shows no skip. After that, both objects are only read back through
 * the getters.
 */
package com.us.api;

import android.view.View;

/**
 * A rewarded video ad: a loaded BrandVideoCardAd that IncentiveVideoPlayActivity plays full
 * screen, with the listener that hears how the user behaves while it plays.
 */
public class IncentiveVideoAd {

    /** What the rewarded video reports: shown, not shown, and finished (the reward, then close). */
    public interface IncentiveBrandVideoAdListener {
        void onAdShow();

        void onViewShowFail(String reason);

        void onFinished();
    }

    /** The user's actions on the playing video. */
    public interface IncentiveUserBehaviorListener {
        void onVideoClicked();
    }

    private final BrandVideoCardAd videoCardAd;
    private final IncentiveUserBehaviorListener userBehaviorListener;

    /**
     * Either argument may be null. A null card skips the skip handling, and getVideoCardAd then
     * returns null.
     */
    public IncentiveVideoAd(BrandVideoCardAd videoCardAd, IncentiveUserBehaviorListener userBehaviorListener) {
        this.videoCardAd = videoCardAd;
        this.userBehaviorListener = userBehaviorListener;
        // A rewarded video plays to its end: no skip, also on a card view already loaded.
        if (videoCardAd != null) {
            videoCardAd.setShowSkipButton(false);
            // When there is no skip view yet, only the flag is set.
            if (videoCardAd.getSkipView() != null) {
                videoCardAd.getSkipView().setVisibility(View.GONE);
            }
        }
    }

    public BrandVideoCardAd getVideoCardAd() {
        return videoCardAd;
    }

    public IncentiveUserBehaviorListener getUserBehaviorListener() {
        return userBehaviorListener;
    }
}
