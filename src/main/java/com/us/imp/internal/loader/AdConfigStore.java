/*
 * Persists server-sent SDK configuration and per-ad counters in preferences, and answers lookups
 * for them. saveFromJson writes each recognized config field under its own key. It also fills
 * static in-memory maps for cache times, request intervals, and show and skip frequencies, which
 * later getters read before or instead of the preferences. Daily show and skip counters are keyed
 * by package plus an int, and they reset when the last recorded time falls on another calendar
 * day. The URL getters fall back to SdkRequestManager.baseUrl until a config has stored its own
 * scheme, host or report URL, and testMode switches the paths and the config host.
 */
package com.us.imp.internal.loader;

import android.text.TextUtils;

import com.us.api.UsSdk;
import com.us.imp.webview.WebViewUtils;
import com.us.utils.AdUtils;
import com.us.utils.MainThread;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the SDK configuration received from the server in multi-process preferences.
 */
public final class AdConfigStore {
    /**
     * Read by getSdkPath, getConfigHost and getConfigPath; when true they return the test
     * endpoints instead of the production ones.
     */
    public static boolean testMode = false;
    public static String defaultReportUrl = "http://203.0.113.1/rp/";
    /**
     * Global cache time in seconds, parsed from cm_softer_cache_time; it is -1 when that field is
     * empty or not all digits, and getPosidExpireTime uses it only as a last fallback.
     */
    private static int cacheTime;
    /**
     * In-memory per-posid cache times in seconds, filled by saveFromJson; once it has any entry,
     * getPosidExpireTime stops reading the per-posid preference keys in this process.
     */
    private static Map<String,Long> posidCacheTimes;
    /**
     * Per-posid request intervals in seconds; getRequestInterval reads only this map, so a process
     * that has not saved intervals gets the one-minute default.
     */
    private static Map<String,Long> requestIntervals;
    /**
     * Cached user agent; initUserAgent runs its lookup only while this is null.
     */
    private static String userAgent;
    private static Map<String, Integer> showFrequencies; // posid -> show frequency
    private static Map<String, Integer> skipFrequencies; // posid -> skip frequency

    public static void putString(String key, String value) {
        MultiProcessPreferences.from(UsSdk.getContext()).putString(key, value);
    }

    public static String getString(String key, String def) {
        return MultiProcessPreferences.from(UsSdk.getContext()).getString(key, def);
    }

    public static void putLong(String key, long value) {
        MultiProcessPreferences.from(UsSdk.getContext()).putLong(key, value);
    }

    public static long getLong(String key, long def) {
        return MultiProcessPreferences.from(UsSdk.getContext()).getLong(key, def);
    }

    private static int getInt(String key, int def) {
        return MultiProcessPreferences.from(UsSdk.getContext()).getInt(key, def);
    }

    private static void putInt(String key, int value){
        MultiProcessPreferences.from(UsSdk.getContext()).putInt(key, value);
    }

    private static boolean getBoolean(String key,boolean defaultValue){
        return MultiProcessPreferences.from(UsSdk.getContext()).getBoolean(key,defaultValue);
    }

    private static void putBoolean(String key,boolean value){
        MultiProcessPreferences.from(UsSdk.getContext()).putBoolean(key,value);
    }

    /**
     * Returns the raw JSON array text saved from search_ad; after a save without that array it is
     * the empty string rather than the "[]" default.
     */
    public static String getKwAdLimit() {
        return AdConfigStore.getString("key_kw_ad_limit", "[]");
    }

    /**
     * Defaults to 3 only until a config is saved, since saveFromJson always writes search_time and
     * stores 0 when it is absent.
     */
    public static int getKwAdTimeLimit() {
        return AdConfigStore.getInt("key_kw_ad_time_limit", 3);
    }

    /**
     * Returns the value for a non-empty all-digit string and -1 otherwise, e.g. "1800" gives 1800
     * while "-5" or "30m" give -1; digit strings too long for an int make parseInt throw.
     */
    private static int parseIntOrNegative(String str) {
        if (!TextUtils.isEmpty(str) && TextUtils.isDigitsOnly(str)) {
            return Integer.parseInt(str);
        }
        return -1;
    }

