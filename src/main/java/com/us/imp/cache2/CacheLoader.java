/*
 * Downloads a URL's content into the disk cache, merging concurrent requests for one URL into a
 * single DownloadTask whose listeners all get the same result. load registers the task in a static
 * map keyed by URL and starts it. The task checks the cache, then either fails (cache-only) or
 * fetches through HttpUtils.getAsync, writes the stream to a temporary file and hands that file to
 * DiskCache.putFile. Either notify method drops the task from the map and then calls the listeners
 * on the UI thread. The map is guarded by synchronizing on itself, and the listener list is only
 * changed inside UI-thread runnables.
 */
package com.us.imp.cache2;

import android.content.Context;
import android.text.TextUtils;

import com.us.api.InternalAdError;
import com.us.imp.BaseAdController.AdListener2;
import com.us.imp.WindowUtils;
import com.us.imp.cache.DiskCache;
import com.us.utils.HttpUtils;
import com.us.utils.MainThread;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class CacheLoader {

    private static DiskCache cacheManager = new DiskCache();
    /**
     * In-flight downloads keyed by URL. An entry is added in load and removed by notifyFailed or
     * notifyComplete, so a later load for the same URL starts a fresh task.
     */
    private static HashMap<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();

    private CacheLoader() {
    }

    /**
     * An empty URL fails at once on the caller's thread without creating a task. A caller that
     * joins an existing task has its cacheOnly flag ignored, because the running task keeps its
     * own setting.
     */
    public static void load(Context context, String url, boolean cacheOnly, AdListener2 listener) {
        if (TextUtils.isEmpty(url)) {
            listener.onFailed(url, InternalAdError.NETWORK_URL_ERROR);
            return;
        }
        DownloadTask task = null;
        // Another download for this URL is running, so the listener is attached to it instead of
        // fetching twice.
        if (hasTask(url)) {
            task = getTask(url);
            if (task != null) {
                task.addListener(listener);
                return;
            }
            return;
        } else {
            task = new DownloadTask(url);
        }
        // The task is registered before start so that loads arriving during the download join it
        // rather than starting another.
        synchronized (tasks) {
            tasks.put(url, task);
        }
        task.setCacheOnly(cacheOnly);
        task.addListener(listener);
        task.start(context);

    }

    private static boolean hasTask(String url) {
        synchronized (tasks) {
            return tasks.containsKey(url);
        }
    }

    private static DownloadTask getTask(String url) {
        synchronized (tasks) {
            return tasks.get(url);
        }
    }

    /**
     * If DiskCache cannot be initialized, this returns without calling the listener.
     */
    public static void put(Context context, String url, File file, AdListener2 listener) {
        if (!DiskCache.initialize(context)) {
            return;
        }
        DiskCache.putFile(url, file, listener);

    }

    /**
     * Returns null when DiskCache cannot be initialized; otherwise returns whatever DiskCache
     * reports for the URL.
     */
    public static String getCachedPath(Context context, String url) {
        if (!DiskCache.initialize(context)) {
            return null;
        }
        return DiskCache.getFilePath(url);
    }

    final static class DownloadTask {

        private String url;
        private boolean cacheOnly;
        private File cacheFile = null;
        private ArrayList<AdListener2> listeners = new ArrayList<AdListener2>();

        public DownloadTask(String url) {
            this.url = url;
        }

        public final void setCacheOnly(boolean cacheOnly) {
            this.cacheOnly = cacheOnly;
        }

        /**
         * The add runs on the UI thread, the same thread that iterates the list in the notify
         * runnables. A null listener or one already present is ignored.
         */
        public final void addListener(final AdListener2 listener) {
            MainThread.runOnUiThread(new Runnable() {
                public final void run() {
                    if (listener != null && !listeners.contains(listener)) {
                        listeners.add(listener);
                    }
                }
            });
        }

        public final void clearListeners() {
            MainThread.runOnUiThread(new Runnable() {
                public final void run() {
                    if (listeners != null) {
                        listeners.clear();
                    }
                }
            });
        }

        /**
         * Checks run in order: cache initialization, then empty URL, then a cache hit (reported
         * with useCache true), then cache-only failure, and only then the network.
         */
        public final void start(Context context) {
            if (!DiskCache.initialize(context)) {
                notifyFailed(InternalAdError.LUR_INIT_ERROR);
                return;
            }
            if (TextUtils.isEmpty(url)) {
                notifyFailed(InternalAdError.NETWORK_URL_ERROR);
                return;
            }
            new StringBuilder("start: mDownloadUrl = ").append(url);
            if (DiskCache.contains(url)) {
                notifyComplete(DiskCache.getFilePath(url), true);
                return;
            }

            if (cacheOnly) {
                notifyFailed(InternalAdError.UNKNOWN_ERROR.withMessage("Only cache error"));
                return;
            }
            HttpUtils.getAsync(url, new AdListener2() {
                public final void onStreamReceived(int status, InputStream inputStream, String mimeType, int contentLength) {
                    if (status != HttpURLConnection.HTTP_OK) {
                        notifyFailed(InternalAdError.NETWORK_OTHER_ERROR);
                        return;
                    }
                    // files of 30 MB and more are not cached
                    if (contentLength >= 31457280) {
                        notifyFailed(InternalAdError.NETWORK_MAX_SIZE_ERROR);
                        return;
                    }
                    File tmpDir = DiskCache.getTmpDir();
                    // With a known length the temp directory needs twice the body size free. For
                    // example, a 10 MB body needs 20 MB available. An unknown length (-1) skips
                    // the space check.
                    if (contentLength != -1) {
                        if (tmpDir == null || WindowUtils.getAvailableBytes(tmpDir) < 2 * contentLength) {
                            notifyFailed(InternalAdError.NETWORK_DISK_SPACE_ERROR);
                            return;
                        }
                    }
                    FileOutputStream fileOutputStream = null;
                    BufferedOutputStream bufferedOutputStream = null;
                    try {
                        if (!tmpDir.isDirectory()) {
                            tmpDir.delete();
                        }
                        if (!tmpDir.exists()) {
                            tmpDir.mkdirs();
                        }
                        // The temp file is named after the current time in milliseconds.
                        String filePath = tmpDir.getAbsolutePath() + File.separator
                                + String.valueOf(System.currentTimeMillis());
                        cacheFile = new File(filePath);
                        fileOutputStream = new FileOutputStream(cacheFile);
                        bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                        WindowUtils.copy(inputStream, bufferedOutputStream);
                        // Status 1 from putFile means the file was stored, and the path is then
                        // read back from the cache under the same key. The temp file is deleted
                        // after the put whichever way it went.
                        DiskCache.putFile(url, cacheFile, new AdListener2() {
                            public final void onPut(String key, int status) {
                                if (status == 1) {
                                    String loadPath = DiskCache.getFilePath(key);
                                    notifyComplete(loadPath, false);
                                } else {
                                    notifyFailed(InternalAdError.LRU_PUT_ERROR);
                                }
                                cacheFile.delete();
                            }
                        });
                    } catch (Throwable t) {
                        // Any failure while creating or writing the temp file reports
                        // NETWORK_OTHER_ERROR with the exception message and deletes the partly
                        // written file.
                        notifyFailed(InternalAdError.NETWORK_OTHER_ERROR.withMessage(t.getMessage()));
                        if (cacheFile != null) {
                            cacheFile.delete();
                        }
                    } finally {
                        WindowUtils.closeQuietly(fileOutputStream);
                        WindowUtils.closeQuietly(bufferedOutputStream);
                    }
                }

                public final void onRequestFailed(int status, InternalAdError error) {
                    notifyFailed(error);
                }
            });
        }

        /**
         * The map entry is removed before the listeners are notified, so a load issued from a
         * listener callback starts a new task. After every listener has been called, the list is
         * cleared.
         */
        private void notifyFailed(final InternalAdError error) {
            synchronized (tasks) {
                tasks.remove(url);
            }
            Runnable runnable = new Runnable() {
                public final void run() {
                    for (AdListener2 listener : listeners) {
                        listener.onFailed(url, error);
                    }
                    clearListeners();
                }
            };

            MainThread.runOnUiThread(runnable);
        }

        /**
         * useCache is true for a cache hit found in start and false after a fresh download.
         */
        private void notifyComplete(final String path, final boolean useCache) {
            synchronized (tasks) {
                tasks.remove(url);
            }
            Runnable runnable = new Runnable() {
                public final void run() {
                    for (AdListener2 listener : listeners) {
                        listener.onComplete(url, path, useCache);
                    }
                    clearListeners();
                }
            };
            MainThread.runOnUiThread(runnable);
        }

    }
}
