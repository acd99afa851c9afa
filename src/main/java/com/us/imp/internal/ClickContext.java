package com.us.imp.internal;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

/**
 * The context a click opens its target from. A click may come with any context (often the
 * application's), so an activity started from one that is no Activity goes into a new task.
 */
public class ClickContext extends ContextWrapper {

    public ClickContext(Context base) {
        super(base);
    }

    @Override
    public void startActivity(Intent intent) {
        if (!(getBaseContext() instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        super.startActivity(intent);
    }
}
