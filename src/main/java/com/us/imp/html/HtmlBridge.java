/*
 * Passes view state to the ad page by running htmlbridge JavaScript through the view's loadUrl;
 * for example, notifyFocus(false) runs htmlbridge.setState(false). A null view or any exception is
 * ignored.
 */
package com.us.imp.html;

import android.support.annotation.NonNull;

public final class HtmlBridge {

    private HtmlWebView webView;

    public HtmlBridge(HtmlWebView webView) {
        this.webView = webView;
    }

    final void notifyViewable() {
        evaluateScript("htmlbridge.setIsViewable(true)");
    }

    final void notifyFocus(boolean focused) {
        evaluateScript("htmlbridge.setState(" + focused + ")");
    }

    private void evaluateScript(@NonNull String script) {
        if (webView == null) {
            return;
        }
        try {
            webView.loadUrl("javascript:".concat(String.valueOf(script)));
        } catch (Exception ignored) {
        }
    }
}
