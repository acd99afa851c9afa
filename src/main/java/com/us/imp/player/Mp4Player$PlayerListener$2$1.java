package com.us.imp.player;

/**
 * Moves the outer player to state 5 on whichever thread runs this.
 */
final class Mp4Player$PlayerListener$2$1
    implements Runnable
{
	final Mp4Player$PlayerListener$2 owner;
    
    Mp4Player$PlayerListener$2$1(final Mp4Player$PlayerListener$2 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.outer.setState(5);
    }
}
