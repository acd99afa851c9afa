package com.us.imp.webview;

import android.content.Context;
import android.webkit.WebSettings;

/**
 * Web view values the SDK sends with its requests.
 */
public final class WebViewUtils {
    private WebViewUtils() {
    }

    /** The system web view's default user agent. */
    public static String getUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }
}
