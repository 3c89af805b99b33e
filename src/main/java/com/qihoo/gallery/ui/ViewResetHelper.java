package com.qihoo.gallery.ui;

import android.support.v4.view.ao;
import android.view.View;
import android.view.animation.Interpolator;

public final class ViewResetHelper {
    /**
     * Restores alpha and scale to 1, clears translation and rotation, and centres the pivot on the
     * measured size.
     */
    public static void resetView(View view) {
        ao.c(view, 1f);
        ao.h(view, 1f);
        ao.g(view, 1f);
        ao.b(view, 0f);
        ao.a(view, 0f);
        ao.d(view, 0f);
        ao.f(view, 0f);
        ao.e(view, 0f);
        // Integer division: a measured height of 101 gives a pivot of 50.
        ao.j(view, (float) (view.getMeasuredHeight() / 2));
        ao.i(view, (float) (view.getMeasuredWidth() / 2));
        ao.s(view).a((Interpolator) null);
    }
}
