/*
 * Defines the abstract ad loader and AdRequest2, which picks and runs a loader for an HTML or VAST
 * response and relays the outcome to a listener. The constructor creates the loader by class name
 * through LoaderFactory and puts the markup and position id into a parameter map. loadAd then
 * hands the request and that map to the loader. Loaders and their views report back through the
 * notify methods, each of which does nothing when the listener is null.
 */
package com.us.imp.html;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.us.imp.BaseAdController;

import java.util.HashMap;
import java.util.Map;

public abstract class AdLoader {

    /**
     * Implementations read the markup and position id from serverExtras under the keys set by
     * AdRequest2, and report results through adRequest.
     */
    public abstract void load(Context mContext, AdRequest2 adRequest, Map<String, String> serverExtras);

    public static final class AdRequest2 {

        private String html;
        private Context mContext;
        private Map<String, String> params;
        private BaseAdController.AdListener2 listener;
        private AdLoader loader;
        private String posId;


        public AdRequest2(Context ctx, BaseAdController.AdListener2 listener, String html, boolean isVast, String posId) {
            this.mContext = ctx;
            this.listener = listener;
            this.html = html;
            this.posId = posId;
            String loaderName = HtmlBannerLoader.class.getName();
            if (isVast) {
                loaderName = com.us.imp.html.vast.VastLoader.class.getName();
            }
            // If the loader cannot be created, error 124 is reported at once and params stays
            // null. A later loadAd reports 124 again because loader is null.
            try {
                this.loader = LoaderFactory.createLoader(loaderName);
                params = new HashMap<>();
                params.put("Html-Response-Body", this.html);
                params.put("posid", this.posId);
            } catch (Exception e) {
                reportError(124);
            }
        }

        public final void loadAd() {
            if (loader != null) {
                loader.load(mContext, this, params);
            } else {
                reportError(124);
            }
        }

        public final void notifyError(int errorCode) {
            reportError(errorCode);
        }

        /**
         * Errors go out through onHtmlError. With a null listener they are dropped.
         */
        private void reportError(int errorCode) {
        	if(listener!=null)
        		listener.onHtmlError(errorCode);
        }

        public final void notifyView(View v) {
            if (listener != null) {
                listener.onViewAttached(v);
            }
        }

        /**
         * A click is delivered as onHtmlClick.
         */
        public final void notifyClick() {
        	if(listener!=null)
        		listener.onHtmlClick();
        }

        public final void notifyDeepLink(Uri deepLink) {
            // A null deep link is dropped silently instead of reaching onUriOpen.
            if (listener != null && deepLink != null) {
                listener.onUriOpen(deepLink);
            }
        }
    }
}
