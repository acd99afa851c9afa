package com.us.imp.player;

/**
 * Stores value as the tracker's lastValue when run, with no notification.
 */
final class Mp4Player$ProgressTracker$2
    implements Runnable
{
	final Mp4Player.ProgressTracker tracker;
    final int value;
    
    Mp4Player$ProgressTracker$2(final Mp4Player.ProgressTracker tracker, final int value) {
        this.tracker = tracker;
        this.value = value;
    }
    
    @Override
    public final void run() {
        tracker.lastValue = value;
    }
}
