/*
 * Adapts the host activity's window for a brand splash ad while the view is attached. It asks the
 * activity for portrait once and offers helpers that measure the status and navigation bars, with
 * fallbacks. When the device reports neither a menu key nor a back key, attaching saves the
 * current system UI visibility and window flags, then adds translucent navigation and, if the ad
 * asks for it, fullscreen. Detaching clears those flags and restores the saved values. Subclasses
 * supply the activity and the ad; methods that need the activity skip their work or fall back when
 * it is null.
 */
package com.us.imp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.us.api.BrandSplashAd;
import com.us.utils.DensityUtils;

public abstract class BrandSplashBaseView extends RelativeLayout {
    private static final String TAG = BrandSplashAd.class.getSimpleName() + " : " +
            BrandSplashBaseView.class.getSimpleName();

    /**
     * -1 means nothing was captured; onDetachedFromWindow restores each value only when
     * onAttachedToWindow replaced the -1.
     */
    private int defaultUiVisibility = -1;
    private int defaultWindowFlags = -1;

    private boolean orientationLocked;

    public BrandSplashBaseView(Context context) {
        super(context, null, 0);

        // Runs inside the subclass's super call, before its fields are assigned, so getActivity
        // here sees them unset; the subclass locks again once it has its ad.
        lockOrientation();
    }

    /**
     * orientationLocked is set once portrait has been requested of an activity, so it is requested
     * at most once. No activity or a throw leaves it false so a later call retries.
     */
    protected final void lockOrientation() {
        if (orientationLocked) {
            return;
        }

        try {
            Activity activity = getActivity();
            if (activity != null) {
                new StringBuilder("setOrientation: activity = ").append(activity.toString());
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                orientationLocked = true;
            }
        } catch (Throwable e) {
            new StringBuilder("setOrientation: ").append(e.getMessage());
        }
    }

    /**
     * Reports only whether this view managed to request portrait, not the orientation the screen
     * actually has.
     */
    protected final boolean isPortrait() {
        return orientationLocked;
    }

    /**
     * True only when the device reports neither a permanent menu key nor a back key, which is
     * taken as on-screen navigation. Below API 14 the menu-key query is skipped and the key counts
     * as absent.
     */
    protected final boolean hasNoHardwareKeys() {
        boolean menuKey = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            menuKey = ViewConfiguration.get(getContext()).hasPermanentMenuKey();
        }
        boolean backKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !menuKey && !backKey;
    }

    /**
     * Looks up the platform dimen navigation_bar_height through the activity's resources. An
     * unknown id yields 0, and getDimensionPixelSize then throws, which is caught. With no
     * activity, a throw or a 0 result it falls back to 46 dp in pixels, e.g. 46 * 3.0 density =
     * 138 px.
     */
    protected final int getNavigationBarHeight() {
        int navHeight = 0;

        try {
            Activity activity = getActivity();
            if (activity != null) {
                Resources resources = activity.getResources();
                int resourceId =
                        resources.getIdentifier("navigation_bar_height", "dimen", "android");
                navHeight = resources.getDimensionPixelSize(resourceId);
            }
        } catch (Throwable e) {
            new StringBuilder("getNavigationBarHeight: ").append(e.getMessage());
        }

        return navHeight != 0 ? navHeight : (int) (46 * DensityUtils.getDensity(getContext()));
    }

    /**
     * Same lookup for status_bar_height, but the fallback is a fixed 50 px that is not scaled by
     * density.
     */
    protected final int getStatusBarHeight() {
        int statusHeight = 0;

        try {
            Activity activity = getActivity();
            if (activity != null) {
                Resources resources = activity.getResources();
                int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
                statusHeight = resources.getDimensionPixelSize(resourceId);
            }
        } catch (Throwable e) {
            new StringBuilder("getStatusBarHeight: ").append(e.getMessage());
        }

        return statusHeight != 0 ? statusHeight : 50;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Activity activity = getActivity();
        // Window changes are made only on devices without hardware keys; the saved values let
        // onDetachedFromWindow undo them.
        if (activity != null && hasNoHardwareKeys()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                defaultUiVisibility = getSystemUiVisibility();
                new StringBuilder("onAttachedToWindow: defaultUiVisibility = ").
                        append(defaultUiVisibility);
            }

            Window window = activity.getWindow();
            if (window != null) {
                // Read before any flag is added, so the saved value is the activity's own state.
                defaultWindowFlags = window.getAttributes().flags;
                new StringBuilder("onAttachedToWindow: defaultFlags = ").
                        append(defaultWindowFlags);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }

                // May be null when no ad is bound yet, in which case fullscreen is not applied.
                BrandSplashAd brandSplashAd = getBrandSplashAd();
                if (brandSplashAd != null && brandSplashAd.getFullscreen()) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Activity activity = getActivity();
        // Uses the same guard as attach, so it only touches what attach could have changed;
        // hasNoHardwareKeys is evaluated again here.
        if (activity != null && hasNoHardwareKeys()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                    defaultUiVisibility != -1) {
                setSystemUiVisibility(defaultUiVisibility);
            }

            Window window = activity.getWindow();
            if (window != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }

                BrandSplashAd brandSplashAd = getBrandSplashAd();
                if (brandSplashAd != null && brandSplashAd.getFullscreen()) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                // Applied last, so the saved flags replace every flag set above.
                if (defaultWindowFlags != -1) {
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    attributes.flags = defaultWindowFlags;
                    window.setAttributes(attributes);
                }
            }
        }

        super.onDetachedFromWindow();
    }

    public abstract void onPause();

    public abstract void onResume();

    public abstract void destroy();

    /**
     * Consulted for getFullscreen on attach and detach; may return null.
     */
    public abstract BrandSplashAd getBrandSplashAd();

    /**
     * May return null; every caller in this class checks for that.
     */
    public abstract Activity getActivity();
}
