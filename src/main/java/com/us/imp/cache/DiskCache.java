/*
 * Keeps a size-limited DiskLruCache in a "VAST_CACHE" directory, placed in the app's external
 * files directory when storage is mounted and in internal storage otherwise. initialize clears
 * leftover directories, opens the cache and sizes it from free space; until a cache is opened,
 * every operation falls back to "missing" or failure results. Reads, writes and removals run one
 * at a time on a single background thread and report through an AdListener2. Keys are passed
 * through WindowUtils.generateKey before reaching the cache, and putFile and putObject report 1
 * for success and 2 for failure.
 */
package com.us.imp.cache;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.us.api.UsSdk;
import com.us.imp.BaseAdController;
import com.us.imp.WindowUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Manage disk cache class
 */
public class DiskCache {

    private final static String TAG = "a";

    /**
     * With no core threads, at most one worker and an unbounded queue, tasks run strictly one
     * after another in submit order, and the idle worker exits after 60 ms.
     */
    private static Executor executor = new ThreadPoolExecutor(0, 1,
            60L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(),
            Executors.defaultThreadFactory());

    /**
     * Created lazily by getTmpDir and reused after that.
     */
    private static File tmpDir;

    /**
     * The cache directory chosen by initDir; getTmpDir creates its temp directory next to it.
     */
    private static File cacheFile;

    /**
     * Null until initDir passes its size check, and every public operation checks it first.
     */
    private static DiskLruCache lruCache;

    public static boolean initialized = false;

    public static boolean initialize(Context context) {

        if (initialized) {
            return true;
        }

        if (context == null) {
            return false;
        }

        try {

            // Old entries are deleted before the cache opens, including VAST_CACHE itself, so a
            // cache from an earlier run is not reused.
            if (lruCache == null) {

                // Clearing uses the SDK's stored context, while the directory is chosen from the
                // context argument.
                Context mContext = UsSdk.getContext();

                if (mContext != null) {

                    if (Environment.MEDIA_MOUNTED
                            .equals(Environment.getExternalStorageState())) {
                        File extFile = mContext
                                .getExternalFilesDir(null);
                        if (extFile != null) {
                            clearOldFiles(extFile.getAbsolutePath() + File.separator);
                        }
                    }

                    File internalFile = mContext.getFilesDir();
                    if (internalFile != null) {
                        clearOldFiles(internalFile.getAbsolutePath() + File.separator);
                    }

                }


                if (Environment.MEDIA_MOUNTED
                        .equals(Environment.getExternalStorageState())) {
                    // The internal directory is tried only when the external one fails, including
                    // when it has too little space.
                    return initDir(context
                            .getExternalFilesDir(null))
                            || initDir(context.getFilesDir());
                } else {
                    return initDir(context.getFilesDir());
                }
            }

        } catch (Exception e) {
            return false;
        }
        initialized = true;
        return true;
    }

    private static boolean initDir(File dir) {
        if (dir == null) {
            return false;
        }
        try {
            File lruCacheFile = new File(dir.getAbsolutePath() + File.separator + "VAST_CACHE");

            // A plain file with the cache's name would block the directory, so it is removed
            // first.
            if (lruCacheFile.isFile()) {
                if (!lruCacheFile.delete()) {
                    return false;
                }
            }
            // The local variable shadows the static field, which is set only after the size check
            // passes, so a rejected directory leaves the static field null.
            final DiskLruCache lruCache = DiskLruCache.open(lruCacheFile);
            long lruCachedSize = lruCache.size();
            long remainSize = WindowUtils.getAvailableBytes(lruCacheFile);

            new StringBuilder("Current disk:").append(lruCacheFile.getAbsolutePath());
            new StringBuilder("Already used size = ").append(lruCachedSize / 1024 / 1024).append("M");
            new StringBuilder("Remain free size = ").append(remainSize / 1024 / 1024).append("M");
            // We reserve a minimum of 100M of storage space
            long finalSize = lruCachedSize + remainSize - 104857600L;
            // I think 65M of storage space can be used to cache ads.
            if (finalSize < 68157440L) {
                // Example: 0 MiB used and 150 MiB free gives 50 MiB, which is below the 65 MiB
                // floor, so this directory is rejected.
                return false;
            }
            // up limit return max size
            long maxSize = Math.min(finalSize, 157286400L);
            new StringBuilder("Finally determined lruCache size = ").append(maxSize / 1024 / 1024).append("M");
            lruCache.setMaxSize(maxSize);
            cacheFile = lruCacheFile;
            DiskCache.lruCache = lruCache;
        } catch (Exception e) {
            new StringBuilder("Lru initialize error:").append(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Runs asynchronously, and failures are silently dropped.
     */
    public static void remove(final String key) {
        if (lruCache == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    lruCache.remove(WindowUtils.generateKey(key));
                } catch (IOException e) {
                }
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread, unlike get and the put methods. The snapshot is
     * always closed so it does not hold the entry open.
     */
    public static boolean contains(String key) {
        if (lruCache == null) {
            return false;
        }
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = lruCache.get(WindowUtils.generateKey(key));
            return snapshot != null;
        } catch (Exception e) {
            return false;
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
    }

    /**
     * Without a cache, the listener is called at once on the caller's thread. Otherwise it is
     * called on the background thread.
     */
    public static void get(@NonNull final String key, @NonNull final BaseAdController.AdListener2 cacheListener) {
        if (lruCache == null) {
            cacheListener.onGet(key, null);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                DiskLruCache.Snapshot snapshot = null;
                try {
                    snapshot = lruCache.get(WindowUtils.generateKey(key));
                    if (snapshot == null) {
                        cacheListener.onGet(key, null);
                        return;
                    }
                    is = snapshot.getInputStream();
                    // The stream is closed as soon as onGet returns, so the listener must read it
                    // inside the callback.
                    cacheListener.onGet(key, is);
                } catch (Exception e) {
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                    if (snapshot != null) {
                        snapshot.close();
                    }
                }
            }
        });
    }

    /**
     * Copies the file's bytes into the entry for the key. Invalid arguments report failure
     * synchronously, before anything is queued.
     */
    public static void putFile(final String key, final File file, final BaseAdController.AdListener2 cacheListener) {
        if (lruCache == null || TextUtils.isEmpty(key) || file == null) {
            notifyResult(cacheListener, key, 2);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked on the worker thread, so the file may change between submission and this
                // check.
                if (!file.exists() || file.isDirectory()) {
                    notifyResult(cacheListener, key, 2);
                    return;
                }
                InputStream fs = null;
                OutputStream os = null;
                DiskLruCache.Editor editor = null;
                try {
                    editor = lruCache.edit(WindowUtils.generateKey(key));
                    if (editor == null) {
                        notifyResult(cacheListener, key, 2);
                        return;
                    }
                    fs = new FileInputStream(file);
                    os = editor.newOutputStream();
                    // Write normal here
                    WindowUtils.copy(fs, os);
                    // Flushed before commit. Any exception, including one from copy, aborts the
                    // editor so no partial entry is kept.
                    lruCache.flush();
                    editor.commit();
                    notifyResult(cacheListener, key, 1);
                } catch (Exception e) {
                    if (editor != null) {
                        try {
                            editor.abort();
                        } catch (IOException ignored) {
                        }
                    }
                    notifyResult(cacheListener, key, 2);
                } finally {
                    WindowUtils.closeQuietly(fs);
                    WindowUtils.closeQuietly(os);
                }
            }
        });
    }

