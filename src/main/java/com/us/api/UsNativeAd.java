/*
 * Wraps one native ad for a placement and drives its impression and click reporting. The ad either
 * comes from a background fetch through a lazily built AdLoader or is handed in through setRawAd.
 * Load results flow from the loader listener into notifyResult, which reports a loaded ad and
 * posts onAdLoaded or onFailed to the main thread. registerViewForInteraction needs an ad to be
 * present: it sets this object as click listener on the whole view tree and starts an
 * ImpressionTracker. The tracker's callback, like handleShow, posts onAdImpression and sends the
 * "view" report at most once per instance; clicks pass the optional delegate, then go straight to
 * the app or through ClickHandler.
 */
package com.us.api;

import android.view.View;
import android.view.ViewGroup;

import com.us.imp.BaseAdController;
import com.us.imp.ImpressionTracker;
import com.us.imp.click.ClickHandler;
import com.us.imp.internal.AdLoader;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdInfo;
import com.us.imp.internal.loader.MpaModule;
import com.us.utils.MainThread;
import com.us.utils.TaskExecutor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 原生广告类
 */
public class UsNativeAd implements View.OnClickListener, BaseAdController.AdListener2 {

    private UsNativeListener nativeListener;
    private UsImpressionListener impressionListener;
    private UsClickDelegateListener clickDelegateListener;
    protected String placementId;
    protected AdInfo rawAd;
    private AdLoader adLoader;
    private ImpressionTracker interactionTracker;
    /**
     * Event codes compared in dispatchEvent: impressionType (1) selects onAdImpression and
     * clickType (2) selects onAdClick.
     */
    int impressionType = 1;
    private int clickType = 2;
    private View registeredView;
    /**
     * Guards the removal of the first ad from a loaded list in takeRawAd.
     */
    protected Object lock = new Object();
    /**
     * Set by setRawAd and by every load() call; while true, load() reports the current result
     * instead of fetching.
     */
    private boolean rawAdSet = false;
    /**
     * The registered root view and all of its descendants, each wired to onClick; unregisterView
     * unwires and empties it.
     */
    private Set<View> clickableViews = new HashSet<>();
    public static final String TAG = "NativeAd";
    /**
     * Key/values sent with "view" reports and to ClickHandler; filled by
     * registerViewForInteraction(view, map) and setLockPKG and never cleared in this class.
     */
    HashMap<String, String> extras = new HashMap<>();
    private HashMap<String, String> pkgParams = new HashMap<>();
    /**
     * Shared by the tracker callback and handleShow so the "view" report goes out once;
     * unregisterView does not reset it, so registering again sends no second report.
     */
    boolean impressionReported = false;
    /**
     * Read only when the ImpressionTracker is built, so it must be set before
     * registerViewForInteraction to have effect.
     */
    private boolean delayCheckVisibility = false; // 是否延迟进行可见性检测
    private boolean appHandleClick = false;
    private ImpressionListener loggingImpressionListener;

    /**
     * 原生广告监听
     */
    public interface UsNativeListener {
        void onAdLoaded(UsNativeAd nativeAd);

        void onFailed(int code);
    }


    /**
     * 原生广告展示点击上报监听
     */
    public interface UsImpressionListener {
        /**
         * 展示监听
         */
        void onAdImpression();

        /**
         * 点击监听
         */
        void onAdClick();
    }

    /**
     * 点击委托监听
     */
    public interface UsClickDelegateListener {
        /**
         * 将点击委托给外部，返回true表示处理，flow会继续后续流程；返回false表示不处理，flow不会继续
         * @return boolean
         */
        boolean handleClick();
    }

    /**
     * 进入后台时回调
     */
    public void onPause() {
        // Does nothing before the first registration; after unregisterView it still reaches the
        // detached tracker.
        if (interactionTracker != null) {
            interactionTracker.onPause();
        }
    }

    /**
     * 返回当前activity时回调
     */
    public void onResume() {
        if (interactionTracker != null) {
            interactionTracker.onResume();
        }
    }

    /**
     * 展示统计监听
     */
    public interface ImpressionListener {
        void onLoggingImpression();
    }

    public UsNativeAd(String placementId) {
        this.placementId = placementId;
    }

    /**
     * 用于设置广告加载监听器
     * @param listener 广告加载监听器
     */
    public void setListener(UsNativeListener listener) {
        this.nativeListener = listener;
    }

    /**
     * 用于设置展示点击监听器
     * @param impressionListener 展示点击监听器
     */
    public void setImpressionListener(UsImpressionListener impressionListener) {
        this.impressionListener = impressionListener;
    }

