package com.us.imp;

import android.view.View;

/**
 * Keeps controlsVisible in step with the hide-navigation flag. The seconds layout slides only on a
 * real change, so repeated callbacks with the same flags don't move it twice.
 */
final class BrandScreenCardVideoActivity$2 implements View.OnSystemUiVisibilityChangeListener {
    final BrandScreenCardVideoActivity activity;

    BrandScreenCardVideoActivity$2(BrandScreenCardVideoActivity activity_) {
        super();
        activity = activity_;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
            if (activity.controlsVisible) {
                activity.controlsVisible = false;
                activity.slideSecondsLayout(activity.controlsVisible);
            }
        } else {
            if (!activity.controlsVisible) {
                activity.controlsVisible = true;
                activity.slideSecondsLayout(activity.controlsVisible);
            }
        }
    }
}
