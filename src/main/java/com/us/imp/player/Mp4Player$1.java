package com.us.imp.player;

/**
 * Posts an index change. The listener is read when this runs, so one cleared earlier gets nothing.
 */
final class Mp4Player$1
    implements Runnable
{
	final Mp4Player player;
    final int index;

    Mp4Player$1(final Mp4Player player, final int index) {
        this.player = player;
        this.index = index;
    }
    
    @Override
    public final void run() {
        if (player.indexListener != null) {
        	player.indexListener.onIndexChanged(index);
        }
    }
}
