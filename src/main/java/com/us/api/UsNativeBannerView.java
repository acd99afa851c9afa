/*
 * Shows one native ad as a banner inside this RelativeLayout. The caller sets a position id, a
 * size and a listener, then calls loadAd. loadAd builds a UsNativeAd and waits for its callbacks.
 * On success it inflates the layout for the chosen size and fills it with the ad's title, body,
 * button text and images. It then registers the layout for interaction, makes it the only child
 * and tells the listener through onBannerLoaded. The failure paths shown go through notifyFailed,
 * which clears the loading flag. Images come from UsSdk's ImageDownloadListener when one is set,
 * otherwise from a background BitmapLoadTask.
 */
package com.us.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.us.imp.BitmapLoadTask;
import com.us.imp.GifImageView;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.AdUtils;
import com.us.utils.TaskExecutor;

import java.io.InputStream;

public class UsNativeBannerView extends RelativeLayout {
    public static final String TAG = "NativeBannerView";
	Context mContext;

	private String posId;
	NativeBannerViewSize viewSize;
	NativeBannerListener bannerListener;
	private UsNativeAd nativeAd;
	public enum NativeBannerViewSize{
		BANNER_320_50,
		BANNER_300_250
	}
	/**
	 * Guards against overlapping loads. loadAd sets it, and a successful load or notifyFailed
	 * clears it. A second loadAd call while one is still pending returns without any callback.
	 */
	boolean loading = false;

	public UsNativeBannerView(final Context context) {
		this(context,null);
	}
	
	public UsNativeBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public void setPosId(String posId) {
		this.posId = posId;
	}

	public void setBannerViewSize(NativeBannerViewSize viewSize) {
		this.viewSize = viewSize;
	}

