/*
 * Shows one AppLovin native ad inside the activity's own layout each time the load button is
 * pressed. A press runs initNativeAds and then loadNativeAds(1). The first call inflates a new ad
 * layout, creates the ad container once and stores the child views in fields. The second loads an
 * ad, sends its impression postback and precaches its resources. Only after the video precache
 * succeeds are those fields filled on the UI thread and the ad view attached to the container.
 */
package com.velberia.applovinnative;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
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

public class MainActivity extends Activity {

	private View nativeAdView;
	private ImageView appIcon;
	private TextView appTitleTextView;
	private ImageView appRating;
	private TextView appDescriptionTextView;
	private Button appDownloadButton;
	private InlineCarouselCardMediaView mediaView;
	private RelativeLayout nativeAdContainer;

	private AppLovinNativeAd nativeAd;
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);  

        final Button load_ad_button=(Button)findViewById(R.id.load_ad_button);

		// Each press inflates a fresh ad view before starting a one-ad load, so the load writes
		// into the views just created.
		load_ad_button.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {

	           initNativeAds();

			   loadNativeAds(1);

	        }
	    });


    } 

    public void initNativeAds() {

    	// The SDK is initialised before anything is inflated, and every later SDK lookup here also
    	// goes through the application context.
    	AppLovinSdk.initializeSdk(getApplicationContext());

		// A new, parentless copy is inflated on each press, and the fields below are reassigned to
		// its children, replacing those of any earlier press.
		nativeAdView = View.inflate(getApplicationContext(), R.layout.applovin_native, null);

	        if(nativeAdContainer == null){

		                // Created once per activity with full width and height wrapping its
		                // content. It is added to the first child of android.R.id.content, which
		                // is the root of the layout set in onCreate and must be a ViewGroup for
		                // the cast.
		                nativeAdContainer=new RelativeLayout(this);

		                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
		                        ViewGroup.LayoutParams.MATCH_PARENT,
		                        ViewGroup.LayoutParams.WRAP_CONTENT);

		                ViewGroup root_view=(ViewGroup)((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);

		                root_view.addView(nativeAdContainer,lp);

	       }

	       // Removes the view attached by an earlier press. The new view is attached only when its
	       // load reaches the video-precached callback.
	       nativeAdContainer.removeAllViews();

		appIcon = (ImageView)nativeAdView.findViewById(R.id.appIcon);

		appIcon.setOnClickListener(new View.OnClickListener(){
			    public void onClick(View v) {
			        // nativeAd stays null until a load arrives, so clicks before then do nothing.
			        if (null != nativeAd) {
			            nativeAd.launchClickTarget(findViewById(android.R.id.content).getContext());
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
	                nativeAd.launchClickTarget(findViewById(android.R.id.content).getContext());
	            }
	        }
	    });


	}

	/**
	 * Assumes initNativeAds has run, since the success path writes into the view fields it sets.
	 * SDK callbacks are posted to the UI thread with runOnUiThread before any field or view is
	 * used.
	 */
	public void loadNativeAds(int numAdsToLoad) {
		Log.v("TinTin", "Native ad loaded, assets not retrieved yet.");
		AppLovinSdk sdk = AppLovinSdk.getInstance(getApplicationContext());
		sdk.getNativeAdService().loadNativeAds(numAdsToLoad, new AppLovinNativeAdLoadListener() {
			@Override
			public void onNativeAdsLoaded(final List list) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//do all UI work here
						Log.v("TinTin", "Native ad loaded, assets not retrieved yet.");

						// Only the first ad of the list is kept, and get(0) needs at least one ad
						// in it.
						nativeAd = (AppLovinNativeAd) list.get(0); 
						
						// The impression is reported on load, before the ad's assets are cached or
						// displayed.
						trackImpression(nativeAd);

						AppLovinSdk sdk = AppLovinSdk.getInstance(getApplicationContext());
						// Only the video-precached callback fills the views. Image precaching and
						// both failures just log, leaving the container empty.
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
								// The body reads the nativeAd field rather than the callback
								// argument, so it shows the ad stored by the most recent load.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										//do all UI work here
										
										appTitleTextView.setText(nativeAd.getTitle());
										
										// The icon is loaded from its URL at 50 dp, converted to
										// pixels.
										AppLovinSdkUtils.safePopulateImageView(appIcon, Uri.parse(nativeAd.getIconUrl()), AppLovinSdkUtils.dpToPx(getApplicationContext(), 50));

										appDescriptionTextView.setText(nativeAd.getDescriptionText());
										final Drawable starRatingDrawable = getStarRatingDrawable(nativeAd.getStarRating()) ;
										appRating.setImageDrawable(starRatingDrawable);

										appDownloadButton.setText(nativeAd.getCtaText());

		                                Log.v("tintin", "loaded" + nativeAd.getTitle());

		                                // The media view receives the ad, a new card state, the
		                                // SDK and a main-looper handler before setUpView and
		                                // autoplayVideo run.
		                                mediaView.setAd(nativeAd);
		                                mediaView.setCardState( new InlineCarouselCardState() );
		                                mediaView.setSdk(AppLovinSdk.getInstance(getApplicationContext()));
		                                mediaView.setUiHandler(new Handler(Looper.getMainLooper()));
		                                mediaView.setUpView();
		                                mediaView.autoplayVideo();

		                                // The view inflated in initNativeAds has no parent until
		                                // this call. When two presses' loads end on the same
		                                // view, the second one finds it attached already.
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

	/**
	 * Sends the ad's impression tracking URL as an asynchronous postback. Both outcomes only post
	 * empty runnables to the UI thread, so nothing reacts to the result.
	 */
	private void trackImpression(final AppLovinNativeAd nativeAd) {
		AppLovinSdk sdk = AppLovinSdk.getInstance(getApplicationContext());
		String impressionUrl = nativeAd.getImpressionTrackingUrl();
		sdk.getPostbackService().dispatchPostbackAsync(impressionUrl, new AppLovinPostbackListener() {
			@Override
			public void onPostbackSuccess(String urlPinged) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

			@Override
			public void onPostbackFailure(final String urlPinged, final int errorCode) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		});
	}

	/**
	 * Finds the star sprite by name. A rating of 3.5 becomes "3.5", then applovin_star_sprite_3_5.
	 * getIdentifier gives 0 when no drawable with that name exists.
	 */
	private Drawable getStarRatingDrawable(final float rating) {
		final Resources resources = getApplicationContext().getResources();

		final String ratingString = Float.toString(rating);
		final String imageName = "applovin_star_sprite_" + ratingString.replace(".", "_");

		final int drawableId = resources.getIdentifier(imageName, "drawable", getApplicationContext().getPackageName());

		return resources.getDrawable(drawableId);

	}

}
