/*
 * Shows one AppLovin native ad in a container placed in an activity's content view, with one
 * instance per activity handed out by getInstance. initNativeAds must run before loadNativeAds,
 * because it inflates the ad layout, creates the container once and stores the child views in
 * fields that the load callbacks later fill. loadNativeAds keeps the first loaded ad, sends its
 * impression postback and precaches it. Only when the video precache succeeds does it fill the
 * views on the UI thread and attach the ad view. The close icon empties the container again.
 */
package com.velberia.applovinnative;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdLoadListener;
import com.applovin.nativeAds.AppLovinNativeAdPrecacheListener;
import com.applovin.nativeads.carouselui.cards.InlineCarouselCardMediaView;
import com.applovin.nativeads.carouselui.cards.InlineCarouselCardState;
import com.applovin.sdk.AppLovinPostbackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.List;

public class ApplovinNative{
	private static ApplovinNative ins=null;
	private View nativeAdView;
	private ImageView appIcon;
	private TextView appTitleTextView;
	private ImageView appRating;
	private TextView appDescriptionTextView;
	private Button appDownloadButton;
	private InlineCarouselCardMediaView mediaView;
	private AppLovinNativeAd nativeAd;
	private RelativeLayout nativeAdContainer;
	Activity act;
	Context cnx;

	/**
	 * Creates the instance on the first call, and again when another activity asks (for example
	 * one recreated on rotation). Calls from the same activity return that same instance.
	 */
	public static ApplovinNative getInstance(Activity act ,Context cnx){
		// The activity is compared by reference. A fresh instance starts with all view fields and
		// the container null, so initNativeAds has to run again on it.
		if(null == ins || ins.act != act){
			ins=new ApplovinNative(act,cnx);
		}
		return ins;
	}

	public ApplovinNative (Activity act ,Context cnx){
		this.act=act;
		this.cnx=cnx;
	}

	/**
	 * Returns the activity itself, not the application context, so every inflation, resource
	 * lookup and SDK call made through this method uses the activity.
	 */
	public Context getApplicationContext(){  
		return this.act;  
	}

	public void initNativeAds() {

		// Each call inflates a new, parentless copy of the layout and points the fields below at
		// its children, so a later load callback fills this copy.
		nativeAdView = View.inflate(getApplicationContext(), R.layout.applovin_native, null);

	        if(nativeAdContainer == null){

		                // The container fills the content area and centres its child. It is
		                // created and added only once per instance, so repeated calls do not stack
		                // containers.
		                nativeAdContainer=new RelativeLayout(act);

		                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
		                        ViewGroup.LayoutParams.MATCH_PARENT,
		                        ViewGroup.LayoutParams.MATCH_PARENT);
						nativeAdContainer.setGravity(Gravity.CENTER);
		                ViewGroup root_view = (ViewGroup) act.findViewById(android.R.id.content);

		                root_view.addView(nativeAdContainer,lp);

	       }


	       // Drops the view attached by an earlier call, so the container holds at most the one
	       // view attached after the next successful load.
	       nativeAdContainer.removeAllViews();

			AppLovinSdk.initializeSdk(getApplicationContext());

		appIcon = (ImageView)nativeAdView.findViewById(R.id.appIcon);

		appIcon.setOnClickListener(new View.OnClickListener(){
			    public void onClick(View v) {
			        // nativeAd stays null until a load arrives, so a click before then does
			        // nothing.
			        if (null != nativeAd) {
			            nativeAd.launchClickTarget(act.findViewById(android.R.id.content).getContext());
			        }
			    }
		});

		appDescriptionTextView = (TextView)nativeAdView.findViewById(R.id.appDescriptionTextView);

		mediaView = (InlineCarouselCardMediaView) nativeAdView.findViewById(R.id.mediaView);

		appTitleTextView = (TextView) nativeAdView.findViewById(R.id.appTitleTextView);

		appDownloadButton = (Button) nativeAdView.findViewById(R.id.appDownloadButton);
		// Star Rating Image View
		appRating = (ImageView)nativeAdView.findViewById(R.id.appRating);

		mediaView = (InlineCarouselCardMediaView)nativeAdView.findViewById(R.id.mediaView);

