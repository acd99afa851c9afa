/*
 * Loads one page of ads for a placement on a background thread, choosing between cached ads and a
 * network fetch. doInBackground decides from loadType, cache age, page number and forceNetwork
 * whether to go to the network first. Cached ads come from AdMemoryCache or AdCacheStore and are
 * pruned in place by filterAds. Network results are parsed into adResult, written to the memory
 * and database caches, and the cache timestamp is reset. adResult, pageId, resultReady, firstPass
 * and pendingResult are shared state changed step by step, so pageId must be settled before keys
 * are built. Failures go to the overridable onLoadError, and doInBackground returns adResult.
 */
package com.us.imp.internal.loader;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.us.api.Const;
import com.us.api.UsSdk;
import com.us.imp.WindowUtils;
import com.us.imp.internal.AdMemoryCache;
import com.us.utils.AdUtils;
import com.us.utils.HttpUtils;
import com.us.utils.TaskExecutor;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Raw AsyncTask, so params and result are plain Object; onPostExecute does nothing with the
 * returned adResult here.
 */
public class AdLoadTask extends AsyncTask {
    protected final String placementId;
    protected final int    pageSize;
    /**
     * Passed to every time-range check and filter; when true, the network-first path skips reading
     * the cache and handleFirstValidAd skips its re-request.
     */
    private final boolean preload;
    protected final int      pageNo;
    //是否强制请求网络广告数据
    private boolean                              forceNetwork  = false;
    /**
     * Used by fetchFromNetwork only while useCustomTransport is true.
     */
    private HttpUtils.TlsSocketFactory           transport;
    //请求广告返回的meta数据
    private MarketResponse                       adResult      = null;
    /**
     * Recreated on every buildUri call, so no parameters carry over between requests.
     */
    protected SdkRequestManager.AdRequest2       urlBuilder;
    //load广告的类型
    private int                                  loadType      = 1;

    private boolean useCustomTransport;
    //缓存的过期时间
    private       long            cacheExpire  = -1L;
    /**
     * Millis of the last page-0 network write; 0 or below means not yet read, and isCacheExpired
     * loads it lazily from AdConfigStore.
     */
    private       long            cacheTime;
    /**
     * Replaced by the tab id the server returns, which changes every cache key built afterwards.
     */
    private       String          pageId       = "0";
    private Map<String, String> extraParams;
    /**
     * True until the first network round trip in doInBackground; while true, handleFirstValidAd
     * may re-request once and validateResult skips filtering.
     */
    private boolean firstPass     = true;
    private int     iabType;
    /**
     * Bit 1 allows type 5 ads, 2 type 1, 4 type 3 and 8 any other type, so 15 allows all four
     * groups.
     */
    private int     supportMask   = 15;
    /**
     * Set by filterAds from an ad's time window; when the cache filters down to nothing, a network
     * request is made only if this is true.
     */
    private boolean needRevalidate;
    //是否成功加载本地缓存广告
    private boolean fromCache = false;

    private int                 vext          = 0; /* 0 is unsupported*/
    private int                 pageType      = 0; /* 0 is normal */

    /**
     * Once true, doInBackground skips both the network fetch and the final validation.
     */
    private boolean                   resultReady   = false;
    /**
     * Copy of the cached ads kept on the network-first path so attachVastHtml can move cached VAST
     * html onto the matching network ads.
     */
    private MarketResponse            pendingResult = null;
    public  boolean                   networkStarted;
    public  long                      startTime;

    /**
     * Only stores the arguments; nothing is read or fetched until the task is executed.
     */
    public AdLoadTask(int pageNo, int pageSize, String selfPlacementId, boolean preload, int loadType, Map<String, String> extraParams) {

        this.placementId = selfPlacementId;
        this.pageNo = pageNo;
        this.pageSize = pageSize;

        this.preload = preload;
        this.loadType = loadType;

        this.extraParams = extraParams;
    }

