/*
 * Immutable result of following a click URL's redirects: the URL reached and one of the three
 * codes below.
 */
package com.us.imp.webview;

/**
 * Where a click URL's redirects ended: the last URL reached, and why it stopped there.
 */
public class RedirectResolver {
    /** The redirects reached a URL that is not redirected further. */
    public static final int OK = 0;
    /** A request failed before the redirects ended. */
    public static final int NETWORK_ERROR = 1;
    /** More redirects than RedirectLoader follows. */
    public static final int TOO_MANY_REDIRECTS = 2;

    /**
     * Set even when errorCode is not OK, giving the last URL reached before the stop.
     */
    public final String url;
    public final int errorCode;

    public RedirectResolver(String url, int errorCode) {
        this.url = url;
        this.errorCode = errorCode;
    }
}
