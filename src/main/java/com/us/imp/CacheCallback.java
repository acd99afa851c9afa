/*
 * Turns a disk-cache lookup for a VAST model into a ready model or a failure for the listener.
 * When the stream holds a VastModel whose key has not expired, it is bound to the ad info and
 * passed on at once. Otherwise the entry is deleted and the VAST tag is parsed asynchronously; a
 * parsed model is written back under cacheKey and forwarded. Parse timing reads the shared
 * BrandVideoCardMaterialLoader.parseStartTime, which this class does not set.
 */
package com.us.imp;

import android.content.Context;
import android.text.TextUtils;

import com.us.api.BrandVideoCardAd;
import com.us.api.Const;
import com.us.api.InternalAdError;
import com.us.imp.cache.DiskCache;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.NetworkUtils;

import java.io.InputStream;

final class CacheCallback implements BaseAdController.AdListener2 {
    private final BrandVideoCardAd ad;
    private final AdInfo adInfo;
    private final BaseAdController.AdListener2 listener;
    private final Context context;
    /**
     * Raw VAST tag that is parsed only when the cached entry is missing, unreadable or expired.
     */
    private final String vastTag;
    /**
     * Key the freshly parsed model is stored under, separate from the key handed to onGet, which
     * is the one removed.
     */
    private final String cacheKey;

    CacheCallback(BrandVideoCardAd ad, AdInfo adInfo, BaseAdController.AdListener2 listener, Context context, String vastTag, String cacheKey) {
        this.ad = ad;
        this.adInfo = adInfo;
        this.listener = listener;
        this.context = context;
        this.vastTag = vastTag;
        this.cacheKey = cacheKey;
    }

    @Override
    public final void onGet(final String key, InputStream value) {
        // Stays true only for a readable, unexpired VastModel; a null stream, empty key, wrong
        // object type or expired entry clears it and sends control to the reparse branch.
        boolean valid = true;
        String mTag;
        if (value == null || TextUtils.isEmpty(key)) {
            valid = false;
        } else {
            Object cached = WindowUtils.readObject(value);
            if (cached == null || !(cached instanceof VastModel)) {
                valid = false;
            } else {
                VastModel vastModel = (VastModel) cached;
                // Expiry is decided from the key alone, not from anything inside the deserialized
                // model.
                boolean isExpired = VastModel.isCacheExpired(key);
                mTag = BrandVideoCardMaterialLoader.TAG;
                new StringBuilder("vast:model has expired:").append(isExpired).append(",key =").append(WindowUtils.toKey(key));
                if (isExpired) {
                    valid = false;
                } else {
                    // No parse happens on a cache hit, so both parse events are reported back to
                    // back with zero cost.
                    this.ad.doReport(Const.Event.PARSE_START, 0, 0L);
                    this.ad.doReport(Const.Event.PARSE_SUCCESS, 0, 0L);
                    // Cached models are marked as showed, while freshly parsed ones below are
                    // marked false.
                    vastModel.setShowed(true);
                    vastModel.bindAd(this.adInfo);
                    this.listener.onModelReady(vastModel);
                }
            }
        }
        if (!valid) {
            mTag = BrandVideoCardMaterialLoader.TAG;
            new StringBuilder("vast:to remove this key:").append(WindowUtils.toKey(key));
            DiskCache.remove(key);
            // The wifi check is skipped when the resource type is 80; otherwise a wifi-only ad off
            // wifi fails with NOT_WIFI_ERROR and reports code 100 without parsing.
            if (this.adInfo.getResType() != 80 && this.ad.getVideoOnlyWifi() && !NetworkUtils.isWifiConnected(this.context)) {
                mTag = BrandVideoCardMaterialLoader.TAG;
                this.listener.onFailed(InternalAdError.NOT_WIFI_ERROR);
                this.ad.doReport(Const.Event.PARSE_FAIL, 100, 0L);
                return;
            }
            this.ad.doReport(Const.Event.PARSE_START, 0, 0L);
            VastParser vastParser = new VastParser();
            vastParser.setAdInfo(this.adInfo);
            vastParser.parseAsync(this.vastTag, new BaseAdController.AdListener2() {
                @Override
                public final void parseSuccess(VastModel vastModel) {
                    // Cost is the time since the shared parse start, e.g. start at 2000 ms and
                    // success at 2350 ms reports 350.
                    CacheCallback.this.ad.doReport(Const.Event.PARSE_SUCCESS, 0, System.currentTimeMillis() - BrandVideoCardMaterialLoader.parseStartTime);
                    vastModel.bindAd(CacheCallback.this.adInfo);
                    vastModel.setShowed(false);
                    // The listener is notified without waiting for the write; the store timestamp
                    // is recorded only when the write reports status 1.
                    DiskCache.putObject(CacheCallback.this.cacheKey, vastModel, new BaseAdController.AdListener2() {
                        @Override
                        public final void onPut(String key, int status) {
                            if (status == 1) {
                                AdConfigStore.putLong(WindowUtils.toKey(key), System.currentTimeMillis());
                            }
                        }
                    });
                    CacheCallback.this.listener.onModelReady(vastModel);
                }

                @Override
                public final void parseFail(VastModel model, InternalAdError error, int stage) {
                    // Without a model there is no video URL to report and no VAST error to send,
                    // so both are skipped.
                    String videoUrl = model != null ? model.getVideoUrl(CacheCallback.this.context) : null;
                    if (model != null) {
                        VastAgent.reportError(model, stage);
                    }
                    CacheCallback.this.ad.doReport(Const.Event.PARSE_FAIL, error.getErrorCode(), System.currentTimeMillis() - BrandVideoCardMaterialLoader.parseStartTime, 0L, videoUrl);
                    CacheCallback.this.listener.onFailed(error);
                }
            });
        }
    }
}
