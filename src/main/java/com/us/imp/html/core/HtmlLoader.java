/*
 * Holds only the AdViewCallbacks type; the private constructor keeps it from being instantiated.
 */
package com.us.imp.html.core;

/**
 * Loader of HTML ads into web views. AdListener2.loadWebView takes its callbacks.
 */
public final class HtmlLoader {

    private HtmlLoader() {
    }

    /**
     * Callbacks of a web view that loads an HTML ad.
     */
    public interface AdViewCallbacks {
    }
}
