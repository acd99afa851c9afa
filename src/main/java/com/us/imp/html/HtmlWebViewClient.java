/*
 * Intercepts every navigation in an HTML ad view and passes the URL to an AdBuilder set up with a
 * fixed set of URL actions, together with the view's click flag. The click listener reports clicks
 * and deep links to the relay only when the view recorded a click. The load listener reports the
 * loaded view or a close. shouldOverrideUrlLoading always returns true, so the WebView never
 * follows a link itself.
 */
package com.us.imp.html;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.us.imp.BaseAdController;

import java.util.EnumSet;

final class HtmlWebViewClient extends WebViewClient {
	private AdActionRelay relay;
    private AdWebView webView;
    /**
     * The URL actions passed to the builder on every navigation.
     */
    private final EnumSet<UrlAction> schemes = EnumSet.of(UrlAction.HANDLE_US_SCHEME, UrlAction.IGNORE_ABOUT_SCHEME, UrlAction.OPEN_APP_MARKET, UrlAction.OPEN_NATIVE_BROWSER, UrlAction.OPEN_IN_APP_BROWSER, UrlAction.US_DEEP_LINK);
    private Context mContext;


    HtmlWebViewClient(AdActionRelay relay, Context context, AdWebView webView) {
        this.relay = relay;
        this.webView = webView;
        if (this.webView instanceof HtmlWebView) {
            ((HtmlWebView) this.webView).clickPending = false;
        }
        this.mContext = context;
    }

    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        new AdBuilder.Builder().withActions(this.schemes).withClickListener(new BaseAdController.AdListener2() {
            @Override
            public final void onStringResult(@NonNull String landingUrl) {
                // A landing URL counts as a click only if the view recorded one. The flag is
                // cleared at once, so a second callback without a new click is not counted.
                if (webView.wasClicked()) {
                    relay.onClicked();
                    webView.clearClicked();
                    try {
                        if (!TextUtils.isEmpty(landingUrl)) {
                            // Only a URL whose scheme matches the deep-link scheme checked here is
                            // passed on as a deep link. Parse errors are ignored after the click
                            // has already been reported.
                            Uri deepLink = Uri.parse(landingUrl);
                            if ("oriondeeplink".equals(deepLink.getScheme())) {
                                relay.notifyDeepLink(deepLink);
                            }
                        }

                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public final void onAdSkip() {
                relay.notifyClosed();
            }
        }).withLoadListener(new BaseAdController.AdListener2() {
            // onVideoStart is relayed as the loaded view, and onVideoPause as a close, which
            // AdActionRelay turns into error 123.
            @Override
            final public void onVideoStart() {
                relay.notifyLoaded(webView);
            }

            @Override
            final public void onVideoPause() {
                relay.notifyClosed();
            }

            @Override
            final public void onClose() {
            }


        }).build().handleUrl(mContext, url, webView.wasClicked());
        // Returning true cancels the WebView's own load for every URL, ordinary page links
        // included.
        return true;
    }

    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
    }


}
