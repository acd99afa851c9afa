/*
 * Turns a cache-loader result for a gif url into an image callback: the downloaded file is opened
 * as a FileInputStream and passed on as the image. A file that cannot be opened, or a failed
 * download, is reported as onImageLoaded(false, null).
 */
package com.us.imp;

import com.us.api.InternalAdError;

import java.io.FileInputStream;

final class GifImageCallback implements BaseAdController.AdParseListener {

    final AdLoader loader;
    final BaseAdController.AdParseListener callback;

    GifImageCallback(AdLoader loader, BaseAdController.AdParseListener callback) {
        this.loader = loader;
        this.callback = callback;
    }

    @Override
    public void onComplete(String url, String filePath, boolean isCache) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
        } catch (Throwable t) {
            /**
             * FileNotFoundException may be occur
             */
        }
        // Success is reported only when the stream opened; any exception leaves fis null.
        if (fis != null) {
            callback.onImageLoaded(true, fis);
        } else {
            callback.onImageLoaded(false, null);
        }
    }

    @Override
    public void onFailed(String url, InternalAdError error) {
        callback.onImageLoaded(false, null);
    }
}
