/*
 * Shows an image splash ad from a locally cached creative, either animated or static, with skip,
 * learn-more and countdown controls over it. A caller builds the view, sets the listener and the
 * countdown length, then calls loadAd. loadAd picks a GifImageView or an ImageView by the
 * creative's media type and adjusts button margins for the status and navigation bars. When the
 * window becomes visible the countdown starts and the impression is reported once; hiding the
 * view, a click or destroy stops the countdown. The countdown ticks on a Timer thread, but
 * countDownSeconds and the widgets change only on the main thread, and reaching zero calls
 * onFinished.
 */
package com.us.imp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.us.api.BrandSplashAd;
import com.us.api.Const;
import com.us.api.R;
import com.us.imp.click.ClickHandler;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdConfigStore;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.MainThread;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 图片类型开屏的View
 */
public class BrandSplashImageView extends BrandSplashBaseView implements View.OnClickListener {

    private static final String TAG = BrandSplashAd.class.getSimpleName() + ":" + BrandSplashImageView.class.getSimpleName();

    // 顶层容器
    private FrameLayout mainContainer;
    // 控制按钮
    private TextView skipButton;
    private TextView countdownText;
    private TextView learnMoreButton;
    private RelativeLayout sponsoredLayout;
    private TextView sponsoredView;

    // Other variables
    private AdInfo adData;
    private String placementId;
    private BrandSplashAd.BrandSplashAdListener adListener;
    /**
     * Seconds left on the splash. It is decremented once per tick and kept across stop and start,
     * so a hidden view resumes where it stopped; zero or less disables the countdown entirely.
     */
    private int countDownSeconds;
    /**
     * Non-null only while a countdown runs; startCountDown checks it so that a second timer is
     * never scheduled.
     */
    private Timer countDownTimer;
    private BrandSplashAd brandAd;
    /**
     * Makes the impression reports and onImpression fire on the first visible transition only,
     * even if visibility toggles later.
     */
    private boolean impressionReported;

