/*
 * Runs the game activity. After the engine's own setup in super.onCreate, it hands the activity to
 * AdsManager.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;

import org.cocos2dx.cpp.ads.AdsManager;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game screen: the cocos2dx engine runs the game in this activity.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdsManager.init(this);
    }
}
