/*
 * HTML ad web view. Its HtmlBridge tells the page when the view is attached and when window focus
 * changes. attachRequest installs a touch listener and an HtmlWebViewClient, which route page
 * navigation to the ad request.
 */
package com.us.imp.html;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

@SuppressLint({"ViewConstructor"})
public final class HtmlWebView extends AdWebView {

    private Context mContext;
    private HtmlBridge bridge;
    // Reset to false whenever an HtmlWebViewClient is built for this view.
    public boolean clickPending = false;

    public HtmlWebView(Context context) {
        super(context);
        mContext = context;
        bridge = new HtmlBridge(this);
    }



    // Call this before loading content, so navigations from the page already go through
    // HtmlWebViewClient.
    public final void attachRequest(AdLoader.AdRequest2 request) {
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchHelper.handleTouch(event);
                // Consuming moves stops the page scrolling, while other actions still reach the
                // WebView. The touch helper sees every event.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        setWebViewClient(new HtmlWebViewClient(new AdActionRelay(request), mContext, this));
    }


    @Override
    protected final void onAttachedToWindow() {
        // The bridge call runs before super, and exceptions from either one are swallowed.
        try {
            if (bridge != null) {
                bridge.notifyViewable();
            }
            super.onAttachedToWindow();
        } catch (Exception exception) {
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        try {
            if (bridge != null) {
                bridge.notifyFocus(hasFocus);
            }
            super.onWindowFocusChanged(hasFocus);
        } catch (Exception exception) {
        }
    }

}
