/*
 * Runnable posted to the main thread that hands a loaded image to the AdLoader's listener, read
 * when it runs.
 */
package com.us.imp;

/* package. */ final class ImageLoadNotifier implements Runnable {

    final Object image;
    final AdLoader loader;

    /* package. */ ImageLoadNotifier(AdLoader loader, Object image) {
        this.loader = loader;
        this.image = image;
    }

    @Override
    public final void run() {
        if (loader.listener != null) {
            loader.listener.onImageLoadSuccess(image);
        }
    }
}