    /**
     * 设置非默认的加密方式
     *
     * @param useCustomTransport 是否使用非默认加密方式
     * @param customTransport    定制化的加密方式
     */
    public final void setTransport(HttpUtils.TlsSocketFactory customTransport, boolean useCustomTransport) {
        this.transport = customTransport;
        this.useCustomTransport = useCustomTransport;
    }

    /**
     * 设置从广告拉取到广告展示的过期时间，仅接受大于30分钟的值
     *
     * @param ms 过期时间
     */
    public final void setCacheExpire(long ms) {
        // Values of 30 minutes or less keep the previous setting: 1800000 is ignored, 1800001 is
        // accepted.
        if (ms > 1800000) {
            cacheExpire = ms;
        }
    }

    /**
     * 设置托管加载广告的pageID
     *
     * @param pageId pageID
     */
    public final void setPageId(String pageId) {
        // Null or empty ids are ignored, so pageId keeps "0" or the last value set.
        if (AdUtils.isNotEmpty(pageId)) {
            this.pageId = pageId;
        }
    }

    /**
     * 设置vext
     *
     * @param vext
     */
    public final void setVext(int vext) {
        this.vext = vext;
    }

    /**
     * 设置支持广告的版本
     *
     * @param type
     */
    public final void setPageType(int type) {
        this.pageType = type;
    }

    /**
     * 设置托管的广告类型
     *
     * @param mask
     */
    public final void setSupportMask(int mask) {
        this.supportMask = mask;
    }

    /**
     * 广告类型过滤标识
     *
     * @param typeMask
     * @return
     */
    private boolean supports(int typeMask) {
        // All bits of typeMask must be present: with supportMask 5, typeMask 4 gives 4 == 4 (true)
        // and typeMask 2 gives 0 (false).
        return (supportMask & typeMask) == typeMask;
    }


    /**
     * 检查广告网络数据请求的参数是否正确
     *
     * @return
     */
    private URI buildUri() {
        urlBuilder = new SdkRequestManager.AdRequest2();

        urlBuilder.setPosId(placementId).setPg(pageNo).setAdn(pageSize);

        // Page 0 always starts at offset 0; later pages use the offset saveOffset stored for this
        // placement, defaulting to "0".
        if (pageNo == 0) {
            urlBuilder.setOffset(0);
        } else {
            String offset = AdConfigStore.getString(placementId + "_pageloader_offset", "0");
            urlBuilder.setOffset(Integer.parseInt(offset));
        }

        urlBuilder.setTabId(pageId);

        if (vext != 0) {
            urlBuilder.setVext(vext);
            new StringBuilder("support vext =").append(vext);
        }

        if (pageType != 0) {
            urlBuilder.setComver(pageType);
        }


        // iabType defaults to 0, so IabType is sent unless a negative value was set.
        if (iabType >= 0) {
            urlBuilder.setIabType(iabType);
        }

        // Extra parameters are added last, after the fixed ones.
        if (extraParams != null && !extraParams.isEmpty()) {
            urlBuilder.addParams(extraParams);
        }


        // A null URI is turned into error code 107 by both callers.
        URI uri = urlBuilder.toURI();
        if (uri != null) {
            new StringBuilder("request url:").append(uri.toString());
        }
        return uri;
    }


