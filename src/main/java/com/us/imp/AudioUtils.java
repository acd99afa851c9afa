/*
 * Static VAST helper that classifies a tag as inline XML or as a URL.
 */
package com.us.imp;

import android.text.TextUtils;

/**
 * Helpers for VAST content.
 */
public final class AudioUtils {
    private AudioUtils() {
    }

    /** True when the tag is an inline VAST document rather than a URL to fetch it from. */
    public static boolean isXmlContent(String vastTag) {
        // Leading whitespace is trimmed first. Null or empty gives false.
        return !TextUtils.isEmpty(vastTag) && vastTag.trim().startsWith("<");
    }
}
