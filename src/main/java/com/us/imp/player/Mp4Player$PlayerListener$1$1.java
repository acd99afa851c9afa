package com.us.imp.player;

/**
 * Moves the outer player to state 8 on whichever thread runs this.
 */
final class Mp4Player$PlayerListener$1$1
    implements Runnable
{
	final Mp4Player$PlayerListener$1 owner;
    
    Mp4Player$PlayerListener$1$1(final Mp4Player$PlayerListener$1 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.outer.setState(8);
    }
}
