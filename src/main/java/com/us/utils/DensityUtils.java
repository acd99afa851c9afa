/*
 * Reads the display metrics from the Context's resources on every call, with nothing cached, to
 * convert dp to pixels and to report the screen size in pixels.
 */
package com.us.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen density and size: dp to pixels, and the resolution sent with requests.
 */
public final class DensityUtils {
    private DensityUtils() {
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /** Pixels for dp, rounded. */
    public static int dip2px(float dp, Context context) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values. For
        // example, 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, which casts to 26.
        return (int) (dp * getDensity(context) + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Width and height in pixels, e.g. "1080x1920". */
    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }
}
