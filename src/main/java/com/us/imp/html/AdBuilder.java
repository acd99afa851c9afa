/*
 * Sends a navigated URL to the first UrlAction in the set that accepts it. Actions that open
 * something run only after a touch, and the click listener hears the outcome. Builder carries the
 * action set and the two listeners. UrlAction.HANDLE_US_SCHEME reads loadListener directly, which
 * is why that field is package-visible.
 */
package com.us.imp.html;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.us.imp.BaseAdController;

import java.util.EnumSet;

/**
 * Handles one URL that an ad page navigates to with the allowed actions. The click listener hears
 * onStringResult(url) when a clicked URL was opened and onAdSkip when opening it failed; the load
 * listener hears the page's own reports (see UrlAction.HANDLE_US_SCHEME).
 */
final class AdBuilder {

    private final EnumSet<UrlAction> actions;
    private final BaseAdController.AdListener2 clickListener;
    final BaseAdController.AdListener2 loadListener;

    private AdBuilder(Builder builder) {
        this.actions = builder.actions;
        this.clickListener = builder.clickListener;
        this.loadListener = builder.loadListener;
    }

    /**
     * A URL that needs a click and comes without one opens nothing.
     */
    void handleUrl(Context context, String url, boolean clicked) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        // EnumSet iterates in declaration order, which is what makes the first matching action in
        // UrlAction win.
        for (UrlAction action : actions) {
            if (!action.accepts(uri)) {
                continue;
            }
            if (action.needsClick && !clicked) {
                // Stops here rather than trying later actions, so an untouched navigation to a
                // clickable URL is dropped.
                return;
            }
            try {
                action.perform(context, uri, this);
                // Only actions that open something report the URL as a click; page reports and
                // about: URLs don't.
                if (action.needsClick) {
                    clickListener.onStringResult(url);
                }
            } catch (Exception e) {
                // Any failure while performing, such as no app to handle an intent, is reported as
                // a skip.
                clickListener.onAdSkip();
            }
            return;
        }
    }

    static final class Builder {
        /**
         * Empty by default, so an AdBuilder built without withActions ignores every URL.
         */
        private EnumSet<UrlAction> actions = EnumSet.noneOf(UrlAction.class);
        private BaseAdController.AdListener2 clickListener;
        private BaseAdController.AdListener2 loadListener;

        Builder withActions(EnumSet<UrlAction> actions) {
            this.actions = actions;
            return this;
        }

        Builder withClickListener(BaseAdController.AdListener2 listener) {
            this.clickListener = listener;
            return this;
        }

        Builder withLoadListener(BaseAdController.AdListener2 listener) {
            this.loadListener = listener;
            return this;
        }

        AdBuilder build() {
            return new AdBuilder(this);
        }
    }
}
