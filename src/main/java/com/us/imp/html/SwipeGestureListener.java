package com.us.imp.html;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Detects a back-and-forth horizontal sway. Moving right past the threshold and then left past it
 * counts one swipe, and four swipes lock the state.
 */
public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    enum SwipeState {
        IDLE,
        RIGHT,
        LEFT,
        LOCKED,
        VERTICAL
    }

    // swipe is considered complete if user swipes past this threshold on each side
    private float threshold = 100f;
    // a swipe count of 4 is considered to be intentional user interaction
    private static final int SWIPES_TO_LOCK = 4;

    private SwipeState state = SwipeState.IDLE;
    private boolean rightDone;
    private boolean leftDone;
    private int swipeCount;
    private float anchorX;
    private float lastX;

    SwipeGestureListener(View v) {
        if (v != null && v.getWidth() > 0) {
            // The threshold is a third of the view width, capped at 100 px, e.g. 240 px wide gives
            // 80. A zero width keeps 100.
            threshold = Math.min(100f, v.getWidth() / 3f);
        }
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Once locked, nothing is tracked until reset().
        if (state == SwipeState.LOCKED) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        // a vertical swipe stops the state machine
        final boolean isVerticalSwipe;
        {
            float diffY = e1.getY() - e2.getY();
            // Moving more than 100 px vertically from the gesture start sets VERTICAL. No case
            // handles VERTICAL, so it lasts until reset().
            isVerticalSwipe = (Math.abs(diffY) > 100);
        }

        if (isVerticalSwipe) {
            state = SwipeState.VERTICAL;
            return super.onScroll(e1, e2, distanceX, distanceY);
            // otherwise use a state machine to determine if this is gesture consistent with the user
            // trying to sway to the left and the right
        } else {
            switch (state) {
                case IDLE:
                    // The anchor is where the gesture started. Only rightward motion leaves IDLE.
                    anchorX = e1.getX();
                    if (e2.getX() > anchorX) {
                        state = SwipeState.RIGHT;
                    }
                    break;
                case RIGHT:
                    float currentX = e2.getX();
                    final boolean rightSwipeDetected;
                    if (!rightDone) {
                        // e.g. anchor 50 with threshold 80 needs x >= 130.
                        rightSwipeDetected = currentX >= anchorX + threshold;
                        if (rightSwipeDetected) {
                            // consider the right swipe complete and wait for a left swipe
                            rightDone = true;
                            leftDone = false;
                        }
                    } else {
                        rightSwipeDetected = true;
                    }

                    // consider this a start of a left swipe if we are swiping past previous position
                    if (rightSwipeDetected) {
                        // Once the right leg is done, any step back left starts the left leg,
                        // anchored at the current x.
                        final boolean consideredHorizontalDirectionChange = currentX < lastX;
                        if (consideredHorizontalDirectionChange) {
                            state = SwipeState.LEFT;
                            anchorX = currentX;
                        }
                    }
                    break;
                case LEFT:
                    currentX = e2.getX();
                    final boolean leftSwipeDetected;
                    if (!leftDone) {
                        leftSwipeDetected = currentX <= anchorX - threshold;
                        if (leftSwipeDetected) {
                            leftDone = true;
                            rightDone = false;
                            // Counts completed right-then-left pairs only.
                            swipeCount++;

                            // consider any user interaction as valid if we have observed the specified number of swipes
                            if (swipeCount >= SWIPES_TO_LOCK) {
                                state = SwipeState.LOCKED;
                            }
                        }
                    } else {
                        leftSwipeDetected = true;
                    }

                    if (leftSwipeDetected) {
                        final boolean consideredHorizontalDirectionChange = currentX > lastX;
                        if (consideredHorizontalDirectionChange) {
                            state = SwipeState.RIGHT;
                            anchorX = currentX;
                        }
                    }
                    break;
            }
        }

        // lastX is updated for every event that is not locked or vertical, so direction changes
        // are judged per event.
        lastX = e2.getX();
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    final void resetGesture() {
        reset();
    }

    final void reset() {
        swipeCount = 0;
        rightDone = false;
        state = SwipeState.IDLE;
    }
}
