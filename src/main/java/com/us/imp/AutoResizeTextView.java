package com.us.imp;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.us.utils.DensityUtils;

/**
 * TextView that lowers its text size in 1dp steps until one line of text fits the width. It never
 * goes below minTextSizeDp, which is 16.
 */
public class AutoResizeTextView extends TextView {

    private float minTextSizeDp = 16;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CharSequence text = getText();
        float textSize = this.getTextSize();
        TextPaint textPaint;
        // Shrink the text until it fits the available width, keeping it above the minimum size
        while (textSize > DensityUtils.getDensity(getContext()) * minTextSizeDp) {
            textPaint = this.getPaint();
            // The whole text is measured as a single line. Line wrapping is not considered.
            float textWidth = textPaint.measureText(text, 0,
                    text.length());

            // An UNSPECIFIED width may report size 0. The text then shrinks all the way to the
            // minimum.
            if (textWidth > MeasureSpec.getSize(widthMeasureSpec)) {
                // One step is one dp in pixels, for example 3 px at density 3.
                textSize -= DensityUtils.getDensity(getContext());
                textPaint.setTextSize(textSize);
            } else {
                break;
            }

        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
