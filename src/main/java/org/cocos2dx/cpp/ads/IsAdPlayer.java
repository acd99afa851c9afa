/*
 * An AdPlayer whose type is set from the ad_name_daoyoudao string when an activity is supplied.
 */
package org.cocos2dx.cpp.ads;

import jp.kingsoft.VirusVsVirus2.R;

import org.cocos2dx.cpp.AppActivity;

public class IsAdPlayer extends AdPlayer {
	
	public IsAdPlayer(AppActivity act)
	{
		super(act);
		if(act!=null){
			setType(act.getString(R.string.ad_name_daoyoudao));
		}
	}
}
