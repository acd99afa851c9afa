/*
 * Lays out the splash ad: an ad image filling a clickable container, a skip button with an
 * optional seconds countdown at the top right, and an optional sign at the top left. The owner
 * sets type, show time and flags, then calls build(). Once the window is visible it reports an
 * impression and counts down one second per tick; the end of the impression is reported at most
 * once, when the count reaches zero or the window is hidden, while a click stops the count and
 * suppresses that end report.
 */
package com.us.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.us.imp.GifImageView;
import com.us.utils.DensityUtils;

public class UsSplashView extends RelativeLayout implements View.OnClickListener {
    /**
     * Half-screen height is the screen width times this; a 1080 px wide screen gives 1620 px.
     */
    public static final double SPLASH_HEIGHT_WIDTH_RATIO = 1.5;

    protected Context mContext;
    private Handler mHandler;
    private UsSplashAd.SplashAdListener listener;
    private FrameLayout adContainer;
    /**
     * Set once the end of impression is reported or the ad is clicked; from then on no further
     * impression or end report is sent.
     */
    private boolean endReported;

    /**
     * Seconds left; the countdown runnable lowers it by one per tick.
     */
    private int countDownSeconds;
    private TextView countDownText;

    private Runnable countDownRunnable;

	private boolean showSpreadSign;

	private boolean showCountDownTime;

	private int adType;

	public UsSplashView(Context context, UsSplashAd.SplashAdListener listener) {
        super(context);
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        this.listener = listener;
    }

	/**
	 * Always returns true. The flags and type must be set first because they are read here; the
	 * countdown text starts as a placeholder that startCountDown() overwrites.
	 */
	public boolean build(Object adImageView) {
		GifImageView adImage = new GifImageView(mContext);
		adImage.setSource(adImageView);

		adContainer = new FrameLayout(mContext);
		adContainer.setBackgroundColor(Color.TRANSPARENT);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		addView(adContainer, lp);

		LinearLayout skipButton = new LinearLayout(mContext);
		LayoutParams layoutParams = new LayoutParams(
				DensityUtils.dip2px(80.0F, mContext),
				DensityUtils.dip2px(30.0F, mContext));
		int margin = DensityUtils.dip2px(18.0F, mContext);
		layoutParams.setMargins(0, margin, margin, 0);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		skipButton.setLayoutParams(layoutParams);
		skipButton.setOrientation(LinearLayout.HORIZONTAL);
		skipButton.setBackgroundResource(R.drawable.splash_skip_bg);
		skipButton.setGravity(Gravity.CENTER);
		if(showCountDownTime){
			countDownText = new TextView(mContext);
			layoutParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			int paddingR = DensityUtils.dip2px(6.0F, mContext);
			countDownText.setPadding(0, 0,paddingR, 0);
			countDownText.setLayoutParams(layoutParams);
			countDownText.setText("3");
			countDownText.setTextColor(Color.parseColor("#ff9f00"));
			countDownText.setTextSize(16);
			countDownText.setGravity(Gravity.CENTER);
			skipButton.addView(countDownText);
		}
		
		if(showSpreadSign){
			ImageView spreadSignImage = new ImageView(mContext);
			spreadSignImage.setImageResource(R.drawable.splash_spread_sign_en);
			layoutParams = new LayoutParams(DensityUtils.dip2px(41.0F, mContext), DensityUtils.dip2px(41.0F, mContext));
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			addView(spreadSignImage, layoutParams);
		}
		
		TextView skipText = new TextView(mContext);
		skipText.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		skipText.setText("SKIP");
		skipText.setTextColor(Color.parseColor("#ffffff"));
		skipText.setGravity(Gravity.CENTER);
		skipButton.addView(skipText);
		// These ids are how onClick() tells the skip button from the ad area.
		skipButton.setId(32767);
		skipButton.setOnClickListener(this);

		adContainer.setId(32766);
		adContainer.setOnClickListener(this);

		addView(skipButton);

		// Type 1 gets a fixed height from the screen width; any other type fills the parent.
		if (UsSplashAd.SPLASH_TYPE_HALF_SCREEN == adType) {
			//半屏强制屏幕宽度/高度比例
			double height = DensityUtils.getScreenWidth(mContext) * SPLASH_HEIGHT_WIDTH_RATIO;
			setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					(int) height));
		} else {
			setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
		}

		addAdView(adImage);
		return true;
	}

	/**
	 * Clears the views and removes the countdown runnable so it cannot post again.
	 */
	public void destory(){
		if(adContainer!=null){
			adContainer.removeAllViews();
			adContainer = null;
		}
		removeAllViews();
		cancelCountDown();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (32767 == id) {
			if (listener != null) {
				listener.onSkipClick();
			}
		} else if (32766 == id) {
			if (listener != null) {
				listener.onClick();
			}
		}

		// Any click, on skip or on the ad, stops the countdown and marks the end as reported, so
		// hiding the window later sends no end-of-impression.
		endReported = true;
		cancelCountDown();
	}
	
    public void addAdView(View adView) {
        if (adContainer != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            adContainer.addView(adView, lp);
        }
    }

    public void setType(int type) {
        adType = type;
    }

    public void setShowMills(int seconds) {
        countDownSeconds = seconds;
    }
	
	public void setShowSpreadSign(boolean showSpreadSign) {
		this.showSpreadSign = showSpreadSign;
	}

	public void setShowCountDownTime(boolean showCountDownTime) {
		this.showCountDownTime = showCountDownTime;
	}

    /**
     * Creating the runnable also shows the full count; each tick lowers it by one and reposts
     * while it stays above zero. With 5 seconds the text reads 5, then 4, 3, 2, 1, and on the
     * fifth tick the end is reported.
     */
    public void startCountDown() {

        if (countDownRunnable == null) {
            countDownRunnable = new Runnable() {
                @Override
                public void run() {
                    countDownSeconds--;
                    if (countDownSeconds > 0) {
                        if (countDownText != null) {
                            countDownText.setText(String.valueOf(countDownSeconds));
                        }
                        mHandler.postDelayed(this,1000);
                    } else {
                        if (listener != null && !endReported) {
                            endReported = true;
                            listener.onEndAdImpression();
                        }
                    }
                }
            };
            if (countDownText != null) {
                countDownText.setText(String.valueOf(countDownSeconds));
            }
        }
        mHandler.postDelayed(countDownRunnable, 1000);
    }

    /**
     * Nulling the runnable means the next startCountDown() builds a new one and redisplays the
     * count from countDownSeconds.
     */
    private void cancelCountDown() {
        if (mHandler != null && countDownRunnable != null) {
            mHandler.removeCallbacks(countDownRunnable);
            countDownRunnable = null;
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Visible and not yet ended: start the count and report the impression. Hidden: report the
        // end once and stop the count.
        if (visibility == View.VISIBLE) {
            if(!endReported) {
                startCountDown();

                //adview 显示的时候在这里把pv回调给应用，
                // 这样就保证了splashView被添加到view上之后，pv上报事件才回调出去
                if (listener != null) {
                    listener.onAdImpression();
                }
            }
        } else {
            if (listener != null && !endReported) {
                endReported = true;
                listener.onEndAdImpression();
            }
            cancelCountDown();
        }
    }

}
