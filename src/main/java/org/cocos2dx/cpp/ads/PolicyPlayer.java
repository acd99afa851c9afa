/*
 * On each show request, after AdPlayer's own handling, inflates policy_layout and lays it over the
 * activity's content at full size.
 */
package org.cocos2dx.cpp.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cmcm.baseapi.ads.INativeAd;

import jp.kingsoft.VirusVsVirus2.R;

import org.cocos2dx.cpp.AppActivity;

public class PolicyPlayer extends AdPlayer {

    private INativeAd mNativeAd;
    private RelativeLayout nativeAdContainer;
    private View nativeAdView;

    PolicyPlayer(AppActivity act)
    {
        super(act);
    }

    @Override
    protected void doShowInterstitial() {
        super.doShowInterstitial();

        nativeAdView = View.inflate(getActivity(), R.layout.policy_layout, null);
        // addContentView adds on top of the existing content. Each call stacks a new copy, and
        // nothing here removes the earlier ones.
        getActivity().addContentView(nativeAdView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
