/*
 * Builds the ad view synchronously: a full-size web view in a frame, loaded with the HTML from the
 * server extras. It hands the frame to the request before the page has finished loading.
 */
package com.us.imp.html.vast;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.us.imp.html.AdLoader;
import com.us.imp.html.widget.AdWebViews;

import java.util.Map;

/**
 * Loader for ads with an app package: the HTML shows in an AdWebViews.AdWebView inside a
 * FrameLayout, which is handed to the request at once (BannerController then makes a click on it
 * open the package URL).
 */
public final class VastLoader extends AdLoader {

    @Override
    public void load(Context context, AdRequest2 adRequest, Map<String, String> serverExtras) {
        FrameLayout frame = new FrameLayout(context);
        AdWebViews.AdWebView webView = new AdWebViews.AdWebView(context);
        frame.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The fixed http base URL gives relative links and scripts in the HTML an http origin to
        // resolve against.
        webView.loadDataWithBaseURL("http://127.0.0.1/", serverExtras.get("Html-Response-Body"),
                "text/html", "utf-8", null);
        adRequest.notifyView(frame);
    }
}
