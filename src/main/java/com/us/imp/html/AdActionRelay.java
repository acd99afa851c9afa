/*
 * Forwards web view events to an AdRequest2. Load, click and deep link go to the matching notify
 * methods, while a close is reported as error code 123.
 */
package com.us.imp.html;

import android.net.Uri;

public final class AdActionRelay {

    private final AdLoader.AdRequest2 request;

    public final void notifyLoaded(AdWebView webView) {
        this.request.notifyView(webView);
    }

    public final void notifyClosed() {
        this.request.notifyError(123);
    }

    public final void onClicked() {
        this.request.notifyClick();
    }

    public final void notifyDeepLink(Uri deepLink) {
        this.request.notifyDeepLink(deepLink);
    }

    public AdActionRelay(AdLoader.AdRequest2 request) {
        this.request = request;
    }
}
