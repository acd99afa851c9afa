/*
 * Adds no behaviour of its own; every call goes to the wrapped base context.
 */
package com.us.imp.internal;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The context a click opens its target from; what it starts from a context that is no Activity
 * goes into a new task (AdUtils.startActivity, MarketAppWebActivity.start).
 */
public class ClickContext extends ContextWrapper {

    public ClickContext(Context base) {
        super(base);
    }
}
