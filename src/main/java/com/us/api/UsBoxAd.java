/*
 * Loads a single ad for a placement and shows it as a gift-box view, falling back to a default
 * bitmap when the ad image is not ready within 3000 ms. load() arms a timeout task on a
 * main-thread Handler and starts an AdLoader from createLoader. The loader's data, image and
 * failure callbacks and the timeout task share the flags loading, timeoutFired, dataLoaded and
 * listenerNotified. Whichever path reaches the app listener first sets listenerNotified, so an
 * instance delivers onLoadSuccess or onFailed once. The box view's own events are reported through
 * reportEvent and AdStatusReporter and then forwarded to the app listener.
 */
package com.us.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.us.imp.BaseAdController;
import com.us.imp.AdLoader;
import com.us.imp.StatusCodes;
import com.us.imp.click.ClickHandler;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdInfo;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.utils.NetworkUtils;
import com.us.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

public class UsBoxAd {
    /**
     * Passed to AdConfigStore.setDefaultExpireTime for this placement when the object is
     * constructed.
     */
    public static final long BOX_DEFAULT_CACHE_TIME = 3600L;
    public static final String TAG = "UsBoxAd";
    /**
     * When true, box and tips clicks only report a "click" action and ClickHandler is not invoked,
     * so the app acts on the click itself.
     */
    boolean appHandleClick = false;
    /**
     * Set only when ad data arrives after the timeout already fired; impressions then report the
     * data-timeout default-image event instead of the image-timeout one.
     */
    boolean dataLoaded;
    /**
     * Bitmap shown by the fallback paths; when null it is decoded from the bundled gift_box
     * drawable on first use and kept.
     */
    Bitmap defaultImage;
    /**
     * Guards the single result callback (onLoadSuccess or onFailed); nothing in this class resets
     * it, so a second load on the same instance never notifies again.
     */
    boolean listenerNotified;
    /**
     * Set by load() and by the timeout task and cleared only in onError; load() fails with 120
     * while it is true.
     */
    boolean loading;
    protected Context mContext;
    private Handler mHandler;
    UsBoxView boxView;
    GiftBoxAdListener listener;
    protected String posId;
    boolean showAnimation = true;
    boolean showRedPoint = true;
    boolean showTips;
    private boolean supportDownloadType;
    /**
     * Created on the first load() and kept; onError also runs it directly once an ad's data is
     * known.
     */
    private Runnable timeoutTask;
    /**
     * True once the fallback has run; cancelTimeout clears it, so callers that need the old value
     * read it first.
     */
    boolean timeoutFired;
    /**
     * Tips timing defaults, copied into the box view when it is created; the setters ignore values
     * of zero or below.
     */
    int tipsShowIntervalTime = 12;
    int tipsShowingTime = 10;
    /**
     * Latest ad from the loader, null until onDataLoadSuccess; the getters, reports and click
     * handling read it.
     */
    AdInfo currentAd;

    /**
     * Rejects overlapping preload() calls with 128; cleared when the image loads or the load
     * fails.
     */
    private boolean preloading;
    /**
     * Routes reportEvent to the preload report and makes image success deliver onLoadSuccess(null)
     * instead of building a view.
     */
    private boolean preloadMode;
    /**
     * Start of the current load or preload; reportEvent sends the time elapsed since this moment.
     */
    private long loadStartTime;
    private int appWallTitleBgColor = -1;

    /**
     * Callbacks for the app; the class also implements this interface internally to receive the
     * box view's events. onLoadSuccess may receive null, after a preload or when the box view
     * fails to build.
     */
    public interface GiftBoxAdListener {
        void onAdImpression();

        void onTipsImpression();

        void onClick();

        void onTipsClick();

        void onFailed(int errorCode);

        void onLoadSuccess(UsBoxView usBoxView);

    }

    public interface UsClickDelegateListener {
        boolean handleClick();
    }

    /**
     * The Handler is bound to the main looper, so the timeout task always runs on the UI thread
     * whatever thread calls load().
     */
    public UsBoxAd(Context context, String posId, GiftBoxAdListener listener) {
        this.mContext = context;
        this.posId = posId;
        this.listener = listener;
        this.mHandler = new Handler(Looper.getMainLooper());
        AdConfigStore.setDefaultExpireTime(posId, BOX_DEFAULT_CACHE_TIME);
    }

