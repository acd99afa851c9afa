/*
 * Makes sure a video URL is in the DiskCache and tells an AdParseListener the outcome on the main
 * thread. run answers from the cache when a non-empty cached file exists, and otherwise downloads,
 * but only on Wi-Fi. The static pendingCallbacks map joins tasks for the same URL. The first task
 * registers and starts the download, and later ones only add their listener. When the download or
 * cache insert finishes, every waiting listener is notified and the entry is removed, so a later
 * task can download again.
 */
package com.us.imp;

import android.text.TextUtils;

import com.us.api.InternalAdError;
import com.us.api.UsSdk;
import com.us.imp.AdCallbacks.AdParseListener;
import com.us.imp.cache.DiskCache;
import com.us.utils.HttpUtils;
import com.us.utils.MainThread;
import com.us.utils.NetworkUtils;
import com.us.utils.TaskExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * We use an VideoDownloadTask to download the video, once its downloaded,we'll put it into cache
 * for reuse.
 */
public final class VideoDownloadTask implements Runnable {
    static String TAG = "VideoDownLoadTask";
    String url;
    /**
     * Listeners waiting on an in-flight download, keyed by URL. An entry exists from the start of
     * a download until its outcome is handed out.
     */
    static HashMap<String, ArrayList<AdParseListener>> pendingCallbacks =
            new HashMap<String, ArrayList<AdParseListener>>();
    private AdParseListener callback;

    public VideoDownloadTask(String url, AdParseListener callback) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    public final void run() {
        if (TextUtils.isEmpty(url)) {
            notifyFailed(callback, InternalAdError.NETWORK_URL_ERROR, 0);
            return;
        }
        // A cached entry of size 0, or one whose size cannot be read, is treated as missing and
        // downloaded again.
        if (DiskCache.contains(url)) {
            try {
                long size = AudioUtils.getFileSize(DiskCache.getFilePath(url));
                if (size != 0) {
                    // existed is true here and false after a fresh download, so listeners can tell
                    // the two cases apart.
                    notifyComplete(callback, url, true, size);
                    return;
                }
            } catch (Exception e) { // NOPMD
            }
        }
        // The Wi-Fi check applies only to downloads; a cached file is served on any network.
        if (!NetworkUtils.isWifiConnected(UsSdk.getContext())) {
            notifyFailed(callback, InternalAdError.NOT_WIFI_ERROR, 0);
            return;
        }
        // a download of the same url already running only gets another callback
        if (!isPending(url)) {
            addCallback(url, callback);
            HttpUtils.downloadAsync(url, DiskCache.getTmpDir(), new AdParseListener() {
                @Override
                public final void onDownloaded(final File file) {
                    DiskCache.putFile(url, file, new AdParseListener() {
                        @Override
                        public final void onPut(String key, int statusCode) {
                            // Read before the temp file is deleted below; this is the size passed
                            // to listeners on both success and failure.
                            final long fileLength = file.length();
                            final String finalUrl = url;
                            // Status 1 is taken as a successful cache insert. Any other value
                            // fails every waiting listener with LRU_PUT_ERROR.
                            if (statusCode == 1) {
                                TaskExecutor.execute(new Runnable() {
                                    @Override
                                    public final void run() {
                                        ArrayList<AdParseListener> callbacks = null;
                                        if (!TextUtils.isEmpty(url) && isPending(url)) {
                                            // Removing the entry ends the pending state, so a task
                                            // started after this point downloads afresh instead of
                                            // waiting.
                                            callbacks = pendingCallbacks.remove(url);
                                        }
                                        if (callbacks != null && callbacks.size() > 0) {
                                            for (AdParseListener cb : callbacks) {
                                                notifyComplete(cb, finalUrl, false, fileLength);
                                            }
                                        }
                                    }
                                });
                            } else {
                                TaskExecutor.execute(new Runnable() {
                                    @Override
                                    public final void run() {
                                        new StringBuilder("Video download failed: ")
                                                .append(
                                                        InternalAdError.LRU_PUT_ERROR
                                                                .getErrorMessage());
                                        ArrayList<AdParseListener> callbacks = null;
                                        if (!TextUtils.isEmpty(url)
                                                && isPending(url)) {
                                            callbacks = pendingCallbacks
                                                    .remove(url);
                                        }
                                        if (callbacks != null && callbacks.size() > 0) {
                                            for (AdParseListener cb : callbacks) {
                                                notifyFailed(cb, InternalAdError.LRU_PUT_ERROR,
                                                        fileLength);
                                            }
                                        }
                                    }
                                });
                            }
                            // The temp download is deleted once the put result is known, whether
                            // or not the insert succeeded.
                            file.delete();
                        }
                    });
                }

                @Override
                public final void onDownloadFailed(final InternalAdError error) {
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public final void run() {
                            new StringBuilder("Video download failed: ")
                                    .append(error.getErrorMessage());
                            ArrayList<AdParseListener> callbacks = null;
                            if (!TextUtils.isEmpty(url)
                                    && isPending(url)) {
                                callbacks = pendingCallbacks
                                        .remove(url);
                            }
                            if (callbacks != null && callbacks.size() > 0) {
                                for (AdParseListener cb : callbacks) {
                                    // Size is 0 because nothing was downloaded.
                                    notifyFailed(cb, error, 0);
                                }
                            }
                        }
                    });
                }
            });
        } else {
            addCallback(url, callback);
        }
    }

    /**
     * Posts the result to the main thread. A null listener is skipped, as in notifyFailed.
     */
    final void notifyComplete(final AdParseListener listener, final String url, final boolean existed,
            final long size) {
        if (listener != null) {
            MainThread.post(new Runnable() {
                @Override
                public final void run() {
                    listener.onComplete(url, existed, size);
                }
            });
        }
    }

    final void notifyFailed(final AdParseListener listener, final InternalAdError error, final long size) {
        if (listener != null) {
            MainThread.post(new Runnable() {
                @Override
                public final void run() {
                    listener.onFailed(error, size);
                }
            });
        }
    }

    /**
     * Creates the URL's list on first use; the same listener is added twice if two tasks register
     * it.
     */
    private static void addCallback(String url, AdParseListener callback) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ArrayList<AdParseListener> callbacks;
        if (pendingCallbacks.containsKey(url)) {
            callbacks = pendingCallbacks.get(url);
        } else {
            callbacks = new ArrayList<AdParseListener>();
            pendingCallbacks.put(url, callbacks);
        }
        callbacks.add(callback);
    }

    private static boolean isPending(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return pendingCallbacks.containsKey(url);
    }
}
