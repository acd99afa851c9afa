/*
 * Each constant pairs a URL test with what to do, plus a flag telling AdBuilder whether a touch
 * must come first. AdBuilder tries the constants in declaration order, so the order settles
 * overlaps. OPEN_APP_MARKET sits before OPEN_IN_APP_BROWSER, so an https link on the Play Store
 * host goes to the market app, not the web screen.
 */
package com.us.imp.html;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.us.imp.webview.MarketAppWebActivity;

/**
 * What an ad page may do by navigating to a URL. The first action, in this order, that accepts the
 * URL performs it; those that open something need a touch on the page before the navigation.
 */
enum UrlAction {
    /** us://finishLoad, us://failLoad, us://close: the page tells how its load went. */
    HANDLE_US_SCHEME(false) {
        @Override
        boolean accepts(Uri uri) {
            return "us".equals(uri.getScheme());
        }

        @Override
        void perform(Context context, Uri uri, AdBuilder handler) {
            String host = uri.getHost();
            // Other hosts under the us scheme are accepted yet do nothing, so they never reach
            // later actions.
            if ("finishLoad".equals(host)) {
                handler.loadListener.onVideoStart();
            } else if ("failLoad".equals(host)) {
                handler.loadListener.onVideoPause();
            } else if ("close".equals(host)) {
                handler.loadListener.onClose();
            }
        }
    },
    /** about:blank and the like: nothing to do. */
    IGNORE_ABOUT_SCHEME(false) {
        @Override
        boolean accepts(Uri uri) {
            return "about".equals(uri.getScheme());
        }

        @Override
        void perform(Context context, Uri uri, AdBuilder handler) {
        }
    },
    /** market:// and Google Play pages open in the market app. */
    OPEN_APP_MARKET(true) {
        @Override
        boolean accepts(Uri uri) {
            return "market".equals(uri.getScheme()) || "play.google.com".equals(uri.getHost());
        }

        @Override
        void perform(Context context, Uri uri, AdBuilder handler) {
            view(context, uri);
        }
    },
    /** usnativebrowser://navigate?url=...: the url opens in the system browser. */
    OPEN_NATIVE_BROWSER(true) {
        @Override
        boolean accepts(Uri uri) {
            return "usnativebrowser".equals(uri.getScheme());
        }

        @Override
        void perform(Context context, Uri uri, AdBuilder handler) {
            // The target is the url query parameter, not the navigated URL itself.
            view(context, Uri.parse(uri.getQueryParameter("url")));
        }
    },
    /** http and https pages open in the SDK's web screen. */
    OPEN_IN_APP_BROWSER(true) {
        @Override
        boolean accepts(Uri uri) {
            return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
        }

        @Override
        void perform(Context context, Uri uri, AdBuilder handler) {
            MarketAppWebActivity.start(context, uri.toString(), null);
        }
    },
    /** oriondeeplink://...: the click listener hands the link on. */
    US_DEEP_LINK(true) {
        @Override
        boolean accepts(Uri uri) {
            return "oriondeeplink".equals(uri.getScheme());
        }

        // Nothing opens here; AdBuilder then passes the whole URL to the click listener's
        // onStringResult.
        @Override
        void perform(Context context, Uri uri, AdBuilder handler) {
        }
    };

    /**
     * True for actions that open something; AdBuilder drops those without a touch and reports them
     * as clicks.
     */
    final boolean needsClick;

    UrlAction(boolean needsClick) {
        this.needsClick = needsClick;
    }

    abstract boolean accepts(Uri uri);

    /**
     * May throw; AdBuilder catches any exception and reports onAdSkip.
     */
    abstract void perform(Context context, Uri uri, AdBuilder handler) throws Exception;

    private static void view(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets the intent start from a context that is not an Activity, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Throws ActivityNotFoundException when no app handles the URI, which AdBuilder reports as
        // a skip.
        context.startActivity(intent);
    }
}
