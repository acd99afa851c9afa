/*
 * Takes a parsed VAST model, downloads its video and companion resources, then reports success on
 * the main thread. A null model, or a model of mtType 8 whose app is installed, fails with
 * APP_EXISTED_ERROR; a model failing the landscape check fails with MEDIA_TYPE_ERROR. Once the
 * video is downloaded, its file path goes into materialFiles, every companion static resource plus
 * the icon URL is fetched, and SuccessRunnable is posted. The static downloadStartTime is set here
 * and read by both download callbacks; every failure goes through
 * BrandVideoCardMaterialLoader.notifyFailed.
 */
package com.us.imp;

import android.content.Context;

import com.us.api.BrandVideoCardAd;
import com.us.api.Const;
import com.us.api.InternalAdError;
import com.us.imp.cache2.CacheLoader;
import com.us.imp.VastModel.CompanionAds;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.AdUtils;
import com.us.utils.MainThread;
import com.us.utils.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class DownloadCallback implements BaseAdController.AdListener2 {
    final Context context;
    final AdInfo adInfo;
    final BaseAdController.AdListener2 listener;
    final BrandVideoCardAd ad;
    /**
     * Shared map the downloaded video path is added to, keyed by the ad's HTML, and later handed
     * to SuccessRunnable.
     */
    final HashMap materialFiles;

    DownloadCallback(Context context, AdInfo adInfo, BaseAdController.AdListener2 listener, BrandVideoCardAd ad, HashMap materialFiles) {
        this.context = context;
        this.adInfo = adInfo;
        this.listener = listener;
        this.ad = ad;
        this.materialFiles = materialFiles;
    }

    @Override
    public final void onModelReady(final VastModel vastModel) {
        String mTag = BrandVideoCardMaterialLoader.TAG;
        // mtType 8 with the app already installed is rejected
        if (vastModel != null && (vastModel.getMtType() != 8 || !AdUtils.isAppInstalled(this.context, this.adInfo.getPkg()))) {
            String videoUrl = vastModel.getVideoUrl(this.context);
            // Only models passing the landscape check are downloaded; others end in
            // MEDIA_TYPE_ERROR.
            if (vastModel.isSelectedLandscapeChecked()) {
                // Set before the load starts so both the success and failure callbacks can compute
                // elapsed time from it.
                BrandVideoCardMaterialLoader.downloadStartTime = System.currentTimeMillis();
                this.ad.doReport(Const.Event.DOWNLOAD_START, 0, 0L);
                mTag = BrandVideoCardMaterialLoader.TAG;
                // The flag argument is true only when the ad is wifi-only and wifi is not
                // connected.
                CacheLoader.load(context, videoUrl, this.ad.getVideoOnlyWifi() && !NetworkUtils.isWifiConnected(context), new BaseAdController.AdListener2() {
                    @Override
                    public final void onComplete(String key, String file, boolean wasWebCache) {
                        String mTag;
                        mTag = BrandVideoCardMaterialLoader.TAG;
                        DownloadCallback.this.materialFiles.put(DownloadCallback.this.adInfo.getHtml(), file);
                        // A missing file reports size 0 rather than failing.
                        final long size = new File(file).exists() ? new File(file).length() : 0;
                        // Served-from-web-cache loads report zero cost; otherwise start at 1000 ms
                        // and finish at 4000 ms reports 3000.
                        final long downloadCost = !wasWebCache ? System.currentTimeMillis() - BrandVideoCardMaterialLoader.downloadStartTime : 0;
                        DownloadCallback.this.ad.doReport(Const.Event.DOWNLOAD_SUCCESS, 0, downloadCost, size, key);
                        // Collects every non-null companion static resource list, then appends the
                        // icon URL last.
                        ArrayList resourcesList = new ArrayList();
                        List<CompanionAds> companionAds = vastModel.getCompanionAds();
                        if (companionAds != null && companionAds.size() > 0) {
                            for (CompanionAds companionAd : companionAds) {
                                if (companionAd.getStaticResourceList() != null && companionAd.getStaticResourceList().size() >= 0) {
                                    resourcesList.addAll(companionAd.getStaticResourceList());
                                }
                            }
                        }
                        resourcesList.add(vastModel.getIconUrl());
                        BrandVideoCardMaterialLoader.downloadUrls(DownloadCallback.this.context, resourcesList, new BaseAdController.AdListener2() {
                            @Override
                            public final void onFinished() {
                                // The success callback runs only after all extra resources finish,
                                // and is posted to the main thread rather than run on the download
                                // callback's thread.
                                MainThread.post(new SuccessRunnable(DownloadCallback.this.listener, DownloadCallback.this.materialFiles, vastModel));
                            }
                        });
                    }

                    @Override
                    public final void onFailed(String key, InternalAdError error) {
                        String mTag;
                        mTag = BrandVideoCardMaterialLoader.TAG;
                        // Failure is signalled before reporting; a null error is reported with
                        // code -1.
                        BrandVideoCardMaterialLoader.notifyFailed(DownloadCallback.this.listener, error);
                        DownloadCallback.this.ad.doReport(Const.Event.DOWNLOAD_FAIL, error != null ? error.getErrorCode() : -1, System.currentTimeMillis() - BrandVideoCardMaterialLoader.downloadStartTime, 0L, key);
                    }
                });
                return;
            }
            mTag = BrandVideoCardMaterialLoader.TAG;
            BrandVideoCardMaterialLoader.notifyFailed(this.listener, InternalAdError.MEDIA_TYPE_ERROR);
            return;
        }
        mTag = BrandVideoCardMaterialLoader.TAG;
        BrandVideoCardMaterialLoader.notifyFailed(this.listener, InternalAdError.APP_EXISTED_ERROR);
    }

    @Override
    public final void onFailed(InternalAdError error) {
        String mTag = BrandVideoCardMaterialLoader.TAG;
        // Parse failures from upstream are passed straight through to the listener with no
        // download attempted.
        new StringBuilder("onFailed: vast tag parse failed. error = ").append(error.getErrorMessage());
        BrandVideoCardMaterialLoader.notifyFailed(this.listener, error);
    }
}