    /**
     * Stores the object in Java serialized form under the key. Null or empty arguments report 2
     * without queuing a task.
     */
    public static void putObject(final String key, final Serializable object, final BaseAdController.AdListener2 cacheListener) {
        if (lruCache == null || TextUtils.isEmpty(key) || object == null) {
            notifyResult(cacheListener, key, 2);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                DiskLruCache.Editor editor = null;
                OutputStream os = null;
                try {
                    editor = lruCache.edit(WindowUtils.generateKey(key));
                    if (editor == null) {
                        notifyResult(cacheListener, key, 2);
                        return;
                    }
                    os = editor.newOutputStream();
                    // writeObject closes os itself, so the close in finally repeats it. A failed
                    // write aborts the entry.
                    if (!writeObject(object, os)) {
                        throw new IOException("write object failed");
                    }
                    lruCache.flush();
                    editor.commit();
                    notifyResult(cacheListener, key, 1);
                } catch (Exception e) {
                    if (editor != null) {
                        try {
                            editor.abort();
                        } catch (IOException ignored) {
                        }
                    }
                    notifyResult(cacheListener, key, 2);
                } finally {
                    WindowUtils.closeQuietly(os);
                }
            }
        });
    }

    /**
     * Computes a path without checking that the entry exists. The ".0" suffix names the first
     * value file of the entry in the cache directory.
     */
    public static String getFilePath(String key) {
        if (lruCache == null) {
            return null;
        }
        return lruCache.getDirectory() + File.separator + WindowUtils.generateKey(key) + ".0";
    }

    /**
     * Returns null when no cache directory has been chosen, or when a blocking file can't be
     * deleted or the directory can't be created.
     */
    public static File getTmpDir() {
        if (tmpDir != null) {
            return tmpDir;
        }
        if (cacheFile == null) {
            return null;
        }
        String tmpDirPath = cacheFile.getParentFile().getAbsolutePath() + File.separator + "VIDEO_DOWNLOAD_TMP";
        File tmpFile = new File(tmpDirPath);
        if (tmpFile.isFile()) {
            if (!tmpFile.delete()) {
                return null;
            }
        }
        // The directory is cached only on success, so a failure is retried on the next call.
        if (tmpFile.exists() || tmpFile.mkdirs()) {
            tmpDir = tmpFile;
            return tmpDir;
        }
        return null;
    }

    /**
     * Always closes both the wrapper and dest. Close failures are ignored and still return true,
     * and only a serialization failure returns false.
     */
    public static boolean writeObject(Object src, OutputStream dest) {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(dest);
            oos.writeObject(src);
            oos.flush();
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
                if (dest != null) {
                    dest.close();
                }
            } catch (Exception e) {

            }
        }
        return true;
    }

    /**
     * A null listener is allowed and simply gets no result.
     */
    private static void notifyResult(BaseAdController.AdListener2 cacheListener, String url, int result) {
        if (cacheListener != null) {
            cacheListener.onPut(url, result);
        }
    }

    /**
     * basePath must end with a separator, because names are appended to it directly.
     */
    private static void clearOldFiles(String basePath) {
        /*
         * Clean up old files
         */
        WindowUtils.delete(new File(basePath + "VAST_CACHE"));
        WindowUtils.delete(new File(basePath + "VIDEO_DOWNLOAD_TMP"));
        WindowUtils.delete(new File(basePath + "VastVideo"));
        WindowUtils.delete(new File(basePath + "BRAND_SPLASH_CACHE"));
        WindowUtils.delete(new File(basePath + "BRAND_SPLASH_CACHE_TMP"));
    }
}
