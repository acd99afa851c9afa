package com.us.imp.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.us.api.R;
import com.us.utils.AdUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URISyntaxException;

public class MarketAppWebActivity extends Activity {
	Context mContext;
	FrameLayout rootLayout;
	View scanView;
	View customView;
	WebViewEx webView = null;
	TextView titleView = null;
	ProgressBar progressBar = null;
	public static String EXTRA_TITLE = "app_web_title";
	private TextView urlView;
	private ImageView loadingView;
	private String url = "";
	private RotateAnimation spinAnimation;
	private String postData = "";
	boolean errorOccurred = false;
	private String title = null;
	/**
	 * Cleared when the first intent fails the extras check in onCreate; onNewIntent then ignores
	 * every later intent.
	 */
	private boolean securityOk = true;
	WebChromeClient.CustomViewCallback customViewCallback = null;
	boolean blockImages = false;
	/**
	 * Set by onReceivedError and cleared by onPageStarted; while set, Back closes the activity
	 * rather than returning to an earlier page.
	 */
	boolean loadFailed = false;
	ProgressState progressState = new ProgressState();

	public static void start(Context context, String url, String title) {
		Intent i = new Intent(context, MarketAppWebActivity.class);
		i.putExtra("app_web_url", url);
		i.putExtra(MarketAppWebActivity.EXTRA_TITLE, title);
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, otherwise
		// the call throws.
		if (!(context instanceof Activity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(i);
	}

	@Override
	public void onBackPressed() {
		if (webView != null) {
			if (!webView.canGoBack()) {
				super.onBackPressed();
			} else if (!loadFailed) {
				webView.goBack();
			} else {
				super.onBackPressed();
			}
			return;
		}
		super.onBackPressed();
	}

	// Returns true when the WebView cache database does not exist and cannot be created.
	private static boolean checkWebViewCache(Context context) {
		// The path is the app's default database directory; when the file is missing the method
		// tries to create it, and an exception while opening also counts as unavailable.
		if (new File("/data/data/" + context.getPackageName() + "/databases/" + "webviewCache.db").exists()) {
			return false;
		} else {
			SQLiteDatabase database = null;
			try {
				database = context.openOrCreateDatabase("webviewCache.db", Context.MODE_PRIVATE, null);
				if (database != null) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (database != null) {
					database.close();
				}
			}
			return true;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_web);
		try {
			// Reading any extra unparcels the whole extras bundle, which throws if it holds a
			// class this app can't load; such an intent closes the activity before anything else
			// runs.
			getIntent().getStringExtra("SecurityCheck");
		} catch (Exception e) {
			securityOk = false;
			finish();
			return;
		}
		boolean cacheUnavailable = checkWebViewCache(this);
		if (cacheUnavailable) {
			finish();
		}
		mContext = this;
		readIntent();
		rootLayout = (FrameLayout) findViewById(R.id.root_parent);
		scanView = findViewById(R.id.root_scan);
		progressBar = (ProgressBar) findViewById(R.id.progressbar_Horizontal);
		titleView = (TextView) findViewById(R.id.webview_title);
		urlView = (TextView) findViewById(R.id.webview_url);
		webView = (WebViewEx) findViewById(R.id.webview);
		loadingView = (ImageView) findViewById(R.id.loading_cicle);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setDomStorageEnabled(true);
		// When blockImages is set, images stay blocked until onPageFinished lifts the block, so
		// text loads first.
		if (blockImages) {
			webView.getSettings().setBlockNetworkImage(true);
		}
		webView.setWebChromeClient(new WebChromeClient() {
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// Only one custom view is shown at a time; a second request is declined at once
				// through its own callback.
				if (customView != null) {
					callback.onCustomViewHidden();
					return;
				}

				// The custom view, such as full-screen video, takes the place of scanView in the
				// root layout; onHideCustomView swaps them back and then notifies the WebView
				// through the saved callback.
				rootLayout.removeView(scanView);
				rootLayout.addView(view);
				customView = view;
				customViewCallback = callback;
			}

			public void onHideCustomView() {
				if (customView == null)
					return;

				rootLayout.removeView(customView);
				customView = null;
				rootLayout.addView(scanView);
				customViewCallback.onCustomViewHidden();
			}

			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}

			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				updateProgress(newProgress);
			}
		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showLoading();
				loadFailed = false;
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				errorOccurred = true;
				if (isFinishing()) {

				}
				loadFailed = true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (blockImages) {
					webView.getSettings().setBlockNetworkImage(false);
				}
				onPageDone();
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				if (null != handler) {
					// Cancelling refuses the page rather than proceeding past the certificate
					// error.
					handler.cancel();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Each navigation restarts progress tracking from zero and clears finished, so the
				// bar can show again for the new page.
				progressState.finished = false;
				progressState.lastProgress = 0;
				progressState.displayProgress = 0;
				// An intent: URL may start another app and finish this activity here; the return
				// value below is still decided as for any other URL.
				handleIntentUrl(MarketAppWebActivity.this, url);
				if (!TextUtils.isEmpty(url)) {
					if (isMarketUrl(url)) {
						// handleUrl returns true when it dealt with the URL, which stops the
						// WebView from loading it.
						return handleUrl(url);
					}
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		// On API 11 to 16 the platform adds a JavaScript interface named searchBoxJavaBridge_ to
		// WebViews; removing it keeps page scripts from calling it.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
		}
		this.findViewById(R.id.browser_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		updateTitleAndUrl();
		// WebView timers are shared by every WebView in the process, so they are resumed in case
		// another view paused them; clearSslPreferences drops earlier certificate decisions.
		webView.resumeTimers();
		webView.clearSslPreferences();
		loadPage();
	}

	protected void onResume() {
		super.onResume();
		try {
			// Called by reflection; any failure is ignored and the WebView's pause state simply
			// stays as it was.
			Method m = Class.forName("android.webkit.WebView").getMethod("onResume");
			m.invoke(webView);
		} catch (Exception e) {
		}
	}

	protected void onPause() {
		super.onPause();
		try {
			Method m = Class.forName("android.webkit.WebView").getMethod("onPause");
			m.invoke(webView);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			// The WebView is detached from its parent before destroy(), and the field is nulled so
			// onBackPressed falls back to the default Back behavior.
			ViewGroup vp = (ViewGroup) webView.getParent();
			if (vp != null) {
				vp.removeView(webView);
			}
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}

		super.onDestroy();
	}

	private void readIntent() {
		Intent intent = getIntent();
		// Either extra may be null; loadPage and updateTitleAndUrl skip a value that is null or
		// empty.
		String url = intent.getStringExtra("app_web_url");
		String title = intent.getStringExtra(EXTRA_TITLE);
		this.url = url;
		this.title = title;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (!securityOk) {
			return;
		}
		try {
			// Same extras check as in onCreate; setIntent must come before readIntent, which reads
			// getIntent().
			intent.getStringExtra("SecurityCheck");
		} catch (Exception e) {
			return;
		}
		setIntent(intent);
		readIntent();
		loadPage();
		updateTitleAndUrl();
	}

	private void loadPage() {
		if (!TextUtils.isEmpty(this.url)) {
			errorOccurred = false;

			// A non-empty postData sends a POST with the string's bytes in the platform default
			// charset; otherwise the URL is loaded with a plain GET.
			if (!TextUtils.isEmpty(postData)) {
				webView.postUrl(url, postData.getBytes());
			} else {
				webView.loadUrl(url);
			}
		}
	}

	private void updateTitleAndUrl() {
		if (titleView != null && title != null) {
			titleView.setText(title);
		}

		if (urlView != null && url != null) {
			urlView.setText(url);
		}
	}

	protected final void onPageDone() {
		hideLoading();
	}

	static boolean isMarketUrl(String urlString) {
		if (TextUtils.isEmpty(urlString)) {
			return false;
		}

		if (urlString.contains("weixin://") || urlString.startsWith("market://")) {
			return true;
		}
		return false;
	}

	@SuppressLint("InlinedApi")
	private static boolean isPackageInstalled(Context context, String packageName) {
		if (context == null) {
			return false;
		}
		try {
			// getPackageInfo throws when the package is absent, which lands in the catch and
			// yields false.
			if (context.getPackageManager().getPackageInfo(packageName, 0) != null) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public final boolean handleUrl(String urlString) {
		Intent intent = null;
		try {
			// A URL that fails to parse is left for the WebView to load.
			intent = Intent.parseUri(urlString, Intent.URI_INTENT_SCHEME);
		} catch (URISyntaxException e) {
			return false;
		}
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		// mms links are handed back to the WebView, while rtsp links are claimed and dropped.
		if (intent.getDataString().startsWith("mms://")) {
			return false;
		}
		if (intent.getDataString().startsWith("rtsp://")) {
			return true;
		}

		// file, ftp, http and https URLs opened for viewing stay in the WebView
		if (Intent.ACTION_VIEW.equals(intent.getAction())
				&& (urlString.startsWith("file://") || urlString.startsWith("ftp://"))) {
			return false;
		}

		if (Intent.ACTION_VIEW.equals(intent.getAction())
				&& (urlString.startsWith("http://") || urlString.startsWith("https://"))) {
			return false;
		}
		if (urlString.startsWith("market://")) {
			if (isPackageInstalled(getApplicationContext(), "com.android.vending")) {
				Context context = getApplicationContext();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setClassName("com.android.vending", "com.google.android.finsky.activities.MainActivity");
				i.setData(Uri.parse(urlString));
				AdUtils.startActivity(context, i);
			}
			return true;
		}
		try {
			// Request code -1 asks for no result; a missing handler or a refused start returns
			// false so the WebView loads the URL.
			return startActivityIfNeeded(intent, -1);
		} catch (ActivityNotFoundException e) {
		} catch (SecurityException e) {
		}
		return false;
	}

	private void hideLoading() {
		// spinAnimation is null until the first showLoading, so before any page start this does
		// nothing.
		if (spinAnimation != null && loadingView.getVisibility() == View.VISIBLE) {
			loadingView.clearAnimation();
			loadingView.setVisibility(View.GONE);
		}
	}

	// Stretches low progress values and never lets the shown progress go back.
	final void updateProgress(int progress) {
		// Raw values that don't exceed the last one are dropped, so repeated or late callbacks
		// change nothing.
		if (progressState.lastProgress >= progress) {
			return;
		}
		progressState.lastProgress = progress;

		if (progress < 0) {
			progress = -1;
		} else if (progress >= progressState.maxProgress) {
			progress = progressState.maxProgress;
		} else {
			// Values up to 33 grow by a fifth, 34 to 50 pass unchanged, higher ones grow by a
			// tenth: 20 shows 24, 33 shows 39, 40 shows 40, 60 shows 66, and 95 gives 104, capped
			// at 100.
			if (progress <= 33) {
				progress = (int) (1.2f * progress);
				if (progress > 40) {
					progress = 40;
				}
			} else if (33 < progress && progress <= 50) {
			} else {
				progress = (int) (progress * 1.1f);
			}

			if (progress > progressState.maxProgress) {
				progress = progressState.maxProgress;
			}

			// Keeps the bar from going back: raw 33 shows 39, then raw 35 would show 35, so 39
			// stays.
			if (progressState.displayProgress > progress) {
				progress = progressState.displayProgress;
			} else {
				progressState.displayProgress = progress;
			}
		}
		if (progress < 0) {
			return;
		}

		// Past half the maximum the WebView is shown and the spinner stops, before the page has
		// finished.
		if (progress > progressState.maxProgress / 2) {
			if (webView.getVisibility() != View.VISIBLE) {
				webView.setVisibility(View.VISIBLE);
			}
			hideLoading();
		}
		progressBar.setProgress(progress);

		// At the maximum the bar hides, and finished keeps the else branch from showing it again
		// until shouldOverrideUrlLoading resets the state.
		if (progress >= progressState.maxProgress) {

			progressState.finished = true;
			progressState.lastProgress = progressState.maxProgress;
			progressState.displayProgress = progressState.maxProgress;
			progressBar.setVisibility(View.GONE);
		} else if (!progressState.finished) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	protected final void showLoading() {
		// A new spin animation is built for every page start: one full turn every 800 ms around
		// the view's center, repeating until hideLoading clears it.
		spinAnimation = new RotateAnimation(0.0F, 359.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		spinAnimation.setDuration(800L);
		spinAnimation.setRepeatMode(Animation.RESTART);
		spinAnimation.setRepeatCount(Animation.INFINITE);
		spinAnimation.setInterpolator(new LinearInterpolator());
		loadingView.startAnimation(spinAnimation);
		loadingView.setVisibility(View.VISIBLE);
	}

	/**
	 * Progress tracking shared by updateProgress and the link handler: lastProgress holds the raw
	 * WebView value and displayProgress the stretched value on screen, both kept within 0 to
	 * maxProgress, which is fixed at 100.
	 */
	public static final class ProgressState {
		final int maxProgress;
		boolean finished;
		int lastProgress;
		int displayProgress;

		ProgressState() {
			this.maxProgress = 100;
			this.finished = false;
			this.lastProgress = 0;
			this.displayProgress = 0;
		}
	}

	@SuppressLint("NewApi")
	static void handleIntentUrl(MarketAppWebActivity activity, String url) {
		// Only intent: URLs are handled here; any other URL returns at once.
		if (TextUtils.isEmpty(url) || !url.startsWith("intent:")) {
			return;
		}

		try {
			Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
			// A page must not pick an explicit component of this app, and reaches only activities
			// open to browsers.
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setComponent(null);
			// setSelector exists from API 15; clearing it stops a selector intent from steering
			// which activity resolves.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				intent.setSelector(null);
			}

			ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(intent, 0);

			// When an activity resolves, it is started and this browser closes; otherwise only a
			// market: browser_fallback_url is opened in the store, and no other fallback is opened
			// here.
			if (resolveInfo != null) {
				activity.startActivity(intent);
				activity.finish();
			} else {
				String fallback = intent.getStringExtra("browser_fallback_url");
				if (fallback != null && fallback.startsWith("market:")) {
					AdUtils.openStoreUrl(fallback, activity, null);
					activity.finish();
				}
			}
		} catch (Throwable t) {
			// Any failure, from parsing to starting the activity, is only logged.
			t.printStackTrace();
		}
	}
}
