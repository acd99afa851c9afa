/*
 * Shows one image or GIF ad as a screen card, built from image files already saved on the device,
 * and sends taps either to a detail-image activity or to the click handler. bindAd must run first.
 * It stores the ad and its local-file map, inflates the layout, and decides from the ad's landing
 * and package URLs which click path applies. Each time the window becomes visible, a runnable
 * checks visibility once a second until the card passes the threshold. Then the view is reported
 * once and the ad is dropped from the PicksAdManager cache.
 */
package com.us.imp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.us.api.BrandScreenCardAd;
import com.us.api.BrandScreenCardView;
import com.us.api.Const;
import com.us.api.R;
import com.us.imp.click.ClickHandler;
import com.us.imp.internal.AdStatusReporter;
import com.us.imp.internal.ClickContext;
import com.us.imp.internal.loader.AdInfo;
import com.us.utils.NetworkUtils;

import java.io.FileInputStream;
import java.util.HashMap;

public final class BrandImageCardView extends BrandScreenCardView implements View.OnClickListener{
	private TextView sponsoredView;
	private TextView countDownView;
	private AdInfo ad;
	private boolean showSponsoredView = true;
	/**
	 * Both click-path flags are overwritten by bindAd: hasDetailPage is true when a landing URL
	 * exists, and canOpenLandingPage is true when a package URL exists.
	 */
	private boolean hasDetailPage = true;
	private boolean canOpenLandingPage = true;
	private boolean externalOpenLandingPage = false;
	private Context mContext;
	private String posid;
	private BrandScreenCardView.ScreenCardViewListener screenCardListener;
	/**
	 * Time of the last accepted tap, used by onClick to ignore a second tap that comes within 200
	 * ms.
	 */
	private long lastClickTime = 0;
	private boolean viewShown;
	private Handler mHandler;
	private FrameLayout imageView;
	private BrandScreenCardAd cardAd;
	/**
	 * Maps a remote image URL to its local file path. bindAd decodes the card image from it, and
	 * performClick hands it to the detail activity.
	 */
	private HashMap<String, String> localFiles;

	public BrandImageCardView(Context ctx) {
		super(ctx, null, 0);
		this.mContext = ctx;
		mHandler = new Handler();
	}
	
	@Override
	public String getAdName () {
		if(this.ad != null){
			return this.ad.getAdName();
		}
		return null;
	}

	@Override
	public String getAdTitle() {
		// An empty or missing title falls back to a string resource; getAdDescription falls back
		// to the same resource.
		String defaultTitle = getResources().getString(R.string.video_title_text);
		if(this.ad != null){
			String title = this.ad.getTitle();
			if(!TextUtils.isEmpty(title)){
				return title;
			}
		}
		return defaultTitle;
	}

	@Override
	public String getAdDescription() {
		String defaultTitle = getResources().getString(R.string.video_title_text);
		if(this.ad != null){
			String description = this.ad.getDescription();
			if(!TextUtils.isEmpty(description)){
				return description;
			}
		}
		return defaultTitle;
	}

	@Override
	public String getAdButtonTxt() {
		if (this.ad != null) {
			return this.ad.getButtonTxt();
		}
		return null;
	}

	@Override
	public String getAdIconUrl() {
		return null;
	}

	@Override
	public String getBackgroundImageUrl() {
		if(this.ad != null){
			return this.ad.getImageUrl();
		}
		return null;
	}

	@Override
	public Bitmap getBackgroundImageBitMap() {
		return null;
	}

	@Override
	public int getMtType() {
		if(this.ad != null){
			return ad.getMtType();
		}
		return 0;
	}
	
	@Override
	public boolean hasDetailPage(){
		return hasDetailPage;
	}

	@Override
	public boolean isVideoType() {
		return false;
	}

	@Override
	public long getVideoDuration() {
		return 0;
	}

	@Override
	public long getVideoSize() {
		return 0;
	}

	@Override
	public boolean isVerticalCard() {
		return false;
	}

	@Override
	public String getLandingUrl() {
		// Needs a bound ad. The landing URL is preferred, and the package URL is used only when
		// the landing URL is empty.
		String landingUrl = ad.getLandingUrl();
		String pkgUrl = ad.getPkgUrl();
		if(!TextUtils.isEmpty(landingUrl)){
			return landingUrl;
		} else {
			return pkgUrl;
		}
	}

