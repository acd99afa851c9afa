/*
 * Parses a market ad list response into its offset, status code, tab id, title and AdInfo entries,
 * reporting failures through ErrorHolder codes. filterAds then prunes such an ad list in place by
 * a bitmask of supported ad types, time ranges, app installation and availability. When not
 * virtual, it keeps only one randomly picked CPT ad.
 */
package com.us.imp.internal.loader;

import android.text.TextUtils;

import com.us.api.UsSdk;
import com.us.utils.AdUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MarketResponse {


    private int offset;

    public final int getOffset() {
        return offset;
    }

    private int code;

    private String tabId = "0";

    private String title;


    private List<AdInfo> ads = new ArrayList<AdInfo>();

    public final List<AdInfo> getAds() {
        return ads;
    }

    public MarketResponse(){}

    /**
     * Copies the fields and the ad references into a new list, so later addAds calls on either
     * object do not affect the other, while the AdInfo objects themselves are shared.
     */
    public MarketResponse(MarketResponse from){
        this.ads.addAll(from.ads);
        this.offset = from.offset;
        this.code = from.code;
        this.tabId = from.tabId;
        this.title = from.title;
    }
    /**
     * Empty input gives code 106 and null, and a tabid differing from the requested one gives 145
     * and null; a missing tabid counts as "0". Any other exception sets 118 but still returns the
     * response with the fields and ads parsed so far.
     */
    public static MarketResponse parseResponse(String posId, String tabId, String res, ErrorHolder errorHolder) {

        if (TextUtils.isEmpty(res)) {
            ErrorHolder.setErrorCode(errorHolder, 106);
            return null;
        }
        MarketResponse response = null;
        try {
            response = new MarketResponse();

            JSONObject obj = new JSONObject(res);
            response.offset = obj.optInt("offset", 0);
            response.code = obj.optInt("code", -1);
            response.tabId = obj.optString("tabid", "0");
            response.title = obj.optString("title", "");
            if(!response.tabId.equals(tabId)) {
                ErrorHolder.setErrorCode(errorHolder, 145);
                return null;
            }
            JSONArray json = obj.optJSONArray("ads");
            AdInfo[] ads = null;
            if (json != null) {
                ads = new AdInfo[json.length()];
                for (int i = 0; i < ads.length; i++) {
                    JSONObject adJson = json.optJSONObject(i);
                    // Non-object entries are skipped, so the list can be shorter than the JSON
                    // array.
                    if (adJson != null) {
                        ads[i] = AdConstants.parseAd(posId, adJson, response.tabId);
                        response.ads.add(ads[i]);
                    }
                }
            }
        } catch (Exception e) {
            ErrorHolder.setErrorCode(errorHolder, 118);
        }


        return response;
    }

    public final void addAds(List< ? extends AdInfo> ads) {
        if (ads != null) {
            this.ads.addAll(ads);
        }
    }

    public final void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public final String getTabId() {
        return tabId;
    }

    /**
     * A missing code parses as -1, so only an explicit 0 counts as success.
     */
    public final boolean isSuccess() {
        return code == 0;
    }

    /**
     * support is a bitmask: 2 allows CPT (type 1), 1 allows CPM (type 5), 4 allows type 3 and 8
     * allows all other types, so support 3 keeps types 1 and 5 and drops the rest. Surviving ads
     * must also pass the installed-app and availability checks.
     */
    public static void filterAds(List<AdInfo> ads,boolean virtual, int support){

        List<AdInfo> cpts = new ArrayList<>();
        Iterator<AdInfo> itr = ads.iterator();
        while (itr.hasNext()){
            AdInfo currentAd = itr.next();
            if(currentAd == null) {
                itr.remove();
                continue;
            }
            if(1 == currentAd.getAdType()) {
                // CPT
                if(!hasFlag(support,2)){
                    itr.remove();
                    continue;
                }
                if (!AdUtils.isInTimeRange(currentAd.getExtension(), false, virtual)) {
                    itr.remove();
                    continue;
                }
            } else if(5 == currentAd.getAdType()) {
                // CPM
                if(!hasFlag(support,1)){
                    itr.remove();
                    continue;
                }
                if (!AdUtils.isInTimeRange(currentAd.getExtension(), false, virtual)) {
                    itr.remove();
                    continue;
                }
            }  else if(3 == currentAd.getAdType()){
                // toutiao
                if(!hasFlag(support,4)){
                    itr.remove();
                    continue;
                }
            } else {
                if(!hasFlag(support,8)) {
                    itr.remove();
                    continue;
                }
                // other ads are only checked when their extension carries a time range
                final String extension = currentAd.getExtension();
                if(!AdUtils.isExtensionEmpty(extension)) {
                    if (!AdUtils.isInTimeRange(extension, false, virtual)) {
                        itr.remove();
                        continue;
                    }
                }
            }

            // An mt type 8 ad is dropped when its package is already installed; any ad is dropped
            // when isAvailAble is false.
            if(8 == currentAd.getMtType()
                    && AdUtils.isAppInstalled(UsSdk.getContext(),currentAd.getPkg())){
                itr.remove();
                continue;
            }else if(!currentAd.isAvailAble()) {
                itr.remove();
                continue;
            }

            if(!virtual && currentAd.getAdType() == 1) {
                cpts.add(currentAd);
            }
        }

        // keep a single randomly chosen CPT ad
        if(!virtual && cpts.size() > 0) {
            // With three CPT ads and a draw of 1, the ads at cpts index 0 and 2 are removed;
            // ads.remove relies on equals to find each one.
            int currentRandom = new Random().nextInt(cpts.size());
            for (int x = 0; x < cpts.size(); x++) {
                if (x != currentRandom) {
                    ads.remove(cpts.get(x));
                }
            }
        }
    }

    private static boolean hasFlag(int support, int flag){
        return (support & flag) == flag;
    }
}