    public void setAppHandleClick(boolean appHandleClick) {
        this.appHandleClick = appHandleClick;
    }

    /**
     * Each call resets preloadMode and the start time and reports LOAD before validating. An empty
     * posId, a null context or a null listener fails with 138. A call made while loading fails
     * with 120. Otherwise the call arms the fallback and starts a fresh loader.
     */
    public void load() {
        this.preloadMode = false;
        this.loadStartTime = System.currentTimeMillis();
        this.reportEvent(Const.Event.LOAD, StatusCodes.CODE_LOAD);
        if(!TextUtils.isEmpty(this.posId) && this.mContext != null && this.listener != null) {
            if(this.loading) {
                this.onError(120);
                return;
            }

            this.loading = true;
            // The task is only created and posted while timeoutTask is null; the field is never
            // cleared, so only the first load on an instance posts it.
            if(this.timeoutTask == null) {
                // If the ad is not ready in time, show the box with the default image
                this.timeoutTask = new Runnable() {
                    public void run() {
                        // Re-sets loading, including when onError runs this task directly right
                        // after clearing the flag.
                        loading = true;
                        timeoutFired = true;
                        // The fallback needs ad data for the tips text and for reporting; without
                        // it the load fails with 134, and onError does not rerun this task because
                        // currentAd is still null.
                        if(currentAd != null) {
                            UsBoxView builtView = null;
                            // Decodes the bundled drawable only when the app supplied no default
                            // image.
                            if(defaultImage == null) {
                                defaultImage = BitmapFactory
                                        .decodeResource(mContext.getResources(), R.drawable.gift_box);
                            }

                            Bitmap boxBitmap = defaultImage;
                            // An existing box view is reused; the display settings are copied into
                            // it only here at creation, so later setter calls do not reach it.
                            if(boxView == null) {
                                // Turns box view events into reports and app callbacks; its
                                // onFailed and onLoadSuccess stay empty because the result of
                                // build() is handled directly below.
                                boxView = new UsBoxView(mContext, new GiftBoxAdListener() {
                                    @Override
                                    public void onAdImpression() {
                                        // Read before cancelTimeout, which clears it.
                                        boolean fired = timeoutFired;
                                        cancelTimeout();
                                        AdStatusReporter.reportAction("view", currentAd, posId, "");
                                        // Chooses the impression event: a default-image impression
                                        // split by whether data arrived after the timeout, or a
                                        // normal impression when no fallback ran.
                                        if(fired) {
                                            if(dataLoaded) {
                                                reportEvent(Const.Event.BOX_DEFAULT_IAMG_IMPRESSION_FOR_DATA_TIME_OUT, StatusCodes.CODE_IMPRESSION);
                                            } else {
                                                reportEvent(Const.Event.BOX_DEFAULT_IAMG_IMPRESSION_FOR_IMAGE_TIME_OUT, StatusCodes.CODE_IMPRESSION);
                                            }
                                        } else {
                                            reportEvent(Const.Event.IMPRESSION, StatusCodes.CODE_IMPRESSION);
                                        }

                                        if(listener != null) {
                                            listener.onAdImpression();
                                        }
                                    }

                                    @Override
                                    public void onClick() {
                                        reportEvent(Const.Event.CLICKVIEW, StatusCodes.CODE_CLICK_VIEW);
                                        if(listener != null) {
                                            listener.onClick();
                                        }

                                        // Without app click handling, only ads with show type 1070
                                        // go to ClickHandler; other types the loader allows, such
                                        // as 60020, get no click action here.
                                        if(!appHandleClick) {
                                            if(currentAd != null && currentAd.getAppShowType() == 1070) {
                                                ClickHandler.handleClick(mContext, posId, currentAd, "");
                                            }
                                        } else {
                                            // Dereferences currentAd without a null check, so it
                                            // relies on an ad having been set before the user can
                                            // click.
                                            AdStatusReporter.reportActionWithExtras("click", currentAd, currentAd.getPosid(), null, null);
                                        }
                                    }

                                    @Override
                                    public void onFailed(int errorCode) {
                                    }

                                    @Override
                                    public void onLoadSuccess(UsBoxView view) {
                                    }

                                    @Override
                                    public void onTipsClick() {
                                        reportEvent(Const.Event.TIPS_CLICK, StatusCodes.CODE_TIPS_CLICK);
                                        if(listener != null) {
                                            listener.onTipsClick();
                                        }

                                        if(!appHandleClick) {
                                            if(currentAd != null && currentAd.getAppShowType() == 1070) {
                                                ClickHandler.handleClick(mContext, posId, currentAd, "");
                                            }
                                        } else {
                                            AdStatusReporter.reportActionWithExtras("click", currentAd, currentAd.getPosid(), null, null);
                                        }
                                    }

                                    @Override
                                    public void onTipsImpression() {
                                        reportEvent(Const.Event.TIPS_IMPRESSION, StatusCodes.CODE_TIPS_IMPRESSION);
                                        if(listener != null) {
                                            listener.onTipsImpression();
                                        }
                                    }
                                });
                                boxView.setShowTips(showTips);
                                boxView.setmTipsContent(currentAd.getTitle());
                                boxView.setTipsShowingTime(tipsShowingTime);
                                boxView.setTipsShowIntervalTime(tipsShowIntervalTime);
                                boxView.setShowRedPoint(showRedPoint);
                                boxView.setShowAnimation(showAnimation);
                            }

                            GiftBoxAdListener l = listener;
                            StringBuilder sb = new StringBuilder();
                            sb.append("box ad create boxview,default img is null:");
                            if(boxBitmap == null) {
                                sb.append(true);
                            } else {
                                sb.append(false);
                            }

                            // When build() returns false, builtView stays null and the app
                            // receives onLoadSuccess(null).
                            if(boxView.build(boxBitmap)) {
                                builtView = boxView;
                            }

                            if(l != null && !listenerNotified) {
                                listenerNotified = true;
                                l.onLoadSuccess(builtView);
                            }
                        } else {
                            // onError marks the listener notified, so a later data or image
                            // callback cannot deliver a success to the app.
                            onError(134);
                            reportEvent(Const.Event.LOADFAIL, 134);
                        }
                    }
                };
                // Posted on the main-thread handler 3000 ms after the first load; cancelTimeout
                // removes it if the image arrives first.
                this.mHandler.postDelayed(this.timeoutTask, 3000L);
            }

            // Each load builds a new loader, so callbacks from an earlier loader can still arrive
            // and change the shared flags.
            this.createLoader().load();
            return;
        }

        this.onError(138);
        return;
    }

