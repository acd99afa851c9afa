package com.us.imp;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.TextureView;

/**
 * 小窗视频的播放视图。
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class VastVideoTextureView extends TextureView {
    /**
     * This is the only constructor, and it is protected. It passes no Context to TextureView.
     */
    protected VastVideoTextureView() {
        super(null);
    }
}