    /**
     * 用于设置点击代理，若已设置，在点击处理之前会调用点击回调；点击回调处理完毕之后根据其回调值决定是否继续后续流程
     */
    public void setClickDelegateListener(UsClickDelegateListener clickDelegateListener) {
        this.clickDelegateListener = clickDelegateListener;
    }

    /**
     * 启用app自己处理点击事件（内部不跳转）
     */
    public void setAppHandleClick(boolean handleClick) {
        this.appHandleClick = handleClick;
    }


    /**
     * 设置一次性请求个数
     * @param num
     * */
    public void setRequestAdNum(int num) {
        // getLoader builds the loader on first use, so request options can be set before load().
        getLoader().setRequestAdNum(num);
    }

    /**
     * 设置请求模式
     */
    public void setRequestMode(int requestMode) {
        getLoader().setLoadMode(requestMode);
    }

    /**
     * 设置rawAd对象
     */
    public void setRawAd(AdInfo rawAd) {
        // Marking the ad as supplied makes the next load() report it through the listener instead
        // of starting a fetch.
        this.rawAdSet = true;
        this.rawAd = rawAd;
    }

    /**
     * 对外提供的广告下载方法
     */
    public void load() {
        // Only the first call on an instance without a supplied ad fetches; any later call
        // re-sends the current state, so onAdLoaded if rawAd is set and onFailed(120) otherwise.
        if(!rawAdSet) {
            loadAsync();
        } else {
            notifyResult(120);
        }
        // Set on the fetch path too, so a repeated load() never starts a second fetch.
        rawAdSet = true;
    }

