/*
 * Resolves a click URL one HTTP request per hop on the shared pool. It then posts a
 * RedirectResolver, holding the last URL reached and a status, to the listener on the main thread.
 * start is the entry point. resolve is static and blocks, and start runs it only off the main
 * thread.
 */
package com.us.utils.internal;

import com.us.imp.BaseAdController;
import com.us.imp.webview.RedirectResolver;
import com.us.utils.MainThread;
import com.us.utils.TaskExecutor;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Follows a click URL's HTTP redirects in the background until they end or leave http(s) (a
 * market: link), then hands the result to the listener's onWebViewSet on the main thread.
 */
public class RedirectLoader {
    /**
     * The loop makes at most MAX_REDIRECTS + 1 requests, that is 11. If the last of them still
     * redirects, the result is TOO_MANY_REDIRECTS with the URL it pointed to.
     */
    static final int MAX_REDIRECTS = 10;

    private final String url;
    private final BaseAdController.AdListener2 listener;

    public RedirectLoader(String url, BaseAdController.AdListener2 listener) {
        this.url = url;
        this.listener = listener;
    }

    public void start() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final RedirectResolver result = resolve(url);
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a null listener the lookup still runs, and its result is dropped.
                        if (listener != null) {
                            listener.onWebViewSet(result);
                        }
                    }
                });
            }
        });
    }

    static RedirectResolver resolve(String start) {
        String current = start;
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            // A null or non-http(s) URL ends the chain as OK without a request, so a market:
            // target comes back unchanged.
            if (current == null || !(current.startsWith("http://") || current.startsWith("https://"))) {
                return new RedirectResolver(current, RedirectResolver.OK);
            }
            String next;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
                // Automatic redirects are off, so every Location header passes through this loop
                // and the chain can stop at a scheme that HttpURLConnection cannot open.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int code = connection.getResponseCode();
                // Only 3xx responses continue the chain. A 3xx without Location, or any other
                // code, ends at the current URL.
                next = code >= 300 && code < 400 ? connection.getHeaderField("Location") : null;
                connection.disconnect();
            } catch (Exception e) {
                return new RedirectResolver(current, RedirectResolver.NETWORK_ERROR);
            }
            if (next == null) {
                return new RedirectResolver(current, RedirectResolver.OK);
            }
            try {
                current = new URL(new URL(current), next).toString();
            } catch (Exception e) {
                // Not a URL that java.net knows, like market://details?id=...: the redirects end on it.
                current = next;
            }
        }
        return new RedirectResolver(current, RedirectResolver.TOO_MANY_REDIRECTS);
    }
}