	    appDownloadButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(final View v) {
	            if (null != nativeAd) {
	                nativeAd.launchClickTarget(act.findViewById(android.R.id.content).getContext());
	            }
	        }
	    });


	    final ImageView ad_close=(ImageView)nativeAdView.findViewById(R.id.ad_close);
	    // Closing only empties the container, which stays attached; a later video-precached
	    // callback finds the view parentless and attaches it again.
	    ad_close.setOnClickListener(new View.OnClickListener(){

	        @Override
	        public void onClick(final View v){

			                     nativeAdContainer.removeAllViews();

			    }

			    });

	}

	/**
	 * The success path writes into the view fields set by initNativeAds. SDK callbacks are moved
	 * to the UI thread with act.runOnUiThread before any field or view is touched.
	 */
	public void loadNativeAds(int numAdsToLoad) {
		Log.v("TinTin", "Native ad loaded, assets not retrieved yet.");
		AppLovinSdk sdk = AppLovinSdk.getInstance(cnx);
		sdk.getNativeAdService().loadNativeAds(numAdsToLoad, new AppLovinNativeAdLoadListener() {
			@Override
			public void onNativeAdsLoaded(final List list) {
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//do all UI work here
						Log.v("TinTin", "Native ad loaded, assets not retrieved yet.");

						// Only the first ad is kept, whatever numAdsToLoad asked for, and get(0)
						// needs the list to hold at least one ad.
						nativeAd = (AppLovinNativeAd) list.get(0); 
						
						// The impression postback goes out as soon as the ad is loaded, before its
						// assets are cached or shown.
						trackImpression(nativeAd);

						AppLovinSdk sdk = AppLovinSdk.getInstance(cnx);
						// Views are filled only from the video-precached callback. The image
						// callbacks and both failure callbacks just log, so a failed video
						// precache leaves the ad unshown.
						sdk.getNativeAdService().precacheResources(nativeAd, new AppLovinNativeAdPrecacheListener() {
							@Override
							public void onNativeAdImagesPrecached(AppLovinNativeAd nativeAd) {
								Log.v("TinTin", "Native ad precached images");
							}

							@Override
							public void onNativeAdImagePrecachingFailed(AppLovinNativeAd nativeAd, int errorCode) {
								Log.v("TinTin", "Native ad failed to precache images with error code " + errorCode);
							}

							@Override
							public void onNativeAdVideoPreceached(AppLovinNativeAd appLovinNativeAd) {
								// The body reads the nativeAd field, not the callback argument, so
								// it shows the ad stored by the latest onNativeAdsLoaded.
								act.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										//do all UI work here
										
										appTitleTextView.setText(nativeAd.getTitle());
										
										AppLovinSdkUtils.safePopulateImageView(appIcon, Uri.parse(nativeAd.getIconUrl()), AppLovinSdkUtils.dpToPx(getApplicationContext(), 50));

										appDescriptionTextView.setText(nativeAd.getDescriptionText());
										final Drawable starRatingDrawable = getStarRatingDrawable(nativeAd.getStarRating()) ;
										appRating.setImageDrawable(starRatingDrawable);

										appDownloadButton.setText(nativeAd.getCtaText());

		                                Log.v("tintin", "loaded" + nativeAd.getTitle());

		                                // The ad, a new card state, the SDK and a main-looper
		                                // handler are all handed to the media view before
		                                // setUpView runs and playback starts.
		                                mediaView.setAd(nativeAd);
		                                mediaView.setCardState( new InlineCarouselCardState() );
		                                mediaView.setSdk(AppLovinSdk.getInstance(getApplicationContext()));
		                                mediaView.setUiHandler(new Handler(Looper.getMainLooper()));
		                                mediaView.setUpView();
		                                mediaView.autoplayVideo();

		                                Log.v("TinTin", "ad_load");

		                                // nativeAdView was inflated without a parent and gets one
		                                // here. When two loads end on the same view, the second
		                                // one finds it attached already.
		                                if (nativeAdView.getParent() == null) {
		                                    nativeAdContainer.addView(nativeAdView);
		                                }

									}
								});
							}

							@Override
							public void onNativeAdVideoPrecachingFailed(AppLovinNativeAd nativeAd, int errorCode) {
								Log.v("TinTin", "Native ad failed to precache videos with error code " + errorCode);
							}
						});
					}
				});
			}

			@Override
			public void onNativeAdsFailedToLoad(int errorCode) {
				Log.v("TinTin", "Native ad failed to load with error code " + errorCode);
			}
		});
	}

	private void trackImpression(final AppLovinNativeAd nativeAd) {
		AppLovinSdk sdk = AppLovinSdk.getInstance(getApplicationContext());
		String impressionUrl = nativeAd.getImpressionTrackingUrl();
		sdk.getPostbackService().dispatchPostbackAsync(impressionUrl, new AppLovinPostbackListener() {
			@Override
			public void onPostbackSuccess(String urlPinged) {}

			@Override
			public void onPostbackFailure(final String urlPinged, final int errorCode) {}
		});
	}

	/**
	 * Maps a rating to a drawable by name. For example, 4.5 becomes "4.5" and then
	 * applovin_star_sprite_4_5, and 4.0 becomes applovin_star_sprite_4_0. getIdentifier returns 0
	 * when no drawable has that name.
	 */
	private Drawable getStarRatingDrawable(final float rating) {
		final Resources resources = getApplicationContext().getResources();

		final String ratingString = Float.toString(rating);
		final String imageName = "applovin_star_sprite_" + ratingString.replace(".", "_");

		final int drawableId = resources.getIdentifier(imageName, "drawable", getApplicationContext().getPackageName());

		return resources.getDrawable(drawableId);

	}

}
