/*
 * Holds the ad web view subclass that adds opening an app package URL; the holder itself cannot be
 * instantiated.
 */
package com.us.imp.html.widget;

import android.content.Context;

import com.us.utils.AdUtils;

/**
 * Web views of ads that come with an app package (extension "2").
 */
public final class AdWebViews {

    private AdWebViews() {
    }

    /**
     * An ad web view that can open the ad's package URL.
     */
    public static class AdWebView extends com.us.imp.html.AdWebView {

        public AdWebView(Context context) {
            super(context);
        }

        /**
         * Opens the package URL (a market or web address) in the app that handles it.
         */
        public void openPkgUrl(String pkgUrl) {
            // Uses the view's own context and passes the URL on unchanged.
            AdUtils.openInBrowser(getContext(), pkgUrl);
        }
    }
}
