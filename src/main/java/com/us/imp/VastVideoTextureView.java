package com.us.imp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * 小窗视频的播放视图。
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class VastVideoTextureView extends TextureView {
    /**
     * It passes no Context to TextureView.
     */
    protected VastVideoTextureView() {
        super(null);
    }

    /** Inflated from the full-screen video layout. */
    public VastVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
