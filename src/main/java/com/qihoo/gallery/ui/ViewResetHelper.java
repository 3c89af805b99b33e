/*
 * Puts a view back to its unanimated state: full opacity, unit scale, no translation or rotation,
 * pivot at the measured centre, and no interpolator on its property animator.
 */
package com.qihoo.gallery.ui;

import android.view.View;
import android.view.animation.Interpolator;

public final class ViewResetHelper {
    public static void resetView(View view) {
        view.setAlpha(1f);
        view.setScaleY(1f);
        view.setScaleX(1f);
        view.setTranslationY(0f);
        view.setTranslationX(0f);
        view.setRotation(0f);
        view.setRotationY(0f);
        view.setRotationX(0f);
        // The pivot comes from the measured size, so an unmeasured view gets a pivot of 0; integer
        // division means a height of 101 gives 50.
        view.setPivotY( (float) (view.getMeasuredHeight() / 2));
        view.setPivotX( (float) (view.getMeasuredWidth() / 2));
        view.animate().setInterpolator((Interpolator) null);
    }
}
