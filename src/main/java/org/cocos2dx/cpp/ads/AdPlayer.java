/*
 * Declares the two operations each player implements. The activity given at construction is kept
 * in a package-visible field for subclasses.
 */
package org.cocos2dx.cpp.ads;

import org.cocos2dx.cpp.AppActivity;

/**
 * Base of the interstitial players that AdsManager creates, one per ad provider.
 */
public abstract class AdPlayer {

    AppActivity theActivity;

    AdPlayer(AppActivity theActivity) {
        this.theActivity = theActivity;
    }

    /** Prepares the player and starts its first load. */
    public abstract void onCreate();

    public abstract void showInterstitial();
}
