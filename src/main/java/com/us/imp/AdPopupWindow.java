/*
 * A popup sized to wrap its content view whose ordinary dismiss() does nothing, so it closes only
 * through hidePopup(), which calls the parent's dismiss.
 */
package com.us.imp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public final class AdPopupWindow extends PopupWindow {
    public AdPopupWindow(View contentView) {
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public final void hidePopup() {
        super.dismiss();
    }

    @Override
    public final void dismiss() {
    }
}
