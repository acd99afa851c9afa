/*
 * Supplies device identifiers, location and consent flags as strings for outgoing request
 * parameters. Each identifier and location getter asks AdConfigStore whether personalization is
 * enabled (defaulting to true) and returns an empty string when it is not; getPersonalized reports
 * the same check as "1" or "0". The Android ID is read once from system settings under a lock and
 * cached in a static field. Location lives in static fields that only setLocation writes.
 */
package com.us.imp.internal.loader;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.us.api.UsSdk;
import com.us.utils.internal.adid.AdIdProvider;

public final class DeviceInfo {
    private static final Object androidIdLock = new Object();
    private static String longitude;
    /**
     * Starts empty, so the first readAndroidIdFromSettings call queries settings; an empty or
     * failed read leaves it empty and a later call tries again.
     */
    private static String androidId = "";
    /**
     * Stays null until setLocation runs, so getLatitude and getLongitude can return null while
     * personalization is on.
     */
    private static String latitude = null;

    public static String getAndroidId() {
        if (AdConfigStore.isPersonalizationEnabled(true)) {
            return readAndroidIdFromSettings();
        }
        return "";
    }

    public static String getGaid() {
        if (AdConfigStore.isPersonalizationEnabled(true)) {
            return AdIdProvider.getInstance().getAdvertisingId();
        }
        return "";
    }

    public static void setLocation(String longitude, String latitude) {
        DeviceInfo.latitude = latitude;
        DeviceInfo.longitude = longitude;
    }

    public static String getLatitude() {
        if (AdConfigStore.isPersonalizationEnabled(true)) {
            return latitude;
        }
        return "";
    }

    public static String getLongitude() {
        if (AdConfigStore.isPersonalizationEnabled(true)) {
            return longitude;
        }
        return "";
    }

    public static String getPersonalized() {
        if (AdConfigStore.isPersonalizationEnabled(true)) {
            return "1";
        }
        return "0";
    }

    /**
     * The EU flag defaults to false, so "0" is sent unless AdConfigStore says otherwise.
     */
    public static String getEu() {
        return AdConfigStore.isEuUser(false) ? "1" : "0";
    }

    /**
     * Not gated by personalization, unlike getAndroidId. The empty check is repeated inside the
     * lock so that threads racing past the outer check do only one settings read.
     */
    public static String readAndroidIdFromSettings() {
        Context context = UsSdk.getContext();
        if (TextUtils.isEmpty(androidId)) {
            synchronized (androidIdLock) {
                if (TextUtils.isEmpty(androidId)) {
                    try {
                        // Exceptions from the lookup are swallowed, leaving the cached value as it
                        // was.
                        String id = Settings.System.getString(context.getContentResolver(), "android_id");
                        if (!TextUtils.isEmpty(id)) {
                            androidId = id;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return androidId;
    }
}
