/*
 * Decodes a downloaded jpg or png file into a Bitmap and passes it to the wrapped callback as a
 * successful image. A null decode result, a thrown error or a failed download is reported as
 * onImageLoaded(false, null).
 */
package com.us.imp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.us.api.InternalAdError;

final class StaticImageCallback implements BaseAdController.AdParseListener {
    final AdLoader loader;
    final BaseAdController.AdParseListener callback;

    StaticImageCallback(AdLoader loader, BaseAdController.AdParseListener callback) {
        this.loader = loader;
        this.callback = callback;
    }

    @Override
    public void onComplete(String url, String filePath, boolean isCache) {
        Bitmap bitmap = null;
        try {
            // BitmapFactory.decodeFile returns null for a file it cannot decode, and anything
            // thrown is caught, so both cases end in failure.
            bitmap = BitmapFactory.decodeFile(filePath);
        } catch (Throwable t) {
        }
        if (bitmap != null) {
            callback.onImageLoaded(true, bitmap);
        } else {
            callback.onImageLoaded(false, null);
        }
    }

    @Override
    public void onFailed(String url, InternalAdError error) {
        callback.onImageLoaded(false, null);
    }
}
