/*
 * An AdPlayer typed from the ad_name_baidu string that also names ADS_BAIDU_PERCENT_GAMEOVERLAYER
 * as its percentage argument.
 */
package org.cocos2dx.cpp.ads;

import jp.kingsoft.VirusVsVirus2.R;

import org.cocos2dx.cpp.AppActivity;

public class BaiduAdPlayer extends AdPlayer {

	public BaiduAdPlayer(AppActivity act)
	{
		super(act);
		if(act!=null){
			setType(act.getString(R.string.ad_name_baidu));
		}
		// This runs even when act is null, unlike setType.
		setPercentOnlineArgName("ADS_BAIDU_PERCENT_GAMEOVERLAYER");
	}
	
}