    /**
     * Fetches the ad without showing it: no listener is required and no timeout is armed. A call
     * while preloading fails with 128, and success arrives in onImageLoadSuccess as
     * onLoadSuccess(null).
     */
    public void preload() {
        this.preloadMode = true;
        this.loadStartTime = System.currentTimeMillis();
        this.reportEvent(Const.Event.LOAD, StatusCodes.CODE_LOAD);
        if(!TextUtils.isEmpty(this.posId) && this.mContext != null) {
            if(this.preloading) {
                this.onError(128);
                return;
            }

            this.preloading = true;
            this.createLoader().preload();
            return;
        }

        this.onError(138);
        return;
    }

    /**
     * Builds a loader for one ad of show type 1070 or 60020, carrying supportDownloadType, and
     * wires its callbacks to the shared state of this object.
     */
    private AdLoader createLoader() {
        List<String> types = new ArrayList<String>();
        types.add("1070");
        types.add("60020");
        AdLoader loader = new AdLoader(this.mContext, this.posId, 1);
        loader.setAllowedTypes(types);
        loader.prepare();
        loader.setSupportDownloadType(this.supportDownloadType);
        loader.setListener(new BaseAdController.AdListener2() {
            @Override
            public void onDataLoadSuccess(AdInfo adInfo) {
                StringBuilder sb = new StringBuilder();
                sb.append("box ad loader on data load success :");
                sb.append(adInfo.getTitle());
                currentAd = adInfo;
                // If the timeout already delivered a result, listenerNotified blocks a second
                // callback, although the box view is still built.
                if(timeoutFired) {
                    dataLoaded = true;
                    UsBoxView builtView = null;
                    if(defaultImage == null) {
                        defaultImage = BitmapFactory
                                .decodeResource(mContext.getResources(), R.drawable.gift_box);
                    }

                    Bitmap boxBitmap = defaultImage;
                    if(boxView == null) {
                        boxView = new UsBoxView(mContext, new GiftBoxAdListener() {
                            @Override
                            public void onAdImpression() {
                                // Read before cancelTimeout, which clears it.
                                boolean fired = timeoutFired;
                                cancelTimeout();
                                AdStatusReporter.reportAction("view", currentAd, posId, "");
                                if(fired) {
                                    if(dataLoaded) {
                                        reportEvent(Const.Event.BOX_DEFAULT_IAMG_IMPRESSION_FOR_DATA_TIME_OUT, StatusCodes.CODE_IMPRESSION);
                                    } else {
                                        reportEvent(Const.Event.BOX_DEFAULT_IAMG_IMPRESSION_FOR_IMAGE_TIME_OUT, StatusCodes.CODE_IMPRESSION);
                                    }
                                } else {
                                    reportEvent(Const.Event.IMPRESSION, StatusCodes.CODE_IMPRESSION);
                                }

                                if(listener != null) {
                                    listener.onAdImpression();
                                }
                            }

                            @Override
                            public void onClick() {
                                reportEvent(Const.Event.CLICKVIEW, StatusCodes.CODE_CLICK_VIEW);
                                if(listener != null) {
                                    listener.onClick();
                                }

                                if(!appHandleClick) {
                                    if(currentAd != null && currentAd.getAppShowType() == 1070) {
                                        ClickHandler.handleClick(mContext, posId, currentAd, "");
                                    }
                                } else {
                                    AdStatusReporter.reportActionWithExtras("click", currentAd, currentAd.getPosid(), null, null);
                                }
                            }

                            @Override
                            public void onFailed(int errorCode) {
                            }

                            @Override
                            public void onLoadSuccess(UsBoxView view) {
                            }

                            @Override
                            public void onTipsClick() {
                                reportEvent(Const.Event.TIPS_CLICK, StatusCodes.CODE_TIPS_CLICK);
                                if(listener != null) {
                                    listener.onTipsClick();
                                }

                                if(!appHandleClick) {
                                    if(currentAd != null && currentAd.getAppShowType() == 1070) {
                                        ClickHandler.handleClick(mContext, posId, currentAd, "");
                                    }
                                } else {
                                    AdStatusReporter.reportActionWithExtras("click", currentAd, currentAd.getPosid(), null, null);
                                }
                            }

                            @Override
                            public void onTipsImpression() {
                                reportEvent(Const.Event.TIPS_IMPRESSION, StatusCodes.CODE_TIPS_IMPRESSION);
                                if(listener != null) {
                                    listener.onTipsImpression();
                                }
                            }
                        });
                        boxView.setShowTips(showTips);
                        boxView.setmTipsContent(currentAd.getTitle());
                        boxView.setTipsShowingTime(tipsShowingTime);
                        boxView.setTipsShowIntervalTime(tipsShowIntervalTime);
                        boxView.setShowRedPoint(showRedPoint);
                        boxView.setShowAnimation(showAnimation);
                    }

                    sb = new StringBuilder();
                    sb.append("box ad create boxview,default img is null:");
                    if(boxBitmap == null) {
                        sb.append(true);
                    } else {
                        sb.append(false);
                    }

                    if(boxView.build(boxBitmap)) {
                        builtView = boxView;
                    }

                    GiftBoxAdListener l = listener;
                    if(l != null && !listenerNotified) {
                        listenerNotified = true;
                        l.onLoadSuccess(builtView);
                    }
                }
            }

            @Override
            public void onImageLoadSuccess(Object image) {
                preloading = false;
                if(preloadMode) {
                    GiftBoxAdListener l = listener;
                    if(l != null && !listenerNotified) {
                        listenerNotified = true;
                        l.onLoadSuccess(null);
                    }
                } else if(!timeoutFired) {
                    // Cancelling first stops the pending fallback from later replacing this result
                    // with the default image.
                    cancelTimeout();
                    if(listener != null) {
                        if(boxView == null) {
                            boxView = new UsBoxView(mContext, new GiftBoxAdListener() {
                                @Override
                                public void onAdImpression() {
                                    // Read before cancelTimeout, which clears it.
                                    boolean fired = timeoutFired;
                                    cancelTimeout();
                                    AdStatusReporter.reportAction("view", currentAd, posId, "");
                                    if(fired) {
                                        if(dataLoaded) {
                                            reportEvent(Const.Event.BOX_DEFAULT_IAMG_IMPRESSION_FOR_DATA_TIME_OUT, StatusCodes.CODE_IMPRESSION);
                                        } else {
                                            reportEvent(Const.Event.BOX_DEFAULT_IAMG_IMPRESSION_FOR_IMAGE_TIME_OUT, StatusCodes.CODE_IMPRESSION);
                                        }

                                    } else {
                                        reportEvent(Const.Event.IMPRESSION, StatusCodes.CODE_IMPRESSION);
                                    }

                                    if(listener != null) {
                                        listener.onAdImpression();
                                    }
                                }

                                @Override
                                public void onClick() {
                                    reportEvent(Const.Event.CLICKVIEW, StatusCodes.CODE_CLICK_VIEW);
                                    if(listener != null) {
                                        listener.onClick();
                                    }

                                    if(!appHandleClick) {
                                        if(currentAd != null && currentAd.getAppShowType() == 1070) {
                                            ClickHandler.handleClick(mContext, posId, currentAd, "");
                                        }
                                    } else {
                                        AdStatusReporter.reportActionWithExtras("click", currentAd, currentAd.getPosid(), null, null);
                                    }
                                }

                                @Override
                                public void onFailed(int errorCode) {
                                }

                                @Override
                                public void onLoadSuccess(UsBoxView view) {
                                }

                                @Override
                                public void onTipsClick() {
                                    reportEvent(Const.Event.TIPS_CLICK, StatusCodes.CODE_TIPS_CLICK);
                                    if(listener != null) {
                                        listener.onTipsClick();
                                    }

                                    if(!appHandleClick) {
                                        if(currentAd != null && currentAd.getAppShowType() == 1070) {
                                            ClickHandler.handleClick(mContext, posId, currentAd, "");
                                        }
                                    } else {
                                        AdStatusReporter.reportActionWithExtras("click", currentAd, currentAd.getPosid(), null, null);
                                    }
                                }

                                @Override
                                public void onTipsImpression() {
                                    reportEvent(Const.Event.TIPS_IMPRESSION, StatusCodes.CODE_TIPS_IMPRESSION);
                                    if(listener != null) {
                                        listener.onTipsImpression();
                                    }
                                }
                            });
                            boxView.setShowTips(showTips);
                            // Reads the ad title, so it relies on onDataLoadSuccess having set
                            // currentAd before the image arrives.
                            boxView.setmTipsContent(currentAd.getTitle());
                            boxView.setTipsShowingTime(tipsShowingTime);
                            boxView.setTipsShowIntervalTime(tipsShowIntervalTime);
                            boxView.setShowRedPoint(showRedPoint);
                            boxView.setShowAnimation(showAnimation);
                        }

                        UsBoxView builtView = null;
                        StringBuilder sb = new StringBuilder();
                        sb.append("box ad create boxview,default img is null:");
                        if(image == null) {
                            sb.append(true);
                        } else {
                            sb.append(false);
                        }

                        if(boxView.build(image)) {
                            builtView = boxView;
                        }

                        if(builtView != null) {
                            GiftBoxAdListener l = listener;
                            if(l != null && !listenerNotified) {
                                listenerNotified = true;
                                l.onLoadSuccess(builtView);
                            }
                        } else {
                            onError(137);
                        }

                        return;
                    }
                } else if(boxView != null) {
                    boxView.changeView(image);
                }
            }

            @Override
            public void onLoadFailed(int errorCode) {
                preloading = false;
                // Stops a pending fallback. After a timeout the box is already shown, so no error
                // is raised; the flag is read before cancelTimeout clears it.
                boolean fired = timeoutFired;
                cancelTimeout();
                if(!fired) {
                    onError(errorCode);
                }

                // The abandonment report goes through TaskExecutor and is sent only when ad data
                // exists and the network is available.
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if(currentAd != null && NetworkUtils.isNetworkAvailable(mContext)) {
                            AdStatusReporter.reportStatus(currentAd.getPosid(), currentAd, AdStatus.ABANDON);
                        }
                    }
                });
            }
        });
        return loader;
    }

    /**
     * The ad getters return "" until ad data has arrived; after that they return the ad's own
     * value.
     */
    public String getPkgUrl() {
        String url = "";
        if(this.currentAd == null) {
            return url;
        }

        return this.currentAd.getPkgUrl();
    }

    public String getTitle() {
        String title = "";
        if(this.currentAd == null) {
            return title;
        }

        return this.currentAd.getTitle();
    }

    public String getPicUrl() {
        String url = "";
        if(this.currentAd == null) {
            return url;
        }

        return this.currentAd.getPicUrl();
    }

    /**
     * Clears timeoutFired as well as removing the pending task; removing a task that already ran
     * or was never posted has no effect.
     */
    final void cancelTimeout() {
        this.timeoutFired = false;
        if(this.timeoutTask != null) {
            this.mHandler.removeCallbacks(this.timeoutTask);
        }
    }

    /**
     * Notifies the app only if no result was sent yet, but always reports LOADFAIL. When ad data
     * is known it then runs the fallback directly, which builds the default-image box; that box's
     * onLoadSuccess is blocked because onFailed already set listenerNotified.
     */
    final void onError(int errorCode) {
        this.loading = false;
        GiftBoxAdListener l = this.listener;
        if(l != null && !this.listenerNotified) {
            this.listenerNotified = true;
            l.onFailed(errorCode);
        }

        this.reportEvent(Const.Event.LOADFAIL, errorCode);
        if(this.timeoutTask != null && this.currentAd != null) {
            this.timeoutTask.run();
        }
    }

    /**
     * Display setters chain and take effect only if called before the box view is created.
     */
    public UsBoxAd setShowAnimation(boolean animation) {
        this.showAnimation = animation;
        return this;
    }

    public UsBoxAd setShowRedPoint(boolean redPoint) {
        this.showRedPoint = redPoint;
        return this;
    }

    public UsBoxAd setShowTips(boolean tips) {
        this.showTips = tips;
        return this;
    }

    /**
     * Values of zero or below are ignored; setTipsShowingTime(0) leaves the default of 10.
     */
    public UsBoxAd setTipsShowingTime(int time) {
        if(time > 0) {
            this.tipsShowingTime = time;
        }

        return this;
    }

    public UsBoxAd setTipsShowIntervalTime(int time) {
        if(time > 0) {
            this.tipsShowIntervalTime = time;
        }

        return this;
    }

    public UsBoxAd setSupportDownloadType(boolean supportDownloadType) {
        this.supportDownloadType = supportDownloadType;
        return this;
    }

    /**
     * Replaces the bitmap used by the fallback paths; passing null makes them decode the bundled
     * drawable again.
     */
    public UsBoxAd setDefaultImage(Bitmap defaultBit) {
        this.defaultImage = defaultBit;
        return this;
    }

    public UsBoxAd setAppWallTitleBgColor(int color) {
        this.appWallTitleBgColor = color;
        return this;
    }

    /**
     * Sends the elapsed time since the load started along with the status as a string. For
     * example, an impression 2500 ms after load() is reported with 2500. Preload mode uses the
     * preload report instead.
     */
    final void reportEvent(Const.Event event, int status) {
        if(this.preloadMode) {
            UsSdk.doBoxPreloadReport(event, this.posId, "cm",
                    System.currentTimeMillis() - this.loadStartTime, String.valueOf(status));
            return;
        }

        UsSdk.doBoxReport(event, this.posId, "cm",
                System.currentTimeMillis() - this.loadStartTime, String.valueOf(status));
    }

    /**
     * Stops a pending fallback and releases the box view; the flags are not reset, so the instance
     * cannot deliver a second load result.
     */
    public void destroy() {
        this.cancelTimeout();
        if(this.boxView != null) {
            this.boxView.destroy();
        }
    }
}
