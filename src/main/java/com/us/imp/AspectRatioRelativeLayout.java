/*
 * Makes a RelativeLayout keep a width/height ratio, 16:9 unless set otherwise. onMeasure measures
 * normally first and keeps that result if it is within 1% of the ratio. Otherwise the two
 * measure-spec modes decide which side to recompute, and the layout is measured again with both
 * sides exact. A ratio of 0 turns the correction off.
 */
package com.us.imp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AspectRatioRelativeLayout extends RelativeLayout {

    /**
     * 16/9 is about 1.778.
     */
    private float aspectRatio = 16f / 9;

    public AspectRatioRelativeLayout(Context context) {
        super(context);
    }

    public AspectRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set the desired aspect ratio. The value is {@code width / height}.
     *
     * @param aspectRatio The desired aspect ratio
     */
    public void setAspectRatio(float aspectRatio) {
        // Compared before assigning, so setting the same value again does not cause a layout pass.
        boolean changed = this.aspectRatio != aspectRatio;
        this.aspectRatio = aspectRatio;
        if (changed) {
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Zero leaves the first measurement untouched and keeps the divisions by aspectRatio below
        // from running.
        if (this.aspectRatio == 0) {
            return;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        float viewAspectRatio = (float) width / height;
        // Example with 1.778: 1000x500 gives a view ratio of 2.0 and a deviation of about -0.11,
        // so width becomes 500*1.778 = 888; 1000x1000 gives +0.78, so height becomes 1000/1.778 =
        // 562.
        float aspectDeviation = aspectRatio / viewAspectRatio - 1;

        if (Math.abs(aspectDeviation) <= 0.01f) {
            return;
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // When both sides are equally constrained, the deviation sign picks the side that is too
        // long for the ratio, and that side is shrunk.
        if ((widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST)
                || (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY)) {
            if (aspectDeviation > 0) {// adjust height
                height = (int) (width / aspectRatio);
            } else {// adjust width
                width = (int) (height * aspectRatio);
            }
        } else if (widthMode == MeasureSpec.EXACTLY
                || (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.UNSPECIFIED)) {
            // A fixed width, or a bounded width with a free height, leaves height as the side to
            // derive.
            height = (int) (width / aspectRatio);

        } else if (heightMode == MeasureSpec.EXACTLY
                || (heightMode == MeasureSpec.AT_MOST && widthMode == MeasureSpec.UNSPECIFIED)) {
            width = (int) (height * aspectRatio);
        } else {
            // Both sides unspecified or unmatched: keep the first measurement.
            return;
        }
        // Remeasuring with exact specs lays the children out in the corrected box.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
