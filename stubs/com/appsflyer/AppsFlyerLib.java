/*
 * Stand-in for the AppsFlyer SDK (the attribution service is not part of this repository). init
 * keeps the listener; startTracking reports the conversion data of an organic install.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerConversionListener listener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        // This stub ignores the dev key and context, while AppsFlyer needs the dev key to identify
        // the app.
        this.listener = listener;
    }

    public void startTracking(Application application) {
        if (listener == null) {
            return;
        }
        // This stub always reports an organic install, at once, on the caller's thread; AppsFlyer
        // fetches the data from its servers and reports it later.
        Map<String, String> data = new LinkedHashMap<>();
        data.put("af_status", "Organic");
        data.put("af_message", "organic install");
        listener.onInstallConversionDataLoaded(data);
    }
}
