/*
 * Instances are plain holders of an error code and an ad list. The static methods build a report
 * URL from the configured base and send it through HttpUtils. reportStatus writes the shown or
 * abandoned state through AdCacheStore before reporting an abandonment, and trackClickUrl fires
 * tracking URLs.
 */
package com.us.imp.internal;

import android.net.Uri;
import android.text.TextUtils;

import com.us.api.AdStatus;
import com.us.api.UsSdk;
import com.us.imp.internal.loader.AdCacheStore;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.AdInfo;
import com.us.imp.internal.loader.EventReport;
import com.us.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The result of an ad load that the loaders hand to their listeners: the ads, or the error code.
 * Its static methods report what happens to an ad to the report server and keep an ad's shown or
 * abandoned state in the ad cache.
 */
public class AdStatusReporter {
    private final int errorCode;
    private final List<AdInfo> ads;

    public AdStatusReporter(int errorCode, List<AdInfo> ads) {
        this.errorCode = errorCode;
        // Null becomes an empty list, so getAds never returns null.
        this.ads = ads == null ? new ArrayList<AdInfo>() : ads;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public List<AdInfo> getAds() {
        return ads;
    }

    public static void report(String event, AdInfo ad, String posid, String impTrack) {
        report(event, ad, posid, impTrack, null);
    }

    /**
     * Sends the event ("view", "click", ...) to the report URL with the placement, the app's mid,
     * the ad as an EventReport and the extra values, then calls the impression tracking URL when
     * one is given. Both requests go out in the background.
     */
    public static void report(String event, AdInfo ad, String posid, String impTrack, Map<String, String> extra) {
        // A null posid or mid is sent as an empty value rather than left out, so the query always
        // carries ac, posid and mid.
        Uri.Builder url = Uri.parse(AdConfigStore.getReportUrl()).buildUpon()
                .appendQueryParameter("ac", event)
                .appendQueryParameter("posid", posid == null ? "" : posid)
                .appendQueryParameter("mid", UsSdk.getMid() == null ? "" : UsSdk.getMid());
        if (ad != null) {
            // The ad goes as one JSON query value built from its package, resource type and
            // description.
            url.appendQueryParameter("attach", new EventReport(ad.getPkg(), ad.getResType(), ad.getDes(), 0, 0).toJsonString());
        }
        if (extra != null) {
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                // Extra keys come after the fixed ones; a null value is sent empty.
                url.appendQueryParameter(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        HttpUtils.createRequest(url.build().toString());
        // Runs after the event request is started, and does nothing for an empty impTrack.
        trackClickUrl(impTrack);
    }

    /** Reports that an ad reached the app. */
    public static void reportLoaded(String posid, AdInfo ad, Map<String, String> extra) {
        report("loaded", ad, posid, null, extra);
    }

    /**
     * Keeps the ad's state in the ad cache: shown for a null status, or the given status. An
     * abandoned ad is reported too.
     */
    public static void reportStatus(String posid, AdInfo ad, AdStatus status) {
        if (ad == null) {
            return;
        }
        // The cache is updated for every status; only ABANDON is also reported, so a shown ad
        // sends nothing from here.
        AdCacheStore.getInstance().updateStatus(ad, status);
        if (status == AdStatus.ABANDON) {
            report("abandon", ad, posid, null, null);
        }
    }

    /** Calls a tracking URL in the background; an empty one is skipped. */
    public static void trackClickUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            HttpUtils.createRequest(url);
        }
    }
}
