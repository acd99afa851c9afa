/*
 * Static fields link callers to the single loading activity. showLoading clears both flags and
 * starts it, and hideLoading sets hideRequested and finishes the current instance if one exists.
 * onCreate finishes at once when a hide came first, so a late start never stays on screen.
 */
package com.us.imp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.us.api.R;
import com.us.utils.AdUtils;

/**
 * A loading screen shown while a click's redirects are resolved. shown tells whether it came up
 * for the current click; hideLoading closes it, also when it has not come up yet.
 */
public class PicksLoadingActivity extends Activity {
    /**
     * Set only after the layout is in place; volatile, so a read on another thread sees the latest
     * write.
     */
    public static volatile boolean shown;
    private static boolean hideRequested;
    private static PicksLoadingActivity current;

    public static void showLoading(Context context) {
        shown = false;
        hideRequested = false;
        AdUtils.startActivity(context, new Intent(context, PicksLoadingActivity.class));
    }

    public static void hideLoading(Context context) {
        hideRequested = true;
        if (current != null) {
            current.finish();
            current = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hideRequested) {
            finish();
            return;
        }
        setContentView(R.layout.cm_picks_loading);
        current = this;
        shown = true;
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already be current, so the reference is cleared only when it
        // matches this one.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }
}