    protected final void loadAsync() {
        // The loader's load runs off the calling thread; its result comes back through the
        // listener installed in getLoader.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                getLoader().load();
            }
        });
    }

    /**
     * 获取AdLoader，并设置监听
     * @return loader
     */
    protected AdLoader getLoader() {
        if (adLoader == null) {
            adLoader = new AdLoader(placementId);
            adLoader.setListener(new BaseAdController.AdListener2() {
                @Override
                public void onAdLoaded(AdStatusReporter reporter) {
                    // Only the first ad of the returned list is kept; a null or empty list leaves
                    // rawAd null and is reported as code 114.
                    rawAd = takeRawAd(reporter.getAds());
                    notifyResult(rawAd == null ? 114 : 0);
                }

                @Override
                public void onFailed(AdStatusReporter reporter) {
                    StringBuilder builder = new StringBuilder("native ad load failed :");
                    builder.append(reporter.getErrorCode());
                    notifyResult(reporter.getErrorCode());
                }
            });
        }

        return adLoader;
    }

    /**
     * Reports a present ad as loaded on the calling thread, then posts the listener call; the
     * posted runnable rereads rawAd, so success or failure is chosen by rawAd at run time and code
     * is used only for onFailed.
     */
    protected final void notifyResult(final int code) {
        StringBuilder builder = new StringBuilder("native ad callback:");
        if (rawAd == null) {
            builder.append("code:").append(code);
        } else {
            builder.append(rawAd.getTitle());
        }

        if (rawAd != null) {
            AdStatusReporter.reportLoaded(placementId, rawAd, null);
        }

        if (nativeListener != null) {
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (rawAd != null) {
                        nativeListener.onAdLoaded(UsNativeAd.this);
                    } else {
                        nativeListener.onFailed(code);
                    }
                }
            });

        }
    }

    /**
     * 设置通用广告
     * @param rawAd rawAd
     */
    public void setCommonRawAd(AdInfo rawAd) {
        setRawAd(rawAd);
    }

    /**
     * 回调通用广告的加载结果
     */
    public void loadCommonAd() {
        // Pairs with setCommonRawAd: reports code 0 when an ad was set, 114 otherwise.
        notifyResult(rawAd == null ? 114 : 0);
    }

    /**
     * 为要注册广告交互的视图设置此UsNativeAd实例
     * @param view 要注册以进行广告交互的视图
     */
    public void registerViewForInteraction(View view) {
        // Runs before the null check, so even a null view clears the previous registration before
        // the exception is thrown.
        unregisterView();
        if (view == null) {
            throw new IllegalArgumentException(
                    "registerViewForInteraction: must provide a view");
        }

        // Every view in the subtree ends up in clickableViews, so a tap anywhere inside the ad
        // layout reaches onClick.
        collectViews(clickableViews, view);

        // Attach OnClickListener to all clickable views which are children
        // of the root view
        if (clickableViews != null && clickableViews.size() > 0) {
            for (View clickableView : clickableViews) {
                clickableView.setOnClickListener(this);
            }
        }
        this.registeredView = view;
        // Each tracker callback posts onAdImpression, while the "view" report is sent only on the
        // first one.
        loggingImpressionListener = new ImpressionListener() {
            @Override
            public void onLoggingImpression() {
                dispatchEvent(impressionType);
                if (null != rawAd && !impressionReported) {
                    impressionReported = true;
                    new StringBuilder("to report imp pkg:").append(rawAd.getPkg());
                    AdStatusReporter.report("view", rawAd, placementId, "", extras);
                }

            }
        };
        // The tracker reads rawAd here, so an ad must be present before registering; the
        // visibility check is delayed when requested or when the ad's resType is 56.
        interactionTracker = new ImpressionTracker(UsSdk.getContext(),
                registeredView, loggingImpressionListener, delayCheckVisibility || rawAd.getResType() == 56);
        // Start tracking the views now, wait to the user call onPause or onResume
        // to pause and resume tracking
        interactionTracker.startTracking();
    }

    /**
     *  和上面一样，只不过可以设置额外参数
     * */
    public void registerViewForInteraction(View view, Map<String, String> extras) {
        // The given extras are merged into the shared map, so they also go out with later reports
        // and later registrations.
        if (extras != null && !extras.isEmpty()) {
            this.extras.putAll(extras);
        }
        registerViewForInteraction(view);
        return;
    }


    public void setSupportGif() {
        this.getLoader().setSupportGif();
    }

    public void setLockPKG(String pkg) {
        if (this.extras != null) {
            // The "lockpkg" entry travels with every later "view" report and click.
            this.extras.put("lockpkg", pkg);
        }
    }

    public void setPkgName(String pkg) {
        // Null or empty names are ignored; otherwise the loader receives the whole pkgParams map
        // with "bindapp" set to the name.
        if (pkg != null && !pkg.isEmpty()) {
            if (this.pkgParams != null) {
                this.pkgParams.put("bindapp", pkg);
                this.getLoader().setExtraParams(this.pkgParams);
            }
        }

    }

    /**
     * 设置广告展现计算可见性时，是否延迟计算
     * @param delayed  boolean
     */
    public void setDelayCheckVisibility(boolean delayed) {
        this.delayCheckVisibility = delayed;
    }

    /**
     * 手动上报展示
     */
    public void handleShow() {
        // Manual counterpart of the tracker callback; it shares impressionReported, so whichever
        // runs first sends the single "view" report.
        dispatchEvent(impressionType);
        if (null != rawAd && !impressionReported) {
            impressionReported = true;
            new StringBuilder("to report imp pkg:").append(rawAd.getPkg());
            AdStatusReporter.report("view", rawAd, placementId, "", extras);
        }
    }


    /**
     * Depth-first walk that adds the view itself and, for a ViewGroup, every child recursively;
     * the Set ignores repeats.
     */
    private void collectViews(Set<View> clickables,
                              View view) {
        clickables.add(view);
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) view;
        for (int i = 0; i < parent.getChildCount(); ++i) {
            collectViews(clickables, parent.getChildAt(i));
        }
    }


    @Override
    public void onClick(View v) {
        // Without a delegate every click proceeds; a delegate returning false ends the click here
        // with no callback and no report.
        boolean handle = true;
        if (clickDelegateListener != null) {
            handle = clickDelegateListener.handleClick();
        }

        if (handle) {
            // App-handled clicks fire onAdClick at once and send a "click" report keyed by the
            // ad's own posid rather than placementId; ClickHandler is not called.
            if (appHandleClick) {
                if (impressionListener != null) {
                    impressionListener.onAdClick();
                }

                AdInfo ad = getRawAd();
                AdStatusReporter.report("click", ad, ad.getPosid(), null, null);
            } else {
                handleClick();
            }
        }
    }

    /**
     * onAdClick is dispatched only when ClickHandler calls back onHandleDialogPositive, not at tap
     * time.
     */
    public void handleClick() {
        ClickHandler.handleClickWithCallback(UsSdk.getContext(), placementId,
                rawAd, "", extras, new BaseAdController.AdListener2() {
                    @Override
                    public void onHandleDialogPositive() {
                        dispatchEvent(clickType);
                    }
                });
    }

    /**
     * Posts to the main thread and reads impressionListener there; codes other than impressionType
     * and clickType are ignored.
     */
    final void dispatchEvent(final int eventType) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (impressionListener != null) {
                    if (eventType == impressionType) {
                        impressionListener.onAdImpression();
                    } else if (eventType == clickType) {
                        impressionListener.onAdClick();
                    }
                }
            }
        });
    }

    public void unregisterView() {
        if (interactionTracker != null) {
            // The tracker reference is kept after detaching, so onPause and onResume still forward
            // to it.
            interactionTracker.detach();
        }
        for (View clickableView : clickableViews) {
            clickableView.setOnClickListener(null);
        }
        clickableViews.clear();

        loggingImpressionListener = null;
    }

    /**
     * 释放已注册的视图
     */
    public void destroy() {
        unregisterView();
        clickableViews.clear();
    }


    /**
     * Removes and returns the first entry of the list passed in, mutating that list; returns null
     * for null or empty input.
     */
    protected AdInfo takeRawAd(List<AdInfo> list) {
        synchronized (lock) {
            if (list != null && list.size() > 0) {
                return list.remove(0);
            } else {
                return null;
            }
        }
    }

    /**
     * 是否为下载类广告
     * @return boolean
     */
    public boolean isDownloadTypeAds() {
        // Reads rawAd directly, unlike the accessors below, so an ad must be present.
        return rawAd.getMtType() == 8;
    }


    /**
     * 获取广告标题
     */
    public String getTitle() {
        // These accessors return "", 0, false or null instead of reading a null rawAd.
        return rawAd == null ? "" : rawAd.getTitle();
    }


    public String getAdBody() {
        return rawAd == null ? "" : rawAd.getBody();
    }

    /**
     * 获取icon图url
     */
    public String getIconUrl() {
        // Returns the same field as getPicUrl.
        return rawAd == null ? "" : rawAd.getPicUrl();
    }

    public String getCoverImageUrl() {
        return rawAd == null ? "" : rawAd.getCoverUrl();
    }


    public String getButtonTxt() {
        return rawAd == null ? "" : rawAd.getButtonTxt();
    }

    public String getThirdImpUrl() {
        return rawAd == null ? "" : rawAd.getThirdImpUrl();
    }

    /**
     * 获取额外图url
     */
    public List<String> getExtPics() {
        return rawAd == null ? null : rawAd.getExtPics();
    }



    public String getExtPick() {
        return rawAd == null ? "" : rawAd.getExtPick();
    }


    public int getPriority() {
        return rawAd == null ? 0 : rawAd.getPriority();
    }


    public String getPicUrl() {
        return rawAd == null ? "" : rawAd.getPicUrl();
    }


    public String getPkg() {
        return rawAd == null ? "" : rawAd.getPkg();
    }


    public String getPkgUrl() {
        return rawAd == null ? "" : rawAd.getPkgUrl();
    }


    public String getDes() {
        return rawAd == null ? "" : rawAd.getDes();
    }


    public String getDownloadNum() {
        return rawAd == null ? "" : rawAd.getDownloadNum();
    }


    public String getpkg_size() {
        return rawAd == null ? "" : rawAd.getpkg_size();
    }


    public int getResType() {
        return rawAd == null ? 0 : rawAd.getResType();
    }

    /**
     * 星级
     */
    public double getRating() {
        return rawAd == null ? 0d : rawAd.getRating();
    }


    public int getMtType() {
        return rawAd == null ? 0 : rawAd.getMtType();
    }


    public int getAppShowType() {
        return rawAd == null ? 0 : rawAd.getAppShowType();
    }


    public String getSource() {
        return rawAd == null ? "" : rawAd.getSource();
    }

    public boolean isAvailAble() {
        return rawAd == null ? false : rawAd.isAvailAble();
    }

    public String getExtension() {
        return rawAd == null ? "" : rawAd.getExtension();
    }

    public MpaModule getMpaModule() {
        return rawAd == null ?  null : rawAd.getMpaModule();
    }

    public AdInfo getRawAd() {
        return rawAd;
    }

    /**
     * 返回deep link
     */
    public String getDeepLink() {
        return rawAd == null ? null : rawAd.getDeepLink();
    }


    /**
     * 返回渲染html
     */
    public String getHtml() {
        return rawAd == null ? null : rawAd.getHtml();
    }


    public String getClickTrackingUrl() {
        return rawAd == null ? null : rawAd.getClickTrackingUrl();
    }


    public long getCreateTime() {
        return rawAd == null ? 0L : rawAd.getCreateTime();
    }


    /**
     * 获取广告位id
     */
    public String getPosid() {
        return rawAd == null ? null : rawAd.getPosid();
    }


    public boolean isShowed() {
        return rawAd == null ? false : rawAd.isShowed();
    }


    public String getMpa() {
        return rawAd == null ? null : rawAd.getMpa();
    }


    public int getAppId() {
        return rawAd == null ? 0 : rawAd.getAppId();
    }


    public String getAdChoiceUrl() {
        return rawAd == null ? null : rawAd.getAdChoiceUrl();
    }


    public int getRewardScore() {
        return rawAd == null ? 0 : rawAd.getRewardScore();
    }

}
