/*
 * Groups stateless helpers used by the ad screens and caches: window and screen checks, stream
 * volume, file and stream handling, video metadata and frames, Base64 decoding, cache-key hashing
 * and event reporting. Every static method stands alone, with no shared state and no call order.
 * Most catch their own failures and return null, 0 or "" rather than throw. An instance is used
 * only as a load listener that puts a finished image file into one ImageView.
 */
package com.us.imp;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.us.api.Const;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdInfo;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers of the ad screens and caches: window and screen state, volume, files and streams,
 * video files (size, length, a frame), bitmaps, cache keys, and event reports.
 */
public final class WindowUtils implements BaseAdController.AdListener2 {
    /** The view a CacheLoader listener made with WindowUtils(ImageView) shows the loaded image in. */
    private ImageView imageView;

    public WindowUtils(ImageView imageView) {
        this.imageView = imageView;
    }

    /** A loaded image file replaces what the view shows; one that does not decode leaves it. */
    @Override
    public void onComplete(String url, String path, boolean fromMemory) {
        // decodeFile gives null for a missing or undecodable file, and the check below then leaves
        // the view unchanged.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null && imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /** Hides the status bar and keeps the screen on. */
    public static void setFullScreen(Window window) {
        // Both flags are OR-ed into one addFlags call, so other flags already on the window stay
        // set.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** A large or larger screen. */
    public static boolean isTablet(Context context) {
        // The mask isolates the size bits. Size constants rise from small to xlarge, so >= LARGE
        // also matches xlarge.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isScreenOn(Context context) {
        // A null context, or no power service, gives false instead of throwing.
        PowerManager pm = context == null ? null : (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isScreenOn();
    }

    /**
     * True when the view is shown on screen with at least minHeightPercent percent of its height
     * visible.
     */
    public static boolean isAdViewVisible(Context context, View view, int minHeightPercent) {
        // Any failed precondition, including a screen that is off, returns false before anything
        // is measured.
        if (view == null || !view.isShown() || view.getHeight() <= 0 || !isScreenOn(context)) {
            return false;
        }
        Rect rect = new Rect();
        // Cross-multiplying in long keeps the math exact and free of overflow. Example: height 400
        // with 250 visible at 50 percent gives 25000 >= 20000, so true.
        return view.getGlobalVisibleRect(rect) && rect.height() * 100L >= (long) minHeightPercent * view.getHeight();
    }

    /** The music stream's volume. */
    public static float getCurrentVolume(Context context) {
        // The integer stream index comes back as a float, so dividing by getMaxVolume gives a
        // fractional ratio.
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static float getMaxVolume(Context context) {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /** Throws a NullPointerException with the message when the object is null. */
    public static void checkNotNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Only IOException is swallowed. Other exceptions from close still propagate.
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        // The loop stops when read returns 0 or -1. Example: a 20000-byte stream read in full
        // chunks copies 8192, 8192 and 3616 bytes and returns 20000.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }

    /** Deletes a file, or a folder with all it holds. */
    public static boolean delete(File file) {
        // listFiles returns null for a plain file, so files skip the loop. Children go first
        // because a folder can be deleted only once it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // A file that was already gone also counts as success.
        return file.delete() || !file.exists();
    }

    public static boolean fileExists(String path) {
        // Needs an existing regular file. Folders, and null or empty paths, give false.
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    /** Bytes free for this app on the disk that holds the file. */
    public static long getAvailableBytes(File file) {
        return file == null ? 0 : file.getUsableSpace();
    }

    /** The MD5 of the key in hex, a name the disk cache accepts for any key. */
    public static String generateKey(String key) {
        try {
            // String.valueOf turns a null key into the text "null", so null and "null" map to the
            // same name. Each digest byte becomes two hex digits.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(key).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the decimal hashCode is used instead, and it may
            // start with a minus sign.
            return String.valueOf(String.valueOf(key).hashCode());
        }
    }

    /** The settings key that keeps the save time of a cache entry. */
    public static String toKey(String key) {
        return "cache_time_" + generateKey(key);
    }

    /** The object a stream holds, or null. */
    public static Object readObject(InputStream in) {
        try {
            // Any failure, including an unknown class or a corrupt stream, gives null. The stream
            // is left open for the caller.
            return new ObjectInputStream(in).readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /** An ad's VAST tag: its Base64 html field decoded, the VAST XML or its URL. */
    public static String getVastTag(String html) {
        // Invalid Base64 throws IllegalArgumentException to the caller. The bytes become text with
        // the platform's default charset.
        return new String(Base64.decode(html, Base64.DEFAULT));
    }

    /** The lower-case extension of a URL's path, e.g. "gif", or "". */
    public static String getMediaType(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // getPath drops the query and fragment, so "v/a.MP4?x=1" gives "mp4". A path with no dot
        // gives "".
        String path = android.net.Uri.parse(url).getPath();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static String videoInfo(String path, int what) {
        // Any failure, such as a missing or unreadable file, gives null, and release runs in every
        // case.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.extractMetadata(what);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    private static int parseInt(String value) {
        try {
            // Null or non-numeric text gives 0, so callers see 0 for unknown metadata.
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getVideoWidth(String path) {
        return parseInt(videoInfo(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
    }

    public static int getVideoHeight(String path) {
        return parseInt(videoInfo(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
    }

    /** The video's length in whole seconds, 0 when unknown. */
    public static int getVideoSeconds(String path) {
        // Integer division drops the remainder. Example: 15900 ms gives 15.
        return parseInt(videoInfo(path, MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
    }

    /** The video file's first frame, or null. */
    public static Bitmap createVideoThumbnail(String path) {
        if (!fileExists(path)) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // Time is in microseconds. The one-argument form returns a sync frame near that time.
            return retriever.getFrameAtTime(0);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    /** A Base64 image, e.g. a cover sent with a screen's extras, or null. */
    public static Bitmap decodeBitmapString(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // Invalid Base64 throws and is caught as null. Valid Base64 that is not an image also
            // gives null, from decodeByteArray.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends an ad event to the report server, as AdStatusReporter.report does, with the event's
     * name, its result code and time in ms added to the parameters.
     */
    public static void reportEvent(Const.Event event, AdInfo ad, String posid, int code, long time, Map<String, String> params) {
        // The caller's map is copied, so it stays unchanged. code and time overwrite any entries
        // with the same names.
        Map<String, String> extra = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
        extra.put("code", String.valueOf(code));
        extra.put("time", String.valueOf(time));
        AdStatusReporter.report(event.name(), ad, posid, null, extra);
    }
}
