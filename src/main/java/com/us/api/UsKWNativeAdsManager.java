/*
 * Turns typed input into keyword ad requests. loadAdContainsMode matches configured keywords that
 * appear inside the input. loadAdGpMode matches source-2 keywords that start with the input and
 * falls back to contains matching. Either entry point may instead send the raw text as a search
 * word, when isNeedMerge says so under a per-posId mergeMode read from config. startLoad allows
 * one AdLoader request at a time; input that arrives meanwhile replaces a single waiting slot,
 * which is loaded when the current request finishes. Results, wrapped as UsNativeAd, and errors
 * reach the listener through MainThread.post.
 */
package com.us.api;

import android.text.TextUtils;
import android.util.Base64;

import com.us.imp.BaseAdController;
import com.us.imp.KeywordConfigManager;
import com.us.imp.SourceInfo;
import com.us.imp.WindowUtils;
import com.us.imp.internal.AdLoader;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.AdInfo;
import com.us.imp.internal.loader.DeviceInfo;
import com.us.utils.HttpUtils;
import com.us.utils.MainThread;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsKWNativeAdsManager {

    /**
     * The four lowest bits combined give the value 15.
     */
    public static final int SOURCE_ALL = 1 << 0 | 1 << 1 | 1 << 2 | 1 << 3;

    private final String TAG = "UsKWNativeAdsManager";

    private final int maxAdNum = 10;
    /**
     * Sent as the ad count on every request; setRequestAdNum accepts only 1 to 30.
     */
    private int requestAdNum = maxAdNum;

    private List<AdInfo> ads;
    private String keyWord;
    private String posId;
    private String pkgName;

    KWNativeAdsListener listener;

    /**
     * True from the start of a request until a callback finds no waiting word; while it is true,
     * new input goes to the waiting slot instead of the network.
     */
    private boolean adLoading;
    /**
     * Only the newest waiting input is kept, because each queued call overwrites this and
     * waitParams.
     */
    private String waitKeyWord;
    private HttpUtils.TlsSocketFactory tlsFactory;
    private Map<String, String> loadParams;
    /**
     * When a waiting request starts, loadParams is pointed at this same map object, so both fields
     * then refer to one map.
     */
    private Map<String, String> waitParams;

    private Timer mergeTimer;
    /**
     * In mode 1 this holds the newest input not yet loaded; the timer clears it after loading.
     */
    private String lastKeyWord;


    // -1 not initialised, 0 no merging, 1 delayed merge of typed prefixes, 2 load as search word
    private int mergeMode = -1;
    private int mergeDelayMillis = 3 * 1000;

    public static void initKWConfig() {
        KeywordConfigManager.getInstance().refresh();
    }

    public UsKWNativeAdsManager(String posId) {
        this.posId = posId;
        loadParams = new HashMap<>();
        waitParams = new HashMap<>();
        if (tlsFactory == null) {
            tlsFactory = HttpUtils.TlsSocketFactory.create(10000);
        }
        // The config value is taken as seconds, so a limit of 3 gives 3000 ms between the last
        // typed prefix and its load.
        mergeDelayMillis = AdConfigStore.getKwAdTimeLimit() * 1000;

        initMergeMode(posId);
    }

    public void setPkgName(String pkg) {
        if (pkg != null && !pkg.isEmpty()) {
            pkgName = pkg;
        }
    }

    /**
     * The config is a JSON array of objects with posid, ratio and strategy. The first entry for
     * this posId whose ratio exceeds the device bucket decides the mode: strategy "1" gives 1,
     * anything else gives 2. No matching entry, a missing id or any parse error gives 0. For
     * example, an id ending in "3f" gives bucket 63, and ratio "100" selects the entry.
     */
    private void initMergeMode(String posId) {
        final String json = AdConfigStore.getKwAdLimit();
        Integer bucket = -1;

        try {
            JSONArray array = new JSONArray(json);
            for (int index = 0; index < array.length(); index++) {
                JSONObject jo = (JSONObject) array.get(index);
                String id = jo.optString("posid");

                if (id != null && !id.isEmpty() && id.equals(posId)) {
                    if (bucket == -1) {
                        String gaid = DeviceInfo.getGaid();

                        if (gaid != null && !gaid.isEmpty()) {
                            // last two hex digits of the id give a 0-255 bucket
                            bucket = Integer.parseInt(gaid.substring(gaid.length() - 2), 16);
                        }
                    }

                    new StringBuilder("initKwLimit: gaid:").append(bucket);

                    String ratio = jo.optString("ratio");

                    // A blank or non-numeric ratio throws here, and the catch below turns that
                    // into mode 0.
                    if (bucket != -1 && bucket < Integer.valueOf(ratio)) {
                        String strategy = jo.optString("strategy");
                        if (strategy.equals("1")) {
                            mergeMode = 1;
                        } else {
                            mergeMode = 2;
                        }

                        return;
                    }
                }
            }

            mergeMode = 0;
        } catch (Exception e) {
            mergeMode = 0;
        }
    }

    public void setListener(KWNativeAdsListener listener) {
        this.listener = listener;
    }

    public void setRequestAdNum(int num) {
        // Values outside 1 to 30 are ignored and the previous count stays.
        if (num > 0 && num <= 30) {
            requestAdNum = num;
        }
    }

    /**
     * Keyword search matching configured keywords contained in the input.
     */
    public void loadAdContainsMode(String inputstr) {
        // Blank input returns without any listener callback.
        if (TextUtils.isEmpty(inputstr.trim())) {
            return;
        }

        // Runs of whitespace collapse to one space, so "red   shoes" becomes "red shoes"; leading
        // and trailing spaces are trimmed only for the merge check.
        inputstr = inputstr.replaceAll("[\\s]{2,}", " ");

        if (isNeedMerge(inputstr.trim())) {
            return;
        }

        List<SourceInfo> configsList = matchConfigs(inputstr);

        if (configsList == null || configsList.isEmpty()) {
            // Code 150 is what both entry points report when no keyword matches the input.
            onError(inputstr, 150);
            return;
        }

        // False selects keyword mode, in which startLoad requires a non-empty keyword list.
        startLoad(inputstr, configsList, false);
    }

    /**
     * True means the input was loaded or deferred as a search word, so the caller skips keyword
     * matching. Mode 2 loads every input at once. In mode 1, input that extends the previous input
     * re-arms one timer for the latest input, so a load happens only after mergeDelayMillis
     * without a further extending input. Input that does not extend the previous one cancels the
     * timer, loads the previous word immediately and arms the timer for itself.
     */
    private boolean isNeedMerge(String inputstr) {
        if (mergeMode == -1) {
            initMergeMode(posId);
        }

        new StringBuilder("isNeedMerge: ").append(mergeMode);

        if (mergeMode == 0) {
            return false;
        } else if (mergeMode == 1) {
            // An empty chain or input that extends the previous text, such as "sho" after "sh",
            // only re-arms the timer; nothing is requested yet.
            if (lastKeyWord == null || lastKeyWord.isEmpty() || inputstr.startsWith(lastKeyWord)) {
                if (lastKeyWord != null && !lastKeyWord.isEmpty()) {
                    scheduleMergeCheck(inputstr);

                    new StringBuilder("isNeedMerge:lastkey not null:").append(lastKeyWord);
                } else {
                    scheduleMergeCheck(inputstr);
                }

                lastKeyWord = inputstr;
            } else {
                new StringBuilder("isNeedMerge:load lastkey:").append(lastKeyWord);

                // The previous word is loaded directly because cancelling its timer would
                // otherwise drop it; for example, "shoe" followed by "bag" loads "shoe" now and
                // gives "bag" its own delay.
                cancelMergeCheck();
                startLoad(lastKeyWord, null, true);
                lastKeyWord = inputstr;
                scheduleMergeCheck(inputstr);
            }

            return true;
        } else if (mergeMode == 2) {
            startLoad(inputstr, null, true);
            return true;
        }

        return false;
    }

    /**
     * Cancelling first keeps at most one pending delayed load, and each call starts a fresh Timer
     * with its own background thread.
     */
    private synchronized void scheduleMergeCheck(final String input) {
        try {
            if (mergeTimer != null) {
                mergeTimer.cancel();
                mergeTimer.purge();
                mergeTimer = null;
            }

            mergeTimer = new Timer();
            mergeTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // This body runs on the Timer thread, so the load and the lastKeyWord reset
                    // happen off the caller's thread.
                    if (input != null && !input.isEmpty()) {
                        startLoad(input, null, true);

                        // Clearing the chain makes the next input start a new one instead of being
                        // compared with a word that has already been loaded.
                        lastKeyWord = null;
                    }
                }
            }, mergeDelayMillis);

        } catch (Throwable e) {
            new StringBuilder("scheduleMergeCheckTask: ").append(e.getMessage());
        }
    }

    private synchronized void cancelMergeCheck() {
        try {
            if (mergeTimer != null) {
                mergeTimer.cancel();
                mergeTimer.purge();
                mergeTimer = null;
            }

        } catch (Throwable e) {
            new StringBuilder("cancelMergeRetry: ").append(e.getMessage());
        }
    }

    /**
     * Contains-match keyword search, widening the keyword pool source by source until something matches.
     */
    private List<SourceInfo> matchConfigs(String inputstr) {
        List<SourceInfo> configsList = new ArrayList<>();
        List<SourceInfo> allList = new ArrayList<>();

        List<SourceInfo> tempList = KeywordConfigManager.getInstance().getKeywords(1);
        if (tempList != null) {
            allList.addAll(tempList);
        }
        configsList = filterByKeyword(inputstr, allList);
        if (configsList == null || configsList.isEmpty()) {
            tempList = KeywordConfigManager.getInstance().getKeywords(4);
            if (tempList != null) {
                allList.addAll(tempList);
            }
            configsList = filterByKeyword(inputstr, allList);
            if (configsList == null || configsList.isEmpty()) {
                tempList = KeywordConfigManager.getInstance().getKeywords(8);
                if (tempList != null) {
                    allList.addAll(tempList);
                }
                configsList = filterByKeyword(inputstr, allList);
                if (configsList == null || configsList.isEmpty()) {
                    return null;
                }
            }
        }
        return configsList;
    }

    /**
     * The match ignores case and tests whether the input contains the keyword; "Cheap Flights"
     * matches the keyword "flights". Each match has its extra set to its source number, and the
     * list stops at the posId's configured maximum. An empty result is returned as null.
     */
    private List<SourceInfo> filterByKeyword(String inputstr, List<SourceInfo> allList) {
        new StringBuilder("containsMatch: configsList size:").append(allList.size());

        int maxNum = AdConfigStore.getKwMaxCount(posId);//设置数据上限
        List<SourceInfo> configsList = new ArrayList<>();
        for (SourceInfo si : allList) {
            String urlstr = si.getUrl().toLowerCase();
            if (TextUtils.isEmpty(urlstr)) {
                continue;
            }
            if (inputstr.toLowerCase().contains(urlstr)) {
                new StringBuilder("containsMatch: match keyword successful:").append(si.getUrl()).append(" source:")
                        .append(si.getSource());
                si.setExtra(si.getSource());
                configsList.add(si);
                if (configsList.size() >= maxNum) {
                    break;
                }
            }
        }

        if (configsList.isEmpty()) {
            return null;
        } else {
            return configsList;
        }
    }

    /**
     * 前缀匹配的关键字搜索
     */
    public void loadAdGpMode(String inputstr) {
        if (TextUtils.isEmpty(inputstr.trim())) {
            return;
        }

        inputstr = inputstr.replaceAll("[\\s]{2,}", " ");

        if (isNeedMerge(inputstr.trim())) {
            return;
        }

        List<SourceInfo> configsList = KeywordConfigManager.getInstance().getKeywords(2);

        if (configsList == null || configsList.isEmpty()) {
            configsList = matchConfigs(inputstr);
            if (configsList == null) {
                onError(inputstr, 150);
                return;
            } else {
                configsList = new ArrayList<>(configsList);
            }
        } else {
            new StringBuilder("containsMatch: configsList size:").append(configsList.size());

            int maxNum = AdConfigStore.getKwMaxCount(posId);
            List<SourceInfo> tempList = new ArrayList<>();
            for (SourceInfo si : configsList) {
                String urlstr = si.getUrl().toLowerCase();
                if (TextUtils.isEmpty(urlstr)) {
                    continue;
                }
                //前缀匹配
                if (urlstr.startsWith(inputstr.toLowerCase())) {
                    new StringBuilder("startWithMatch: match keyword:").append(si.getUrl()).append(" source:")
                            .append(si.getSource());
                    // The extra is fixed at 2, so prefix matches report source 2 no matter which
                    // source they came from.
                    si.setExtra(2);
                    tempList.add(si);
                    if (tempList.size() >= maxNum) {
                        break;
                    }
                }
            }

            configsList = tempList;

            if (configsList.isEmpty()) {
                configsList = matchConfigs(inputstr);
                if (configsList == null) {
                    onError(inputstr, 150);
                    return;
                } else {
                    configsList = new ArrayList<>(configsList);
                }
            }
        }

        if (configsList.isEmpty()) {
            onError(inputstr, 150);
            return;
        }

        startLoad(inputstr, configsList, false);
    }

    /**
     * isOnSearch true sends the input as a bare search word with no keyword list; false needs a
     * non-empty list and otherwise returns silently.
     */
    private void startLoad(String inputstr, List<SourceInfo> configsList, boolean isOnSearch) {
        if (!isOnSearch) {
            if (configsList == null || configsList.isEmpty()) {
                return;
            }
            new StringBuilder("load: start load ad :").append(inputstr).append("  match keyword size:")
                    .append(configsList.size()).append(" mIsAdLoading:").append(adLoading);
        }

        // The event is reported for every call that gets this far, including calls that are then
        // queued or dropped.
        WindowUtils.reportEvent(Const.Event.LOAD_KB, null, posId, 0, System.currentTimeMillis(), null);

        if (adLoading) {
            // Input equal to the word already in flight is dropped rather than queued.
            if (inputstr.equals(keyWord)) {
                return;
            }
            waitKeyWord = inputstr;

            if (waitParams == null) {
                waitParams = new HashMap<>();
            }
            // Clearing discards the previous waiting input's parameters, so only the newest input
            // survives.
            waitParams.clear();

            new StringBuilder("load: waitKeyWord ").append(waitKeyWord);
            if (!isOnSearch) {
                putKeywordParams(waitKeyWord, configsList, true);
            } else {
                putSearchWord(inputstr, true);
            }
        } else {
            keyWord = inputstr;
            adLoading = true;

            if (loadParams == null) {
                loadParams = new HashMap<>();
            }
            loadParams.clear();
            if (!isOnSearch) {
                putKeywordParams(inputstr, configsList, false);
            } else {
                putSearchWord(inputstr, false);

            }
            // createLoader reads loadParams, so the parameters must be filled in before this call.
            createLoader().load(tlsFactory);
        }
    }
    private void putSearchWord(String word,boolean isWait){
        try {
            if (isWait){
                // NO_WRAP keeps the Base64 text on one line, as a request value needs; UTF-8 is
                // always supported, so the catch does not run.
                waitParams.put("sewd", Base64.encodeToString(word.getBytes("UTF-8"), Base64.NO_WRAP));
            }else {
                loadParams.put("sewd", Base64.encodeToString(word.getBytes("UTF-8"), Base64.NO_WRAP));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    /**
     * Keywords are joined with "|", so "shoes" and "shirts" become "shoes|shirts" before Base64
     * encoding. A keyword with no text leaves an empty segment. The source comes from the first
     * entry's extra: the source number in contains mode and 2 in prefix mode.
     */
    private void putKeywordParams(String inputstr, List<SourceInfo> configsList, boolean isWait) {
        if (configsList == null || configsList.isEmpty()) {
            return;
        }

        StringBuffer buffer = new StringBuffer();
        for (SourceInfo si : configsList) {
            if (buffer.length() > 0) {
                buffer.append("|");
            }
            buffer.append(TextUtils.isEmpty(si.getUrl()) ? "" : si.getUrl());
        }

        try {
            if (buffer.length() > 0) {
                if (isWait) {
                    waitParams.put("sekw", Base64.encodeToString(buffer.toString().getBytes("UTF-8"), Base64.NO_WRAP));
                    waitParams.put("sesrc", String.valueOf(configsList.get(0).getExtra()));
                    waitParams.put("sewd", Base64.encodeToString(inputstr.getBytes("UTF-8"), Base64.NO_WRAP));
                } else {
                    loadParams.put("sekw", Base64.encodeToString(buffer.toString().getBytes("UTF-8"), Base64.NO_WRAP));
                    loadParams.put("sesrc", String.valueOf(configsList.get(0).getExtra()));
                    loadParams.put("sewd", Base64.encodeToString(inputstr.getBytes("UTF-8"), Base64.NO_WRAP));
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call builds a new loader with ad type 2 over the current loadParams, adding bindapp
     * when a package name was set.
     */
    private AdLoader createLoader() {
        AdLoader adLoader = new AdLoader(posId);
        adLoader.setAdType(2);
        if (pkgName != null && !pkgName.isEmpty()) {
            loadParams.put("bindapp", pkgName);
        }
        adLoader.setAdNum(requestAdNum);
        adLoader.setParams(loadParams);
        adLoader.setListener(new BaseAdController.AdListener2() {
            @Override
            public void onAdLoaded(AdStatusReporter reporter) {
                ads = new ArrayList<AdInfo>(reporter.getAds());

                new StringBuilder("getLoader onAdLoaded ad size:").append(ads.size()).append(" inputstr:")
                        .append(keyWord);

                if (!ads.isEmpty()) {
                    // The word is captured before posting because keyWord may be replaced by the
                    // waiting word before the posted task runs.
                    final String word = keyWord;

                    try {
                        MainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                if (UsKWNativeAdsManager.this.listener != null) {
                                    listener.onAdLoaded(word, buildAds());
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Code 114 is reported when the request succeeds but returns no ads.
                    onError(keyWord, 114);
                }

                // A waiting word starts its request here and returns early, so adLoading stays
                // true across the hand-off.
                if (!TextUtils.isEmpty(waitKeyWord)) {
                    try {
                        keyWord = waitKeyWord;
                        new StringBuilder("loadWait: waitKeyWord ").append(waitKeyWord);
                        waitKeyWord = null;
                        loadParams = waitParams;
                        new StringBuilder("loadWait: loadKeyWord ").append(keyWord);
                        createLoader().load(tlsFactory);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return;
                }

                adLoading = false;
            }

            @Override
            public void onFailed(AdStatusReporter reporter) {
                // The loader's own error code is passed through, and the waiting word is then
                // handled as on success.
                onError(keyWord, reporter.getErrorCode());

                new StringBuilder("getLoader onAdLoaded error code:").append(reporter.getErrorCode())
                        .append("  inputstr:").append(keyWord);

                if (!TextUtils.isEmpty(waitKeyWord)) {
                    try {
                        keyWord = waitKeyWord;
                        new StringBuilder("loadWait: waitKeyWord ").append(waitKeyWord);
                        waitKeyWord = null;
                        loadParams = waitParams;
                        new StringBuilder("loadWait: loadKeyWord ").append(keyWord);
                        createLoader().load(tlsFactory);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return;
                }

                adLoading = false;
            }
        });

        return adLoader;
    }

    /**
     * Failures always reach the listener on the main thread; an exception from posting is
     * swallowed.
     */
    private void onError(final String key, final int errorCode) {
        try {
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (UsKWNativeAdsManager.this.listener != null) {
                        listener.onFailed(key, errorCode);
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Each raw AdInfo is wrapped in a UsNativeAd for this posId. The raw list is then cleared, so
     * a second call returns null until new ads arrive; an exception also returns null.
     */
    final List<UsNativeAd> buildAds() {
        if (ads == null || ads.isEmpty()) {
            return null;
        }
        try {
            List<UsNativeAd> list = new ArrayList<UsNativeAd>();
            for (int i = 0; i < ads.size(); i++) {
                UsNativeAd nativeAd = new UsNativeAd(posId);
                nativeAd.setRawAd(ads.get(i));
                list.add(nativeAd);
            }
            ads.clear();
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Later requests get a null factory passed to load.
     */
    public void onDestroy() {
        if (tlsFactory != null) {
            tlsFactory = null;
        }
    }

    /**
     * The key is the word the request was made for, which may differ from the latest input.
     */
    public interface KWNativeAdsListener {
        void onAdLoaded(String key, List<UsNativeAd> adInfos);

        void onFailed(String key, int errorCode);
    }

}
