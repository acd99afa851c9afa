/*
 * Fetches the video and background materials for a brand splash ad after its VAST model is ready,
 * and collects them in the shared resultMap before reporting success. A missing model, a type-8
 * model whose package is installed, or unsupported media ends the flow with an error and no
 * download. Otherwise the video is cached first. The background then comes either from adInfo's
 * image URL through a second cache load, or, when that URL is unsupported or its download fails,
 * from a bitmap taken from the local video file. Download events are reported with times measured
 * from the static BrandSplashMaterialLoader.downloadStartTime.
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

final class MaterialCallback50012 implements AdListener2 {
  final AdInfo adInfo;
  final BrandSplashAd ad;
  final AdListener2 listener;
  final HashMap resultMap;

  final Context context;

  MaterialCallback50012(Context context, AdInfo adInfo, AdListener2 listener, BrandSplashAd ad, HashMap resultMap) {
    this.context = context;
    this.adInfo = adInfo;
    this.listener = listener;
    this.ad = ad;
    this.resultMap = resultMap;
  }

  /**
   * 视频模式
   */
  @Override
  public void onModelReady(final VastModel model) {
    // Both rejection cases share APP_EXISTED_ERROR, and returning here means no download is
    // started.
    if (null == model || (model.getMtType() == 8 && AdUtils.isAppInstalled(context, adInfo.getPkg()))) {
      BrandSplashMaterialLoader.notifyFailure(listener, InternalAdError.APP_EXISTED_ERROR);
      return;
    }

    final String vUrl = model.getVideoUrl(context);
    if (!model.isMediaSupported()) {
      BrandSplashMaterialLoader.notifyFailure(listener, InternalAdError.MEDIA_TYPE_ERROR);
    } else {
      // The start time is recorded before the load begins because both download callbacks subtract
      // it to report elapsed time.
      BrandSplashMaterialLoader.downloadStartTime = System.currentTimeMillis();
      ad.doReport(Const.Event.DOWNLOAD_START, 0, 0);
      CacheLoader.load(context, vUrl, BrandSplashMaterialLoader.isVideoWifiRestricted(context, ad),
          new AdListener2() {
            @Override
            public void onComplete(String key, final String url, boolean downloadPresent) {
              // The video's local path is keyed by the ad's HTML value, so consumers look it up by
              // that value rather than by the URL.
              resultMap.put(adInfo.getHtml(), url);
              ad.doReport(Const.Event.DOWNLOAD_SUCCESS, 0, System.currentTimeMillis() - BrandSplashMaterialLoader.downloadStartTime, 0, key);

              final String backImgUrl = adInfo.getImageUrl();
              if (!BrandSplashMaterialLoader.isSupportedMedia(backImgUrl)) {
                // The bitmap is taken from the local video file. onUrlLoaded adds it as the
                // default background, while onAdStart reports success with the video path alone.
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
                        // The image is stored under the cache key returned by CacheLoader,
                        // alongside the video entry added earlier.
                        resultMap.put(key, url);
                        BrandSplashMaterialLoader.notifySuccess(listener, resultMap, model);
                      }

                      @Override
                      public void onFailed(String key, InternalAdError error) {
                        // A background image failure is absorbed here: the flow falls back to the
                        // video-file bitmap instead of failing the ad.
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
              // A null error is reported with code -1 instead of being dereferenced.
              ad.doReport(Const.Event.DOWNLOAD_FAIL, error != null ? error.getErrorCode() : -1,
                  System.currentTimeMillis() - BrandSplashMaterialLoader.downloadStartTime, 0, url);
            }
          }
      );
    }
  }

  @Override
  public void onFailed(InternalAdError error) {
    // Model-level failures are forwarded unchanged, with no event report.
    BrandSplashMaterialLoader.notifyFailure(listener, error);
  }
}