    public BrandSplashImageView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.brand_splash_image, this);
        mainContainer = (FrameLayout) this.findViewById(R.id.main_container);
        skipButton = (TextView) this.findViewById(R.id.button_skip);
        countdownText = (TextView) this.findViewById(R.id.button_seconds);
        learnMoreButton = (TextView) this.findViewById(R.id.button_learn_more);
        sponsoredLayout = (RelativeLayout) this.findViewById(R.id.sponsored_seconds_layout);
        sponsoredView = (TextView)this.findViewById(R.id.sponsored_view);
        learnMoreButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);

        // Returning true consumes every touch on the creative container, so taps on the image
        // itself do nothing and only the buttons react.
        mainContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public Activity getActivity() {
        // Null until loadAd stores the ad.
        if (this.brandAd != null){
            return this.brandAd.getActivity();
        }else{
        return null;
        }
    }

    @Override
    public BrandSplashAd getBrandSplashAd(){
        return this.brandAd;
    }

    public void setAdListener(BrandSplashAd.BrandSplashAdListener listener){
        this.adListener = listener;
    }

    /**
     * Must be set before the window becomes visible, because startCountDown reads it then; e.g. 5
     * shows "5s" at once and calls onFinished after five ticks.
     */
    public void setCountDownSeconds(int seconds){
        this.countDownSeconds = seconds;
    }

    /**
     * 填充数据
     * @param ad The {@link BrandSplashAd} instance
     * @param placementID The placement ID
     * @param info The {@link AdInfo} instance
     * @param materialPathMap key为creativeUrl的字符串作为key，创意文件本地路径作为value
     * @return whether the creative view was added
     */
    public boolean loadAd(BrandSplashAd ad,String placementID,
                          AdInfo info, HashMap<String, String> materialPathMap) {
        // ad is not checked here but must be non-null, since getFullscreen is called on it further
        // down.
        if (info == null || materialPathMap == null || placementID == null){
            return false;
        }

        brandAd = ad;
        lockOrientation();
        adData = info;
        placementId = placementID;
        String creativeKey = adData.getImageUrl();
        // The media type, derived from the creative URL, chooses animated or static rendering; the
        // same URL is the key into materialPathMap.
        String fileType = BrandSplashMaterialLoader.getMediaType(creativeKey);

        View view = null;
        // Any failure here is caught below and leaves view null, for example a missing map entry
        // that hands a null path to FileInputStream. The method then returns false but still
        // configures the buttons.
        try {
            FileInputStream fis;
            if ("gif".equalsIgnoreCase(fileType)) {
                String path = materialPathMap.get(creativeKey);
                fis = new FileInputStream(path);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                GifImageView giv = new GifImageView(getContext());
                giv.setSource(fis);
                giv.setLayoutParams(layoutParams);
                view = giv;
            } else {
                String path = materialPathMap.get(creativeKey);
                Bitmap bitmap = BitmapFactory.decodeFile(path);

                ImageView imageView = new ImageView(getContext());
                imageView.setImageBitmap(bitmap);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                view = imageView;
            }
        } catch (Throwable ex) {
            view = null;
        }

        boolean loaded = false;
        if (view != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            mainContainer.addView(view, params);
            loaded = true;
        }

        // Learn-more appears only when the ad has a package URL. Its label falls back from the
        // ad's button text to the string resource, and to the literal only if the resource lookup
        // throws.
        if (!TextUtils.isEmpty(adData.getPkgUrl())) {
            String learnMoreString = info.getButtonTxt();
            if (TextUtils.isEmpty(learnMoreString)) {
                learnMoreString = "LEARN MORE";
                try {
                    learnMoreString = getContext().getString(R.string.brand_learn_more_text);
                } catch (Exception ex) {
                }
            }
            learnMoreButton.setText(learnMoreString);
            learnMoreButton.setVisibility(VISIBLE);
        } else {
            learnMoreButton.setVisibility(View.GONE);
        }
        // Hidden until startCountDown writes the first value, so a view with no countdown never
        // shows it.
        countdownText.setVisibility(View.INVISIBLE);

        // When not fullscreen, on devices without hardware keys, the skip button moves down by the
        // status bar height so the bar does not cover it.
        if (!brandAd.getFullscreen() && hasNoHardwareKeys()) {
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) skipButton.getLayoutParams();
            if (param!= null) {
                param.setMargins(param.leftMargin, param.topMargin + getStatusBarHeight(), param.rightMargin,param.bottomMargin);
            }
        }

        // With hardware keys present, learn-more and the sponsored label lose the navigation bar
        // height from their bottom margins; e.g. a 60 px margin and a 48 px bar leave 12 px.
        if (!hasNoHardwareKeys()) {
            int navBarHeight = getNavigationBarHeight();
            RelativeLayout.LayoutParams firstParam = (RelativeLayout.LayoutParams) learnMoreButton.getLayoutParams();
            if (firstParam != null) {
                firstParam.setMargins(firstParam.leftMargin, firstParam.topMargin, firstParam.rightMargin, firstParam.bottomMargin-navBarHeight);
            }

            RelativeLayout.LayoutParams secondParam = (RelativeLayout.LayoutParams)sponsoredLayout.getLayoutParams();
            if (secondParam != null) {
                secondParam.setMargins(secondParam.leftMargin, secondParam.topMargin, secondParam.rightMargin, secondParam.bottomMargin-navBarHeight);
            }
        }

        return loaded;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Stopping first means a later tick cannot call onFinished once the user has skipped or
        // opened the ad.
        stopCountDown();
        if (id == R.id.button_skip) {
            if (adListener != null) {
                adListener.onSkip();
            }
            // Requires loadAd to have run, since adData and brandAd are dereferenced without
            // checks.
            AdConfigStore.recordSkipClick(placementId, adData.getAppId(), System.currentTimeMillis());
            brandAd.doReport(Const.Event.BS_SKIP, 0, 0,  0, null, String.valueOf(adData.getAppShowType()));
        } else if (id == R.id.button_learn_more) {
            if (adListener != null) {
                adListener.onLearnMore();
            }
            brandAd.doReport(Const.Event.CLICKED, 0, 0,  0, null, String.valueOf(adData.getAppShowType()));
            // The click is reported to the ad before ClickHandler opens the target for this
            // placement.
            ClickHandler.handleClick(getContext(),placementId,adData,"");
        }
    }

    @Override
    public void destroy() {
        // Clears the creative and all child views, then stops the timer so no further ticks are
        // scheduled.
        if (mainContainer != null) {
            mainContainer.removeAllViews();
            mainContainer = null;
        }

        removeAllViews();
        stopCountDown();
    }

    // startCount
    private synchronized void startCountDown() {
        if (countDownSeconds <= 0){
            return;
        }
        // Repeated visibility changes call this again, and the null check keeps a single timer.
        // The Timer thread is non-daemon and lives until stopCountDown cancels it.
        if (countDownTimer == null) {
            countDownTimer = new Timer("Splash time count", false);
            // The first tick comes after one second, then one every second. Each tick posts to the
            // UI thread, so countDownSeconds and the text change on that thread only.
            countDownTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    MainThread.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // E.g. starting at 3 the text reads 3s immediately, then 2s, 1s and
                            // 0s; at 0 the timer is cancelled and onFinished is called.
                            countDownSeconds --;

                            if (countdownText != null) {
                                countdownText.setVisibility(View.VISIBLE);
                                countdownText.setText(String.format("%ds", countDownSeconds));
                            }
                            if (countDownSeconds <= 0) {
                                stopCountDown();
                                if (adListener != null) {
                                    adListener.onFinished();
                                }
                            }
                        }
                    });
                }
            }, 1000, 1000);
            // Shows the starting value right away instead of waiting a second for the first tick.
            if (countdownText != null) {
                countdownText.setVisibility(View.VISIBLE);
                countdownText.setText(String.format("%ds", countDownSeconds));
            }
        }
    }

    private synchronized void stopCountDown() {
        if (countDownTimer != null) {
            // purge drops cancelled tasks from the queue, and cancel discards scheduled tasks and
            // lets the timer thread end. Nulling the field allows a later start.
            countDownTimer.purge();
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Pause and resume do nothing here; the countdown follows window visibility instead.
     */
    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Each visible transition restarts the countdown from the seconds that remain.
        if (visibility == View.VISIBLE) { // onShow
            startCountDown();
            if (!impressionReported){
                impressionReported = true;
                // The impression goes to the ad object, the status reporter and the config store's
                // shown-time record before the listener is notified.
                brandAd.doReport(Const.Event.GET_VIEW, 0,0,0, null, String.valueOf(adData.getAppShowType()));
                AdStatusReporter.report("view", adData, placementId, "");
                AdConfigStore.recordAdShown(placementId, adData.getAppId(), System.currentTimeMillis());
                if (adListener != null) {
                    adListener.onImpression();
                }
            }

        } else { // onDismiss
            // Hiding the window only stops the timer; countDownSeconds keeps its value for the
            // next visible transition.
            stopCountDown();
        }
    }
}
