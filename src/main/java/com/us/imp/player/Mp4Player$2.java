package com.us.imp.player;

/**
 * Posts progress. The listener is read when this runs, so one cleared earlier gets nothing.
 */
final class Mp4Player$2
    implements Runnable
{
	final Mp4Player player;
    final int current;
    final int total;

    Mp4Player$2(final Mp4Player player, final int current, final int total) {
        this.player = player;
        this.current = current;
        this.total = total;
    }
    
    @Override
    public final void run() {
        if (player.progressListener != null) {
        	player.progressListener.onProgress(current, total);
        }
    }
}