    /**
     * asynctask 开始之前的方法
     */
    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground and resets the state exposed through the
        // public fields.
        networkStarted = false;
        startTime = System.currentTimeMillis();
    }

    /**
     * 非预加载时，若第一条有效广告是cpm或toutiao类型，则将其从缓存中删除并重新请求网络广告
     */
    private void handleFirstValidAd() {
        // Acts only on the first pass of a non-preload load. The loop stops at the first ad that
        // is not skipped; type 1 and type 5 ads outside their time window are skipped. Only a type
        // 5 or type 3 ad becomes validAd. For example, [type 1 out of range, type 5 in range]
        // picks the type 5 ad, while a first in-range type 1 ad stops the loop with none.
        if (firstPass && !preload) {
            AdInfo validAd = null;
            for (AdInfo ad : adResult.getAds()) {
                if (1 == ad.getAdType()) {
                    if (!AdUtils.isInTimeRange(ad.getExtension(), false, preload)) {
                        continue;
                    }
                    new StringBuilder("AppLoader first valid ad is cpt, title:").append(ad.getTitle());
                } else if (5 == ad.getAdType()) {
                    if (!AdUtils.isInTimeRange(ad.getExtension(), false, preload)) {
                        continue;
                    }
                    new StringBuilder("AppLoader first valid ad is cpm, title:").append(ad.getTitle());
                    validAd = ad;
                } else if (3 == ad.getAdType()) {
                    new StringBuilder("AppLoader first valid ad is toutiao, title:").append(ad.getTitle());
                    validAd = ad;
                } else {
                    new StringBuilder("AppLoader first valid ad is other, title:").append(ad.getTitle());
                }
                break;
            }
            if (null != validAd) {
                // Clearing firstPass first limits this re-request to once per task.
                firstPass = false;
                networkStarted = true;
                ErrorHolder errorInfo = new ErrorHolder();
                String tab = placementId;
                String tabId = validAd.getTabId();
                if (AdUtils.isNotEmpty(tabId)) {
                    tab = tab + "_" + tabId;
                }
                // Memory key placementId_pageNo_tabId, e.g. "p_0_t", while the database uses
                // placementId_tabId, e.g. "p_t", or just "p" when tabId is empty.
                String delKey = placementId + "_" + pageNo + "_" + tabId;

                AdMemoryCache.getInstance().remove(delKey);
                new StringBuilder("db start to delete cpm, title:").append(validAd.getTitle());
                AdCacheStore.getInstance().deleteAd(tab, validAd);

                boolean needUpdateSuccess = true;
                URI uri = buildUri();
                if (null == uri) {
                    ErrorHolder.setErrorCode(errorInfo, 107);
                } else {
                    if (errorInfo.errorCode == 0) {
                    /*net */
                        ErrorHolder.setErrorCode(errorInfo, this.fetchFromNetwork(uri));
                        MarketResponse result = adResult;

                        // write cache immediatly
                        if (errorInfo.errorCode == 0 && null != result) {
                            // Same write path as doInBackground, but existing rows are updated
                            // rather than saved and no VAST html is restored.
                            if (this.loadType != 2) {
                                this.saveResult(result);
                                String resultTab = placementId;
                                if (AdUtils.isNotEmpty(result.getTabId())) {
                                    resultTab = resultTab + "_" + result.getTabId();
                                }
                                int count = AdCacheStore.getInstance().updateAds(resultTab, result.getAds());
                                needUpdateSuccess = count == result.getAds().size();
                            }

                            // The timestamp is reset only when every ad was written, and
                            // re-stamped only for page 0.
                            if (needUpdateSuccess && this.loadType != 2) {
                                clearCacheTime();
                                if (pageNo == 0) {
                                    markCacheTime();
                                }
                            }
                        }
                    }
                }
                // firstPass is false here, so validateResult filters the new ads unless
                // resultReady was already set.
                int errCode = validateResult(errorInfo.errorCode);
                if (errCode != 0) {
                    onLoadError(errCode);
                } else {
                    resultReady = true;
                    // Stores the server's offset so buildUri can request the next page from it.
                    this.saveOffset(adResult);
                }
            } else {
                resultReady = true;
                this.saveOffset(adResult);
            }
        } else {
            resultReady = true;
            this.saveOffset(adResult);
        }
    }

    /**
     * 校验广告拉取结果
     *
     * @param errCode
     * @return
     */
    private int validateResult(int errCode) {
        // Only a 0 code is refined: null result gives 116, unsuccessful gives 113, no ads gives
        // 102, and no ads left after filtering gives 103. A nonzero input is returned unchanged.
        if (errCode == 0) {
            if (adResult == null) {
                errCode = 116;
            } else if (!adResult.isSuccess()) {
                errCode = 113;
            } else if (adResult.getAds() == null || adResult.getAds().size() <= 0) {
                errCode = 102;
            } else {
                if (!firstPass) {
                    if (!resultReady) {
                        // Filtering happens only after the first network pass and before a result
                        // has been accepted.
                        MarketResponse.filterAds(adResult.getAds(), preload, supportMask);
                    }
                    new StringBuilder("after filter net has ads number:").append(adResult.getAds() == null ? 0 : adResult.getAds().size());
                }
                if (adResult.getAds() == null || adResult.getAds().size() <= 0) {
                    errCode = 103;
                }
            }
        }
        return errCode;
    }

    /**
     * 通过网络拉取广告数据
     *
     * @param uri 请求广告数据的url
     * @return
     */
    private int fetchFromNetwork(final URI uri) {
        // Synchronous, so it must stay on the background thread. The transport event is reported
        // once before and once after parsing, the second time with ad_count.
        ErrorHolder errorInfo = new ErrorHolder();

        long start = System.currentTimeMillis();
        HttpUtils.HttpResponse response = null;
        /*request net ad data info*/
        if (useCustomTransport) {
            response = HttpUtils.fetchSync(uri.toString(), transport);
        } else {
            response = HttpUtils.fetchSync(uri.toString());
        }

        WindowUtils.reportEvent(Const.Event.AppLoader_doTransport, null, placementId, 0, 0, new HashMap<String, String>());

        long elapsed = System.currentTimeMillis() - start;
        if (errorInfo.errorCode == 0) {
            String data = "";
            // Only status 200 yields a body; -1 maps to 105 and any other status to 104, and on
            // these failures adResult is left as it was, possibly still holding cached ads.
            if (response.responseCode == 200) {
                data = response.body;
            } else {

                if (response.responseCode == -1) {
                    errorInfo.errorCode = 105;
                } else {
                    errorInfo.errorCode = 104;
                }
            }

            if (errorInfo.errorCode == 0) {
                if (!TextUtils.isEmpty(data)) {

                    // Parse errors are recorded in errorInfo by parseResponse; a returned tab id
                    // replaces pageId, so later cache keys use the server's tab.
                    adResult = MarketResponse.parseResponse(placementId, pageId, data, errorInfo);

                    if (null != adResult && AdUtils.isNotEmpty(adResult.getTabId())) {
                        pageId = adResult.getTabId();
                    }

                    if (this.adResult != null) {
                        UsSdk.doBrandVideoCardReport(Const.Event.LOAD_PICKS_NET_SUCCESS, placementId, "brand", 0, String.valueOf(errorInfo), null);
                    } else {
                        UsSdk.doBrandVideoCardReport(Const.Event.LOAD_PICKS_NET_FAIL, placementId, "brand", 0, String.valueOf(errorInfo), null);
                    }


                    if (null != adResult && AdUtils.isNotEmpty(adResult.getTabId())) {
                        pageId = adResult.getTabId();
                    }
                } else {
                    ErrorHolder.setErrorCode(errorInfo, 106);
                }
            }
        }

        //check error
        int error = 0;
        // The 113 or 102 derived here only goes to the report; the method returns
        // errorInfo.errorCode, and callers run validateResult for those cases.
        if (errorInfo.errorCode == 0) {
            if (adResult == null || !adResult.isSuccess()) {
                error = 113;
            } else {
                if (adResult.getAds() == null || adResult.getAds().size() <= 0) {
                    error = 102;
                }
            }
        } else {
            error = errorInfo.errorCode;
        }

        Map<String, String> params = new HashMap();
        if (adResult != null && adResult.getAds() != null) {
            params.put("ad_count", "" + adResult.getAds().size());
        }

        WindowUtils.reportEvent(Const.Event.AppLoader_doTransport, null, placementId, 0, 0, params);

        UsSdk.doReportNetWorkingPicks(placementId, response.responseCode, elapsed, response.exceptionName, error);
        return errorInfo.errorCode;
    }

    private void markCacheTime() {
        cacheTime = System.currentTimeMillis();
        AdConfigStore.putLong(this.cacheTimeKey(), cacheTime);
    }

    /**
     * Called before markCacheTime on every complete write, so a successful fetch of a page other
     * than 0 leaves the shared timestamp at 0 and the next page-0 load treats the cache as
     * expired.
     */
    private void clearCacheTime() {
        cacheTime = 0;
        AdConfigStore.putLong(this.cacheTimeKey(), 0);
    }

    /**
     * The key depends on placementId and pageId but not pageNo; e.g. "p" and "7" give
     * "p_cache_time_7_" followed by CACHE_KEY_SUFFIX.
     */
    private String cacheTimeKey() {
        String key = placementId + "_cache_time_";
        if (AdUtils.isNotEmpty(pageId)) {
            key += pageId + "_" + AdConstants.CACHE_KEY_SUFFIX;
        } else {
            key += AdConstants.CACHE_KEY_SUFFIX;
        }
        return key;
    }

    /**
     * Expired when now is past cacheTime + lifetime: with cacheTime 1000 and lifetime 500, now
     * 1501 gives 1 > 0 (expired) and now 1500 gives 0 (still valid). A stored 0 makes the cache
     * count as expired once now exceeds the lifetime.
     */
    private boolean isCacheExpired() {
        long lifetime = cacheExpire <= 0 ? AdConfigStore.getPosidExpireTime(placementId) : cacheExpire;
        long now = System.currentTimeMillis();
        if (cacheTime <= 0) {
            cacheTime = AdConfigStore.getLong(cacheTimeKey(), 0);
        }
        return now - (cacheTime + lifetime) > 0;
    }

    /**
     * 加载缓存的广告
     *
     * @return
     */
    private int loadFromCache() {
        ErrorHolder errorInfo = new ErrorHolder();
        if (errorInfo.errorCode == 0) {
            // The memory cache is tried first under placementId_pageNo_pageId; the database
            // fallback key has no page number, so all pages read the same stored list.
            String key = placementId + "_" + pageNo + "_" + pageId;
            adResult = AdMemoryCache.getInstance().get(key);
            if (adResult == null || adResult.getAds() == null || adResult.getAds().size() == 0) {
                List<AdInfo> lists = null;
                String appStoreTabId = placementId;
                if (AdUtils.isNotEmpty(pageId)) {
                    appStoreTabId = appStoreTabId + "_" + pageId;
                }
                lists = AdCacheStore.getInstance().queryAds(appStoreTabId, errorInfo);
                if (errorInfo.errorCode == 0) {
                    // An empty database list gives error 112; a non-empty one is rebuilt into a
                    // response and put back into the memory cache through saveResult.
                    if (lists.isEmpty()) {
                        ErrorHolder.setErrorCode(errorInfo, 112);
                    } else {
                        adResult = new MarketResponse();
                        adResult.setTabId(pageId);
                        adResult.addAds(lists);
                        saveResult(adResult);
                    }
                }
            }
        }

        // Success or failure is reported by whether adResult is set, not by the error code.
        if (this.adResult != null) {
            UsSdk.doBrandVideoCardReport(Const.Event.LOAD_PICKS_CACHE_SUCCESS, placementId, "brand", 0, String.valueOf(errorInfo.errorCode), null);
        } else {
            UsSdk.doBrandVideoCardReport(Const.Event.LOAD_PICKS_CACHE_FAIL, placementId, "brand", 0, String.valueOf(errorInfo.errorCode), null);

        }
        return errorInfo.errorCode;
    }

    /**
     * 加载缓存广告时，对缓存广告进行过滤
     *
     * @return true if can do network request
     */
    private boolean isCacheEmptyAfterFilter() {
        // Returns true only when ads were present and filtering removed all of them; a null or
        // already empty result gives false. Filtering shrinks adResult's own list.
        boolean isFilterOK = false;
        if (adResult != null) {
            List<AdInfo> ads = adResult.getAds();
            if (ads != null && ads.size() > 0) {
                new StringBuilder("before filter cache has ads number:").append(ads.size());
                filterAds(ads);
                new StringBuilder("after filter cache has ads number:").append(ads.size());
                isFilterOK = ads.size() == 0;
            }
        }
        return isFilterOK;
    }

    /**
     * 对加载广告过程中包含的广告进行过滤
     *
     * @param ads the ads list to filt
     */
    private void filterAds(List<AdInfo> ads) {
        // Removes ads in place through the iterator. After the type-specific checks, every
        // remaining ad also goes through the installed-package and mtType checks below.
        Iterator<AdInfo> iterator = ads.iterator();
        while (iterator.hasNext()) {
            AdInfo model = iterator.next();

            if (model == null) {
                iterator.remove();
                continue;
            } else if (!model.isNormal()) {
                new StringBuilder("filterAds remove not normal cache ad, title:").append(model.getTitle());
                iterator.remove();
                continue;
            }

            // For type 1 and type 5, an ad with an extension that fails the preload-style time
            // check marks needRevalidate, and it is removed when it fails the check for the
            // current preload mode.
            if (1 == model.getAdType()) {

                if (!this.supports(2)) {
                    new StringBuilder("filterAds not support cpt,remove cache ad, title:").append(model.getTitle()).append(",support:").append(supportMask);
                    iterator.remove();
                    continue;
                }
                String extend = model.getExtension();
                if (!AdUtils.isEmpty(extend) && !AdUtils.isInTimeRange(extend, false, true)) {
                    needRevalidate = true;
                }
                if (!AdUtils.isInTimeRange(extend, false, preload)) {
                    new StringBuilder("filterAds remove cache cpt invalid ad,st et is invalid, title:").append(model.getTitle());
                    iterator.remove();
                    continue;
                }
            } else if (3 == model.getAdType()) {
                if (!this.supports(4)) {
                    new StringBuilder("filterAds not support toutiao,remove cache ad, title:").append(model.getTitle()).append(",support:").append(supportMask);
                    iterator.remove();
                    continue;
                }

                // Type 3 ads have no per-ad window; they are all dropped once the whole page cache
                // has expired.
                if (isCacheExpired()) {
                    iterator.remove();
                    continue;
                }
            } else if (5 == model.getAdType()) {
                if (!this.supports(1)) {
                    new StringBuilder("filterAds not support cpm,remove cache ad, title:").append(model.getTitle()).append(",support:").append(supportMask);
                    iterator.remove();
                    continue;
                }
                String extend = model.getExtension();
                if (!AdUtils.isEmpty(extend) && !AdUtils.isInTimeRange(extend, false, true)) {
                    needRevalidate = true;
                }
                if (!AdUtils.isInTimeRange(extend, false, preload)) {
                    new StringBuilder("filterAds remove cache cpm invalid ad,st et is invalid, title:").append(model.getTitle());
                    iterator.remove();
                    continue;
                }
            } else {
                if (!this.supports(8)) {
                    new StringBuilder("filterAds not support other,remove cache ad, title:").append(model.getTitle()).append(",support:").append(supportMask);
                    iterator.remove();
                    continue;
                }

                String extend = model.getExtension();
                /*all old behavior need revalidate except time and et is none*/
                if (AdUtils.isEmpty(extend) || !AdUtils.isInTimeRange(extend, false, true) || AdUtils.isInTimeRange(extend, false, false)) {
                    needRevalidate = true;
                }

                // Any other type is removed when it has no extension and the cache is expired,
                // when its extension's window fails, or when it was already shown.
                if (AdUtils.isEmpty(extend) && isCacheExpired()) {
                    iterator.remove();
                    continue;
                } else if (!AdUtils.isEmpty(extend) && !AdUtils.isInTimeRange(extend, false, preload)) {
                    new StringBuilder("filterAds remove cache other invalid ad,st et is not null , invalid, title:")
                            .append(model.getTitle());
                    iterator.remove();
                    continue;
                } else if (model.isShowed()) {
                    new StringBuilder("filterAds remove cache other invalid ad,st et is null and showed , invalid, title:")
                            .append(model.getTitle());
                    iterator.remove();
                    continue;
                }
            }

            // Ads with mtType 8 are dropped when their package is already installed on the device.
            if (model.getMtType() == 8) {
                boolean installed = AdUtils.isAppInstalled(UsSdk.getContext(), model.getPkg());
                if (installed) {
                    new StringBuilder("filterAds remove cache installed ad, title:").append(model.getTitle());
                    iterator.remove();
                    continue;
                }
            }
            if (!model.isValidMtType()) {
                new StringBuilder("filterAds remove cache invalid mtType, title:").append(model.getTitle());
                iterator.remove();
            }
        }
    }

    /**
     * 将缓存广告中的VAST html恢复到网络返回的相同广告上
     *
     * @param cacheResult
     * @param netResult
     */
    private void attachVastHtml(MarketResponse cacheResult, MarketResponse netResult) {
        //restore vast html
        if (cacheResult != null && cacheResult.getAds() != null && cacheResult.getAds().size() != 0) {
            // Matches use AdInfo.equals through contains and indexOf. Cached html is copied only
            // when its Base64 text decodes to something containing "VAST" that does not start with
            // "http"; e.g. a decoded "<VAST ...>" is copied, while a decoded "http...VAST" is not.
            List<AdInfo> retained = cacheResult.getAds();
            for (AdInfo model : netResult.getAds
                    ()) {
                if (retained.contains(model)) {
                    String cachedVastHtml = retained.get(retained.indexOf(model)).getHtml();
                    boolean isVastHtml = false;
                    if (!TextUtils.isEmpty(cachedVastHtml)) {
                        String html = new String(Base64.decode(cachedVastHtml.getBytes(), Base64.DEFAULT));
                        if (html.contains("VAST")) {
                            if (!html.startsWith("http")) {
                                isVastHtml = true;
                            }
                        }
                    }
                    if (isVastHtml) {
                        model.setHtml(cachedVastHtml);
                    }
                }
            }
            // pendingResult is cleared only when the cache actually held ads.
            pendingResult = null;
        }
    }

    /**
     * 保持广告数据到内存中
     *
     * @param result
     */
    private void saveResult(MarketResponse result) {
        // The key uses the result's own tab id. Reading back right after the put makes adResult
        // whatever the memory cache returns for that key.
        String key = placementId + "_" + pageNo + "_" + result.getTabId();
        AdMemoryCache.getInstance().put(key, result);
        adResult = AdMemoryCache.getInstance().get(key);
    }

    /**
     * 保持广告位的offset
     *
     * @param result
     */
    public void saveOffset(MarketResponse result) {
        String key = placementId + "_pageloader_offset";
        AdConfigStore.putString(key, "" + result.getOffset());
    }

    /**
     * 是否成功加载本地缓存广告
     *
     * @return
     */
    public final boolean isFromCache() {
        return this.fromCache;
    }

    public final void setIabType(int iabType) {
        this.iabType = iabType;
    }

    /**
     * doInTask 中处理load广告的逻辑的过程
     *
     * @param params
     * @return
     */
    @Override
    protected Object doInBackground(Object[] params) {
        boolean needNetRequest;
        int errCode;
        // With loadType 1, page 2 goes network-first even when the cache is fresh, and page 0 does
        // so only if the cache is expired or a refresh is forced.
        boolean networkFirst = 1 == loadType ? (isCacheExpired() || pageNo != 0 || forceNetwork) : 2 == loadType;
        if (!networkFirst) {
            //cache is still valid
            errCode = this.loadFromCache();
            if (errCode == 0) {
                needNetRequest = this.isCacheEmptyAfterFilter();
                if (needNetRequest && !needRevalidate) {
                    needNetRequest = false;
                }
            } else {
                needNetRequest = false;
            }
        } else {
            // Even on the network-first path, a non-preload load that is not type 2 tries to serve
            // cached ads first. Surviving ads are copied into pendingResult and evicted from
            // memory. If they validate, they become the result and the fetch below is skipped; if
            // not, the fetch still runs.
            if (2 != loadType && !preload) {
                int cacheErrCode = this.loadFromCache();
                if (cacheErrCode == 0
                        && !this.isCacheEmptyAfterFilter()) {
                    int validCode = this.validateResult(cacheErrCode);
                    pendingResult = new MarketResponse();
                    pendingResult.setTabId(pageId);
                    pendingResult.addAds(adResult.getAds());
                    String key = placementId + "_" + pageNo + "_" + pageId;
                    AdMemoryCache.getInstance().remove(key);

                    if (validCode != 0) {
                        onLoadError(validCode);
                    } else {
                        fromCache = true;
                        resultReady = true;
                        this.handleFirstValidAd();
                    }
                }
            }
            errCode = 0;
            needNetRequest = true;
        }

        // Runs only when no result was accepted yet and loadType is not 3.
        if (!resultReady && needNetRequest && 3 != loadType) {
            networkStarted = true;
            ErrorHolder errorInfo = new ErrorHolder();

            URI uri = buildUri();
            if (null == uri) {
                ErrorHolder.setErrorCode(errorInfo, 107);
            } else {
                if (errorInfo.errorCode == 0) {
                    /*net */
                    ErrorHolder.setErrorCode(errorInfo, this.fetchFromNetwork(uri));
                    MarketResponse result = adResult;

                    // write cache immediatly
                    if (errorInfo.errorCode == 0 && result != null) {
                        boolean netSuccess = true;
                        if (this.loadType != 2) {
                            // VAST html is restored before saving, so the restored html is what
                            // both caches store.
                            attachVastHtml(pendingResult, result);
                            this.saveResult(result);
                            String resultTab = placementId;
                            if (AdUtils.isNotEmpty(result.getTabId())) {
                                resultTab = resultTab + "_" + result.getTabId();
                            }
                            int count = AdCacheStore.getInstance().saveAds(resultTab, result.getAds());
                            netSuccess = count == result.getAds().size();
                        }

                        if (netSuccess && this.loadType != 2) {
                            clearCacheTime();
                            if (pageNo == 0) {
                                markCacheTime();
                            }
                        }

                    }
                }
            }
            // When page 0 fails while the database still holds ads for this tab, the memory entry
            // is evicted and the rows are cleared asynchronously, with exceptions ignored, so the
            // next load starts without cache.
            if (errorInfo.errorCode != 0) {
                String key = this.placementId;
                if (AdUtils.isNotEmpty(pageId)) {
                    key = key + "_" + pageId;
                }
                final String tabId = key;
                if (pageNo == 0 && AdCacheStore.getInstance().getAdCount(tabId) > 0) {
                    String dkey = placementId + "_" + pageNo + "_" + pageId;
                    AdMemoryCache.getInstance().remove(dkey);

                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AdCacheStore.getInstance().clearAds(tabId);
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }
            forceNetwork = false;
            errCode = errorInfo.errorCode;
            firstPass = false;//just after first network return, set to false.
        }
        // Reached after a network fetch or a cache-first load. handleFirstValidAd re-requests only
        // while firstPass is still true, which after a fetch it is not.
        if (!resultReady) {
            errCode = this.validateResult(errCode);
            if (errCode != 0) {
                onLoadError(errCode);
            } else {
                this.handleFirstValidAd();
            }
        }
        // May be null, or may still hold ads even after onLoadError was called.
        return adResult;
    }

    @Override
    protected void onPostExecute(Object o) {

    }

    /**
     * Hook for subclasses; it is called from doInBackground and handleFirstValidAd, so it runs on
     * the background thread.
     */
    public void onLoadError(int error) {

    }
}
