/*
 * Caps the dialog's message scroll area at a quarter of the screen height once the message text
 * has been measured, then unregisters itself.
 */
package com.norretro.dialog;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.qihoo.utils.DrawableUtils;

class ScrollHeightAdjuster implements ViewTreeObserver.OnGlobalLayoutListener {
    final ChameleonDialog.Params params;

    ScrollHeightAdjuster(ChameleonDialog.Params params) {
        this.params = params;
    }

    @Override
    public void onGlobalLayout() {
        int height = params.dialog.contentView.getMeasuredHeight();
        // A zero height means layout has not measured the text yet, so the listener stays
        // registered for the next pass.
        if (height != 0) {
            // only run once, because onGlobalLayout may be called several times
            if (height > params.dialog.screenHeight * 0.25) {
                params.dialog.contentScroll.getLayoutParams().height = (int) (params.dialog.screenHeight * 0.25);
            }
            else {
                params.dialog.contentScroll.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            DrawableUtils.removeOnGlobalLayoutListener(params.dialog.contentView.getViewTreeObserver(), this);
        }
    }
}
