/*
 * Stand-in for the AppLovin SDK (the ad network is not part of this repository): a network with
 * an ad ready, served by the local stub server (stubs/stubserver).
 */
package com.applovin.sdk;

import java.net.HttpURLConnection;
import java.net.URL;

public class AppLovinPostbackService {

    /** Requests the URL in the background; the listener hears of it on that thread. */
    public void dispatchPostbackAsync(final String url, final AppLovinPostbackListener listener) {
        AppLovinSdk.BACKGROUND.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    code = connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    code = -1;
                }
                if (code >= 200 && code < 300) {
                    listener.onPostbackSuccess(url);
                } else {
                    listener.onPostbackFailure(url, code);
                }
            }
        });
    }
}