	@Override
	public BrandScreenCardAd getAd() {
		return cardAd;
	}

	@Override
	public boolean canShow() {
		if (ad != null) {
			// An ad whose cost type is not 1 may be shown only once, so this returns false without
			// touching the cache.
			if (ad.getCostType() != 1 && ad.isShowed()) {
				return false;
			}
			if (ad.isAvailAble() && NetworkUtils.isNetworkAvailable(mContext)) {
				return true;
			}
		}
		// Reached only when the ad is unavailable or there is no network; in that case the ad is
		// also removed from its placement's cache.
		if (ad != null) {
			PicksAdManager.getInstance(getContext(), ad.getPosid()).removeAd(
					ad);
		}
		return false;
	}

	@Override
	public void setScreenCardViewListener(ScreenCardViewListener l) {
		this.screenCardListener = l;
	}

	@Override
	public final void onClick(View v) {

		// Example: taps at 1000 ms and 1150 ms leave the second ignored. Only accepted taps move
		// lastClickTime, so the window is always measured from the last tap that went through.
		if (System.currentTimeMillis() - lastClickTime < 200) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		// With external opening, taps on the card do nothing here; handleClick still runs
		// performClick for the host.
		if(externalOpenLandingPage){
			return;
		}
		if (v.getId() == R.id.feed_item_image_view) {
			performClick();
		} 
	}

	@Override
	public final void handleClick(){
		performClick();
	}
	
	@Override
	public void goLandingPage(){
		if(ad != null){
			String url = "";
			ClickHandler.handleClick(getContext(), ad.getPosid(), ad, url);
		}
	}

	@Override
	public void setExternalOpenLandingPage(boolean flag) {
		this.externalOpenLandingPage = flag;
	}

	
	/**
	 * The listener hears of every tap first. With a landing URL, the click is reported and the
	 * detail activity opens unless the host opens pages itself. Without one, a package URL leads
	 * to the click handler, or only to a report when opening is external. If the ad has neither
	 * URL, only the listener is told.
	 */
	private void performClick(){
		boolean handled = false;
		if (screenCardListener != null) {
			screenCardListener.onViewClick();
		}
		if (hasDetailPage) {
			handled = true;
			AdStatusReporter.report("click", ad, posid, "");
			cardAd.doReport(Const.Event.CLICKED);
			if (!externalOpenLandingPage) {
				Intent intent = new Intent(mContext,
						BrandScreenDetailImageActivity.class);
				// The stored context need not be an Activity, and starting an activity from a
				// non-Activity context requires this flag.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The detail activity receives its ad through this static setter, so the call has
				// to come before startActivity.
				BrandScreenDetailImageActivity.setData(ad, localFiles);
				mContext.startActivity(intent);
			}
		}

		if (!handled && canOpenLandingPage) { // 直接跳转落地页
			if(!externalOpenLandingPage){
				String url = ad.getPkgUrl();
				new ClickContext(getContext());
				url.trim();
				ClickHandler.handleClick(getContext(), ad.getPosid(), ad, "");
			} else {
				AdStatusReporter.report("click", ad, posid, "");
			}
			cardAd.doReport(Const.Event.CLICKED);
		}
	}

	@Override
	public void setShowSponsoredView(boolean isShow) {
		showSponsoredView = isShow;
		setViewVisibility(sponsoredView, showSponsoredView);
	}
	
