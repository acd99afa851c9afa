/*
 * Keeps per-ad-type keyword lists built from a JSON array, which is downloaded at most once every
 * 24 hours and stored in a file under the app's files directory. refresh starts a background load
 * of that file when no list is in memory yet, then a background download. On an HTTP 200 response
 * the download overwrites the file, stamps the request time in AdConfigStore and reloads.
 * loadFromCache turns each entry into a SourceInfo and appends it to every list whose type flag it
 * carries, and getKeywords hands out one list by type. All state lives in the single instance from
 * getInstance, and the static file helpers read the file name through it.
 */
package com.us.imp;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.us.api.InternalAdError;
import com.us.api.UsSdk;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.DeviceInfo;
import com.us.utils.AdUtils;
import com.us.utils.DensityUtils;
import com.us.utils.HttpUtils;
import com.us.utils.TaskExecutor;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeywordConfigManager {

    public static String TAG = "KWConfigManager";

    /**
     * Created lazily by getInstance; saveToCache and readFromCache dereference it, so getInstance
     * must have run before either is called.
     */
    public static KeywordConfigManager instance;

    private final int requestIntervalMs = 24 * 60 * 60 * 1000;//关键词间隔24小时
    /**
     * AdConfigStore key holding the epoch millis of the last download that was written to the
     * cache file; it reads as 0 until the first success, so the first download always goes ahead.
     */
    private final String lastRequestKey = "keywords_last_request_time";

    private final String configFileName = "kw_native_ads_config";
    /**
     * Each list stays null until an entry of its type is parsed, which hasCachedConfig uses as its
     * loaded test. Lists are only appended to and never cleared, so after a reload, entries no
     * longer in the file are kept.
     */
    private List<SourceInfo> nativeKeywords = null;
    private List<SourceInfo> interstitialKeywords = null;


    private List<SourceInfo> videoKeywords = null;
    private List<SourceInfo> splashKeywords = null;

    private KeywordConfigManager() {
    }

    public static KeywordConfigManager getInstance() {
        if (instance == null) {
            synchronized (KeywordConfigManager.class) {
                if (instance == null) {
                    instance = new KeywordConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns at once without an SDK context, since the cache directory and the request fields all
     * come from it. The cache load and the download both run on TaskExecutor, so neither has
     * finished when this returns.
     */
    public final void refresh() {
        if (null == UsSdk.getContext())
            return;

        if (!this.hasCachedConfig()) {
            loadFromCache();
        }
        downloadKWInfo();
    }


    //从网络获取关键词
    private void downloadKWInfo() {
        final int source = 15;
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                //每显示间隔一天再重新请求..
                long curTime = System.currentTimeMillis();
                // Example: if the last saved download was 25 hours ago, the difference exceeds
                // 86,400,000 and a request is built; at 23 hours nothing happens. Failed or
                // non-200 requests never update the stamp, so the next refresh tries again.
                if (curTime - AdConfigStore.getLong(lastRequestKey, 0) > requestIntervalMs) {
                    StringBuffer query = new StringBuffer();
                    Context context = UsSdk.getContext();
                    final String mcc = AdUtils.getMcc(context);
                    final String mnc = AdUtils.getMnc(context);
                    final String spn = AdUtils.getSpn(context);
                    String language = AdUtils.getLanguage(UsSdk.getContext());
                    String country = AdUtils.getCountry(UsSdk.getContext());
                    int version = AdUtils.getVersionCode(context);

                    // Only brand and model go through urlEncode; the other values are appended as
                    // returned, and an empty mcc, mnc or spn becomes an empty parameter. With
                    // language en and country US, lan becomes en_US.
                    query.append("action=get_keyword").append("&mid=" + UsSdk.getMid())
                            .append("&lan=" + String.format("%s_%s", language, country))
                            .append("&brand=" + urlEncode(AdUtils.getSystemProperty("ro.product.brand", "unknow")))
                            .append("&model=" + urlEncode(AdUtils.getSystemProperty("ro.product.model", "unknow")))
                            .append("&androidid=" + DeviceInfo.getAndroidId())
                            .append("&cver=" + version)
                            .append("&mcc=" + (TextUtils.isEmpty(mcc) ? "" : mcc))
                            .append("&mnc=" + (TextUtils.isEmpty(mnc) ? "" : mnc))
                            .append("&spn=" + (TextUtils.isEmpty(spn) ? "" : spn))
                            .append("&resolution=" + DensityUtils.getResolution(context))
                            .append("&ov=" + Build.VERSION.SDK_INT)
                            .append("&ch=" + UsSdk.getChannelId())
                            .append("&gaid=" + DeviceInfo.getGaid())
                            .append("&lv=4.3.5.3")
                            .append("&source=" + source)
                            .append("&per=" + DeviceInfo.getPersonalized())
                            .append("&eu=" + DeviceInfo.getEu());
                    // apiUrl ends with '?' and the query is passed to getAsync separately;
                    // AdConfigStore.useHttp switches the scheme between http and https.
                    String urlPrefix = AdConfigStore.useHttp ? "http://" : "https://";
                    final String apiUrl = urlPrefix + AdConfigStore.getHost() + AdConfigStore.getPath() + "?";

                    HttpUtils.getAsync(apiUrl, query.toString(), new BaseAdController.AdListener2() {
                        public void onStreamReceived(int statusCode, InputStream inputStream, String headers, int errorCode) {
                            if (statusCode != 200) {
                                return;
                            } else {
                                String resultStr = HttpUtils.readString(inputStream, headers);
                                //回调数据
                                if (null != resultStr) {
                                    // The time is stamped and the lists reloaded only after the
                                    // body was written, so an unwritable cache leaves the download
                                    // to be retried on the next refresh.
                                    if (saveToCache(resultStr)) {
                                        AdConfigStore.putLong(lastRequestKey, System.currentTimeMillis());
                                        loadFromCache();
                                    }
                                }

                            }
                        }


                        public void onRequestFailed(int statusCode, InternalAdError reason) {
                            new StringBuilder().append("downloadKWInfo onError: request error:").append(reason);
                        }
                    });
                }
            }
        });
    }

    private boolean hasCachedConfig() {
        return nativeKeywords != null || interstitialKeywords != null || videoKeywords != null || splashKeywords != null;
    }

    /**
     * requestType is matched against the single values 1, 2, 4 and 8 for native, interstitial,
     * video and splash; any other value, including a combination such as 3, yields null. While
     * nothing is loaded it starts a background load and returns null, so the first call after
     * start-up returns null even when the file holds keywords.
     */
    public final List<SourceInfo> getKeywords(int requestType) {
        if (!this.hasCachedConfig()) {
            this.loadFromCache();
            return null;
        }
        if (requestType == 1) {
            return this.nativeKeywords;
        }
        if (requestType == 2) {
            return this.interstitialKeywords;
        }

        if (requestType == 4) {
            return this.videoKeywords;
        }
        if (requestType == 8) {
            return this.splashKeywords;
        }
        return null;
    }

    //从本地缓存读取关键词
    final void loadFromCache() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String jsonConfig = readFromCache();
                if (!TextUtils.isEmpty(jsonConfig)) {
                    try {
                        JSONArray arr = new JSONArray(jsonConfig);
                        // Expects an array of objects with source and keyword; a missing source
                        // becomes 0 and a missing keyword an empty string. A non-object element
                        // makes optJSONObject return null and the next call throw, and the catch
                        // below then ends the loop, keeping the entries added before it.
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject item = arr.optJSONObject(i);
                            int source = item.optInt("source");
                            String keyword = item.optString("keyword");
                            SourceInfo sourceInfo = new SourceInfo();
                            sourceInfo.setUrl(keyword);
                            sourceInfo.setSource(source);
                            // One entry can go into several lists.
                            if (sourceInfo.isInterstitial()) {
                                if (interstitialKeywords == null) {
                                    interstitialKeywords = new ArrayList<SourceInfo>();
                                }
                                // The duplicate check uses SourceInfo.equals, so whether a reload
                                // of the same file repeats entries depends on how that class
                                // defines equality.
                                if (!interstitialKeywords.contains(sourceInfo)) {
                                    interstitialKeywords.add(sourceInfo);
                                }
                            }
                            if (sourceInfo.isVideo()) {
                                if (videoKeywords == null) {
                                    videoKeywords = new ArrayList<SourceInfo>();
                                }
                                if (!videoKeywords.contains(sourceInfo)) {
                                    videoKeywords.add(sourceInfo);
                                }
                            }

                            if (sourceInfo.isNative()) {
                                if (nativeKeywords == null) {
                                    nativeKeywords = new ArrayList<SourceInfo>();
                                }
                                if (!nativeKeywords.contains(sourceInfo)) {
                                    nativeKeywords.add(sourceInfo);
                                }
                            }
                            if (sourceInfo.isSplash()) {
                                if (splashKeywords == null) {
                                    splashKeywords = new ArrayList<SourceInfo>();
                                }
                                if (!splashKeywords.contains(sourceInfo)) {
                                    splashKeywords.add(sourceInfo);
                                }
                            }

                        }

                    } catch (Exception e) {
                        new StringBuilder().append("saveFromJson: ").append(e.getMessage());
                    }
                }
            }
        });

    }


    /**
     * Reports success when WindowUtils.writeFile returns a non-empty string; a missing cache
     * directory or an exception gives false.
     */
    static boolean saveToCache(String resultStr) {
        File file = getCacheDir();
        if (file != null) {
            final String cacheDir = file.getAbsolutePath();
            try {
                return !TextUtils.isEmpty(WindowUtils.writeFile(cacheDir + File.separator + instance.configFileName, resultStr));
            } catch (Exception e) {
                new StringBuilder().append("saveDataToCache: Exception: ").append(e.getMessage());
            }
        }
        return false;
    }


    /**
     * Returns null when there is no cache directory, when the file does not exist yet, or when
     * reading throws; loadFromCache treats null and empty alike and leaves the lists unchanged.
     */
    private static String readFromCache() {
        File file = getCacheDir();
        if (file != null) {
            String cacheDir = file.getAbsolutePath();
            String jsonConfig = null;
            try {
                File configFile = new File(cacheDir + File.separator + instance.configFileName);
                new StringBuilder().append("getJsonFromFile from: ").append(configFile.getAbsolutePath());
                if (configFile.exists()) {
                    jsonConfig = WindowUtils.readFile(configFile);
                }

            } catch (Exception e) {
                new StringBuilder().append("init: Exception: ").append(e.getMessage());
                return null;
            }
            return jsonConfig;

        }

        return null;
    }

    /**
     * Resolves filesDir/us_kw_config, creating it when absent and replacing a plain file of that
     * name with a directory. The File is returned even when mkdirs or delete fails, so the later
     * read or write fails there and is caught by its caller.
     */
    private static File getCacheDir() {
        final Context context = UsSdk.getContext();
        if (context != null) {

            File root = context.getFilesDir();
            if (root != null) {
                String cacheDir = root.getAbsolutePath();
                if (!TextUtils.isEmpty(cacheDir)) {
                    File dir = new File(cacheDir + File.separator + "us_kw_config");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    } else if (dir.isFile()) {
                        if (dir.delete()) {
                            dir.mkdirs();
                        } else {
                            new StringBuilder().append("Already exist file with name = ").append(dir.getAbsolutePath()).append("; And it can not be deleted!");
                        }
                    }
                    return dir;
                }
            }
        }
        return null;
    }

    /**
     * Encodes with UTF-8, so a space becomes '+'; it falls back to an empty string if the encoding
     * is reported unsupported.
     */
    static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }


}
