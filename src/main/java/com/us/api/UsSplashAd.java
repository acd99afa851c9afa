/*
 * Loads a splash ad for one placement and hands the app a ready-to-show view. load() and preload()
 * each record a request time, report a load event and build a loader; the loader's listener stores
 * the returned AdInfo, picks full or half screen from its show type, and on image success wraps
 * the image in a UsSplashView whose callbacks report events before forwarding them to the app
 * listener. In load(), a main-thread timeout races the loader: a result cancels the timeout, and a
 * fired timeout sets a flag that silences later loader results. Display options must be set before
 * loading, since they are copied into the view only when the image arrives.
 */
package com.us.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.us.imp.AdLoader;
import com.us.imp.BaseAdController;
import com.us.imp.StatusCodes;
import com.us.imp.click.ClickHandler;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.AdInfo;

import java.util.ArrayList;
import java.util.List;

public class UsSplashAd {
    public static final String TAG = "SplashAd";

    public static final int SPLASH_TYPE_HALF_SCREEN = 1;
    public static final int SPLASH_TYPE_FULL_SCREEN = 2;

    /**
     * Counted in seconds: load() multiplies it by 1000, so the default 3 gives a 3000 ms timeout.
     */
    public static final int SPLASH_LOAD_TIMEOUT_MILLS = 3; // 超时时间，广告请求时间+广告资源下载时间
    /**
     * Set by the timeout runnable; once true, loader failures and image success for load() no
     * longer reach the listener.
     */
    boolean isTimedOut;
    private Runnable loadTimeoutRunnable;
    /**
     * Also in seconds; it is passed to UsSplashView, which counts it down one second per tick.
     */
    public static final int SPLASH_SHOW_TIME_MILLS = 5; //默认开屏广告展示时间

    String placementId;
    Context mContext;
    private Handler mHandler;
    private int adShowTime = SPLASH_SHOW_TIME_MILLS;
    private int loadTimeout = SPLASH_LOAD_TIMEOUT_MILLS;
    private boolean showSpreadSign = true;
    private boolean showCountDownTime = true;

    private UsSplashView splashView;
    /**
     * The last AdInfo from the loader; the timeout uses it to choose code 134 when no data came
     * and 135 when data came but no image.
     */
    AdInfo adLoaded;
    private int splashType;

    private boolean supportDownloadType; //仅支持下载类型，默认false
    private boolean onlyUseCache; // 强制只使用缓存，默认false
    private boolean isLoading;
    private boolean isPreloading;
    /**
     * Records whether load() or preload() ran last; it picks the success path in the loader
     * listener and which report reportEvent sends, including for later impression and click
     * events.
     */
    private boolean isPreload;

    /**
     * Start of the latest request; every report carries the milliseconds elapsed since it.
     */
    private long requestTime;

    /**
     * 广告回调
     *
     */
    public interface SplashAdListener {
        void onLoadSuccess(UsSplashView usSplashView, int adType);

        void onFailed(int errorCode);

        void onAdImpression();

        void onEndAdImpression();

        void onClick();

        void onSkipClick();
    }
    SplashAdListener listener;

    public UsSplashAd(Context context, String placementId, SplashAdListener listener) {
        this.placementId = placementId;
        // Keeps the application context rather than the one passed in, and callbacks are posted on
        // a main-looper handler.
        this.mContext = context.getApplicationContext();
        mHandler = new Handler(Looper.getMainLooper());
        this.listener = listener;
        // Registers a default expire time of 21600 (6 × 60 × 60) for this placement with the
        // config store before any load.
        AdConfigStore.setDefaultExpireTime(placementId, 6L * 60 * 60);
    }

