/*
 * Turns the raw touch stream of an ad view into tap notifications. DOWN records the start point, a
 * MOVE beyond the slop cancels, and UP fires the listener only if the press is still on and the
 * attached view is shown. CANCEL resets. The owner feeds each MotionEvent to handleTouch; until
 * attachView is called, no tap is reported.
 */
package com.us.imp.html;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.us.imp.BaseAdController;

/**
 * Tells its listener, through onVideoResume, of each tap on the attached view while it is shown: a
 * press and a release without moving further than the touch slop in between.
 */
final class TouchHelper {

    private final BaseAdController.AdListener2 listener;
    private final int touchSlop;
    private View view;
    private boolean pressed;
    private float downX;
    private float downY;

    TouchHelper(Context context, BaseAdController.AdListener2 listener) {
        this.listener = listener;
        // The device's scaled touch slop, in pixels.
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void attachView(View view) {
        this.view = view;
    }

    void handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: with a slop of 8, a press at (10, 10) and a move to (19, 10) is 9 away
                // and cancels the tap; either axis alone is enough.
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    pressed = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressed && view != null && view.isShown()) {
                    listener.onVideoResume();
                }
                // Reset on every UP so the next tap needs its own DOWN.
                pressed = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                break;
            default:
                break;
        }
    }
}
