/*
 * Shows a banner ad as the child of a RelativeLayout, with the child view supplied by a
 * BannerController. On first attach the view asks the controller, through TaskExecutor, to prepare
 * its WebView once. loadAd then starts a load with a fresh IUsViewListener, which forwards each
 * controller event to notifyState and logs it with the time elapsed since the load began.
 * notifyState relays these events to the BannerListener on the UI thread.
 */
package com.us.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebViewDatabase;
import android.widget.RelativeLayout;

import com.us.imp.BannerController;
import com.us.imp.BaseAdController;
import com.us.imp.WindowUtils;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.MainThread;
import com.us.utils.TaskExecutor;

import java.util.HashMap;

public class UsBannerView extends RelativeLayout implements BaseAdController.AdListener2 {

    public static final String TAG = "UsBannerView";
    private Context mContext;
    BannerController bannerController;
    private BannerListener bannerListener;
    private BannerPrepareWebviewListener prepareWebviewListener;
    private String posId;
    /**
     * Guards onWebViewPrepared so that reattaching the view does not prepare the WebView again.
     */
    boolean loadStarted = false;
    /**
     * 加载广告的时间，用来记录加载耗时
     */
    private long loadStartTime;

    public UsBannerView(Context context) {
        this(context, null);
    }

    public UsBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        // When no WebView database instance is returned, bannerController stays null. loadAd then
        // fails with 138, and the other methods skip the controller.
        if (null == WebViewDatabase.getInstance(context)) {
            return;
        }
        bannerController = new BannerController(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (null != bannerController && !loadStarted) {
                    loadStarted = true;
                    bannerController.onWebViewPrepared();
                }
            }
        });
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public void setBannerAdListener(BannerListener adListener) {
        bannerListener = adListener;
    }

    public void setPrepareWebviewListener(BannerPrepareWebviewListener listener) {
        prepareWebviewListener = listener;
    }

    public boolean isIsWebViewPrepared() {
        return null != bannerController && bannerController.isIsWebViewPrepared();
    }

    /**
     * Needs both a controller and a posId set through setPosId, otherwise failure 138 goes
     * straight to the listener with no event report. Each call installs a new IUsViewListener and
     * restarts the timer used for costTime.
     */
    public void loadAd() {
        if (null == bannerController || TextUtils.isEmpty(posId)) {
            notifyState(IUsViewListener.FAILED, null, 138);
            return;
        }

        loadStartTime = System.currentTimeMillis();
        bannerController.setPosId(posId);
        bannerController.setListener(new IUsViewListener());
        bannerController.loadAd();

        HashMap<String, String> kv = new HashMap<>();
        WindowUtils.reportEvent(Const.Event.UsBannerView_loadAd, null, posId, 0, 0, kv);
    }

    /**
     * Nothing is delivered when no BannerListener is set, and that includes the
     * prepareWebviewListener callbacks. Loaded is reported on one path only: at LOADED when the
     * controller needs WebView preparation, and otherwise at PREPARED.
     */
    private void notifyState(final int state, final View view, final int info) {
        if (null != bannerListener) {
            MainThread.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (state == IUsViewListener.LOADED) {
                        // The loaded view replaces any banner shown before.
                        removeAllViews();
                        addView(view);
                        if (null != bannerController && bannerController.isNeedPrepareWebView()) {
                            bannerListener.onBannerLoaded(UsBannerView.this);
                        }
                        if (null != prepareWebviewListener) {
                            prepareWebviewListener.onWebViewPreparedSuccess();
                        }
                    } else if (state == IUsViewListener.FAILED) {
                        bannerListener.onBannerFailed(UsBannerView.this, info);
                        if (null != prepareWebviewListener) {
                            prepareWebviewListener.onWebViewPreparedFailed(info);
                        }
                    } else if (state == IUsViewListener.CLICKED) {
                        bannerListener.onBannerClicked(UsBannerView.this);
                    } else if (state == IUsViewListener.PREPARED) {
                        if (null != bannerController && !bannerController.isNeedPrepareWebView()) {
                            bannerListener.onBannerLoaded(UsBannerView.this);
                        }
                    } else if (state == IUsViewListener.PREPARE_FAILED) {
                        // A preparation failure reaches only the banner listener, not
                        // prepareWebviewListener.
                        bannerListener.onBannerFailed(UsBannerView.this, info);
                    }
                }
            });
        }
    }

    public void destroy() {
        removeAllViews();
        if (null != bannerController) {
            bannerController.destroy();
        }
    }

    /**
     * Queues the given ad on the controller, and loadCommonAd then runs the normal loadAd path.
     * The ad is ignored when no controller was created.
     */
    public void setCommonRawAd(AdInfo rawAd) {
        if(null != bannerController){
            bannerController.addAd(rawAd);
        }
    }

    public void loadCommonAd() {
        loadAd();
    }

    /**
     * Each callback updates the view through notifyState, then reports a matching event whose
     * costTime is measured from loadStartTime.
     */
    class IUsViewListener implements BaseAdController.AdListener2 {

        /**
         * State codes compared inside notifyState, and they are never passed to listeners.
         */
        public static final int LOADED = 0;
        public static final int FAILED = 1;
        public static final int CLICKED = 2;
        public static final int PREPARED = 3;
        public static final int PREPARE_FAILED = 4;

        @Override
        public void onLoaded(View view) {
            notifyState(LOADED, view, 0);

            HashMap<String, String> kv = new HashMap<>();
            long costTime = System.currentTimeMillis() - loadStartTime;
            WindowUtils.reportEvent(Const.Event.UsBannerView_onLoaded, null, posId, 0, costTime, kv);
        }

        @Override
        public void onFailed(int errorCode) {
            notifyState(FAILED, null, errorCode);

            HashMap<String, String> kv = new HashMap<>();
            long costTime = System.currentTimeMillis() - loadStartTime;
            WindowUtils.reportEvent(Const.Event.UsBannerView_onFailed, null, posId, errorCode, costTime, kv);
        }

        @Override
        public void onClicked() {
            notifyState(CLICKED, null, 0);

            HashMap<String, String> kv = new HashMap<>();
            long costTime = System.currentTimeMillis() - loadStartTime;
            WindowUtils.reportEvent(Const.Event.UsBannerView_onClicked, null, posId, 0, costTime, kv);
        }

        @Override
        public void onAdPrepared() {
            notifyState(PREPARED, null, 0);

            HashMap<String, String> kv = new HashMap<>();
            long costTime = System.currentTimeMillis() - loadStartTime;
            WindowUtils.reportEvent(Const.Event.UsBannerView_onAdPrepared, null, posId, 0, costTime, kv);
        }

        @Override
        public void onAdPrepareFail(int errorCode) {
            notifyState(PREPARE_FAILED, null, errorCode);

            HashMap<String, String> kv = new HashMap<>();
            long costTime = System.currentTimeMillis() - loadStartTime;
            WindowUtils.reportEvent(Const.Event.UsBannerView_onAdPrepareFail, null, posId, errorCode, costTime, kv);
        }
    }

    public interface BannerListener {
        void onBannerLoaded(UsBannerView bannerView);

        void onBannerClicked(UsBannerView bannerView);

        void onBannerFailed(UsBannerView bannerView, int errorCode);
    }

    public interface BannerPrepareWebviewListener {
        void onWebViewPreparedSuccess();
        void onWebViewPreparedFailed(int errorCode);
    }

}
