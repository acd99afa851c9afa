/*
 * Shows an ad's landing page in a full-screen portrait web view, with the ad's image drawn into a
 * container on the same screen. The ad and its key-to-file-path map are handed over through the
 * static setData before the activity starts, and onCreate finishes at once if either is missing.
 * The page loaded is the ad's click URL, or its package URL when the click URL is empty. While
 * open, the activity listens to VastReceiver and closes itself on screen-off or the home key;
 * onDestroy destroys the web view and stops listening.
 */
package com.us.imp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.us.api.R;
import com.us.imp.internal.loader.AdInfo;
import com.us.imp.webview.BaseWebView;

import java.io.FileInputStream;
import java.util.HashMap;

public class BrandScreenDetailImageActivity extends Activity implements View.OnClickListener, BaseAdController.AdListener2 {

	/**
	 * Maps an image key to a local file path, as addImageView reads it; static so setData can fill
	 * it before the activity exists.
	 */
	private static HashMap<String, String> extras;
	private static AdInfo adModel;
	private long mLastClickTime = 0;

	private BaseWebView mWebView;
	private FrameLayout mImgContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature and fullscreen flags are set before super.onCreate and
		// setContentView, since a window feature can't be requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowUtils.setFullScreen(getWindow());
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// setContentView之前设置
		setContentView(R.layout.activity_brand_detail_image_s);

		// setData was not called, or was called with nulls, so there is nothing to show.
		if (adModel == null || extras == null) {
			finish();
			return;
		}

		mWebView = (BaseWebView) findViewById(R.id.brand_news_webview);
		mImgContainer = (FrameLayout) findViewById(R.id.feed_item_image_view);
		mImgContainer.setOnClickListener(this);

		// The shared layout has a countdown; an image ad has none, so it is hidden.
		findViewById(R.id.button_seconds).setVisibility(View.GONE);
		findViewById(R.id.brand_back).setOnClickListener(this);

		// activity打开就load
		String landing = adModel.getClickUrl();
		String pkgUrl = adModel.getPkgUrl();
		if (!TextUtils.isEmpty(landing)) {
			loadWebPage(landing);
		} else if (!TextUtils.isEmpty(pkgUrl)) {
			loadWebPage(pkgUrl);
		}

		// Registration here is undone in the reverse order in onDestroy.
		VastReceiver.register(this);
		VastReceiver.addListener(this);
		// 把广告图片添加到详情页
		addImageView(adModel, extras);
	}

	/**
	 * 设置点击的ad model
	 */
	public static void setData(AdInfo ad, HashMap<String, String> files) {
		adModel = ad;
		extras = files;
	}

	/**
	 * Returns true only when a view was added to the container. The format is the text after the
	 * last dot of the image key, trimmed, so "banner.GIF" picks the GIF view; a key with no dot
	 * becomes its own format and takes the bitmap path. Any exception while opening or decoding is
	 * swallowed and leaves the container empty.
	 */
	private boolean addImageView(AdInfo adModel, HashMap<String, String> files) {
		boolean isSucess = false;
		if (adModel == null || files == null) {
			return false;
		}
		View player = null;
		// 添加直接的图片地址
		String imageKey = adModel.getImageKey();
		String fileFormat = "";
		if (!TextUtils.isEmpty(imageKey)) {
			String[] strs = imageKey.split("\\.");
			if (strs != null && strs.length > 0) {
				fileFormat = strs[strs.length - 1];
			}
			fileFormat = (null == fileFormat) ? "" : fileFormat.trim();
		}
		try {
			if ("gif".equalsIgnoreCase(fileFormat)) {
				FileInputStream stream = new FileInputStream(files.get(imageKey));
				GifMovieView gifView = new GifMovieView(this);
				gifView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				// A stream the GIF view rejects adds nothing rather than a blank view.
				if (gifView.setStream(stream)) {
					player = gifView;
				} else {
					player = null;
				}
			} else {
				// decodeFile returns null for a file it can't decode; the ImageView is still
				// added, just with no picture.
				Bitmap bitmap = BitmapFactory.decodeFile(files.get(imageKey));
				ImageView imageBox = new ImageView(this);
				imageBox.setImageBitmap(bitmap);
				imageBox.setScaleType(ImageView.ScaleType.FIT_XY);
				player = imageBox;
			}
		} catch (Throwable e) {
		}

		if (player != null) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mImgContainer.addView(player, lp);
			isSucess = true;
		}
		return isSucess;
	}

	private void loadWebPage(String landing) {
		// 启用javascript
		mWebView.getSettings().setJavaScriptEnabled(true);

		// 启用缩放控制
		mWebView.getSettings().setSupportZoom(true);

		// 隐藏缩放条
		mWebView.getSettings().setBuiltInZoomControls(false);

		// 设置页面布局排版
		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWebView.getSettings().setDefaultFontSize(16);

		mWebView.getSettings().setDomStorageEnabled(true);

		// 只在WebView内打开http/https链接
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links with any other scheme return true and are never loaded.
				if (url.startsWith("http:") || url.startsWith("https:")) {
					view.loadUrl(url);
					return false;
				}

				return true;
			}
		});

		mWebView.loadUrl(landing);
	}

	@Override
	public void onClick(View v) {
		// 防止tap控件多次
		if (System.currentTimeMillis() - mLastClickTime < 200L)
			return;
		mLastClickTime = System.currentTimeMillis();

		if (v.getId() == R.id.brand_back) {
			finish();
		}
	}

	@Override
	public void onUserPresent(Intent intent) {

	}

	@Override
	public void onScreenOff(Intent intent) {
		finish(); // 点击手机off键finish当前activity
	}

	@Override
	public void onCloseSystemDialogs(Intent intent) {
		String reason = intent.getStringExtra("reason");
		// Only a home-key close of system dialogs ends the activity; other reasons are ignored.
		if ("homekey".equals(reason)) {
			finish(); // 点击Home键finish当前activity
		}
	}

	@Override
	public void onVolumeChanged(Intent intent) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mWebView != null) {
			mWebView.destroy();
		}

		VastReceiver.removeListener(this);
		VastReceiver.unregister(this);
	}

}