    public void load() {
        isPreload = false;
        requestTime = System.currentTimeMillis();
        reportEvent(Const.Event.LOAD, StatusCodes.CODE_LOAD);
        //check necessary args
        if (TextUtils.isEmpty(placementId) || mContext == null
                || listener == null) {
            // Placement, context and listener are all required here; if any is missing the call
            // fails with code 138 and nothing is loaded.
            onError(138);
            return;
        }

        // A second load while this flag is set fails at once and starts no second loader. The
        // loader's result clears it; a new load starts with no timeout seen.
        if (isLoading) {
            onError(120);
            return;
        }
        isLoading = true;
        isTimedOut = false;

        // The runnable is built lazily and dropped by cancelLoadTimeout(), so each load after a
        // cancelled one gets a fresh instance.
        if (loadTimeoutRunnable == null) {
            loadTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    //通知开屏加载超时
                    isTimedOut = true;
                    if (adLoaded==null) {
                        onError(134);
                    }
                    else {
                        onError(135);
                    }
                }
            };
        }
        // The timeout starts before the loader does, so it bounds the whole load; for example
        // setLoadTimeOut(5) gives 5000 ms.
        mHandler.postDelayed(loadTimeoutRunnable, loadTimeout * 1000);

        AdLoader loader = createLoader();
        loader.load();
    }

    /**
     * Fetches the ad without building a view: success reaches the listener as onLoadSuccess(null,
     * type). Unlike load(), it does not require a listener, posts no timeout, and refuses a second
     * call with 128 while one is running.
     */
    public void preload() {
        isPreload = true;
        requestTime = System.currentTimeMillis();
        reportEvent(Const.Event.LOAD, StatusCodes.CODE_LOAD);
        //check necessary args
        if (TextUtils.isEmpty(placementId) || mContext == null) {
            onError(138);
            return;
        }

        if (isPreloading) {
            onError(128);
            return;
        }
        requestTime = System.currentTimeMillis();
        isPreloading = true;

        AdLoader loader = createLoader();
        loader.preload();
    }

    /**
     * Builds a loader limited to show types 60004 and 60005, passing the download-only and
     * cache-only options as they stand at the moment of the call.
     */
    private AdLoader createLoader() {
        List<String> types = new ArrayList<>();
        types.add("60004");
        types.add("60005");

        AdLoader loader = new AdLoader(mContext, placementId, 2);
        loader.setAllowedTypes(types);
        loader.setSupportDownloadType(supportDownloadType);
        loader.setOnlyUseCache(onlyUseCache);
        loader.setListener(new BaseAdController.AdListener2() {
            @Override
            public void onDataLoadSuccess(AdInfo data) {
                // Only records the data and its type; the result is reported once the image
                // arrives. Show type 60005 gives full screen, any other value half screen.
                adLoaded = data;
                splashType = (60005 == adLoaded
                        .getAppShowType()) ? SPLASH_TYPE_FULL_SCREEN
                        : SPLASH_TYPE_HALF_SCREEN;
            }

            @Override
            public void onLoadFailed(int errorCode) {
                // Both flags are cleared so either kind of request can be retried; after a timeout
                // the failure has already been reported, so this one is dropped.
                isPreloading = false;
                isLoading = false;
                if (!isTimedOut) {
                    cancelLoadTimeout();
                    onError(errorCode);
                }
            }

            @Override
            public void onImageLoadSuccess(Object adImageView) {
                // A preload ends here and returns before the timeout check, since preload posts no
                // timeout.
                isPreloading = false;
                if (isPreload) {//预加载回调
                    if (listener != null)
                        listener.onLoadSuccess(null, splashType);
                    return;
                }
                isLoading = false;
                //开屏加载回调
                if (!isTimedOut) {
                    // Cancelling first keeps the timeout from also firing after a success.
                    cancelLoadTimeout();
                    if (null != listener) {
                        // UsSplashView calls this inner listener; each method reports its event
                        // and then forwards to the app listener, and a click also runs the click
                        // handler after the app is told.
                        UsSplashView view = new UsSplashView(mContext,
                                new SplashAdListener() {
                                    @Override
                                    public void onLoadSuccess(UsSplashView usSplashView, int adType) {
                                        //do nothing
                                    }

                                    @Override
                                    public void onFailed(int errorCode) {
                                        //do nothing
                                    }

                                    @Override
                                    public void onAdImpression() {
                                        AdStatusReporter.report("view", adLoaded,  placementId, "");
                                        reportEvent(Const.Event.IMPRESSION, StatusCodes.CODE_IMPRESSION);
                                        if(listener!=null) {
                                            listener.onAdImpression();
                                        }
                                    }

                                    @Override
                                    public void onEndAdImpression() {
                                        reportEvent(Const.Event.END_IMPRESSION, StatusCodes.CODE_END_IMPRESSION);
                                        if (listener != null) {
                                            listener.onEndAdImpression();
                                        }
                                    }

                                    @Override
                                    public void onClick() {
                                        reportEvent(Const.Event.CLICKVIEW, StatusCodes.CODE_CLICK_VIEW);
                                        if(listener!=null) {
                                            listener.onClick();
                                        }
                                        ClickHandler.handleClick(mContext, placementId, adLoaded, "");
                                    }

                                    @Override
                                    public void onSkipClick() {
                                        reportEvent(Const.Event.CLICKSKIP, StatusCodes.CODE_SKIP);
                                        if(listener!=null) {
                                            listener.onSkipClick();
                                        }
                                    }
                                });

                        // Options are applied before build(), which reads them while laying out
                        // the view.
                        view.setShowMills(adShowTime);
                        view.setType(splashType);
                        view.setShowSpreadSign(showSpreadSign);
                        view.setShowCountDownTime(showCountDownTime);
                        // A view that fails to build is dropped and reported as failure 137
                        // instead of success.
                        if (view.build(adImageView)) {
                            splashView = view;
                        } else {
                            splashView = null;
                        }

                        if (splashView != null) {
                            listener.onLoadSuccess(splashView, splashType);
                        } else {
                            listener.onFailed(137);
                        }
                    }
                }

            }
        });
        return loader;
    }

    /**
     * Failures are reported with their code before the listener sees them.
     */
    final void onError(int error) {
        reportEvent(Const.Event.LOADFAIL, error);
        if (listener != null) {
            listener.onFailed(error);
        }
    }

    /**
     * Nulling the runnable after removing it means a later load builds a new one.
     */
    private void cancelLoadTimeout() {
        if (loadTimeoutRunnable != null) {
            mHandler.removeCallbacks(loadTimeoutRunnable);
            loadTimeoutRunnable = null;
        }
    }


    /**
     * 设置是否显示倒计时按钮<br/>
     *
     * @param isShowCountDownTime true 显示，false 不显示
     */
    public UsSplashAd setIsShowCountDownTime(boolean isShowCountDownTime) {
        this.showCountDownTime = isShowCountDownTime;
        return this;
    }

    /**
     * 设置超时时间<br/>
     *
     * @param seconds 秒
     */
    public UsSplashAd setLoadTimeOut(int seconds) {
        // Values of zero or less are ignored, keeping the previous timeout.
        if (seconds > 0) {
            this.loadTimeout = seconds;
        }
        return this;
    }

    /**
     * 设置广告展示时间<br/>
     *
     * @param seconds 秒
     */
    public UsSplashAd setAdShowTime(int seconds) {
        // Same rule as the load timeout: values of zero or less leave the show time unchanged.
        if (seconds > 0) {
            adShowTime = seconds;
        }

        return this;
    }

    /**
     * 设置广告标识<br/>
     *
     * @param show true显示，false不显示
     */
    public UsSplashAd setShowSpreadSign(boolean show) {
        showSpreadSign = show;
        return this;
    }

    /**
     * 仅支持下载类型<br/>
     */
    public UsSplashAd setSupportDownloadType(boolean supportDownloadType) {
        this.supportDownloadType = supportDownloadType;
        return this;
    }

    /**
     * 强制只使用缓存
     */
    public UsSplashAd setOnlyUseCache(boolean onlyUseCache) {
        this.onlyUseCache = onlyUseCache;
        return this;
    }

    /**
     * Chooses the preload or normal report from isPreload and sends the milliseconds since
     * requestTime with the code as a string; for example, a failure 2400 ms after load() sends
     * 2400.
     */
    final void reportEvent(final Const.Event event, final int error) {
        if (isPreload){
            UsSdk.doSplashPreloadReport(event, placementId, "cm", System.currentTimeMillis()-requestTime, String.valueOf(error));
            return;
        }
        UsSdk.doSplashReport(event, placementId, "cm", System.currentTimeMillis() - requestTime, String.valueOf(error));
    }

    /**
     * Stops any pending timeout and tears down the view built by the last successful load.
     */
    public void destroy(){
        cancelLoadTimeout();
        if(splashView!=null){
            splashView.destory();
        }
    }
}
