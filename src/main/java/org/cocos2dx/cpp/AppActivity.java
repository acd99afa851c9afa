package org.cocos2dx.cpp;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game screen: the cocos2dx engine runs the game in this activity.
 */
public class AppActivity extends Cocos2dxActivity {
}
