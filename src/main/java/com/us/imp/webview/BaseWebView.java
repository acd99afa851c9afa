/*
 * Extends WebView only to add one switch between hardware and software layers. Both constructors
 * pass straight through; the two-argument one is what layout inflation calls.
 */
package com.us.imp.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Base of the SDK's web views: the HTML ad views (html.AdWebView) and the landing pages of the
 * detail screens, which inflate it from their layouts.
 */
public class BaseWebView extends WebView {

    public BaseWebView(Context context) {
        super(context);
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Features from Android 4.0 (API 14) on: hardware-accelerated drawing when enabled, software
     * drawing otherwise.
     */
    public void setIcsFeaturesEnabled(boolean enabled) {
        // Passing null keeps the layer's default paint.
        setLayerType(enabled ? LAYER_TYPE_HARDWARE : LAYER_TYPE_SOFTWARE, null);
    }
}
