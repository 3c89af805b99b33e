/*
 * Thin wrappers over Android resource and view calls; removing a layout listener first checks that
 * the tree observer is still alive.
 */
package com.qihoo.utils;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;

public class DrawableUtils {

    public static Drawable getDrawable(Resources resources, int id) {
        return resources.getDrawable(id, null);
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void removeOnGlobalLayoutListener(ViewTreeObserver observer,
                                                    ViewTreeObserver.OnGlobalLayoutListener listener) {
        // A dead observer throws on any call, so removal is skipped once the view tree has
        // replaced it.
        if (observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(listener);
        }
    }
}
