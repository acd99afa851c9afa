/*
 * Shows the screen that follows an incentive video: a cover image, icon, title, call-to-action
 * button and, for download or install ads, a rating and download count. launch stores the
 * VastAgent in a static field before starting the activity, and every instance reads that shared
 * ad. onCreate wires the views, picks a companion ad and starts background loads of its image and
 * of the icon into weak references. onResume fills the views from whatever has arrived, falling
 * back to a thumbnail of the cached video. Close, back and clicks send tracking events to the
 * VastAgent and notify the static incentive listener.
 */
package com.us.imp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.us.api.Const;
import com.us.api.IncentiveVideoAd;
import com.us.api.InternalAdError;
import com.us.api.R;
import com.us.api.UsSdk;
import com.us.imp.VastAgent.TrackingEvent;
import com.us.imp.VastModel.CompanionAds;
import com.us.imp.cache.DiskCache;
import com.us.imp.cache2.CacheLoader;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.MainThread;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class VideoAdDetailActivity extends Activity implements View.OnClickListener {
    /**
     * Static, so launch must set it before the activity is created; onCreate finishes at once when
     * it is null, and a later launch replaces it for any screen still open.
     */
    private static VastAgent currentAd;
    /**
     * Set through setIncentiveVideoAdListener; close and back only track and notify while it is
     * non-null.
     */
    private static IncentiveVideoAd.IncentiveBrandVideoAdListener incentiveListener;
    private ImageView coverImage;
    private TextView downloadNumText;
    /**
     * Taken in onCreate after the listeners are wired; used to report how long the screen was open
     * before a click.
     */
    private long startTime;
    private ImageView replayImage;
    private ImageView closeImage;
    private FrameLayout titleLayout;
    private FrameLayout iconLayout;
    private Button ctaButton;
    private TextView titleText;
    private ImageView iconImage;
    private ViewGroup downloadInfoLayout;
    private RatingBar ratingBar;
    /**
     * Filled by CacheLoader callbacks that may finish after onResume has already run. Weak
     * references let the bitmaps be collected, in which case onResume falls back to the video
     * thumbnail.
     */
    WeakReference<Bitmap> coverBitmapRef;
    WeakReference<Bitmap> iconBitmapRef;

    public static void setIncentiveVideoAdListener(IncentiveVideoAd.IncentiveBrandVideoAdListener listener) {
        incentiveListener = listener;
    }

    public static boolean launch(Context context, VastAgent currentAd) {
        if (context == null || currentAd == null) {
            return false;
        }
        VideoAdDetailActivity.currentAd = currentAd;
        Intent intent = new Intent(context, VideoAdDetailActivity.class);
        // Needed because context may not be an Activity, and starting an activity from such a
        // context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.cm_activity_video_detail);
        if (currentAd == null) {
            finish();
            return;
        }
        replayImage = (ImageView) findViewById(R.id.iv_replay);
        replayImage.setVisibility(View.GONE);
        closeImage = (ImageView) findViewById(R.id.iv_close);
        titleText = (TextView) findViewById(R.id.tv_title);
        iconImage = (ImageView) findViewById(R.id.iv_icon);
        coverImage = (ImageView) findViewById(R.id.iv_cover_image);
        downloadNumText = (TextView) findViewById(R.id.tv_download_num);
        ctaButton = (Button) findViewById(R.id.btn_calltoaction);
        ratingBar = (RatingBar) findViewById(R.id.item_rating);
        downloadInfoLayout = (ViewGroup) findViewById(R.id.app_download_info);
        iconLayout = (FrameLayout) findViewById(R.id.iv_icon_layout);
        titleLayout = (FrameLayout) findViewById(R.id.tv_title_layout);

        iconImage.setOnClickListener(this);
        findViewById(R.id.close_layout).setOnClickListener(this);
        closeImage.setOnClickListener(this);
        ctaButton.setOnClickListener(this);
        coverImage.setOnClickListener(this);
        // CREATE_VIEW is sent only when tracking info exists, and once per onCreate, so a
        // recreated screen reports it again.
        if (currentAd.getTrackingInfo() != null) {
            dispatchEvent(TrackingEvent.CREATE_VIEW);
        }
        startTime = System.currentTimeMillis();
        final VastModel model = currentAd.getVastModel();
        if (model != null) {
            List<CompanionAds> companionAds = model.getCompanionAds();
            if (companionAds != null && companionAds.size() > 0) {
                CompanionAds companion = null;
                float minDiff = Float.MAX_VALUE;
                // Pick the companion whose aspect ratio is closest to 1.2
                for (CompanionAds item : companionAds) {
                    // Companions smaller than 300x250 or with a missing or empty static resource
                    // list are never chosen.
                    if (item.getAdWidth() < 300 || item.getAdHeight() < 250 ||
                            item.getStaticResourceList() == null || item.getStaticResourceList().isEmpty()) {
                        continue;
                    }
                    // Example: 300x250 gives 1.2 - 1.2 = 0 and is taken at once; between 320x480
                    // (diff -0.53) and 480x320 (diff 0.3), 480x320 wins. On equal distances the
                    // earlier companion stays, since the test is strictly less.
                    float diff = (float) item.getAdWidth() / item.getAdHeight() - 1.2f;
                    if (diff == 0f) {
                        companion = item;
                        break;
                    }
                    if (Math.abs(diff) < minDiff) {
                        minDiff = Math.abs(diff);
                        companion = item;
                    }
                }
                // When no companion qualifies, the cover reference is left untouched, so onResume
                // uses the video thumbnail.
                if (companion != null) {
                    currentAd.setCompanion(companion);
                    final List<String> staticResourceList = companion.getStaticResourceList();
                    if (staticResourceList != null && staticResourceList.size() > 0 &&
                            !TextUtils.isEmpty(staticResourceList.get(0))) {
                        CacheLoader.load(UsSdk.getContext(), staticResourceList.get(0), false, new BaseAdController.AdListener2() {
                            @Override
                            public void onComplete(String url, String path, boolean useMemoryCache) {
                                // Decoding errors, including OutOfMemoryError, are swallowed and
                                // leave the reference as it was.
                                try {
                                    Bitmap bmp = BitmapFactory.decodeFile(path);
                                    if (bmp != null) {
                                        coverBitmapRef = new WeakReference<>(bmp);
                                    } else {
                                        coverBitmapRef = null;
                                    }
                                } catch (Throwable e) {
                                }
                            }

                            @Override
                            public void onFailed(String url, InternalAdError reason) {
                                coverBitmapRef = null;
                            }
                        });
                    } else {
                        coverBitmapRef = null;
                    }
                }
            }
            // The icon is loaded whether or not a companion was chosen; an empty icon URL clears
            // the reference, so onResume reuses the cover bitmap.
            if (!TextUtils.isEmpty(model.getIconUrl())) {
                CacheLoader.load(UsSdk.getContext(), model.getIconUrl(), false, new BaseAdController.AdListener2() {
                    @Override
                    public void onComplete(String url, String path, boolean useMemoryCache) {
                        try {
                            Bitmap bmp = BitmapFactory.decodeFile(path);
                            if (bmp != null) {
                                iconBitmapRef = new WeakReference<>(bmp);
                            } else {
                                iconBitmapRef = null;
                            }
                        } catch (Throwable e) {
                        }
                    }

                    @Override
                    public void onFailed(String url, InternalAdError reason) {
                        iconBitmapRef = null;
                    }
                });
            } else {
                iconBitmapRef = null;
            }
        }
    }

    /**
     * Sends the event with the ad's current duration and position; does nothing while currentAd is
     * null.
     */
    private static void dispatchEvent(TrackingEvent event) {
        if (currentAd != null) {
            currentAd.trackEvent(event, currentAd.getDuration(), currentAd.getPosition());
        }
    }

    /**
     * Runs on every return to the screen, so bitmaps that arrived after onCreate are shown on the
     * next resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (currentAd != null && currentAd.getVastModel() != null) {
            Bitmap coverBitmap = null;
            if (coverBitmapRef != null && coverBitmapRef.get() != null) {
                coverImage.setImageBitmap(coverBitmapRef.get());
                coverBitmap = coverBitmapRef.get();
            } else {
                // Fallback when the companion image has not arrived or was collected: a thumbnail
                // of the cached video file, which may itself be null and then leaves the cover
                // empty.
                coverBitmap = WindowUtils.createVideoThumbnail(DiskCache.getFilePath(currentAd.getVastModel().getVideoUrl(this)));
                if (coverBitmap != null) {
                    coverImage.setImageBitmap(coverBitmap);
                }
            }
            String ctaText = currentAd.getVastModel().getButtonTxt();
            // The literal text null, with or without surrounding spaces, counts as missing and
            // leaves the layout's default button text.
            if (!TextUtils.isEmpty(ctaText) && !"null".equals(ctaText.trim())) {
                ctaButton.setText(ctaText);
            }
            String title = currentAd.getVastModel().getAdTitle();
            // The same null test applies to the title, which then falls back to the description
            // even if that is empty too.
            if (TextUtils.isEmpty(title) || "null".equals(title.trim())) {
                title = currentAd.getVastModel().getDescription();
            }
            titleText.setText(title);
            if (iconBitmapRef != null && iconBitmapRef.get() != null) {
                iconImage.setImageBitmap(iconBitmapRef.get());
            } else if (coverBitmap != null) {
                iconImage.setImageBitmap(coverBitmap);
            }
            final VastModel vastModel = currentAd.getVastModel();
            if (vastModel != null && vastModel.getAd() != null &&
                    (vastModel.getAd().isDownloadType() || vastModel.getAd().isInstallAd())) {
                float rating = (float) vastModel.getRating();
                // A zero rating is replaced by 4.0 plus nextFloat, a value in [4.0, 5.0), and
                // written back to the model so later resumes show the same number.
                if (rating == 0) {
                    Random random = new Random();
                    float f = random.nextFloat() * 1F;
                    rating = (float) (4.0 + f);
                    vastModel.setRating(String.valueOf(rating));
                }
                // Only ratings of 3 or more show the rating row; a model rating of 2.5, for
                // example, hides it as INVISIBLE, which keeps its space.
                if (rating >= 3) {
                    ratingBar.setRating(rating);
                    downloadInfoLayout.setVisibility(View.VISIBLE);
                    String downloads = vastModel.getDownloadNum();
                    if (TextUtils.isEmpty(downloads)) {
                        Random random = new Random();
                        // nextInt(9999999) + 1000000 spans 1,000,000 to 10,999,998; with an
                        // English locale, 2345678 shows as (2,345,678). The string is stored in
                        // the model, so it is generated only once per ad.
                        int count = random.nextInt(9999999) + 1000000;
                        NumberFormat nf = NumberFormat.getInstance();
                        downloads = "(" + nf.format(count) + ")";
                        vastModel.setDownloadNum(downloads);
                    }
                    downloadNumText.setText(downloads);
                } else {
                    downloadInfoLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                downloadInfoLayout.setVisibility(View.INVISIBLE);
                // For other ad types with no icon drawable, the icon column is removed and the
                // title takes full width with weight 4 inside its LinearLayout parent.
                if (iconImage.getDrawable() == null) {
                    iconLayout.setVisibility(View.GONE);
                    if (titleLayout != null) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 4);
                        titleLayout.setLayoutParams(params);
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is not consumed: super still handles it, so the screen closes through the default
        // path while the posted runnable tracks EXIT_FULL_SCREEN with position 0 and calls
        // onFinished. Without a listener nothing is tracked.
        if (keyCode == KeyEvent.KEYCODE_BACK && incentiveListener != null) {
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    currentAd.trackEvent(TrackingEvent.EXIT_FULL_SCREEN, currentAd.getDuration(), 0);
                    incentiveListener.onFinished();
                }
            });
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Close finishes the screen only inside the posted runnable, after tracking and
        // onFinished; with no listener set, tapping close does nothing.
        if (id == R.id.iv_close || id == R.id.close_layout) {
            if (incentiveListener != null) {
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        currentAd.trackEvent(TrackingEvent.EXIT_FULL_SCREEN, currentAd.getDuration(), 0);
                        incentiveListener.onFinished();
                        finish();
                    }
                });
            }
        } else if (id == R.id.btn_calltoaction || id == R.id.iv_cover_image || id == R.id.iv_icon) {
            // click_from codes are cover 1, icon 2 and call-to-action 3. The report also carries
            // milliseconds since startTime, e.g. 8000 for a click eight seconds after onCreate.
            int clickFrom = 1;
            if (id == R.id.btn_calltoaction) {
                clickFrom = 3;
            } else if (id == R.id.iv_cover_image) {
                clickFrom = 1;
            } else if (id == R.id.iv_icon) {
                clickFrom = 2;
            }
            // Clicks do nothing when the ad has no VAST model or no package URL. In that case no
            // click tracking or report is sent.
            if (currentAd.getVastModel() != null && currentAd.getVastModel().getAd() != null &&
                    !TextUtils.isEmpty(currentAd.getVastModel().getAd().getPkgUrl())) {
                // handleClick runs first, then CLICK_TRACKING is dispatched, then the REPORT_CLICK
                // event is sent with the ad's posid.
                currentAd.handleClick(this);
                dispatchEvent(TrackingEvent.CLICK_TRACKING);
                AdInfo ad = currentAd.getVastModel().getAd();
                long timeUse = System.currentTimeMillis() - startTime;
                HashMap<String, String> extra = new HashMap<String, String>();
                extra.put("click_from", String.valueOf(clickFrom));
                WindowUtils.reportEvent(Const.Event.REPORT_CLICK, ad, ad.getPosid(), 0, timeUse, extra);
            }
        }
    }
}
