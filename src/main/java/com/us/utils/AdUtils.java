/*
 * Gathers static helpers the ad code calls directly: null-safe string and array checks, and
 * parsing of an ad's extension JSON into a start and end time. It also reads device and locale
 * values from the system and builds intents that open an ad's target. Most helpers return false,
 * an empty string or a given default instead of throwing when input is missing or a system call
 * fails.
 */
package com.us.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.us.imp.internal.loader.AdInfo;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Helpers for ads: string checks, an ad's time range, device and locale values sent with
 * requests, and opening an ad's target.
 */
public final class AdUtils {
    private AdUtils() {
    }

    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return !TextUtils.isEmpty(s);
    }

    /**
     * A null array contains nothing, so the result is false.
     */
    public static boolean arrayContains(int[] array, int value) {
        if (array != null) {
            for (int item : array) {
                if (item == value) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An ad's extension is a JSON object that may carry its time range: "st" (start) and "et"
     * (end), in seconds since 1970. True when it carries neither.
     */
    public static boolean isExtensionEmpty(String extension) {
        JSONObject range = parseExtension(extension);
        // A missing, malformed or non-object extension counts as empty, like one without either
        // key.
        return range == null || (!range.has("st") && !range.has("et"));
    }

    /**
     * Whether now lies in the extension's time range. An extension without a range gives
     * allowEmpty. For a preload the start is not checked, since the ad may be shown later: only
     * an ended range is out. A missing start or end leaves that side open.
     */
    public static boolean isInTimeRange(String extension, boolean allowEmpty, boolean preload) {
        if (isExtensionEmpty(extension)) {
            return allowEmpty;
        }
        JSONObject range = parseExtension(extension);
        long now = System.currentTimeMillis() / 1000;
        // 0 stands for no start or no end. Example: st 100 and et 200 give true at 150, false at
        // 250, and at 50 false unless preload.
        long start = range.optLong("st", 0);
        long end = range.optLong("et", 0);
        if (end > 0 && now > end) {
            return false;
        }
        return preload || start <= now;
    }

    private static JSONObject parseExtension(String extension) {
        // Only text whose first non-blank character is "{" is parsed, which keeps plain strings
        // away from JSONObject.
        if (TextUtils.isEmpty(extension) || !extension.trim().startsWith("{")) {
            return null;
        }
        try {
            return new JSONObject(extension);
        } catch (Exception e) {
            // Malformed JSON is treated as no range rather than an error.
            return null;
        }
    }

    public static String getLanguage(Context context) {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry(Context context) {
        return Locale.getDefault().getCountry();
    }

    /**
     * A system property through android.os.SystemProperties, or def when it is unset or cannot be
     * read.
     */
    public static String getSystemProperty(String key, String def) {
        try {
            // SystemProperties is hidden from the SDK, so it is reached by reflection; any
            // failure, including a missing class or method, yields def.
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class).invoke(null, key, def);
            return TextUtils.isEmpty((String) value) ? def : (String) value;
        } catch (Throwable t) {
            return def;
        }
    }

    public static String getAppVersion(Context context) {
        try {
            // The versionName of this app's own package, or "" when it can't be read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** The first three digits of the network operator. */
    public static String getMcc(Context context) {
        String operator = getOperator(context);
        // Example: operator "12345" gives mcc "123" and mnc "45"; an operator shorter than three
        // digits gives "" for both.
        return operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    /** The digits of the network operator after the mcc. */
    public static String getMnc(Context context) {
        String operator = getOperator(context);
        // Needs at least four characters; exactly three gives an mcc but an empty mnc.
        return operator.length() > 3 ? operator.substring(3) : "";
    }

    /** The SIM's service provider name. */
    public static String getSpn(Context context) {
        try {
            String spn = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
            return spn == null ? "" : spn;
        } catch (Exception e) {
            return "";
        }
    }

    private static String getOperator(Context context) {
        try {
            // Both null and a failing telephony service give "", so callers can always take its
            // length.
            String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
            return operator == null ? "" : operator;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        if (context == null || TextUtils.isEmpty(pkg)) {
            return false;
        }
        try {
            // Throws NameNotFoundException when the package isn't installed, which is turned into
            // false.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isGooglePlayUrl(String url) {
        // Matches the market scheme, or a Play Store web link anywhere in the URL.
        return !TextUtils.isEmpty(url) && (url.startsWith("market://") || url.contains("play.google.com/store"));
    }

    /**
     * Opens the intent as a new task when the context is no activity. False when nothing can
     * open it.
     */
    public static boolean startActivity(Context context, Intent intent) {
        if (context == null || intent == null) {
            return false;
        }
        if (!(context instanceof android.app.Activity)) {
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, so
            // the caller's intent gets it added.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // Any failure, such as no activity able to handle the intent, becomes false.
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean openInBrowser(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens a store URL in the Play Store app when it is installed, else in whatever handles it.
     */
    public static boolean openStoreUrl(String url, Context context, AdInfo info) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The Play Store package is pinned only when it is installed, so the store app opens the
        // URL instead of a chooser.
        if (isAppInstalled(context, "com.android.vending")) {
            intent.setPackage("com.android.vending");
        }
        // If the pinned intent fails, a fresh intent without a package tries whatever else handles
        // the URL.
        return startActivity(context, intent) || openInBrowser(context, url);
    }

    /**
     * Opens the deep link in the app pkg, or starts that app when there is no deep link.
     */
    public static boolean openDeepLink(Context context, String pkg, String deepLink) {
        if (TextUtils.isEmpty(deepLink)) {
            // Null when pkg has no launcher activity, which gives false.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
            return launch != null && startActivity(context, launch);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        // Pinning the package keeps the link from opening in another app that also claims it.
        intent.setPackage(pkg);
        return startActivity(context, intent);
    }
}
