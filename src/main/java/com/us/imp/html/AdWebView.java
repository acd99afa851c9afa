/*
 * WebView base for HTML ads. It hides the scrollbars, turns off zoom, enables JavaScript, makes
 * the background transparent and attaches a TouchHelper. A clicked flag is set through the
 * onVideoResume listener callback; HtmlWebViewClient reads it to decide whether a navigation
 * counts as a click, then clears it.
 */
package com.us.imp.html;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.us.imp.BaseAdController;
import com.us.imp.webview.BaseWebView;

public class AdWebView extends BaseWebView implements BaseAdController.AdListener2 {
	
	private boolean clicked;
    
    final TouchHelper touchHelper;
    
    @SuppressWarnings("ResourceType")
	public AdWebView(Context context) {
		super(context);
		
		setHorizontalScrollBarEnabled(false);
        setHorizontalScrollbarOverlay(false);
        setVerticalScrollBarEnabled(false);
        setVerticalScrollbarOverlay(false);

        getSettings().setSupportZoom(false);
        getSettings().setJavaScriptEnabled(true);

        touchHelper = new TouchHelper(context, this);
        touchHelper.attachView(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setIcsFeaturesEnabled(true);
        }
        
        setBackgroundColor(Color.TRANSPARENT);

	}
	
	@Override
	public void loadUrl(String url)
	{
		// Only javascript: URLs are loaded, and null or any other URL is ignored, so page content
		// must arrive through other calls such as loadDataWithBaseURL.
		if(url==null)
			return;
		
		if (url.startsWith("javascript:")) {
			super.loadUrl(url);
		}
	}
	
	/**
	 * Reached through the AdListener2 interface; here it only marks the view as clicked.
	 */
	@Override
	public final void onVideoResume() {
        this.clicked = true;
    }


    public final void clearClicked() {
        this.clicked = false;
    }

    public final boolean wasClicked() {
        return this.clicked;
    }
	
}