    /**
     * Returns false for empty input or on any exception; fields are written one by one, so values
     * stored before a failing step stay saved and the steps after it are skipped.
     */
    public static boolean saveFromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        try {
            JSONObject root = new JSONObject(json);

            // Both the parsed number and the raw string are kept; getPosidExpireTime re-parses the
            // string when the in-memory value is below thirty minutes.
            String cache = root.optString("cm_softer_cache_time", "");
            cacheTime = parseIntOrNegative(cache);
            putString("cache_time", cache);

            putString("request_url", root.optString("request_url"));
            putString("req_timeout_ms", root.optString("req_timeout_ms"));

            putString("key_app_installation_tracker_expire_time",root.optString("cache_install_time"));
            putInt("key_report_ad_shown",root.optInt("report_ad_in_shown_list"));
            putInt("key_report_ad_server",root.optInt("report_ad_from_server"));

            putInt("key_report_ad_installed",root.optInt("report_ad_installed"));
            putInt("key_report_ad_download",root.optInt("report_ad_download"));
            putString("key_super_report_priority",root.optString("super_report_priority"));

            putString("key_x_request_url",root.optString("report_ad_key"));
            String httpsRequestUrl = root.optString("https_request_url", "");
            if (!TextUtils.isEmpty(httpsRequestUrl)) {
                URI uri = new URI(httpsRequestUrl);
                String scheme = uri.getScheme();
                String host = uri.getAuthority();
                if (!TextUtils.isEmpty(scheme)) {
                    putString("scheme", scheme);
                }
                if (!TextUtils.isEmpty(host)) {
                    putString("host", host);
                }
                putString("https_request_url", httpsRequestUrl);
            }

            String httpsReportUrl = root.optString("https_report_url", "");
            // Only a non-empty URL replaces the stored one; otherwise getReportUrl keeps using the
            // earlier value or its config-server fallback.
            if(!TextUtils.isEmpty(httpsReportUrl))
                putString("https_report_url", httpsReportUrl);

            // Each entry needs a numeric posid and a cache_time in seconds; a missing field or a
            // non-object entry throws and aborts the rest of the save. The map is only added to,
            // so posids absent from a newer config keep their earlier in-memory values.
            JSONArray array = root.optJSONArray("pos_cache");
            if(posidCacheTimes == null)
                posidCacheTimes = new HashMap<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject cacheTimeConfig =  array.optJSONObject(i);
                    String posid = String.valueOf(cacheTimeConfig.getLong("posid"));
                    int cache_time = cacheTimeConfig.getInt("cache_time");
                    posidCacheTimes.put(posid, (long)cache_time);

                    putLong(posid + "_posid_expire_time", cache_time);
                }
            }

            JSONArray webViewArray = root.optJSONArray("iab_config");
            if (webViewArray != null) {
                for (int i = 0; i < webViewArray.length(); i++) {
                    JSONObject config =  webViewArray.optJSONObject(i);
                    if (config != null) {
                        // An entry without posid is stored under the bare key prefix, which
                        // needPrepareWebView reads only for an empty posid.
                        String posid = config.optString("posid", "");
                        int type = config.optInt("cache_type", 1);
                        putInt("key_need_prepare_web_view" + posid, type);
                    }
                }
            }
            JSONArray sekwArray = root.optJSONArray("sekw_config");
            if (sekwArray != null) {
                for (int i = 0; i < sekwArray.length(); i++) {
                    JSONObject config =  sekwArray.optJSONObject(i);
                    if (config != null) {
                        String posid = config.optString("posid", "");
                        // Per-posid keyword count cap, 100 when absent, read back by getKwMaxCount
                        // with the same default.
                        int maxCount = config.optInt("count", 100);
                        putInt("key_kw_max_count" + posid, maxCount);
                    }
                }
            }
            // request interval per posid
            JSONArray intervalArray =  root.optJSONArray("ad_request_interval");
            // Entries follow the pos_cache rules: posid and time are required, and time is in
            // seconds, so getRequestInterval turns 30 into 30000 ms.
            if(intervalArray != null && intervalArray.length() > 0) {
                if (requestIntervals == null) {
                    requestIntervals = new HashMap<>();
                }
                if (intervalArray != null) {
                    for(int i = 0; i < intervalArray.length(); i++){
                        JSONObject intervalConfig = intervalArray.optJSONObject(i);
                        String posid = String.valueOf(intervalConfig.getLong("posid"));
                        int interval = intervalConfig.getInt("time");
                        requestIntervals.put(posid, (long)interval);

                        putLong(posid + "_posid_request_interval", interval);
                    }
                }
            }
            // show frequency per posid
            JSONArray showFrequencyArray = root.optJSONArray("ad_show_frequency");
            if(showFrequencyArray != null && showFrequencyArray.length() > 0) {
                if (showFrequencies == null) {
                    showFrequencies = new HashMap<>();
                }
                for(int i = 0; i < showFrequencyArray.length(); i++){
                    JSONObject freqConfig = showFrequencyArray.optJSONObject(i);
                    if (freqConfig != null) {
                        String posid =  freqConfig.optString("posid");
                        int frequency = freqConfig.optInt("number");
                        // Entries with a missing or empty posid are skipped, and a missing number
                        // stores 0; skip frequencies below follow the same rule.
                        if(!TextUtils.isEmpty(posid)) {
                            showFrequencies.put(posid, frequency);
                            putInt(posid + "_posid_ad_show_frequency", frequency);
                        }
                    }
                }
            }

            // skip click frequency per posid
            JSONArray skipFrequencyArray = root.optJSONArray("ad_skip_frequency");
            if(skipFrequencyArray != null && skipFrequencyArray.length() > 0) {
                if (skipFrequencies == null) {
                    skipFrequencies = new HashMap<>();
                }
                for(int i = 0; i < skipFrequencyArray.length(); i++){
                    JSONObject freqConfig = skipFrequencyArray.optJSONObject(i);
                    if (freqConfig != null) {
                        String posid =  freqConfig.optString("posid");
                        int frequency = freqConfig.optInt("number");
                        if(!TextUtils.isEmpty(posid)) {
                            skipFrequencies.put(posid, frequency);
                            putInt(posid + "_posid_ad_skip_frequency", frequency);
                        }
                    }
                }
            }
            JSONObject rimpObject = root.optJSONObject("rimp");
            if (rimpObject != null) {
                int second = rimpObject.optInt("second");
                int height = rimpObject.optInt("height");
                // The delay is stored in milliseconds, so second 2 becomes 2000, which
                // getImpressionDelayMs returns unchanged.
                putInt("impression_delayed_second", second * 1000);
                putInt("impression_height", height);
            }
            JSONArray cposArray = root.optJSONArray("cpos");
            if (cposArray != null) {
                // A missing cpos array clears the list to the empty string, which
                // getClosedPosIdList then reads as no closed posids.
                putString("closed_pos_id_list", cposArray.toString());
            } else {
                putString("closed_pos_id_list", "");
            }
            JSONObject reportAd = root.optJSONObject("report");
            if (reportAd != null) {
                // optString yields the empty string for absent keys, so a missing part clears that
                // filter list and changes which branch isReportAllowed takes.
                String adGaidReportLists = reportAd.optString("gaid");
                String adPosIdReportList = reportAd.optString("posid");
                String adCountryReportList = reportAd.optString("country");
                putString("ad_gaid_report_lists",adGaidReportLists);
                putString("ad_posid_report_lists",adPosIdReportList);
                putString("ad_country_report_lists",adCountryReportList);
            }

            JSONArray kwingAdLimit = root.optJSONArray("search_ad");
            if(kwingAdLimit != null){
                putString("key_kw_ad_limit",kwingAdLimit.toString());
            }else {
                putString("key_kw_ad_limit","");
            }
            putInt("key_kw_ad_time_limit", root.optInt("search_time"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A missing key gives 0. The value is cached per posid on first read and refreshed only when
     * saveFromJson in this process overwrites it.
     */
    public static int getShowFrequency(String posid) {
        if (TextUtils.isEmpty(posid)) return 0;
        if (showFrequencies == null) {
            showFrequencies = new HashMap<>();
        }
        if (showFrequencies.containsKey(posid)) {
            return showFrequencies.get(posid);
        } else {
            int result = getInt(posid + "_posid_ad_show_frequency", 0);
            showFrequencies.put(posid, result);
            return result;
        }
    }

    /**
     * Keys join package and int directly, so pkg "a" with mt 12 uses "a12_ad_shown_number_today";
     * the stored count applies only if the last show fell on the same day as now, else the result
     * is 0.
     */
    public static int getShownCountToday(String pkg, int mt, long now) {
        if (isSameDay(now, getLong(pkg + mt + "_ad_last_shown_time", 0L))) {
            return getInt(pkg + mt + "_ad_shown_number_today", 0);
        }
        return 0;
    }

    /**
     * Compares year and day of year in the default time zone, so two instants a minute apart
     * across local midnight count as different days.
     */
    private static boolean isSameDay(long time1, long time2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(time1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(time2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Counting from getShownCountToday makes the first show of a new day store 1, not yesterday's
     * count plus one.
     */
    public static void recordAdShown(String pkg, int mt, long now) {
        int showNumber = getShownCountToday(pkg, mt, now);
        putInt(pkg + mt + "_ad_shown_number_today", showNumber + 1);
        putLong(pkg + mt + "_ad_last_shown_time", now);
    }

    public static int getSkipFrequency(String posid) {
        if (TextUtils.isEmpty(posid)) return 0;
        if (skipFrequencies == null) {
            skipFrequencies = new HashMap<>();
        }
        if (skipFrequencies.containsKey(posid)) {
            return skipFrequencies.get(posid);
        } else {
            int result = getInt(posid + "_posid_ad_skip_frequency", 0);
            skipFrequencies.put(posid, result);
            return result;
        }
    }

    /**
     * Same day-based reset as recordAdShown, using separate skip-click keys.
     */
    public static void recordSkipClick(String pkg, int mt, long now) {
        int skipClickNumber = getSkipClickCountToday(pkg, mt, now);
        putInt(pkg + mt + "_skip_ad_click_number_today", skipClickNumber + 1);
        putLong(pkg + mt + "_skip_ad_last_click_time", now);
    }

    public static int getSkipClickCountToday(String pkg, int mt, long now) {
        if (isSameDay(now, getLong(pkg + mt + "_skip_ad_last_click_time", 0L))) {
            return getInt(pkg + mt + "_skip_ad_click_number_today", 0);
        }
        return 0;
    }

    public static int getImpressionDelayMs(){
        return getInt("impression_delayed_second", 1000);
    }


    public static int getImpressionHeight(){
        return getInt("impression_height", 50);
    }

    /**
     * With no list stored, reporting is off. Otherwise each non-empty list must contain its value
     * and empty lists are ignored: the gaid list must contain the last advertising id character,
     * the posid list the posid, and the country list the device country. A set list fails when the
     * device value it needs is unavailable. Matching is by substring, e.g. posid "12" passes for a
     * list "5123".
     */
    public static boolean isReportAllowed(String posid) {

        String gaidStr = getString("ad_gaid_report_lists",null);
        String posidStr = getString("ad_posid_report_lists",null);
        String countryStr = getString("ad_country_report_lists",null);

        if(TextUtils.isEmpty(gaidStr) && TextUtils.isEmpty(posidStr) && TextUtils.isEmpty(countryStr)) {
            return false;
        }

        // only the last character of the advertising id is matched against the list
        String gaidUid = DeviceInfo.getGaid();
        if (gaidUid != null && !gaidUid.isEmpty()) {
            gaidUid = gaidUid.substring(gaidUid.length() - 1);
        } else {
            gaidUid = null;
        }
        String country = AdUtils.getCountry(UsSdk.getContext());

        if(!TextUtils.isEmpty(gaidStr) && !TextUtils.isEmpty(posidStr) && !TextUtils.isEmpty(countryStr)) {

            return !TextUtils.isEmpty(gaidUid) && !TextUtils.isEmpty(country) && gaidStr.contains(gaidUid)
                    && posidStr.contains(posid) && countryStr.contains(country);

        } else if(TextUtils.isEmpty(gaidStr) && !TextUtils.isEmpty(posidStr) && !TextUtils.isEmpty(countryStr)) {

            return !TextUtils.isEmpty(country) && posidStr.contains(posid) && countryStr.contains(country);

        } else if(!TextUtils.isEmpty(gaidStr) && TextUtils.isEmpty(posidStr) && !TextUtils.isEmpty(countryStr)) {

            return !TextUtils.isEmpty(gaidUid) && !TextUtils.isEmpty(country)
                    && gaidStr.contains(gaidUid) && countryStr.contains(country);

        } else if(!TextUtils.isEmpty(gaidStr) && !TextUtils.isEmpty(posidStr) && TextUtils.isEmpty(countryStr)) {

            return !TextUtils.isEmpty(gaidUid) && gaidStr.contains(gaidUid) && posidStr.contains(posid);

        } else if(TextUtils.isEmpty(gaidStr) && TextUtils.isEmpty(posidStr) && !TextUtils.isEmpty(countryStr)) {

            return !TextUtils.isEmpty(country) && countryStr.contains(country);

        } else if(TextUtils.isEmpty(gaidStr) && !TextUtils.isEmpty(posidStr) && TextUtils.isEmpty(countryStr)) {

            return  posidStr.contains(posid);
        }

        return !TextUtils.isEmpty(gaidStr) && TextUtils.isEmpty(posidStr) && TextUtils.isEmpty(countryStr)
                && !TextUtils.isEmpty(gaidUid) && gaidStr.contains(gaidUid);
    }

    /**
     * Parses the stored cpos JSON text; each element becomes its string form via optString, so a
     * number 101 comes back as "101".
     */
    public static ArrayList<String> getClosedPosIdList() {
        ArrayList<String> list = new ArrayList<>();
        String json = AdConfigStore.getString("closed_pos_id_list", "[]");
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        } catch (JSONException e) {
            // an unparsable list is treated as empty
        }
        return list;
    }

    public static String getScheme() {
        return getString("scheme", URI.create(SdkRequestManager.baseUrl).getScheme());
    }

    /**
     * Result is in milliseconds. The lookup order is the per-posid cache time (from the map when
     * it has entries, else from preferences), then the stored per-posid default, then the global
     * cache time, floored at the stored minimum of 30 minutes by default. Example: with the map
     * holding only other posids, time 0 falls to the default 3600 s, giving 3,600,000 ms, above
     * the 1,800,000 ms floor.
     */
    public static long getPosidExpireTime(String posid) {
        if(TextUtils.isEmpty(posid)) {
            return 60 * 60;
        }
        long time = 0;
        if(posidCacheTimes == null || posidCacheTimes.size() == 0) {
            time = getLong(posid + "_posid_expire_time", 0);
            time = time * 1000;
        } else {
            Long itemTime = posidCacheTimes.get(posid);
            if(itemTime != null) {
                time = itemTime;
                time = time * 1000;
            }
        }

        if(time <= 0) {
            // fall back to the stored default, then to the global cache time
            time = getLong(posid + "_posid_expire_def_time", 60 * 60);
            time = time * 1000;
            // Reached only when a non-positive default is stored for the posid, because the
            // default otherwise falls back to 3600. The global value is re-read from preferences
            // if below 30 minutes and replaced by 3600 if still below.
            if(time <= 0) {
                if(cacheTime < 30 * 60) {
                    cacheTime = parseIntOrNegative(getString("cache_time", ""));
                    if(cacheTime < 30 * 60)
                        cacheTime = 60 * 60;
                }
                time = cacheTime * 1000;
            }
        }
        time = Math.max(getLong(posid + "_posid_expire_min_time", 30 * 60)  * 1000, time);  // lower bound

        return time;
    }

    /**
     * Ignores empty posids and values under 1800, and writes only when the value differs from the
     * current one (3600 when unset), so passing 3600 for an unset posid stores nothing.
     */
    public static void setDefaultExpireTime(String posid, long expireTime) {
        if(TextUtils.isEmpty(posid) || expireTime < 30*60)
            return;
        long defaultValue = getLong(posid + "_posid_expire_def_time", 60 * 60);
        if(defaultValue != expireTime)
            putLong(posid + "_posid_expire_def_time", expireTime);
    }

    /**
     * Returns true and stores the current time when more than 24 hours have passed since the last
     * stored time for key; the first call for a key passes because the default is 0.
     */
    public static boolean checkAndMarkDaily(String key) {
        long last = getLong(key, 0L);
        if (System.currentTimeMillis() - last > 24 * 60 * 60 * 1000L) {
            putLong(key, System.currentTimeMillis());
            return true;
        }
        return false;
    }

    /**
     * Returns milliseconds: a stored interval of 30 s gives 30000, and an empty posid, an empty
     * map or an unknown posid gives 60000.
     */
    public static long getRequestInterval(String posid) {
        long defVal = 60*1000L;  // default: one minute
        if(TextUtils.isEmpty(posid))
            return defVal;

        if(requestIntervals == null || requestIntervals.size() == 0)
            return defVal;

        Long data = requestIntervals.get(posid);
        if(data != null) {
            defVal = data * 1000L;
        }
        return defVal;
    }

    public static String getAdvertisingId() {
        return getString("advertising_id","");
    }

    public static void setAdvertisingId(String id) {
        putString("advertising_id", id);
    }

    /**
     * Until initUserAgent has filled the cache, this returns the system http.agent property and
     * schedules the lookup via MainThread.post. That happens on every call until the cache is
     * set.
     */
    public static String getUserAgent(){
        if(!TextUtils.isEmpty(userAgent))
            return userAgent;

        MainThread.post(new Runnable() {
            @Override
            public void run() {
                initUserAgent();
            }
        });


        Properties properties = System.getProperties();
        return properties.getProperty("http.agent");
    }

    /**
     * Tries the preference copy first, then WebViewUtils, saving that result so a later process
     * start can read it from preferences. Any exception or empty result falls back to the
     * http.agent system property. Once userAgent is non-null, further calls do nothing.
     */
    public static void initUserAgent() {
        if(userAgent == null){
            try {
                userAgent = getString("uer_agent", "");
                if(TextUtils.isEmpty(userAgent)) {
                    userAgent = WebViewUtils.getUserAgent(UsSdk.getContext());
                    putString("uer_agent", userAgent);
                }
            } catch (Exception e) {
                // falls back to the system user agent below
            }
            if (TextUtils.isEmpty(userAgent)) {
                userAgent = System.getProperty("http.agent");
            }
        }
    }

    /**
     * The host (and port) of the config's request URL once saved, else the config server's, which
     * SdkRequestManager.baseUrl names.
     */
    public static String getSdkHost() {
        return getString("host", URI.create(SdkRequestManager.baseUrl).getAuthority());
    }

    public static String getSdkPath() {
        if(testMode)
            return "/test_sdk/";
        return "/b/";
    }

    public static String getConfigHost() {
        if(testMode)
            return "203.0.113.2";
        return "sdk.example";
    }

    public static String getConfigPath() {
        if(testMode)
            return "/test_config/";
        return "/b/";
    }

    /**
     * The config's report URL once saved, else "/rp/" on the config server.
     */
    public static String getReportUrl() {
        URI base = URI.create(SdkRequestManager.baseUrl);
        return getString("https_report_url", base.getScheme() + "://" + base.getAuthority() + "/rp/");
    }

    public static String getMid() {
        return getString("key_mid", "");
    }

    public static void setMid(String mid) {
        putString("key_mid", mid);
    }

    /**
     * Last click time of the gift box red point.
     */
    public static long getGiftBoxRedPointClickTime() {
        return getLong("key_gift_box_red_point_click_time", 0);
    }

    /**
     * Stores the click time of the gift box red point.
     */
    public static void setGiftBoxRedPointClickTime(long time) {
        putLong("key_gift_box_red_point_click_time", time);
    }

    /**
     * Whether a web view should be prepared for the posid; a cache type of 2 disables it.
     */
    public static boolean needPrepareWebView(String posid) {
        return (getInt("key_need_prepare_web_view" + posid, 1) != 2);
    }

    public static int getKwMaxCount(String posid) {
        return getInt("key_kw_max_count" + posid, 100);
    }

    public static void setPersonalizationEnabled(boolean enabled) {
        putBoolean("key_personalization_enabled", enabled);
    }

    /**
     * defaultResult is returned until setPersonalizationEnabled has stored a value.
     */
    public static boolean isPersonalizationEnabled(boolean defaultResult) {
        return getBoolean("key_personalization_enabled", defaultResult);
    }

    public static void setEuUser(boolean isEuUser) {
        putBoolean("key_is_eu_user", isEuUser);
    }

    /**
     * Same default rule as isPersonalizationEnabled, for the key written by setEuUser.
     */
    public static boolean isEuUser(boolean defaultResult) {
        return getBoolean("key_is_eu_user", defaultResult);
    }

    public static void recordGiftBoxTipsShowTime() {
        putLong("key_gift_box_tips_last_show_time", System.currentTimeMillis());
    }

    public static long getGiftBoxTipsLastShowTime() {
        return getLong("key_gift_box_tips_last_show_time", 0L);
    }

    public static void setGiftBoxTipsContent(String content) {
        putString("key_gift_box_tips_last_show_content", content);
    }

    public static String getGiftBoxTipsContent() {
        return getString("key_gift_box_tips_last_show_content", "");
    }
}
