/*
 * Connects the Chartboost SDK to the host activity's lifecycle and shows interstitials from the
 * "Default" location. Each lifecycle override first runs AdPlayer's handling, then forwards the
 * event to Chartboost, and does both only while an activity is present. onStart also pre-caches an
 * interstitial.
 */
package org.cocos2dx.cpp.ads;

import android.util.Log;

import com.chartboost.sdk.Chartboost;

import jp.kingsoft.VirusVsVirus2.R;

import org.cocos2dx.cpp.AppActivity;

public class ChartboostAdPlayer extends AdPlayer {

	ChartboostAdPlayer(AppActivity act)
	{
		super(act);
		if(act!=null){
			setType(act.getString(R.string.ad_name_chartboost));
		}
	}
	
	@Override
	protected void doShowInterstitial() {
		// Caching right before showing requests a fresh ad. The log records whether one was
		// already available at this moment.
		Chartboost.cacheInterstitial("Default");
		Log.i("VirusVsVirus2", "has insertial "+Chartboost.hasInterstitial("Default"));
		Chartboost.showInterstitial("Default");
	}
	
	
	
	@Override
	public void onCreate() {
		if(getActivity()!=null){
			try {
				// SDK start failures are swallowed so activity creation continues. AdPlayer's own
				// onCreate is not called here.
				Chartboost.startWithAppId(theActivity,"YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
				Chartboost.onCreate(theActivity);
			} catch (Exception e) {
			}
			
		}
	}

	@Override
	public void onResume() {
		if(getActivity()!=null){
			super.onResume();
			Chartboost.onResume(getActivity());
		}
	}

	@Override
	public void onPause() {
		if(getActivity()!=null){
			super.onPause();
			Chartboost.onPause(getActivity());
		}
	}

	@Override
	public void onStop() {
		if(getActivity()!=null){
			super.onStop();
			Chartboost.onStop(getActivity());
		}
	}

	@Override
	public void onStart() {
		if(getActivity()!=null){
			super.onStart();
			Chartboost.onStart(getActivity());
			Chartboost.cacheInterstitial("Default");
		}
	}

	@Override
	public void onDestroy() {
		if(getActivity()!=null){
			super.onDestroy();
			Chartboost.onDestroy(getActivity());
		}
	}

	@Override
	public void onBackPressed() {
		// Chartboost returns true when it consumed the back press, for example by closing an ad.
		// Only otherwise does the default back handling run.
		if (!Chartboost.onBackPressed()){
			super.onBackPressed();
		}
	}
}
