/*
 * Lets a MediaPlayer draw into a TextureView's SurfaceTexture by wrapping that texture in a
 * Surface; a null texture is ignored and the player's output is left as it was.
 */
package com.us.imp;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class SurfaceMediaPlayer extends MediaPlayer {
  public final void setSurfaceTexture(final SurfaceTexture texture) {
    if (null == texture) {
      return;
    }
    super.setSurface(new Surface(texture));
  }
}
