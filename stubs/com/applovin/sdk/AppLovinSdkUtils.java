/*
 * Stand-in for the AppLovin SDK (the ad network is not part of this repository): a network with
 * an ad ready, served by the local stub server (stubs/stubserver).
 */
package com.applovin.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class AppLovinSdkUtils {

    /** Fetches the image in the background and sets it on the main thread; a failure leaves the view as it is. */
    public static void safePopulateImageView(final ImageView imageView, final Uri uri, final int maxSize) {
        AppLovinSdk.BACKGROUND.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try (InputStream in = new URL(uri.toString()).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    return;
                }
                if (bitmap == null) {
                    return;
                }
                AppLovinSdk.MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setMaxWidth(maxSize);
                        imageView.setMaxHeight(maxSize);
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
