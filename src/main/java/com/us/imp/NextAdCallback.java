/*
 * Fetches preloaded ads' images one at a time. Each instance handles one image result, then takes
 * the next ad from the shared remaining list and starts its load with a new NextAdCallback. The
 * first successful non-null image of the load is announced through ImageLoadNotifier, and when the
 * list empties, the chain clears loader.loading.
 */
package com.us.imp;

import com.us.api.Const;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.AdUtils;
import com.us.utils.MainThread;

import java.util.List;

final class NextAdCallback implements BaseAdController.AdParseListener {

    final String url;
    final long startTime;
    /**
     * The same list object runs through the whole chain. Each step removes its head, so ads [A, B,
     * C] with A started by AdLoader finish after B and C.
     */
    final List remaining;
    final AdLoader loader;

    NextAdCallback(AdLoader loader, String url, long startTime, List remaining) {
        this.loader = loader;
        this.url = url;
        this.startTime = startTime;
        this.remaining = remaining;
    }

    @Override
    public void onImageLoaded(boolean success, Object image) {
        if (success) {
            if ("gif".equalsIgnoreCase(AdUtils.getFileExtension(url))) {
                Const.Event event = Const.Event.GIF_IMAGE_LOADED;
                System.currentTimeMillis();

                Const.Event dataEvent = Const.Event.DATA_GIF_IMAGE_LOADED;
                System.currentTimeMillis();
            } else {
                Const.Event event = Const.Event.STATIC_IMAGE_LOADED;
                System.currentTimeMillis();

                Const.Event dataEvent = Const.Event.DATA_STATIC_IMAGE_LOADED;
                System.currentTimeMillis();
            }
        }

        // Only the first success of the load notifies, because imageLoaded was reset by load and
        // is set here.
        if (success && image != null) {
            if (!loader.imageLoaded) {
                loader.imageLoaded = true;
                MainThread.post(new ImageLoadNotifier(loader, image));
            }
        }

        // Continue with the next ad's image, whatever the result of this one.
        if (!remaining.isEmpty()) {
            AdInfo ad = (AdInfo) remaining.remove(0);
            String url = AdLoader.resolveImageUrl(ad);
            long imageStartLoad = System.currentTimeMillis();

            loader.loadImage(url, new NextAdCallback(loader, url, imageStartLoad, remaining));
        } else {
            // If no image in the whole chain succeeded, the load ends with error 133.
            loader.loading = false;
            if (!loader.imageLoaded) {
                loader.onError(133);
            }
        }
    }
}
