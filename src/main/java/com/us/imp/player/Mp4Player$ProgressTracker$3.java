package com.us.imp.player;

/**
 * Stores pendingValue before calling onProgress, so onProgress sees the new value.
 */
final class Mp4Player$ProgressTracker$3
    implements Runnable
{
	final Mp4Player.ProgressTracker this$1;
    final int value;
    
    Mp4Player$ProgressTracker$3(final Mp4Player.ProgressTracker this$1, final int value) {
        this.this$1 = this$1;
        this.value = value;
    }
    
    @Override
    public final void run() {
        this$1.pendingValue = value;
        this$1.onProgress();
    }
}
