/*
 * Wraps a UsNativeAd as a controller that builds a native ad view from an AdInfo. bindAdData
 * creates the ad, attaches a load listener and an impression listener, then starts the load. When
 * loading succeeds, NativeAdListener inflates the layout, fills in its text, starts background
 * icon and cover image loads through CacheLoader, registers the view for interaction and hands it
 * to adListener. Impressions and clicks go to adListener as they happen, and pause, resume and
 * destroy go to the current ad while one exists.
 */
package com.us.imp;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.us.api.InternalAdError;
import com.us.api.R;
import com.us.api.UsNativeAd;
import com.us.imp.cache2.CacheLoader;
import com.us.imp.internal.loader.AdInfo;

import java.io.FileInputStream;
import android.graphics.Bitmap;

public final class CommonNativeAd extends BaseAdController {
    private UsNativeAd nativeAd;

    public CommonNativeAd(Context context, String placementId, AdListener2 listener) {
        super(context, placementId, listener);
    }

    @Override
    public final boolean canShow() {
        // This is false until bindAdData has created an ad, and after that it is true only while
        // that ad reports itself available.
        return this.nativeAd != null && this.nativeAd.isAvailAble();
    }

    @Override
    public final void bindAdData(AdInfo adInfo) {
        // Each call builds a fresh ad for the placement and stores it both here and in the
        // inherited listener field; the listeners are set first, and then loadCommonAd starts the
        // load whose outcome reaches NativeAdListener.
        this.listener = this.nativeAd = new UsNativeAd(this.placementId);
        this.nativeAd.setCommonRawAd(adInfo);
        this.nativeAd.setListener(new NativeAdListener());
        this.nativeAd.setImpressionListener(new UsNativeAd.UsImpressionListener() {
            @Override
            public final void onAdImpression() {
                // If adListener is null, the event is simply dropped.
                if (adListener != null) {
                    adListener.onImpresssion();
                }
            }

            @Override
            public final void onAdClick() {
                if (adListener != null) {
                    adListener.onAdClick();
                }
            }
        });
        this.nativeAd.loadCommonAd();
    }

    @Override
    public final void onPause() {
        if (this.nativeAd != null) {
            this.nativeAd.onPause();
        }
    }

    @Override
    public final void onResume() {
        if (this.nativeAd != null) {
            this.nativeAd.onResume();
        }
    }

    @Override
    public final void onDestroy() {
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }
    }

    final class NativeAdListener implements UsNativeAd.UsNativeListener {
        private NativeAdListener() {
        }

        @Override
        public final void onAdLoaded(UsNativeAd nativeAd) {
            // A null ad produces neither a view nor a failure callback.
            if (nativeAd == null) {
                return;
            }
            new StringBuilder("CommonNativeAdController onAdLoaded:").append(nativeAd.getAppId()).append("  pics:").append(nativeAd.getExtPics());

            // The layout is inflated without a parent, so the receiver of onViewPrepared decides
            // where it goes.
            View nativeAdView = View.inflate(CommonNativeAd.this.mContext, R.layout.common_native_ad_layout, null);
            String iconUrl = nativeAd.getIconUrl();
            final ImageView iconView = (ImageView)nativeAdView.findViewById(R.id.native_icon_image);
            // The icon is fetched in the background and is shown only when its file arrives. On a
            // failure or an empty URL, the icon view keeps the state the layout gives it.
            if (!TextUtils.isEmpty(iconUrl) && iconView != null) {
                CacheLoader.load(CommonNativeAd.this.mContext, iconUrl, false, new AdListener2() {
                    @Override
                    public final void onComplete(String url, String path, boolean fromLocal) {
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setImageBitmap(BitmapFactory.decodeFile(path));
                    }

                    @Override
                    public final void onFailed(String url, InternalAdError error) {
                    }
                });
            }

            String mainImageUrl = nativeAd.getCoverImageUrl();
            if (!TextUtils.isEmpty(mainImageUrl)) {
                final GifImageView mainImageView = (GifImageView)nativeAdView.findViewById(R.id.native_main_image);
                if (mainImageView != null) {
                    CacheLoader.load(CommonNativeAd.this.mContext, mainImageUrl, false, new AdListener2() {
                        @Override
                        public final void onComplete(String url, String path, boolean fromLocal) {
                            String mediaType = WindowUtils.getMediaType(url);
                            try {
                                // A "gif" media type is played through the GifImageView stream
                                // source, and any other type is decoded as a still bitmap. The
                                // view is made visible only after either path succeeds, and any
                                // exception leaves its visibility unchanged.
                                if ("gif".equalsIgnoreCase(mediaType)) {
                                    mainImageView.setSource(new FileInputStream(path));
                                } else {
                                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                                    mainImageView.setImageBitmap(bitmap);
                                }
                                mainImageView.setVisibility(View.VISIBLE);
                            } catch (Throwable e) {
                                new StringBuilder("download image error: ").append(e.getMessage());
                            }
                        }

                        @Override
                        public final void onFailed(String url, InternalAdError error) {
                        }
                    });
                }
            }
            AutoResizeTextView titleView = (AutoResizeTextView)nativeAdView.findViewById(R.id.native_title);
            AutoResizeTextView adBodyView = (AutoResizeTextView)nativeAdView.findViewById(R.id.native_des);
            Button ctaView = (Button)nativeAdView.findViewById(R.id.native_cta);

            // INVISIBLE rather than GONE keeps the space of an empty title so the rest of the
            // layout does not shift, and the body below is handled the same way.
            if (TextUtils.isEmpty(nativeAd.getTitle())) {
                titleView.setVisibility(View.INVISIBLE);
            } else {
                titleView.setText(nativeAd.getTitle());
            }
            String adBody = nativeAd.getAdBody();
            if (TextUtils.isEmpty(adBody)) {
                adBodyView.setVisibility(View.INVISIBLE);
            } else {
                adBodyView.setText(adBody);
            }
            String buttonTxt = nativeAd.getButtonTxt();
            // With no button text from the ad, the button keeps the text the layout gives it.
            if (!TextUtils.isEmpty(buttonTxt)) {
                ctaView.setText(buttonTxt);
            }

            // The view goes to adListener right after registration, so the icon and cover image
            // may still be loading when the receiver shows it.
            nativeAd.registerViewForInteraction(nativeAdView.findViewById(R.id.rl_parent));
            if (adListener != null) {
                adListener.onViewPrepared(nativeAdView);
            }
        }

        @Override
        public final void onFailed(int code) {
            if (adListener != null) {
                adListener.onViewPrepareFailed(code);
            }
        }
    }
}
