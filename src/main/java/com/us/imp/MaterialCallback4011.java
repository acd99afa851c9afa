/*
 * Loads the materials for a brand splash ad once its VAST model arrives. The ad is rejected when
 * the model is absent, when the app it promotes is already installed, or when its media is
 * unsupported; otherwise the video is downloaded through CacheLoader. After the video is stored, a
 * background image is downloaded from adInfo's image URL if that URL is supported media; otherwise
 * a bitmap is taken from the downloaded video file. A failed image download falls back to that
 * bitmap too. Every result goes into the caller's resultMap, which notifySuccess hands to the
 * outer listener together with the model.
 */
package com.us.imp;

import android.content.Context;

import com.us.api.BrandSplashAd;
import com.us.api.Const;
import com.us.api.InternalAdError;
import com.us.imp.cache2.CacheLoader;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.AdUtils;

import java.util.HashMap;

final class MaterialCallback4011 implements AdListener2 {
  final AdInfo adInfo;
  final BrandSplashAd ad;
  final AdListener2 listener;
  final HashMap resultMap;

  final Context context;

  MaterialCallback4011(Context context, AdInfo adInfo, AdListener2 listener, BrandSplashAd ad, HashMap resultMap) {
    this.context = context;
    this.adInfo = adInfo;
    this.listener = listener;
    this.ad = ad;
    this.resultMap = resultMap;
  }

  @Override
  public void onModelReady(final VastModel model) {
    // A null model and a type-8 model whose package is already installed both end in
    // APP_EXISTED_ERROR, and the return keeps any download from starting.
    if (null == model || (model.getMtType() == 8 && AdUtils.isAppInstalled(context, adInfo.getPkg()))) {
      BrandSplashMaterialLoader.notifyFailure(listener, InternalAdError.APP_EXISTED_ERROR);
      return;
    }

    final String vUrl = model.getVideoUrl(context);
    if (!model.isMediaSupported()) {
      BrandSplashMaterialLoader.notifyFailure(listener, InternalAdError.MEDIA_TYPE_ERROR);
    } else {
      // This static start stamp is set before the load begins, so the success and failure
      // callbacks can compute elapsed milliseconds from it.
      BrandSplashMaterialLoader.downloadStartTime = System.currentTimeMillis();
      ad.doReport(Const.Event.DOWNLOAD_START, 0, 0);
      CacheLoader.load(context, vUrl, BrandSplashMaterialLoader.isVideoWifiRestricted(context, ad),
          new AdListener2() {
            @Override
            public void onComplete(String key, final String url, boolean downloadPresent) {
              // The local video path is stored under the ad's HTML value, not under the key the
              // cache passes back.
              resultMap.put(adInfo.getHtml(), url);
              ad.doReport(Const.Event.DOWNLOAD_SUCCESS, 0, System.currentTimeMillis() - BrandSplashMaterialLoader.downloadStartTime, 0, key);

              final String backImgUrl = adInfo.getImageUrl();
              if (!BrandSplashMaterialLoader.isSupportedMedia(backImgUrl)) {
                // With no usable background URL, a bitmap is taken from the video file. If
                // onAdStart fires instead of onUrlLoaded, success is still reported, only without
                // the default background entry.
                BrandSplashMaterialLoader.retrieveBitmap(context, url, new AdListener2() {
                  @Override
                  public void onUrlLoaded(String url) {
                    resultMap.put("key_default_background_bitmap", url);
                    BrandSplashMaterialLoader.notifySuccess(listener, resultMap, model);
                  }

                  @Override
                  public void onAdStart() {
                    BrandSplashMaterialLoader.notifySuccess(listener, resultMap, model);
                  }
                });
              } else {
                CacheLoader.load(context, backImgUrl, BrandSplashMaterialLoader.isImageWifiRestricted(context, ad),
                    new AdListener2() {
                      @Override
                      public void onComplete(String key, String url, boolean downloadPresent) {
                        resultMap.put(key, url);
                        BrandSplashMaterialLoader.notifySuccess(listener, resultMap, model);
                      }

                      @Override
                      public void onFailed(String key, InternalAdError error) {
                        // A failed background download does not fail the ad; it falls back to the
                        // bitmap taken from the already downloaded video.
                        BrandSplashMaterialLoader.retrieveBitmap(context, url, new AdListener2() {
                          @Override
                          public void onUrlLoaded(String url) {
                            resultMap.put("key_default_background_bitmap", url);
                            BrandSplashMaterialLoader.notifySuccess(listener, resultMap, model);
                          }

                          @Override
                          public void onAdStart() {
                            BrandSplashMaterialLoader.notifySuccess(listener, resultMap, model);
                          }
                        });
                      }
                    });
              }
            }

            @Override
            public void onFailed(String url, InternalAdError error) {
              BrandSplashMaterialLoader.notifyFailure(listener, error);
              ad.doReport(Const.Event.DOWNLOAD_FAIL, error.getErrorCode(), System.currentTimeMillis() - BrandSplashMaterialLoader.downloadStartTime, 0, url);
            }
          }
      );
    }
  }

  @Override
  public void onFailed(InternalAdError error) {
    // Errors that arrive before any model exists go straight to the outer listener, with no event
    // report.
    BrandSplashMaterialLoader.notifyFailure(listener, error);
  }
}
