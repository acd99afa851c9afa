package com.us.imp;

import android.view.MotionEvent;
import android.view.View;

/**
 * On each ACTION_DOWN (action 0) it hides the navigation bar again while controls are flagged
 * visible. Returning true consumes every touch on the root view.
 */
final class BrandScreenCardVideoActivity$1 implements View.OnTouchListener {
    final BrandScreenCardVideoActivity activity;

    BrandScreenCardVideoActivity$1(BrandScreenCardVideoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if ((event.getAction()) == 0) {
            if (activity.controlsVisible) {
                activity.hideNavigationBar();
            }
        }
        return true;
    }
}
