/*
 * Loads app-locker ads for one placement in one of two modes: LOAD picks one ad for a locked
 * package and caches its image, and PRELOAD caches images for several ads. The first load or
 * preload call sets loadMode and starts the superclass's asynchronous load, and any later call on
 * the same instance only reports code 120. The AdLoader's callback filters the returned ads by
 * show type and image URL, then hands them to loadFromList. Every outcome reaches the
 * AppLockerListener through notifyResult, which posts to the main thread unless callBackOnIOThread
 * is set.
 */
package com.us.api;

import android.content.Context;
import android.text.TextUtils;

import com.us.imp.BaseAdController;
import com.us.imp.cache2.CacheLoader;
import com.us.imp.internal.AdLoader;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.MainThread;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsAppLockerAd extends UsNativeAd {

    public static final String TAG = "AppLockerAd";
    private AdLoader adLoader;
    private AppLockerListener listener;
    private String lockPkg;
    /**
     * Set by the first load or preload call and never cleared, so each instance makes at most one
     * request.
     */
    private boolean requested = false;
    /**
     * Number of successful image downloads PRELOAD aims for; preload(num) replaces the default.
     * The static loadFromList updates both counts.
     */
    int preloadCount = 2;
    int preloadedCount = 0;
    /**
     * Read when the AdLoader is built and inside its callbacks, so it must be set before loadAsync
     * runs.
     */
    private LoadMode loadMode = LoadMode.LOAD;
    private boolean callBackOnIOThread = false;
    private Context mContext;

    public UsAppLockerAd(Context context, String placementId) {
        super(placementId);
        this.mContext = context;
        this.placementId = placementId;
    }

    public void setListener(AppLockerListener listener) {
        this.listener = listener;
    }

    public interface AppLockerListener {
        void onAdLoaded(UsAppLockerAd unlockAd);

        void onAdPreloadAd(int num);

        void onFailed(int errorCode);
    }

    public String getBackgroundImgPath() {
        if (null != rawAd) {
            return rawAd.getBackgroundImgPath();
        }
        return null;
    }

    public boolean canShow() {
        if (null != rawAd) {
            return rawAd.isAvailAble();
        }
        return false;
    }

    public void setCallBackOnIOThread(boolean callBackOnIOThread) {
        this.callBackOnIOThread = callBackOnIOThread;
    }

    /**
     * lockPkg is stored before loadAsync so that takeRawAd can match against it. A repeated call
     * reaches onFailed(120) through notifyResult.
     */
    public void load(String lockPkg) {
        if (!requested) {
            this.lockPkg = lockPkg;
            loadMode = LoadMode.LOAD;
            loadAsync();
        } else {
            notifyResult(LoadMode.LOAD, 120);
        }
        requested = true;
        setLockPKG(lockPkg);
    }

    /**
     * A repeated call reports PRELOAD, so the listener gets the current preloadedCount rather than
     * code 120.
     */
    public void preload(int num) {
        if (!requested) {
            this.preloadCount = num;
            loadMode = LoadMode.PRELOAD;
            loadAsync();
        } else {
            notifyResult(LoadMode.PRELOAD, 120);
        }
        requested = true;
    }

    @Override
    protected final AdLoader getLoader() {
        if (null == adLoader) {
            adLoader = new AdLoader(placementId);
            adLoader.setPreload(loadMode == LoadMode.PRELOAD);
            adLoader.setListener(new BaseAdController.AdListener2() {
                @Override
                public void onAdLoaded(AdStatusReporter adStatusReporter) {
                    // A null or empty result reports 114, but 121 is reported when filtering
                    // removes every ad, so the two cases stay distinct.
                    java.util.List<AdInfo> list = adStatusReporter.getAds();
                    if (null == list || list.isEmpty()) {
                        notifyResult(loadMode, 114);
                        return;
                    } else {
                        for (Iterator<AdInfo> iterator = list.iterator(); iterator.hasNext(); ) {
                            AdInfo ad = iterator.next();
                            if (null != ad) {
                                // Only show types 50018 and 50000 that carry an image URL are
                                // kept. Every other ad is removed and reported as abandoned.
                                if ((50018 == ad.getAppShowType()
                                        || 50000 == ad.getAppShowType())
                                        && (!TextUtils.isEmpty(ad.getImageUrl()))) {
                                    // valid app locker ad, keep it
                                } else {
                                    iterator.remove();
                                    AdStatusReporter.reportStatus(ad.getPosid(), ad, AdStatus.ABANDON);
                                }
                            } else {
                                // A null entry has nothing to show, so it is removed unreported.
                                iterator.remove();
                            }
                        }
                        if (null == list || list.isEmpty()) {
                            notifyResult(loadMode, 121);
                            return;
                        }
                    }
                    loadFromList(UsAppLockerAd.this, loadMode, list);
                }

                @Override
                public void onFailed(AdStatusReporter info) {
                    notifyResult(loadMode, info.getErrorCode());
                }
            });
        }
        return adLoader;
    }

    @Override
    protected final AdInfo takeRawAd(List<AdInfo> list) {
        if (null != list && !list.isEmpty()) {
            for (Iterator<AdInfo> iterator = list.iterator(); iterator.hasNext(); ) {
                final AdInfo ad = iterator.next();
                if (matchesAppList(ad.getExtension(), lockPkg)) {
                    iterator.remove();
                    return ad;
                }
            }
        }
        return null;
    }

    /**
     * The "app" value is read as text and parsed as a JSON array, so {"app":"[\"a\",\"b\"]"} with
     * pkg "b" matches by exact string equality. An empty pkg or an empty list accepts the ad, and
     * a parse error rejects it.
     */
    private static boolean matchesAppList(String json, String pkg) {
        if (TextUtils.isEmpty(pkg) || isAppListEmpty(json)) {
            return true;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            String str = jsonObject.optString("app", "");
            JSONArray jsonArray = new JSONArray(str);//获取app数组
            for (int i = 0; i < jsonArray.length(); i++) {
                if (pkg.equals(jsonArray.get(i))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The list counts as empty when the JSON or "app" is blank, the array has no elements, or
     * every element is an empty string. A parse error returns false, and matchesAppList then fails
     * on the same text and rejects the ad.
     */
    private static boolean isAppListEmpty(String json) {
        if (TextUtils.isEmpty(json)) {
            return true;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            String str = jsonObject.optString("app", "");
            if (TextUtils.isEmpty(str)) {
                return true;
            }
            JSONArray jsonArray = new JSONArray(str);//获取app数组
            if (jsonArray.length() <= 0) {
                return true;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                String app = (String) jsonArray.get(i);
                if (!TextUtils.isEmpty(app)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * For LOAD, onAdLoaded fires only when rawAd is set and code is 0, and every other case goes
     * to onFailed(code). For PRELOAD the code is ignored and preloadedCount is passed instead. In
     * the posted branch both values are read when the runnable runs.
     */
    protected final void notifyResult(final LoadMode mode, final int code) {
        if (null != listener) {
            if (callBackOnIOThread) {
                switch (mode) {
                    case LOAD: {
                        if (null == rawAd || code != 0) {
                            listener.onFailed(code);
                        } else {
                            listener.onAdLoaded(UsAppLockerAd.this);
                        }
                        break;
                    }
                    case PRELOAD:
                        listener.onAdPreloadAd(preloadedCount);
                        break;
                }
            } else {
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (mode) {
                            case LOAD: {
                                if (null == rawAd || code != 0) {
                                    listener.onFailed(code);
                                } else {
                                    listener.onAdLoaded(UsAppLockerAd.this);
                                }
                                break;
                            }
                            case PRELOAD:
                                listener.onAdPreloadAd(preloadedCount);
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Only png, jpg or gif URLs (any case) are fetched. Any other type fails with 136 without a
     * request, and on success the local path is stored on the ad before code 0 is reported.
     */
    private void downloadImage(final AdInfo ad, final ImageDownLoadListener listener) {
        String imgUrl = ad.getImageUrl();
        String type = getMediaType(imgUrl);
        boolean typeAllowed = "png".equalsIgnoreCase(type) || "jpg".equalsIgnoreCase(type) || "gif".equalsIgnoreCase(type);
        if(!typeAllowed){
            listener.onComplete(false, 136);
            return;
        }

        CacheLoader.load(mContext, imgUrl, false, new BaseAdController.AdListener2() {
            @Override
            public void onComplete(String url, String localPath, boolean syncLoad) {
                ad.setImagePath(localPath);
                listener.onComplete(true, 0);
            }

            @Override
            public void onFailed(String url, InternalAdError info) {
                listener.onComplete(false, info.getErrorCode());
            }
        });
    }

    /**
     * Returns the trimmed text after the last dot. "img/pic.JPG" gives "JPG", a name without dots
     * comes back whole, and empty input gives "".
     */
    public static String getMediaType(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }

        String[] nameParts = fileName.split("\\.");
        String lastName = nameParts.length > 0 ? nameParts[nameParts.length - 1] : "";
        return lastName.trim();
    }

    interface ImageDownLoadListener {
        void onComplete(boolean suc, int code);
    }

    enum LoadMode {
        LOAD, PRELOAD
    }

    /**
     * PRELOAD downloads one ad's image at a time until preloadedCount reaches preloadCount or the
     * list runs out. Example: with preloadCount 2 and three ads whose first download fails, the
     * result is reported after the third. When the list runs out, 0 is sent if any image loaded,
     * and otherwise the last error code is sent.
     */
    private static void loadFromList(final UsAppLockerAd ad, final LoadMode mode, final List<AdInfo> list) {
        switch (mode) {
            case PRELOAD: {
                // The list has items here, because getLoader rejects an empty list and the
                // recursive call happens only while items remain.
                AdInfo ai = list.remove(0);
                ad.downloadImage(ai, new ImageDownLoadListener() {
                    @Override
                    public void onComplete(boolean suc, int code) {
                        if (suc) {
                            ad.preloadedCount += 1;
                        }
                        // When preloadCount is 0 or less, the first completion already meets this
                        // test, even if that download failed.
                        if (ad.preloadedCount >= ad.preloadCount) {
                            ad.notifyResult(LoadMode.PRELOAD, 0);
                        } else if (!list.isEmpty()) {
                            loadFromList(ad, LoadMode.PRELOAD, list);
                        } else {
                            ad.notifyResult(LoadMode.PRELOAD, ad.preloadedCount != 0 ? 0 : code);
                        }
                    }
                });
                break;
            }
            case LOAD: {
                // LOAD downloads only the matched ad's image, and the rest of the list goes
                // unused.
                ad.rawAd = ad.takeRawAd(list);
                if (null != ad.rawAd) {
                    ad.downloadImage(ad.rawAd, new ImageDownLoadListener() {
                        @Override
                        public void onComplete(boolean suc, int code) {
                            ad.notifyResult(LoadMode.LOAD, code);
                        }
                    });
                } else {
                    ad.notifyResult(LoadMode.LOAD, 114);
                }
            }
        }
    }
}
