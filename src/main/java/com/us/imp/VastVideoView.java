/*
 * Declares what a video ad card layout must provide: volume control, a VAST tracking agent, and
 * the control views a caller can reach to style or place. Lifecycle and click hooks are optional
 * overrides, while every accessor and the aspect-ratio setter must be implemented.
 */
package com.us.imp;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Base layout for ad views. The click, resume and pause hooks do nothing here; subclasses override
 * the ones they need and supply each control view.
 */
public abstract class VastVideoView extends RelativeLayout {
    public VastVideoView(Context context) {
        super(context);
    }
    public void setClickListener(View.OnClickListener listener) {
        // hook method
    }

    public void onResume() {
        // hook method
    }

    public void onPause() {
        // hook method
    }

    public abstract void setVideoAspectRatio(float aspectRatio);

    public abstract void mute();

    public abstract void unmute();

    public abstract VastAgent getVastAgent();

    public abstract View getSponsoredView();

    public abstract View getCtaView();

    public abstract View getReplayView();

    public abstract View getSkipView();

    public abstract View getMuteView();

    public abstract View getProgressBarView();

    public abstract View getLearnMoreView();
}