	public void setNativeBannerAdListener(NativeBannerListener bannerListener) {
		this.bannerListener = bannerListener;
	}
	/***
	 * 加载广告
	 */
	public void loadAd() {
		// All three settings are needed. If the listener is the missing one, notifyFailed has no
		// one to tell, so the call ends silently.
		if (TextUtils.isEmpty(posId) || viewSize == null || bannerListener == null) {
			notifyFailed(138);
			return;
		}
		if (this.loading) {
			return;
	    }



		this.loading = true;
		// A fresh UsNativeAd is made for each load and kept in the field, so onResume, onPause and
		// destroy reach the latest one.
		nativeAd = new UsNativeAd(posId);
		nativeAd.setSupportGif();
		nativeAd.setListener(new UsNativeAd.UsNativeListener() {

			@Override
			public void onFailed(int code) {
				notifyFailed(code);
			}

			@Override
			public void onAdLoaded(UsNativeAd ad) {
				new StringBuilder("native banner ad loaded :").append(ad.getTitle());
				if(ad==null) {
					notifyFailed(125);
					return;
				}

				int showType = ad.getAppShowType();
				// Only show types 0, 50000 and 50001 are rendered. Any other ad is reported as
				// ABANDON on a worker thread, and the load fails with code 121.
				if(showType==0||showType==50000||showType==50001) {
					// supported show type
				}else {
					final AdInfo rawAd = ad.getRawAd();
					TaskExecutor.execute(new Runnable() {
						@Override
						public void run() {
							AdStatusReporter.report(rawAd.getPosid(), rawAd, AdStatus.ABANDON);
						}
					});
					notifyFailed(121);
					return;
				}
				ad.setClickDelegateListener(new UsNativeAd.UsClickDelegateListener() {
					@Override
					public boolean handleClick() {
						return true;
					}
				});
				loading = false;
				View nativeAdView = null;
				// The 300x250 layout also gets a cover image. The 320x50 layout only gets the icon
				// and the text fields filled below.
				if (viewSize == NativeBannerViewSize.BANNER_300_250) {
					nativeAdView = LayoutInflater.from(mContext).inflate(R.layout.cm_banner_mid, null);
					loadImage(ad.getCoverImageUrl(), (GifImageView) nativeAdView.findViewById(R.id.img_mainbackground));
				} else if (viewSize == NativeBannerViewSize.BANNER_320_50) {
					nativeAdView = LayoutInflater.from(mContext).inflate(R.layout.cm_banner_smail, null);
				}
				View adView = nativeAdView.findViewById(R.id.ll_parentGroup);
				// Only the ll_parentGroup view inside the inflated layout is registered with the
				// ad, not this container.
				ad.registerViewForInteraction(adView);
				loadImage(ad.getIconUrl(), (GifImageView) nativeAdView.findViewById(R.id.img_icon));
				((TextView) nativeAdView.findViewById(R.id.tv_title)).setText(ad.getTitle());
				((TextView) nativeAdView.findViewById(R.id.tv_description)).setText(ad.getAdBody());
				// A null or empty button text falls back to the fixed label LEARN MORE.
				String btn_txt = ad.getButtonTxt();
				((TextView) nativeAdView.findViewById(R.id.tv_btn))
						.setText(TextUtils.isEmpty(btn_txt) ? "LEARN MORE" : btn_txt);
				ImageView cmIcon = (ImageView) nativeAdView.findViewById(R.id.cm_icon);
				cmIcon.setVisibility(View.VISIBLE);
				cmIcon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The icon parses Const.CM_AD_DETAIL_URL into an Intent and starts it.
							// Any parse or start exception is caught and dropped, so a tap never
							// throws out of the click handler.
							Intent intent = Intent.parseUri(Const.CM_AD_DETAIL_URL, 0);
							mContext.startActivity(intent);
						} catch (Exception e) {
						}
					}
				});
				// Clearing first keeps at most one banner child when a later loadAd succeeds
				// again.
				removeAllViews();
				addView(nativeAdView);
				if(bannerListener!=null) {
					bannerListener.onBannerLoaded(UsNativeBannerView.this);
				}
			}
		});
		nativeAd.setImpressionListener(new UsNativeAd.UsImpressionListener(){
			@Override
			public void onAdImpression() {
			}
			@Override
			public void onAdClick() {
				if (bannerListener != null) {
					bannerListener.onBannerClicked(UsNativeBannerView.this);
				}
			}
		});
		nativeAd.load();
	}

	/**
	 * Resets loading before reporting, so the listener may call loadAd again from inside
	 * onBannerFailed.
	 */
	final void notifyFailed(int code) {
		loading = false;
		if(bannerListener!=null) {
			bannerListener.onBannerFailed(UsNativeBannerView.this,code);
		}
	}

	/**
	 * With no host ImageDownloadListener, a BitmapLoadTask loads the url into the view. With one,
	 * a url whose file extension is gif (any case) is fetched as a stream and set as the
	 * GifImageView source. Any other url is fetched as a Bitmap. On failure, or on a null result,
	 * the view is left unchanged.
	 */
	final void loadImage(String url, final GifImageView imageView) {
		ImageDownloadListener listener = UsSdk.getImageDownloadListener();
		if (listener == null) {
			TaskExecutor.executeTask(new BitmapLoadTask(url, imageView), new String[0]);
        } else {
			if ("gif".equalsIgnoreCase(AdUtils.getFileExtension(url))) {
				listener.getGifStream(url, new GifStreamListener() {
					@Override
					public void onSuccessed(InputStream in) {
						if (in != null) {
							imageView.setSource(in);
						}
					}
					@Override
					public void onFailed(String error) {
					}
				});
			} else {
				listener.getBitmap(url, new BitmapListener() {
					@Override
					public void onSuccessed(Bitmap bitmap) {
						if(bitmap != null && imageView != null) {
							imageView.setImageBitmap(bitmap);
						}
					}

					@Override
					public void onFailed(String error) {

					}
				});
			}
        }
    }

	public void onResume() {
		if(nativeAd != null) {
			nativeAd.onResume();
		}
	}

	public void onPause() {
		if(nativeAd != null) {
			nativeAd.onPause();
		}
	}
	/**
	 * After this, nativeAd is null, so onResume and onPause do nothing until loadAd runs again.
	 */
	public void destroy() {
		this.removeAllViews();//must remove the views
		if(nativeAd != null) {
			nativeAd.destroy();
			nativeAd = null;
		}
	}
	public interface NativeBannerListener {
		public void onBannerLoaded(UsNativeBannerView view);

		public void onBannerFailed(UsNativeBannerView view, int code);

	    public void onBannerClicked(UsNativeBannerView view);
	}


}
