/*
 * Setters configure a load, then load() checks the network, builds a Task from the current
 * settings and runs it on TaskExecutor. The task records any error code through onLoadError. In
 * onPostExecute it hands that code and the response to notifyResult, which posts to the main
 * thread and calls the listener there. A code of 0 means success.
 */
package com.us.imp.internal;

import com.us.api.UsSdk;
import com.us.imp.BaseAdController;
import com.us.imp.internal.loader.AdLoadTask;
import com.us.imp.internal.loader.MarketResponse;
import com.us.utils.HttpUtils;
import com.us.utils.MainThread;
import com.us.utils.NetworkUtils;
import com.us.utils.TaskExecutor;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the first page of ads for a placement through an AdLoadTask (memory cache, ad cache or
 * the ad server, as the load mode says) and hands the result to the listener on the main thread:
 * onAdLoaded with the ads, or onFailed with the error code (115 without a network, else the
 * task's code).
 */
public class AdLoader {
    /** The error when the device has no network. */
    public static final int ERROR_NO_NETWORK = 115;
    private final String posId;
    private BaseAdController.AdListener2 listener;
    /**
     * The number of ads asked for per load, unless setRequestAdNum changes it.
     */
    private int adNum = 10;
    private int loadMode = 1;
    private boolean preload;
    private int vext;
    /**
     * Zero leaves the task's own transport in place.
     */
    private int timeoutSeconds;
    /**
     * Collects mt_type, gif and the caller's extras; a later put with the same key overwrites an
     * earlier one.
     */
    private final Map<String, String> extraParams = new HashMap<String, String>();

    public AdLoader(String posId) {
        this.posId = posId;
    }

    public void setListener(BaseAdController.AdListener2 listener) {
        this.listener = listener;
    }

    public void setRequestAdNum(int adNum) {
        this.adNum = adNum;
    }

    /**
     * AdLoadTask's load type: 1 (the default) the ad server once the cache has expired, 2 always
     * the ad server, 3 only the caches.
     */
    public void setLoadMode(int loadMode) {
        this.loadMode = loadMode;
    }

    /** Asks the ad server for ads of this mt type only (8: app ads opened in the Play Store). */
    public void setMtType(int mtType) {
        extraParams.put("mt_type", String.valueOf(mtType));
    }

    public void setPreload(boolean preload) {
        this.preload = preload;
    }

    public void setVext(int vext) {
        this.vext = vext;
    }

    /** Seconds the TLS handshake with the ad server may take; 0 keeps the default. */
    public void setRequestTimeout(int seconds) {
        this.timeoutSeconds = seconds;
    }

    /** Asks the ad server for GIF ads too. */
    public void setSupportGif() {
        extraParams.put("gif", "1");
    }

    public void setExtraParams(Map<String, String> params) {
        if (params != null) {
            extraParams.putAll(params);
        }
    }

    public void load() {
        if (!NetworkUtils.isNetworkAvailable(UsSdk.getContext())) {
            // The no-network failure is still posted, so the listener hears back on the main
            // thread either way.
            notifyResult(ERROR_NO_NETWORK, null);
            return;
        }
        Task task = new Task();
        task.setVext(vext);
        if (timeoutSeconds > 0) {
            // Seconds become milliseconds for the socket factory; for example, 5 gives 5000.
            task.setTransport(HttpUtils.TlsSocketFactory.create(timeoutSeconds * 1000), true);
        }
        TaskExecutor.executeTask(task);
    }

    private void notifyResult(final int errorCode, final MarketResponse result) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs, so clearing it before then drops the
                // result.
                if (listener == null) {
                    return;
                }
                if (errorCode != 0) {
                    listener.onFailed(new AdStatusReporter(errorCode, null));
                } else {
                    // Success wraps the response's ads; a null list becomes empty in
                    // AdStatusReporter.
                    listener.onAdLoaded(new AdStatusReporter(0, result.getAds()));
                }
            }
        });
    }

    /** The task of one load; its error arrives on the background thread, its result after. */
    private final class Task extends AdLoadTask {
        /**
         * Volatile, so the value onLoadError writes is seen when onPostExecute reads it. It stays
         * 0 when no error came, which notifyResult treats as success.
         */
        private volatile int errorCode;

        Task() {
            // Copies extraParams, so setters called after load() don't change this request; adNum,
            // preload and loadMode are taken as they are now.
            super(0, adNum, posId, preload, loadMode, new HashMap<String, String>(extraParams));
        }

        @Override
        public void onLoadError(int error) {
            errorCode = error;
        }

        @Override
        protected void onPostExecute(Object result) {
            notifyResult(errorCode, (MarketResponse) result);
        }
    }
}
