/*
 * Reads the device web view's default user agent, choosing by API level how to get it.
 */
package com.us.imp.webview;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Web view values the SDK sends with its requests.
 */
public final class WebViewUtils {
    private WebViewUtils() {
    }

    /** The system web view's default user agent (before API 17, that of a new web view). */
    public static String getUserAgent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return WebSettings.getDefaultUserAgent(context);
        }
        // Before API 17 there is no static getter, so a web view is built only to read its
        // settings.
        return new WebView(context).getSettings().getUserAgentString();
    }
}
