/*
 * Stand-in for the cocos2dx engine's game activity (the engine itself is native and not part of
 * this repository). It shows a plain content view where the engine would draw the game.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.sActivity = this;
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(0xFF1B5E20);
        setContentView(frame);
    }

    @Override
    protected void onDestroy() {
        if (Cocos2dxHelper.sActivity == this) {
            Cocos2dxHelper.sActivity = null;
        }
        super.onDestroy();
    }
}
