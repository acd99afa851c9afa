/*
 * Loads an HTML banner. It creates an HtmlWebView and ties it to the request so page events reach
 * the listener, reports a load event with the position id, then loads the markup under a fixed
 * base URL.
 */
package com.us.imp.html;

import android.content.Context;

import com.us.api.Const;
import com.us.imp.WindowUtils;

import java.util.HashMap;
import java.util.Map;

public class HtmlBannerLoader extends AdLoader {

    private HtmlWebView htmlView;

    @Override
    public final void load(Context mContext, AdRequest2 adRequest, Map<String, String> serverExtras) {
       String html = serverExtras.get("Html-Response-Body");
        String posId = serverExtras.get("posid");
        htmlView = new HtmlWebView(mContext);
        htmlView.attachRequest(adRequest);
        HashMap<String, String> params = new HashMap<>();
        WindowUtils.reportEvent(Const.Event.HtmlBanner_loadBanner, null, posId, 0, 0L, params);
        htmlView.loadDataWithBaseURL("http://127.0.0.1/", html, "text/html", "utf-8", null);
    }
}