	/**
	 * True keeps the view's current visibility rather than forcing VISIBLE, and false sets GONE. A
	 * view already gone therefore stays gone.
	 */
	private void setViewVisibility(View view, boolean visibility) {
		if (view != null) {
			int visibleFlag = view.getVisibility();
			if (visibility) {
				view.setVisibility(visibleFlag);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Returns false with no report and no layout when any argument is null. Otherwise GET_VIEW is
	 * reported before the layout is inflated into this view.
	 */
	public final boolean bindAd(AdInfo adInfo, HashMap<String, String> files, BrandScreenCardAd cardAd){
		if(adInfo == null || files == null || cardAd == null){
			return false;
		}
		this.ad = adInfo;
		this.cardAd = cardAd;
		this.localFiles = files;
		this.posid = ad.getPosid();
		
		boolean done = false;
		Context ctx = getContext();
		cardAd.doReport(Const.Event.GET_VIEW);
		View.inflate(ctx, R.layout.brand_image_top_layout_s, this);
		imageView = (FrameLayout) findViewById(R.id.feed_item_image_view);
		imageView.setOnClickListener(this);
		sponsoredView = (TextView) findViewById(R.id.sponsored_view);

		countDownView = (TextView) findViewById(R.id.button_seconds);
		// Image cards show no countdown, and setShowCountDownView does nothing.
		countDownView.setVisibility(View.GONE);
		
		//设置点击事件
				String landingUrl = ad.getLandingUrl();
				String pkgUrl = ad.getPkgUrl();
				hasDetailPage = !TextUtils.isEmpty(landingUrl);
				canOpenLandingPage = !TextUtils.isEmpty(pkgUrl);
				
		String url = ad.getImageUrl();
		// The media type comes from the image URL. A GIF is streamed from its local file, and any
		// other type is decoded to a Bitmap. Any Throwable is swallowed and leaves v null, which
		// counts as failure.
		String mType = WindowUtils.getMediaType(url);
		View v = null;
		try {
			if ("gif".equalsIgnoreCase(mType)) {
				v = WindowUtils.createGifView(new FileInputStream(files.get(url)),
						getContext());
			} else {
				Bitmap bmp = BitmapFactory.decodeFile(files.get(url));
				v = WindowUtils.createImageView(bmp, getContext());
			}
		} catch (Throwable e) {
			new StringBuilder("build error: ").append(e.getMessage());
		}
		if (v != null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			
			imageView.addView(v, params);
			done = true;
		}
		if (!done) {
			// Only a listener set before bindAd hears failure code 140.
			if (screenCardListener != null) {
				screenCardListener.onViewShowFail(140);
			}
		}
		return done;
	}
	
	/**
	 * Polls once per second. It stops after the first check that passes the visibility threshold
	 * of 50, or when mHandler is null.
	 */
	private Runnable showChecker = new Runnable() {
		
		@Override
		public void run() {
			if(mHandler!=null){
				boolean visible = WindowUtils.isVisible(getContext(), BrandImageCardView.this, 50);
				if (visible) {
					reportViewShown();
					mHandler.removeCallbacks(showChecker);
				} else {
					mHandler.postDelayed(this, 1000);
				}
			}
		}
	};
	/*
	 * 窗口可见性变化时调用
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if(visibility == View.VISIBLE){
			if(mHandler!=null){
				mHandler.post(showChecker);
			}
		}
	}
	/**
	 * The viewShown flag keeps this to one report per instance. Removing the ad from the cache
	 * after display keeps it from being handed out again. cardAd must already be bound.
	 */
	protected void reportViewShown(){
		if (!viewShown) {
			{
				if (screenCardListener != null) {
					screenCardListener.onViewShow(0);
				}
				viewShown = true;
				if (ad != null) {
					AdStatusReporter.report("view", ad, posid, "");
					PicksAdManager.getInstance(getContext(), ad.getPosid())
							.removeAd(ad);
				}
				cardAd.doReport(Const.Event.SHOW_SUCCESS);
			}
		}
	}
	
	@Override
	public void onDestroy () {
		// Clears any pending visibility checks so that no view report fires after destroy.
		mHandler.removeCallbacks(showChecker);
		if(ad != null){
			PicksAdManager.getInstance(getContext(), ad.getPosid()).removeAd(
					ad);
		}
	}
	
	@Override
	public void setShowCountDownView(boolean isShow){
		
	}
	
	@Override
	public View getCountDownView () {
		return countDownView;
	}

	@Override
	public View getSponsoredView () {
		return sponsoredView;
	}

	@Override
	public View getSkipView () {
		return null;
	}

	@Override
	public View getMuteView () {
		return null;
	}

	@Override
	public View getLearnMoreView() {
		return null;
	}

	@Override
	public View getReplayView () {
		return null;
	}

	@Override
	public void setAutoReplay (boolean isAuto) {
	}

	@Override
	public void setShowSkipButton(boolean show) {
	}

	@Override
	public void setShowMuteButton(boolean show) {
	}

	@Override
	public void setShowReplayButton(boolean show) {
		
	}

	@Override
	public void onPause() {
	
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public int getCurrentPosition() {
		return 0;
	}

	@Override
	public void setShowLearnMoreButton(boolean show) {

	}

	@Override
	public void setVerticalCardLearnMoreVisibility (boolean isGone) {

	}
	
	@Override
	public void setClickNotToFull(boolean notToFull) {
		
	}
}
