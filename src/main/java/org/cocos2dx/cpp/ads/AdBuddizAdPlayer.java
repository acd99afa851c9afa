/*
 * An AdPlayer whose type comes from the ad_name_guangdiantong string, set only when an activity is
 * given.
 */
package org.cocos2dx.cpp.ads;

import jp.kingsoft.VirusVsVirus2.R;

import org.cocos2dx.cpp.AppActivity;

public class AdBuddizAdPlayer extends AdPlayer {

	public AdBuddizAdPlayer(AppActivity act)
	{
		super(act);
		if(act!=null){
			setType(act.getString(R.string.ad_name_guangdiantong));
		}
		
	}
	
}
