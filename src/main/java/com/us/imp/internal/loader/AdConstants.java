/*
 * Turns one JSON ad object from the server into an AdInfo, field by field, and names the suffix
 * shared by the ad cache's time keys. parseAd never throws for a missing or mistyped field,
 * because every read goes through an opt accessor with a default. It stamps the ad with the local
 * clock at the moment of parsing.
 */
package com.us.imp.internal.loader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * How ads are read from the ad server's JSON, and the suffix of the ad cache's time keys.
 */
public final class AdConstants {
    /** Ends every "<posid>_cache_time_..." key, so a change of the cache format starts afresh. */
    public static final String CACHE_KEY_SUFFIX = "ads_v1";

    private AdConstants() {
    }

    /**
     * One ad of the "ads" array. Fields missing from the JSON stay empty or 0; the ad keeps its
     * JSON for the ad cache.
     */
    public static AdInfo parseAd(String posId, JSONObject json, String tabId) {
        AdInfo ad = new AdInfo();
        ad.json = json.toString();
        ad.posid = posId;
        ad.tabId = tabId;
        ad.title = json.optString("title", "");
        ad.des = json.optString("des", "");
        ad.body = json.optString("body", "");
        ad.pkg = json.optString("pkg", "");
        ad.pkgUrl = json.optString("pkg_url", "");
        ad.clickUrl = json.optString("click_url", "");
        ad.deepLink = json.optString("deep_link", "");
        ad.clickTrackingUrl = json.optString("click_tracking_url", "");
        ad.thirdImpUrl = json.optString("third_imp_url", "");
        ad.picUrl = json.optString("pic_url", "");
        ad.imageUrl = json.optString("image_url", "");
        ad.coverUrl = json.optString("cover_url", "");
        ad.iconUrl = json.optString("icon_url", "");
        ad.buttonTxt = json.optString("button_txt", "");
        ad.extPick = json.optString("ext_pick", "");
        // extPics stays null when the JSON has no "ext_pics" array, and becomes an empty list when
        // the array is present but empty, so callers can tell the two apart.
        JSONArray pics = json.optJSONArray("ext_pics");
        if (pics != null) {
            ad.extPics = new ArrayList<String>();
            for (int i = 0; i < pics.length(); i++) {
                ad.extPics.add(pics.optString(i));
            }
        }
        ad.html = json.optString("html", "");
        ad.extension = json.optString("extension", "");
        ad.source = json.optString("source", "");
        ad.downloadNum = json.optString("download_num", "");
        ad.pkgSize = json.optString("pkg_size", "");
        // Unlike the other strings, adChoiceUrl and mpa default to null, so an absent field is not
        // mistaken for an empty one.
        ad.adChoiceUrl = json.optString("adchoice_url", null);
        ad.mpa = json.optString("mpa", null);
        // mpaModule is made only when "mpa" is a JSON object, and it carries nothing of that
        // object's content.
        ad.mpaModule = json.optJSONObject("mpa") == null ? null : new MpaModule();
        // Absent numbers read as 0 and rating as 0.0; for example an ad without "mt_type" gets
        // mtType 0, which AdInfo.isValidMtType rejects.
        ad.adType = json.optInt("ad_type");
        ad.mtType = json.optInt("mt_type");
        ad.appShowType = json.optInt("appshowtype");
        ad.resType = json.optInt("res_type");
        ad.priority = json.optInt("priority");
        ad.appId = json.optInt("app_id");
        ad.rewardScore = json.optInt("reward_score");
        ad.width = json.optInt("width");
        ad.height = json.optInt("height");
        ad.rating = json.optDouble("rating", 0d);
        ad.createTime = System.currentTimeMillis();
        return ad;
    }
}
