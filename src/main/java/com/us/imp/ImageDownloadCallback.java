/*
 * Handles the result of one image download for a brand splash ad. On success it stores the
 * downloaded file under its URL in the shared result map, passes the map to the outer listener
 * with no video model, and reports the time elapsed since
 * BrandSplashMaterialLoader.imageStartTime. On failure it forwards the error and reports its code.
 */
package com.us.imp;

import com.us.api.BrandSplashAd;
import com.us.api.Const;
import com.us.api.InternalAdError;

import java.util.HashMap;

final class ImageDownloadCallback implements AdListener2 {
  final HashMap resultMap;
  final AdListener2 listener;
  final BrandSplashAd ad;

  ImageDownloadCallback(HashMap resultMap, AdListener2 listener, BrandSplashAd ad) {
    this.resultMap = resultMap;
    this.listener = listener;
    this.ad = ad;
  }

  /**
   * 图像物料模式
   */
  @Override
  public void onComplete(String url, String file, boolean downloadPresent) {
    resultMap.put(url, file);
    BrandSplashMaterialLoader.notifySuccess(listener, resultMap, null);
    ad.doReport(Const.Event.BS_IMAGE_DOWNLOAD_SUCCESS, 0, System.currentTimeMillis() - BrandSplashMaterialLoader.imageStartTime);
  }

  @Override
  public void onFailed(String url, InternalAdError error) {
    BrandSplashMaterialLoader.notifyFailure(listener, error);
    // A null error is reported with code -1.
    ad.doReport(Const.Event.BS_IMAGE_DOWNLOAD_FAIL, null != error ? error.getErrorCode() : -1, System.currentTimeMillis() - BrandSplashMaterialLoader.imageStartTime);
  }
}
